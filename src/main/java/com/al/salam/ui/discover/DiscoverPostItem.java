/*
 * Holds one post row's fields, all as strings, for the discover list.
 */
package com.al.salam.ui.discover;

public class DiscoverPostItem {
	public String thumbnailUrl;
	public String title;
	public String readCount;
	public String pid;
    public String date;
}
