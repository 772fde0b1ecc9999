/*
 * Wraps the server's post-like and comment endpoints and turns each JSON reply into a message on
 * the caller's Handler. Every network method has the same flow. It builds a fresh MobileWebApi and
 * reads the stored phone and login key from SalamReference. It appends them to the endpoint's
 * query string and posts through requestJSONObject. Its listener sends a success message only when
 * the reply's "success" field equals 1, and an error message otherwise. The comment list and a
 * newly created comment are parsed by getMapComments and getComment before they are handed to the
 * success message.
 */
package com.al.salam.model;

import android.content.Context;
import android.os.Handler;

import com.al.salam.connection.MobileWebApi;
import com.al.salam.utils.SalamReference;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendModel {
	
	public static final String ADD_ZAN_URL        = "https://203.0.113.10:8809/api/post/zan?";
	public static final String GET_COMMENTS_URL   = "https://203.0.113.10:8809/api/comment/list?";
	public static final String CREATE_COMMENT_URL = "https://203.0.113.10:8809/api/comment/create?";
	public static final String REPLY_COMMENT_URL  = "https://203.0.113.10:8809/api/comment/reply?";

	/**
	 * The caller's params become the POST body, and only the session credentials go in the query
	 * string; the handler learns success or failure with no payload attached.
	 */
	public static void triggerZan (final Context context, final	Handler handler, Map<String, String> params) {
		
		final MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context, handler);
		final String phone = SalamReference.getInstance(context).getPhone();
		final String loginKey = SalamReference.getInstance(context).getLoginKey();
		// The phone and login key are joined into the query without URL encoding, so they reach
		// the server exactly as stored; the login key is the one register saved.
		final String url = ADD_ZAN_URL + "phone=" + phone + "&login_key=" + loginKey;
	    mobileWebApi.requestJSONObject(
	      Request.Method.POST,
	      url,
	      params,
	      null,
	      new MobileWebApi.JSONObjectResponseListener(handler) {
	        public void onResponse (JSONObject jsonObject, long requestTimestamp) throws MobileWebApi.ServerResponseException, JSONException { 
	          if (jsonObject.optInt("success") == 1) {
	            MobileWebApi.sendSuccessMessage(handler);
	          } else {
	            MobileWebApi.sendErrorMessage(handler);
	          }
	        }
	      }
	    );
	}
	
	public static void getComments (final Context context, final Handler handler, final String pid, int pageIndex) {
		
		final MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context, handler);
		final String phone = SalamReference.getInstance(context).getPhone();
		final String loginKey = SalamReference.getInstance(context).getLoginKey();
		// The page size is fixed at 20 and pageIndex is passed through unchanged; this request
		// sends no body, so every argument travels in the query string.
		final String url = GET_COMMENTS_URL + "phone=" + phone + "&login_key=" + loginKey + "&pid=" + pid + "&page_size=20&page=" + pageIndex;
	    mobileWebApi.requestJSONObject(
	      Request.Method.POST,
	      url,
	      null,
	      null,
	      new MobileWebApi.JSONObjectResponseListener(handler) {
	        public void onResponse (JSONObject jsonObject, long requestTimestamp) throws MobileWebApi.ServerResponseException, JSONException { 
	          if (jsonObject.optInt("success") == 1) {
	        	// Stays null when the reply has no "comments" array, so a successful message can
	        	// still carry a null map that the handler must accept.
	        	LinkedHashMap<String, HomeModel.CommentInfo> comments = null;
			    JSONArray commentsArray = jsonObject.optJSONArray("comments");
			    if (commentsArray != null)
			      comments = getMapComments(commentsArray);
	            MobileWebApi.sendSuccessMessage(handler, comments);
	          } else {
	            MobileWebApi.sendErrorMessage(handler);
	          }
	        }
	      }
	    );
	}
	
	public static void createComments (final Context context, final	Handler handler, Map<String, String> params) {
		
		final MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context, handler);
		final String phone = SalamReference.getInstance(context).getPhone();
		final String loginKey = SalamReference.getInstance(context).getLoginKey();
		final String url = CREATE_COMMENT_URL + "phone=" + phone + "&login_key=" + loginKey;
	    mobileWebApi.requestJSONObject(
	      Request.Method.POST,
	      url,
	      params,
	      null,
	      new MobileWebApi.JSONObjectResponseListener(handler) {
	        public void onResponse (JSONObject jsonObject, long requestTimestamp) throws MobileWebApi.ServerResponseException, JSONException { 
	          if (jsonObject.optInt("success") == 1) {
	        	// The success message carries the parsed comment, or null when the reply lacks a
	        	// "comment" object.
	        	HomeModel.CommentInfo comment = null;
	        	JSONObject commentObj = jsonObject.optJSONObject("comment");
	            if (commentObj != null) {
	              comment = getComment(commentObj);
	            }
	            MobileWebApi.sendSuccessMessage(handler, comment);
	          } else {
	            MobileWebApi.sendErrorMessage(handler);
	          }
	        }
	      }
	    );
	}
	
	/**
	 * Posts like createComments, but the reply body is not parsed, so success carries no comment.
	 */
	public static void replyComment (final Context context, final	Handler handler, Map<String, String> params) {
		
		final MobileWebApi mobileWebApi = new MobileWebApi(false, 0, context, handler);
		final String phone = SalamReference.getInstance(context).getPhone();
		final String loginKey = SalamReference.getInstance(context).getLoginKey();
		final String url = REPLY_COMMENT_URL + "phone=" + phone + "&login_key=" + loginKey;
	    mobileWebApi.requestJSONObject(
	      Request.Method.POST,
	      url,
	      params,
	      null,
	      new MobileWebApi.JSONObjectResponseListener(handler) {
	        public void onResponse (JSONObject jsonObject, long requestTimestamp) throws MobileWebApi.ServerResponseException, JSONException { 
	          if (jsonObject.optInt("success") == 1) {
	            MobileWebApi.sendSuccessMessage(handler);
	          } else {
	            MobileWebApi.sendErrorMessage(handler);
	          }
	        }
	      }
	    );
	}
	
	/**
	 * Builds a flat list in array order with no reply nesting, unlike getMapComments; an empty
	 * array gives an empty list.
	 */
	public static ArrayList<HomeModel.CommentInfo> getComments (JSONArray commentsArray) {
		ArrayList<HomeModel.CommentInfo> comments = new ArrayList<HomeModel.CommentInfo>();
		for (int j = 0; j != commentsArray.length(); j++) {
			HomeModel.CommentInfo comment = getComment(commentsArray.optJSONObject(j));
			comments.add(comment);
		}
		return comments;
	}
	
	// Replies are attached to the comment they answer, when it is listed before them, and dropped from the top level.
	private static LinkedHashMap<String, HomeModel.CommentInfo> getMapComments (JSONArray commentsArray) {
		LinkedHashMap<String, HomeModel.CommentInfo> comments = new LinkedHashMap<String, HomeModel.CommentInfo>();
		ArrayList<String> cids = new ArrayList<String>();
		for (int j = 0; j != commentsArray.length(); j++) {
			HomeModel.CommentInfo comment = getComment(commentsArray.optJSONObject(j));
			// Removal is deferred to the loop below so that a reply to a reply still finds its
			// parent here. For example, with 1, then 2 replying to 1, then 3 replying to 2: 2 goes
			// under 1, 3 goes under 2, cids becomes [2, 3], and only 1 is left at the top level.
			if (!comment.replyId.isEmpty() && comments.containsKey(comment.replyId)) {
			  HomeModel.CommentInfo repliedComment = comments.get(comment.replyId);
			  if (repliedComment.childs == null)
			    repliedComment.childs = new ArrayList<HomeModel.CommentInfo>();
			  repliedComment.childs.add(comment);
              cids.add(comment.cid);
			}
            // Replies are put in the map too, so later replies can attach to them. A repeated cid
            // replaces the earlier value but keeps its first position in the LinkedHashMap.
            comments.put(comment.cid, comment);
		}
		for (int i = 0; i != cids.size(); i++)
          comments.remove(cids.get(i));
		return comments;
	}
	
	private static HomeModel.CommentInfo getComment (JSONObject comObj) {
		HomeModel.CommentInfo comment = new HomeModel.CommentInfo();
		comment.uid = comObj.optString("uid");
		comment.cid = comObj.optString("cid");
		comment.comment = comObj.optString("content");
		comment.replyId = comObj.optString("reply_id");
		// optString returns an empty string for a missing key, so an empty reply_id marks a
		// top-level comment. The replied user's nick name is shown, or their phone when the nick
		// name is empty.
		if (!comment.replyId.isEmpty()) {
          JSONObject replyObj = comObj.optJSONObject("replyedUser");
          String name = replyObj.optString("nick_name");
          if (name.isEmpty())
            name = replyObj.optString("phone");
          comment.replyName = name;
        }
		// Owner fields are filled only when an "owner" key exists, and a non-empty avatar path is
		// prefixed with the server's base so it can be loaded directly.
		if (comObj.has("owner")) {
		  JSONObject comOwn = comObj.optJSONObject("owner");
		  comment.avatar = comOwn.optString("avatar");
		  comment.phone = comOwn.optString("phone");
		  comment.nickName = comOwn.optString("nick_name");
		  if (comment.avatar != null && !comment.avatar.isEmpty()) 
		    comment.avatar = "https://203.0.113.10:8809" + comment.avatar;
		}
		return comment;
	}
}
