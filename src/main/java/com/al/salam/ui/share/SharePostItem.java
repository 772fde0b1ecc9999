/*
 * Plain data holder for one shared item; isPost tells the share screen which of its two views
 * displays it.
 */
package com.al.salam.ui.share;

import com.al.salam.utils.GalleryDownLoader;

import java.util.ArrayList;

public class SharePostItem {
	public String pid;
	public String userName;
	public String title;
	public String location;
	public String content;
	public ArrayList<GalleryDownLoader.GalleryInfo> galleryInfos;
	public String avatar;
	public String level;
	public String date;
	public String nickName;
	public boolean isPost;
}
