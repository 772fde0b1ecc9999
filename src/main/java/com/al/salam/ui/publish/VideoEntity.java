/*
 * Plain holder for one video's id, path, duration, size and title.
 */
package com.al.salam.ui.publish;

public class VideoEntity {
	public int ID;
	public String filePath;
	public int duration;
	public int size;
	public String title;
}
