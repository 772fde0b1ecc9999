/*
 * Holds one shop row: its ids, photo, name, favourite count and page url.
 */
package com.al.salam.ui.discover;

public class DiscoverShopItem {
	public String tid;
	public String photoUrl;
	public String name;
	public String favCount;
	public boolean isZanedByme;
	public String shopUrl;
}
