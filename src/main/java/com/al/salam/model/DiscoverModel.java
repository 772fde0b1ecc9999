/*
 * Wraps the server calls behind the discover screens: ads, a paged post feed, one post's detail, a
 * paged travel list and a shop list. Each public method builds a fresh MobileWebApi, adds the
 * stored phone and login key to the query string where the endpoint needs them, and issues a POST.
 * Its anonymous listener turns the JSON reply into item objects. On success the result goes back
 * to the caller's Handler through sendSuccessMessage; otherwise sendErrorMessage is called.
 * Relative media paths from the server are turned into full URLs by putting the server's base
 * address in front of them.
 */
package com.al.salam.model;

import android.content.Context;
import android.os.Handler;

import com.al.salam.connection.MobileWebApi;
import com.al.salam.ui.discover.DiscoverPostItem;
import com.al.salam.ui.discover.DiscoverShopItem;
import com.al.salam.ui.discover.DiscoverTravelItem;
import com.al.salam.utils.GalleryDownLoader;
import com.al.salam.utils.SalamReference;
import com.android.volley.Request;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverModel {
	/**
	 * The ads URL has no trailing "?" because getAds sends it without parameters. The other URLs
	 * end in "?" so that "phone=..." can be appended directly.
	 */
	public static final String GET_ADS_URL = "https://203.0.113.1:8809/api/ads/list";
	public static final String GET_POST_URL = "https://203.0.113.1:8809/api/post/discover?";
	public static final String GET_SHOP_URL = "https://203.0.113.1:8809/api/goods/list?";
	public static final String GET_POST_DETAIL_URL = "https://203.0.113.1:8809/api/post/read?";
	public static final String GET_TRAVEL_URL = "https://203.0.113.1:8809/api/travel/list?";
	
	/**
	 * Result of getPostDetail, filled by parsePostDetailItem. The user fields come from the post's
	 * nested "owner" object, not from the post itself.
	 */
	public static class DiscoverPostDetailItem {
		public String pid;
		public String uid;
		public String title;
		public String content;
		public String location;
		public String avatar;
		public String userName;
		public String nickName;
		public String date;
		/**
		 * Images come first, in server order, then at most one video, then at most one audio, so a
		 * viewer sees the photos before any media.
		 */
		public ArrayList<GalleryDownLoader.GalleryInfo> galleryInfos;
	}
	
	/**
	 * One ad entry built by getAds; image already holds a full URL.
	 */
	public static class AdItem {
		public String aid;
		public String pid;
		public String title;
		public String image;
		public String url;
	}
	
	/**
	 * Takes no login parameters: the request carries only the bare ads URL, with null params and
	 * headers.
	 */
	public static void getAds(Context context, final Handler handler) {
		
		MobileWebApi api = new MobileWebApi(false, 0, context, handler);
		
		api.requestJSONObject(Request.Method.POST, GET_ADS_URL, null, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				// optInt yields 0 when "success" is missing or not a number, so any reply without
				// success == 1 goes down the error path.
				if (json.optInt("success") == 1 ) {
					
					ArrayList<AdItem> items = new ArrayList<AdItem>();
					
					// A missing "list" array is not an error: the empty items list is still sent
					// as a success.
					JSONArray array = json.optJSONArray("list");
					if ( array != null ) {
						
						for ( int i = 0; i != array.length(); ++i ) {
							
							JSONObject obj = array.optJSONObject(i);
							
							AdItem item = new AdItem();
							item.aid = obj.optString("aid");
							item.pid = obj.optString("pid");
							item.title = obj.optString("title");
							// The server prefix is added even when "pic" is empty, so an ad
							// without a picture gets just the base address as its image.
							item.image = "https://203.0.113.1:8809" + obj.optString("pic");
							item.url = obj.optString("url");
							
							items.add(item);
						}
						
					}
					
					MobileWebApi.sendSuccessMessage(handler, items);
					
					
				} else {
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});
		
	}
	
	/**
	 * pageNo is passed through unchanged as the "page" parameter, and each page holds at most 6
	 * posts.
	 */
	public static void getPosts(Context context, final Handler handler, int pageNo) {
		MobileWebApi api = new MobileWebApi(false, 0, context, handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();

		StringBuilder sb = new StringBuilder();
		sb.append(GET_POST_URL).append("phone=").append(phone);
		sb.append("&login_key=").append(loginKey);
		sb.append("&page_size=6");
		sb.append("&page=").append(pageNo);
		api.requestJSONObject(Request.Method.POST, sb.toString(), null, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				if (json.optInt("success") == 1 ) {
					
					ArrayList<DiscoverPostItem> items = new ArrayList<DiscoverPostItem>();
					JSONArray array = json.optJSONArray("posts");
					if ( array != null ) {
						
						for ( int i = 0; i != array.length(); ++i ) {
							
							JSONObject obj = array.optJSONObject(i);
							DiscoverPostItem item = new DiscoverPostItem();
							
							item.pid = obj.optString("pid");
							item.title = obj.optString("title");
							item.date = obj.optString("created");
							
							JSONArray subArray = obj.optJSONArray("images");
							// Only the first image becomes the thumbnail. An empty string marks a
							// post without images, so the list can skip loading one.
							if ( subArray != null &&  subArray.length() > 0 ) {
								item.thumbnailUrl = "https://203.0.113.1:8809" + subArray.optString(0);
							} else {
								item.thumbnailUrl = "";
							}
							
							// optInt gives 0 for a missing count, so readCount reads "0" in that
							// case, not an empty string.
							item.readCount = String.valueOf(obj.optInt("readCount"));
							
							
							items.add(item);
							
						}
						
					}
					
					MobileWebApi.sendSuccessMessage(handler, items);
					
				
				} else {
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});		
		
	}
	
	/**
	 * pid is appended to the query string as given; the reply's "post" object is handed to
	 * parsePostDetailItem.
	 */
	public static void getPostDetail(Context context, final Handler handler, String pid) {
		MobileWebApi api = new MobileWebApi(false, 0, context, handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();

		StringBuilder sb = new StringBuilder();
		sb.append(GET_POST_DETAIL_URL).append("phone=").append(phone);
		sb.append("&login_key=").append(loginKey).append("&pid=").append(pid);
		
		api.requestJSONObject(Request.Method.POST, sb.toString(), null, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				if (json.optInt("success") == 1 ) {
					
					// The whole post, owner and media lists included, is parsed in one step, and
					// the caller receives a single DiscoverPostDetailItem rather than a list.
					DiscoverPostDetailItem item = parsePostDetailItem(json.optJSONObject("post"));
					
					
					MobileWebApi.sendSuccessMessage(handler, item);
				} else {
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});		
		
	}
	
	/**
	 * Same query layout as getPosts, but with pages of 8 travel entries.
	 */
	public static void getTravels(Context context, final Handler handler, int pageNo) {
		MobileWebApi api = new MobileWebApi(false, 0, context, handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();

		StringBuilder sb = new StringBuilder();
		
		sb.append(GET_TRAVEL_URL).append("phone=").append(phone);
		sb.append("&login_key=").append(loginKey);
		sb.append("&page_size=8");
		sb.append("&page=").append(pageNo);
		
		api.requestJSONObject(Request.Method.POST, sb.toString(), null, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				if (json.optInt("success") == 1 ) {
					
					JSONArray array = json.optJSONArray("list");
					ArrayList<DiscoverTravelItem> infos = new ArrayList<DiscoverTravelItem>();
					
					if ( array != null ) {
						
						for ( int i = 0; i != array.length(); ++i ) {
							// getJSONObject throws JSONException for an element that is not an
							// object. The other lists here use optJSONObject instead.
							JSONObject obj = array.getJSONObject(i);
							DiscoverTravelItem info = new DiscoverTravelItem();
							info.tid = obj.optString("tid");
							info.title = obj.optString("title");
							info.subTitle = obj.optString("long_title");
							info.phone = obj.optString("phone");
							info.price = obj.optString("price");
							
							String picUrl = obj.optString("pic");
							// Only a non-empty path gets the server prefix. A travel entry without
							// "pic" keeps an empty photoUrl, unlike getAds, which prefixes
							// unconditionally.
							if ( picUrl != null && !picUrl.isEmpty() )
								picUrl = "https://203.0.113.1:8809" + picUrl;
							
							info.photoUrl = picUrl;
							infos.add(info);
							
						}
						
					}
					
					
					MobileWebApi.sendSuccessMessage(handler, infos);
				
				} else {
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});		
	}
	
	/**
	 * Not paged: the shop list is requested with only phone and login key.
	 */
	public static void getShops(Context context, final Handler handler) {
		MobileWebApi api = new MobileWebApi(false, 0, context, handler);
		String phone = SalamReference.getInstance(context).getPhone();
		String loginKey = SalamReference.getInstance(context).getLoginKey();

		StringBuilder sb = new StringBuilder();
		sb.append(GET_SHOP_URL).append("phone=").append(phone);
		sb.append("&login_key=").append(loginKey);
		api.requestJSONObject(Request.Method.POST, sb.toString(), null, null, new MobileWebApi.JSONObjectResponseListener(handler) {
			
			@Override
			public void onResponse(JSONObject json, long requestTime)
					throws MobileWebApi.ServerResponseException, JSONException {
				if (json.optInt("success") == 1 ) {
					
					JSONArray array = json.optJSONArray("list");
					
					ArrayList<DiscoverShopItem> items = new ArrayList<DiscoverShopItem>();
					
					
					
					if ( array != null ) {
						
						for ( int i = 0; i != array.length(); ++i ) {
							
							JSONObject obj = array.optJSONObject(i);
							
							DiscoverShopItem item = new DiscoverShopItem();
							
							item.tid = obj.optString("tid");
							item.name = obj.optString("title");
							item.shopUrl = obj.optString("url");
							// zan_number is kept as a string via optString, so a missing count
							// becomes "" and not "0".
							item.favCount = obj.optString("zan_number");
							
							String photoUrl = obj.optString("pic");
							if ( photoUrl != null && !photoUrl.isEmpty() )
								photoUrl = "https://203.0.113.1:8809" + photoUrl;
							
							item.photoUrl = photoUrl;
							// optBoolean defaults to false, so a missing "has_zaned" shows the
							// shop as not liked by the current user.
							item.isZanedByme = obj.optBoolean("has_zaned");
							
							items.add(item);
							
						}
					}
					
					
					MobileWebApi.sendSuccessMessage(handler, items);
				} else {
					MobileWebApi.sendErrorMessage(handler);
				}
			}
		});
		
	}
	
	/**
	 * Maps one "post" object onto DiscoverPostDetailItem and builds galleryInfos in a fixed order.
	 * Example: 3 images, 2 videos and 1 audio give 5 entries: the 3 images, the first video, then
	 * the audio.
	 */
	private static DiscoverPostDetailItem parsePostDetailItem(JSONObject obj) {
		DiscoverPostDetailItem item = new DiscoverPostDetailItem();
		
		item.pid = obj.optString("pid");
		item.uid = obj.optString("uid");
		item.title = obj.optString("title");
		item.content = obj.optString("content");
		item.location = obj.optString("address");
		item.date = obj.optString("created");
		
		item.galleryInfos = new ArrayList<GalleryDownLoader.GalleryInfo>();
		JSONArray subArray = obj.optJSONArray("images");
		// Each image path gets the server prefix and the TYPE_IMAGE tag so the gallery loader
		// knows how to fetch it.
		if ( subArray != null &&  subArray.length() > 0 ) {
			for ( int i = 0; i != subArray.length(); ++i ) {
				GalleryDownLoader.GalleryInfo galleryInfo = new GalleryDownLoader.GalleryInfo();
				galleryInfo.type = GalleryDownLoader.DownloadType.TYPE_IMAGE;
				galleryInfo.url =  "https://203.0.113.1:8809" + subArray.optString(i);
				item.galleryInfos.add(galleryInfo);
			}
		} 
		
		// only the first video is shown
		subArray = obj.optJSONArray("videos");
		if ( subArray != null &&  subArray.length() > 0 ) {
			GalleryDownLoader.GalleryInfo galleryInfo = new GalleryDownLoader.GalleryInfo();
			galleryInfo.type = GalleryDownLoader.DownloadType.TYPE_VIDEO;
			galleryInfo.url = "https://203.0.113.1:8809" + subArray.optString(0);
			item.galleryInfos.add(galleryInfo);
		}
		
		// Audio follows the same rule as video: only the first entry is added, after any images
		// and the video.
		subArray = obj.optJSONArray("audios");
		if ( subArray != null &&  subArray.length() > 0 ) {
			GalleryDownLoader.GalleryInfo galleryInfo = new GalleryDownLoader.GalleryInfo();
			galleryInfo.type = GalleryDownLoader.DownloadType.TYPE_AUDIO;
			galleryInfo.url = "https://203.0.113.1:8809" + subArray.optString(0);
			item.galleryInfos.add(galleryInfo);
		}
		
		// The owner object supplies the avatar, user name and nick name; these fields are read
		// from it without a null check.
		JSONObject ownObj = obj.optJSONObject("owner");
		String avatar = ownObj.optString("avatar");
		// An empty avatar stays "" instead of getting the server prefix, so the UI can tell a
		// missing avatar from a real URL.
		if ( avatar == null || avatar.isEmpty() ) {
			item.avatar = "";
		} else
			item.avatar = "https://203.0.113.1:8809" + avatar;
		
		// userName holds the owner's phone number, the same field the requests send as "phone".
		item.userName = ownObj.optString("phone");
		item.nickName = ownObj.optString("nick_name");
		
		return item;

	}

}
