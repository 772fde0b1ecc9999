package com.al.salam.map;

import java.util.ArrayList;
import java.util.List;

/**
 * One place shown as a marker on a map. infos holds the places of the map on screen; a tapped
 * marker finds its place again by its coordinates.
 */
public class TPMapInfo {

	public static List<TPMapInfo> infos = new ArrayList<TPMapInfo>();

	private double latitude;
	private double longitude;
	private String name;
	private String uid;
	private String address;
	private String description;
	private String imageUrl;
	private int position;

	public TPMapInfo(double latitude, double longitude, String name, String uid, String address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.uid = uid;
		this.address = address;
	}

	/**
	 * The first place in infos at exactly these coordinates, or null. The markers are made from
	 * the same doubles, so an exact compare finds them.
	 */
	public static TPMapInfo findInfoByLatLong(double latitude, double longitude) {
		for (TPMapInfo info : infos) {
			if (info.latitude == latitude && info.longitude == longitude) {
				return info;
			}
		}
		return null;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public String getUid() {
		return uid;
	}

	public String getAddress() {
		return address;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
