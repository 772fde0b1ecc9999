/*
 * Loads restaurant data from a business search service through SurveyAPIWrapper and converts each
 * JSON business into a DiscoverFoodItem. One method runs a paged search around a coordinate; the
 * other fetches a single business by id with extra detail fields. Both read every field with
 * strict getters, and both report the result through the caller's Handler.
 */
package com.al.salam.model;

import android.content.Context;
import android.os.Handler;

import com.al.salam.connection.MobileWebApi;
import com.al.salam.survey.SurveyAPIWrapper;
import com.al.salam.ui.discover.DiscoverFoodItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodModel {
	/**
	 * Searches around (latiude, longtitude) with a fixed category keyword; page selects the result
	 * page. The list of items is sent on status "OK".
	 */
	public static void findBuissness(Context context, final Handler handler, double latiude, double longtitude, int page) {
		SurveyAPIWrapper api = new SurveyAPIWrapper(context, handler);
		api.findBuissness(latiude, longtitude, "美食", page, 5000, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				
				// getString throws JSONException if "status" is missing; any value other than "OK"
				// sends an error message instead.
				if (json.getString("status").equals("OK")) {
					JSONArray array = json.getJSONArray("businesses");
					
					ArrayList<DiscoverFoodItem> items = new ArrayList<DiscoverFoodItem>();
					
					for (int i = 0; i != array.length(); ++i) {
						
						DiscoverFoodItem item = new DiscoverFoodItem();
						
						JSONObject obj = array.getJSONObject(i);
						
						// All fields use strict getters, so one business missing any field, such
						// as "distance", throws JSONException and no list is sent.
						item.bussinessId = obj.getInt("business_id");
						
						String name = obj.getString("name");
						
						// strip the trailing "(这...)" note from the name
						if (name.contains("(这")) {
							// Keeps only the text before the first "(这". For example, "ABC(这x)"
							// has index 3 and becomes "ABC"; a name without that marker is kept
							// whole.
							int index = name.indexOf("(这");
							item.name = name.substring(0, index); 
						}
						else
							item.name = name;
						
						// Only the first region and, further down, the first category are kept,
						// even when the server lists several.
						item.region = obj.getJSONArray("regions").getString(0);
						item.telephone = obj.getString("telephone");
						item.address = obj.getString("address");
						item.category = obj.getJSONArray("categories").getString(0);
						item.latitude = obj.getDouble("latitude");
						item.longitude = obj.getDouble("longitude");
						item.avgRate = obj.getDouble("avg_rating");
						item.avgPrice = obj.getDouble("avg_price");
						item.reviewCount = obj.getInt("review_count");
						item.distance = obj.getInt("distance");
						item.photoUrl = obj.getString("photo_url");
						item.thumnailUrl = obj.getString("s_photo_url");
						items.add(item);
					}
					
					MobileWebApi.sendSuccessMessage(handler, items);
				}
				else
					MobileWebApi.sendErrorMessage(handler);

			}
		});
		
	}
	
	/**
	 * Reads element 0 of "businesses" as the requested business. It adds business_url, hours,
	 * popular_dishes and specialties, which the search does not read, and omits distance and the
	 * small photo.
	 */
	public static void getSingleBuisness(Context context, final Handler handler, int bussinessId) {
		SurveyAPIWrapper api = new SurveyAPIWrapper(context, handler);
		api.getSingleBusiness(bussinessId, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				
				if (json.getString("status").equals("OK")) {
					JSONArray array = json.getJSONArray("businesses");
					DiscoverFoodItem item = new DiscoverFoodItem();
					if (array != null) {	
						// The reply is expected to contain at least one business; an empty array
						// makes getJSONObject(0) throw JSONException.
						JSONObject obj = array.getJSONObject(0);
						
						item.bussinessId = obj.getInt("business_id");
						
						String name = obj.getString("name");
						
						// Same name trimming as in findBuissness.
						if (name.contains("(这")) {
							int index = name.indexOf("(这");
							item.name = name.substring(0, index); 
						}
						else
							item.name = name;
						
						item.region = obj.getJSONArray("regions").getString(0);
						item.telephone = obj.getString("telephone");
						item.address = obj.getString("address");
						item.category = obj.getJSONArray("categories").getString(0);
						item.latitude = obj.getDouble("latitude");
						item.longitude = obj.getDouble("longitude");
						item.avgRate = obj.getDouble("avg_rating");
						item.avgPrice = obj.getDouble("avg_price");
						item.reviewCount = obj.getInt("review_count");
						
						item.photoUrl = obj.getString("photo_url");
						item.buisnessUrl = obj.getString("business_url");
						item.hours = obj.getString("hours");
						item.popular = obj.getString("popular_dishes");
						item.speical =  obj.getString("specialties");
						
					}
					// The item is sent even if it was never filled, with its fields left at their
					// defaults.
					MobileWebApi.sendSuccessMessage(handler, item);
				}
				else
					MobileWebApi.sendErrorMessage(handler);

			}
		});
		
	}
}
