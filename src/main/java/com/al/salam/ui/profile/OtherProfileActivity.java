/*
 * Shows another user's profile, lets the viewer follow or unfollow them, and opens a chat or sends
 * a friend request depending on the relationship. launchActivity puts the user name into the
 * static cache and passes only the returned Long key in the Intent. onCreate reads that key back,
 * shows a spinner that cannot be cancelled, and asks ProfileModel for the profile. uiHandler fills
 * the views and wires the buttons. followHandler applies each follow result to the shared
 * in-memory contact map and the contact database through updateContactState.
 */
package com.al.salam.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.database.contact.ContactDao;
import com.al.salam.model.FriendModel;
import com.al.salam.model.ProfileModel;
import com.al.salam.ui.friend.ChatActivity;
import com.al.salam.utils.SmallActivityCache;
import com.al.salam.widget.ProfileHeaderLayout;
import com.easemob.chat.EMContactManager;
import com.easemob.util.HanziToPinyin;

import java.util.HashMap;
import java.util.Map;

public class OtherProfileActivity extends Activity {

    
    private ImageView mFollowIV;
    private ImageView mMoreIV;
    private RelativeLayout mBackRL;
    private ImageView mSendMsgIV;
    
    private TextView mNickTV;
    private TextView mLocationTV;
    private TextView mNationTV;
    private TextView mSexTV;
    
    private ProfileHeaderLayout mProfileHeader;
    
    /**
     * Assigned only in uiHandler on success. The follow and message listeners and followHandler
     * all read it, and those listeners are installed only after it is set.
     */
    private PeopleProfile info; 
    
    private static final String KEY=OtherProfileActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. It maps the Long key carried in the Intent to the
     * user name passed to launchActivity.
     */
    static SmallActivityCache<String> sStoryHashMap = new SmallActivityCache<String>();
    
    /**
     * Only the cache key travels in the Intent extra under KEY. onCreate must find that key in the
     * cache to get the user name back.
     */
    public static void launchActivity(Context context, String otherUserName) {
    	Long key = sStoryHashMap.put(otherUserName);
        Intent intent = new Intent(context, OtherProfileActivity.class);
        intent.putExtra(KEY, key);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_profile);
        
        mProfileHeader = (ProfileHeaderLayout)findViewById(R.id.otherProfileHL);
        mProfileHeader.setImageLoader(SalamApplication.getInstance().getImageLoader());
        mBackRL = (RelativeLayout) findViewById(R.id.otherProfileBackRL);
        mMoreIV = (ImageView) findViewById(R.id.otherProfileMoreIV);
        mNickTV = (TextView) findViewById(R.id.otherProfileNameTV); 
        mSexTV = (TextView) findViewById(R.id.otherProfileSexShowTV);
        mLocationTV = (TextView) findViewById(R.id.otherProfileLocationShowTV);
        mNationTV = (TextView) findViewById(R.id.otherProfileNationShowTV);
        mFollowIV = (ImageView) findViewById(R.id.otherProfileFollowIV);
        mSendMsgIV = (ImageView)findViewById(R.id.otherProfileSendMsgIV);
        
        mBackRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        
        // Built before the extras check. Because it cannot be cancelled, it stays up until
        // uiHandler dismisses it.
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage("Loading....");
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        
        Bundle bd = getIntent().getExtras();
        // With no key the screen closes at once. Otherwise the cached value, the otherUserName
        // given to launchActivity, is sent as the "phone" parameter.
        if (bd != null && bd.containsKey(KEY)) {
        	String otherPhone = sStoryHashMap.get(bd.getLong(KEY));
        	mDialog.show();
        	HashMap<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("phone", otherPhone);
            ProfileModel.getUserProfile(this, uiHandler, requestParams);
        } else {
        	finish();
        }
        
    }

    ProgressDialog mDialog;
    //加载用户信息
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // On failure nothing is filled and the buttons get no listeners, but the spinner below
            // is still dismissed.
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                info = (PeopleProfile)msg.obj;
                mNickTV.setText(info.nickName);
                mSexTV.setText(info.isMale ? "男" : "女");
                mNationTV.setText(info.nation);
                mLocationTV.setText(info.location);
                mProfileHeader.setHeaderInfo(info);
                
                // The icon shows what a tap will do. An already-followed user gets the unfollow
                // drawable.
                mFollowIV.setImageResource(info.isFollowedByMe?
                        R.drawable.other_profile_unfollow:R.drawable.other_profile_follow);                
                mFollowIV.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						HashMap<String, String> reqParams = new HashMap<String, String>();
						reqParams.put("phone", info.userName);
						// Picks the request from the current flag. followHandler flips the flag on
						// success, so the next tap sends the opposite request.
						if(info.isFollowedByMe){
							FriendModel.unFollowUser(OtherProfileActivity.this, followHandler, reqParams);
						}else{
							FriendModel.followUser(OtherProfileActivity.this, followHandler, reqParams);
						}
					}
				});     
                
                mSendMsgIV.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Checked in order: a friend opens ChatActivity with "userId"; a followed
						// non-friend gets the invite dialog; anyone else gets a toast asking to
						// follow first.
						if(info.isFriend){
							startActivity(new Intent(OtherProfileActivity.this, ChatActivity.class).putExtra("userId", info.userName));
						}else if(info.isFollowedByMe){
							iniviteFriend(info.userName);
						}else{
							Toast.makeText(OtherProfileActivity.this, "请先关注对方!", Toast.LENGTH_SHORT).show();
						}
					}
				});
            }
            mDialog.dismiss();
        }
    };
    
    private Handler followHandler = new Handler(){
          public void handleMessage(android.os.Message msg) {
               if(msg.arg1 == MobileWebApi.SUCCESS){
                    // Flips the flag instead of reading it from the reply, so a success is taken
                    // to mean that the request chosen from the old flag took effect.
                    info.isFollowedByMe = !info.isFollowedByMe;
                    updateContactState(info, info.isFollowedByMe);
                    mFollowIV.setImageResource(info.isFollowedByMe?
                            R.drawable.other_profile_unfollow:R.drawable.other_profile_follow);
               }
          };
     };

    /**
     * On unfollow, a stored contact is removed from memory and the database only if it is not a
     * friend, so friends keep their entry. On follow, the entry is written fresh.
     */
    private void updateContactState(PeopleProfile people, boolean isFollowedByMe) {
    	ContactDao dao = new ContactDao(OtherProfileActivity.this);
    	Map<String, SalamContact> localUsers = SalamApplication.getInstance().getContactList();
    	if(!isFollowedByMe && localUsers.containsKey(people.userName)){
    		SalamContact removeContact = localUsers.get(people.userName);
    		if(!removeContact.isFriend()){
    			localUsers.remove(people.userName);
    			dao.deleteContact(people.userName);
    		}
		}else if(isFollowedByMe){
			// Following writes a fresh contact built from the profile, replacing any entry
			// under the same user name in memory and in the database but keeping its friend flag.
			SalamContact salamContact = new SalamContact();
			salamContact.setUsername(people.userName);
			salamContact.setUid(people.uid);
			salamContact.setNick(people.nickName);
			salamContact.setAvatar(people.avatar);
			salamContact.setIsFriend(localUsers.containsKey(people.userName) && localUsers.get(people.userName).isFriend());
            // Falls back to the user name when the nickname is null or empty, so the header letter
            // comes from whichever name is shown.
            String headerName = null;
            if (!TextUtils.isEmpty(people.nickName)) {
                headerName = people.nickName;
            } else {
                headerName = people.userName;
            }
			// Runs the first character through HanziToPinyin and keeps the first letter of its
			// target, upper-cased, as the index header.
			salamContact.setHeader(HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase());
            char header = salamContact.getHeader().toLowerCase().charAt(0);
            // Any header whose lower-cased first character is outside a–z goes into the "#" group.
            // For example, a header "7" fails the test and becomes "#".
            if (!(header >= 'a' && header <= 'z')) {
                salamContact.setHeader("#");
            }
			// Replaces any earlier entry for this user name, in the shared map here and through
			// saveContact in the database.
			localUsers.put(people.userName, salamContact);
            dao.saveContact(salamContact);
		}
    }
    

    /**
     * 邀请好友
     * @param userName
     */
    private void iniviteFriend(final String userName){
    	// A one-line field whose text becomes the reason sent with the friend request.
    	final EditText contentET = new EditText(this);
        contentET.setMaxLines(1);
        contentET.setMaxEms(20);
        contentET.setEllipsize(TextUtils.TruncateAt.END);
    	new AlertDialog.Builder(this).setTitle(R.string.profile_invite_reason).setView(contentET).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String content = contentET.getText().toString();
				// The request runs on a new thread. Its outcome is shown through runOnUiThread,
				// because the Toast must be made on the UI thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Any exception thrown here is shown to the user only as the failure
							// toast; no details are given.
							EMContactManager.getInstance().addContact(userName, content);
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), "发送好友请求成功", Toast.LENGTH_LONG).show();
								}
							});
						} catch (Exception e) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), "发送好友请求失败", Toast.LENGTH_LONG).show();
									
								}
							});
						}
					}
				}).start();
			}
		}).setNegativeButton(R.string.cancel, null).show();
    }
}
