// Not an SDK class: the places the Baidu search, geocoding and location stand-ins answer from, read
// once from baidu_places.json on the class path (uid, name, tag, address, city, lat, lng).
package com.baidu.mapapi.search.core;

import android.util.Log;

import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class PlaceData {

	public final String uid;
	public final String name;
	public final String tag;
	public final String address;
	public final String city;
	public final LatLng location;

	private static List<PlaceData> sPlaces;

	private PlaceData(JSONObject o) {
		uid = o.optString("uid");
		name = o.optString("name");
		tag = o.optString("tag");
		address = o.optString("address");
		city = o.optString("city");
		location = new LatLng(o.optDouble("lat"), o.optDouble("lng"));
	}

	public static synchronized List<PlaceData> all() {
		if (sPlaces == null) {
			sPlaces = new ArrayList<PlaceData>();
			try {
				InputStream in = PlaceData.class.getResourceAsStream("/baidu_places.json");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
				in.close();
				JSONArray array = new JSONArray(out.toString("UTF-8"));
				for (int i = 0; i < array.length(); i++) {
					sPlaces.add(new PlaceData(array.getJSONObject(i)));
				}
			} catch (Exception e) {
				Log.d("PlaceData", "baidu_places.json not read: " + e);
			}
		}
		return sPlaces;
	}

	/** The place nearest to the point, or null when there are no places. */
	public static PlaceData nearest(LatLng point) {
		PlaceData best = null;
		for (PlaceData p : all()) {
			if (best == null || p.distanceTo(point) < best.distanceTo(point)) {
				best = p;
			}
		}
		return best;
	}

	/** Great-circle distance in metres. */
	public double distanceTo(LatLng point) {
		double lat1 = Math.toRadians(location.latitude);
		double lat2 = Math.toRadians(point.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(point.longitude - location.longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
