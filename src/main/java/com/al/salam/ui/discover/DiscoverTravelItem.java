package com.al.salam.ui.discover;

/**
 * One travel offer as DiscoverModel.getTravels reads it.
 */
public class DiscoverTravelItem {
	public String tid;
	public String title;
	public String subTitle;
	public String phone;
	public String price;
	public String photoUrl;
}
