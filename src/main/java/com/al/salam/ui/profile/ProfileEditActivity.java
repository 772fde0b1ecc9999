/*
 * Shows a profile handed over through a static cache and lets the user change its avatar,
 * nickname, sex, region and nation. launchActivity stores the profile and passes only a key, and
 * containerView looks it up, builds the rows and fills them from mProfile. The sex, region and
 * nation dialogs change their label at once and send the change through
 * ProfileModel.editUserProfile. They share editProfileHandler, which saves the labels into
 * mProfile or puts the old values back. A new avatar goes from the camera or gallery through
 * onActivityResult and loadFromPath to uploadFile, which runs on a one-thread pool; the nickname
 * changes only after the server confirms it.
 */
package com.al.salam.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.ProfileModel;
import com.al.salam.model.PublishModel;
import com.al.salam.model.RegisterModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.BitmapUtils;
import com.al.salam.utils.FileUtils;
import com.al.salam.utils.ImgPath;
import com.al.salam.utils.SmallActivityCache;
import com.android.volley.toolbox.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfileEditActivity extends TitlebarActivity implements View.OnClickListener{
	
	/**
	 * Used as the name of the Intent extra that carries the cache key from launchActivity to
	 * containerView.
	 */
	private static final String KEY = "ProfileEditActivity";
	/**
	 * Static, so the profile outlives the Intent; only the Long key returned by put travels in the
	 * extra.
	 */
	static SmallActivityCache<PeopleProfile> sStoryHashMap =
            new SmallActivityCache<>();
	
	private PeopleProfile mProfile;
	private ExecutorService mThreadPool;
	
	private ImageLoader mImageLoader;
	private CircleImageView avatarIV;
	private TextView nickTV;
	private TextView sexTV;
	private TextView locationTV;
	private TextView nationTV;
	
	private FileUtils mFileUtils;
	
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera shot.
	 */
	private static final int GALLERY_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST_CODE = 1;
    
    /**
     * mPhotoUri is the file the camera is asked to write to. mPhotoPath is the path of the
     * compressed copy that uploadFile sends.
     */
    private Uri mPhotoUri;
    private String mPhotoPath;
	
	/**
	 * The profile object does not go into the Intent. Its cache key does, and containerView reads
	 * it back with getLong.
	 */
	public static void launchActivity(Context context, PeopleProfile profile) {
        Long key = sStoryHashMap.put(profile);
        Intent intent = new Intent(context, ProfileEditActivity.class);
        intent.putExtra(KEY, key);
        context.startActivity(intent);
    }
	
	/**
	 * Shared by the sex, region, city and nation edits. It reads the labels when the reply
	 * arrives, so it sees the value each dialog has already shown.
	 */
	private Handler editProfileHandler = new Handler() {
		public void handleMessage(Message msg) {
			// On success all three labels are copied into mProfile, not only the one that was
			// edited. Sex is stored as true only when the label equals the profile_sex_male
			// string.
			if(msg.arg1 == MobileWebApi.SUCCESS) {
				mProfile.isMale = sexTV.getText().toString().equals(getString(R.string.profile_sex_male));
				mProfile.location = locationTV.getText().toString();
				mProfile.nation = nationTV.getText().toString();
			} else {
				// On failure each label is reset from mProfile, which still holds the last
				// confirmed values.
				Toast.makeText(ProfileEditActivity.this, "更新个人资料失败", Toast.LENGTH_SHORT).show();
				sexTV.setText(mProfile.isMale ? getString(R.string.profile_sex_male) : getString(R.string.profile_sex_female));
				locationTV.setText(mProfile.location);
				nationTV.setText(mProfile.nation);
			}
		}
	};

	/**
	 * The title bar shows only the centre title; the right text, right image and right click
	 * handler are all turned off.
	 */
	@Override
	protected String rightTextString() {
		return null;
	}

	@Override
	protected int rightImageResId() {
		return 0;
	}

	@Override
	protected String centerTitleString() {
		return getString(R.string.profile_information);
	}

	@Override
	protected boolean isRightTextShow() {
		 return false;
	}

	@Override
	protected boolean isRightImageShow() {
		return false;
	}

	@Override
	protected View.OnClickListener rightAreaClickListener() {
		return null;
	}

	@Override
	protected View containerView() {
		// The profile must be resolved first, because every later step reads mProfile. With no
		// extra, or a key the cache no longer returns, the activity finishes and supplies no view.
		mProfile = null;
		Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(KEY)) {
            mProfile = sStoryHashMap.get(extras.getLong(KEY));
        }
        if (mProfile == null) {
            finish();
            return null;
        }
        
        mFileUtils = new FileUtils(this);
        
        View view = LayoutInflater.from(this).inflate(R.layout.activity_edit_profile, null);
        RelativeLayout avatarRL = (RelativeLayout) view.findViewById(R.id.editProfileAvatarRL);
        RelativeLayout nickRL = (RelativeLayout) view.findViewById(R.id.editProfileNickRL);
        RelativeLayout sexRL = (RelativeLayout) view.findViewById(R.id.editProfileSexRL);
        RelativeLayout locationRL = (RelativeLayout) view.findViewById(R.id.editProfileLocationRL);
        RelativeLayout nationRL = (RelativeLayout) view.findViewById(R.id.editProfileNationRL);
        RelativeLayout qrCodeRL = (RelativeLayout) view.findViewById(R.id.editProfileQrCodeRL);
        RelativeLayout levelRL =  (RelativeLayout) view.findViewById(R.id.editProfileLevelRL);
        RelativeLayout descriptionRL = (RelativeLayout) view.findViewById(R.id.editProfileDescriptionRL);
        
        avatarRL.setOnClickListener(this);
        nickRL.setOnClickListener(this);
        sexRL.setOnClickListener(this);
        locationRL.setOnClickListener(this);
        nationRL.setOnClickListener(this);
        qrCodeRL.setOnClickListener(this);
        levelRL.setOnClickListener(this);
        descriptionRL.setOnClickListener(this);
        
        // One worker thread, so avatar uploads run one at a time in the order they were started.
        mThreadPool = Executors.newFixedThreadPool(1);
        mImageLoader = SalamApplication.getInstance().getImageLoader();
        
        avatarIV = (CircleImageView) view.findViewById(R.id.editProfileAvatarIV);
        nickTV = (TextView)view.findViewById(R.id.editProfileNickTV);
        sexTV = (TextView)view.findViewById(R.id.editProfileSexTV);
        locationTV = (TextView)view.findViewById(R.id.editProfileLocationTV);
        nationTV = (TextView)view.findViewById(R.id.editProfileNationTV);
        
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(avatarIV, R.drawable.default_image, R.drawable.default_image);
        // The avatar is requested at 150 by 150 with centre crop. default_image is shown both
        // while loading and on error.
        mImageLoader.get(mProfile.avatar, listener, 150, 150, ImageView.ScaleType.CENTER_CROP);
        
        // The nickname is shown when it is non-empty; otherwise the user name is.
        String userName = mProfile.userName;
        if(mProfile.nickName != null && !TextUtils.isEmpty(mProfile.nickName)) {
        	userName = mProfile.nickName;
        }
        nickTV.setText(userName);
        sexTV.setText(mProfile.isMale ? getString(R.string.profile_sex_male) : getString(R.string.profile_sex_female));
        locationTV.setText(mProfile.location);
        nationTV.setText(mProfile.nation);
		
		return view;
	}

	@Override
	public void onClick(View view) {
		// Each row is matched by view id. The nickname row passes its id on so the input dialog
		// knows which field it is editing.
		switch(view.getId()) {
		
		case R.id.editProfileAvatarRL:{
			selectPhoto();
			break;
		}
		
		case R.id.editProfileNickRL:{
			showInputDialog(view.getId());
			break;
		}
		
		case R.id.editProfileSexRL:{
			showSexDialog();
			break;
		}
		
		case R.id.editProfileLocationRL:{
			showRegionsDialog();
			break;
		}
		
		case R.id.editProfileNationRL:{
			showNationsDialog();
			break;
		}
		
		case R.id.editProfileQrCodeRL:{
			// Only the QR code screen gets the profile; the level and brief screens start with no
			// extras.
			QrCodeActivity.launchActivity(this, mProfile);
			break;
		}
		
		case R.id.editProfileLevelRL:{
			this.startActivity(new Intent(this, LevelActivity.class));
			break;
		}
		
		case R.id.editProfileDescriptionRL:{
			this.startActivity(new Intent(this, BriefActivity.class));
			break;
		}
		
		default:
			break;
		}
	}
	
	private void selectPhoto() {
        String[] infos = {
            getString(R.string.register_select_camera),
            getString(R.string.register_select_gallery),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(infos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item index follows the order of infos: 0 opens the camera and 1 opens the
                // gallery.
                switch (which) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        choosePhoto();
                        break;
                }
            }
        }).show();
    }
	
	private void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }
	
	private void takePhoto() {
		// 调用系统中自带的相机
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Kept in a field because the camera result is handled in onActivityResult. Null when
        // external storage is not mounted or the output directory could not be created.
        mPhotoUri = getOutputMediaFile(); // create a file to save the image
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri); // set the image file name
        // When no app can take the picture, nothing is started and the tap has no visible effect.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
        	startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
        }
    }

    /** Create a file Uri for saving an image */
    public Uri getOutputMediaFile(){
        // Stays null when external storage is not mounted, and also when the Salam folder is
        // missing and mkdirs fails.
        Uri result = null;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	// The folder is "Salam" under the public Movies directory. The file is named PTO_,
        	// then a yyyyMMdd_HHmmss timestamp, then .jpg.
        	File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Salam");

            // Create the storage directory if it does not exist
            if (! mediaStorageDir.exists()){
                // The file name is built only when the folder already exists or was just created.
                if (! mediaStorageDir.mkdirs()){
                    Log.d("ProfileEditActivity", "failed to create directory");
                }    
                else {
                	
                	// Create a media file name
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                            "PTO_"+ timeStamp + ".jpg");
                    
                    result = Uri.fromFile(mediaFile);
                }
            } else {
            	// Create a media file name
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                        "PTO_"+ timeStamp + ".jpg");
                
                result = Uri.fromFile(mediaFile);
            }
        }
        
        return result;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For a gallery pick the image comes from data.getData(). For a camera shot data is not
        // read; the picture is taken from the file in mPhotoUri.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GALLERY_REQUEST_CODE && resultCode == RESULT_OK && null != data && null != data.getData()) {
            Uri selectedImageUri = data.getData();
            // ImgPath turns the content Uri into a file path. A null or empty path shows an error
            // dialog and changes nothing.
            String selectedImagePath = ImgPath.getPath(this, selectedImageUri);
            if (null == selectedImagePath || selectedImagePath.isEmpty()) {
                AlertDialog alDailog = new AlertDialog.Builder(this)
                        .setTitle("Image Invalid")
						.setMessage("Please Select Valid Image")
						.create();
			    alDailog.show();

            } else {
            	loadFromPath(selectedImagePath);
            }
        } else if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK && mPhotoUri != null) {
        	// getPath on the file Uri from getOutputMediaFile gives the file-system path the
        	// camera wrote to.
        	loadFromPath(mPhotoUri.getPath());
        }
    }
    
    /**
     * The order matters. The compressed bitmap is shown first, then saved as avatar.jpg, and the
     * saved path goes into mPhotoPath before uploadFile reads it. If any step throws, the trace is
     * printed and the later steps are skipped.
     */
    private void loadFromPath(String selectedImagePath) {
    	if(selectedImagePath != null) {
			try {
				// 压缩图片
				Bitmap bitmap = BitmapUtils.getImage(selectedImagePath, 16, 8,
						4, 100, 60);
				
				// 显示图片
				avatarIV.setImageBitmap(bitmap);
				
				// 保存图片到本地
				mPhotoPath = mFileUtils.saveBitmap("avatar.jpg",bitmap);
				
				// 上传到服务器
				uploadFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    private void uploadFile() {
    	// Runs on the pool thread, so the network call does not block the UI thread. It reads
    	// mPhotoPath as it stands when the task starts.
    	mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				boolean isUploadAvatar = false;
				String avatar = null;
				// With no saved path, isUploadAvatar stays false and the failure toast is shown
				// with no upload tried.
				if (mPhotoPath != null && !mPhotoPath.isEmpty()) {
					PublishModel.UploadResult r;
					r = RegisterModel
							.uploadAvatar(ProfileEditActivity.this, mPhotoPath);
					isUploadAvatar = r.success;
					avatar = r.fileId;
				}
				if ( !isUploadAvatar) {
					// Toasts must be shown from the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ProfileEditActivity.this, "更新个人头像失败", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				// Set from the worker thread on success only; the file id returned by the server
				// becomes the profile's avatar.
				mProfile.avatar = avatar;
			}
		});
    }

	/**
	 * id picks which field to update, and only the nickname row is handled. The dialog closes on
	 * OK whether or not the input was accepted.
	 */
	private void showInputDialog(final int id) {  
		final EditText contentET = new EditText(ProfileEditActivity.this); 
		new AlertDialog.Builder(ProfileEditActivity.this).setTitle(R.string.please_input)  
        .setView(contentET)  
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override  
            public void onClick(DialogInterface dialogInterface, int i) {
              String content = contentET.getText().toString(); 
              
              // Input that is empty or only whitespace is rejected. Other input is sent as typed,
              // untrimmed.
              if(content.trim().isEmpty()) {
            	  Toast.makeText(ProfileEditActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
            	  return;
              }
              switch (id) {
				case R.id.editProfileNickRL:
					updateNickName(content);
					break;
				}
            }  
        }).setNegativeButton(R.string.cancel, null).show();  
    } 
	
	private void showNationsDialog() {
		final String[] nations = getResources().getStringArray(R.array.nations);
		// nations and ids are read as parallel arrays: which indexes both, so the label shown and
		// the nation_id sent come from the same position.
		final String[] ids = getResources().getStringArray(R.array.nationIds);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择民族").setItems(R.array.nations, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("nation_id", String.valueOf(ids[which]));
				
				ProfileModel.editUserProfile(ProfileEditActivity.this, editProfileHandler, params);
				// The label changes right away; editProfileHandler saves it in the model on success
				// and puts the saved value back on failure.
				nationTV.setText(nations[which]);
			}
		});
		
		builder.create().show();
	}
	
	private void showRegionsDialog() {
		final String[] regions = getResources().getStringArray(R.array.provinces);
				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择地区").setItems(R.array.provinces, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final HashMap<String, String> params = new HashMap<String, String>();
				// Indexes 0, 23, 25 and 30 to 33 send a fixed region_id and set the label at once,
				// with no city step. Every other province opens a city list instead.
				if(0 == which) {
					params.put("region_id", "805");
					ProfileModel.editUserProfile(ProfileEditActivity.this, editProfileHandler, params);
					locationTV.setText(regions[which]);
				} else if (23 == which){
					params.put("region_id", "1091");
					ProfileModel.editUserProfile(ProfileEditActivity.this, editProfileHandler, params);
					locationTV.setText(regions[which]);	
				 
				} else if (25 == which) {
					params.put("region_id", "1113");
					ProfileModel.editUserProfile(ProfileEditActivity.this, editProfileHandler, params);
					locationTV.setText(regions[which]);
				 
				} else if (30 == which) {
					params.put("region_id", "1164");
					ProfileModel.editUserProfile(ProfileEditActivity.this, editProfileHandler, params);
					locationTV.setText(regions[which]);
				 
				} else if (31 == which) {
					params.put("region_id", "1165");
					ProfileModel.editUserProfile(ProfileEditActivity.this, editProfileHandler, params);
					locationTV.setText(regions[which]);	
				 
				} else if (32 == which) {
					params.put("region_id", "1166");
					ProfileModel.editUserProfile(ProfileEditActivity.this, editProfileHandler, params);
					locationTV.setText(regions[which]);
				 
				} else if (33 == which) {
					params.put("region_id", "1167");
					ProfileModel.editUserProfile(ProfileEditActivity.this, editProfileHandler, params);
					locationTV.setText(regions[which]);
				} else {
					// The province name is kept so showCityDialog can build the full location
					// label.
					final String province = regions[which];
					// The province number is the list index plus one: picking item 2 requests the
					// cities of province 3. Only success is handled, so a failed lookup shows
					// nothing.
					ProfileModel.getRegions(ProfileEditActivity.this, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if(msg.arg1 == MobileWebApi.SUCCESS) {
								@SuppressWarnings("unchecked")
								ArrayList<ProfileModel.CityInfo> cities = (ArrayList<ProfileModel.CityInfo>) msg.obj;
								showCityDialog(province, cities);
							}
						}
					}, which + 1);
				}
			}
			
		});
		builder.create().show();
	}
	
	private void showCityDialog(final String province, final ArrayList<ProfileModel.CityInfo> cities) {
		// Names are copied in list order, so which in the click handler indexes the same CityInfo.
		// An empty list gives a dialog with no items.
		String[] names = new String[cities.size()];
		for(int i = 0; i!= cities.size(); ++i) {
			names[i] = cities.get(i).name;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择地区").setItems(names, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HashMap<String, String> params = new HashMap<String, String>();
				// The city's rid is sent as the region_id.
				params.put("region_id", cities.get(which).rid);
				ProfileModel.editUserProfile(ProfileEditActivity.this, editProfileHandler, params);
				// Province and city are joined with no separator, and that joined string becomes
				// the label, and mProfile.location once the server accepts it.
				String location = province + cities.get(which).name;
				locationTV.setText(location);
			}
		});
		
		builder.create().show();
	}
	
	private void showSexDialog() {
		final String[] sexs = getResources().getStringArray(R.array.sex);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择性别").setItems(R.array.sex, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String sex;
				// Item 0 sends "male"; every other item sends "female".
				if(0 == which){
					sex = "male";
				} else{
					sex = "female";
				}
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("gender", sex);
				
				ProfileModel.editUserProfile(ProfileEditActivity.this, editProfileHandler, params);
				// The label changes before the reply; editProfileHandler decides whether it stays.
				sexTV.setText(sexs[which]);
			}
		});
		
		builder.create().show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mThreadPool != null) {
			// shutdown lets an upload already queued finish but accepts no new tasks.
			mThreadPool.shutdown();
		}
	}
	
	private void updateNickName(final String content) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("nick_name", content);
		// The request carries the new nickname together with the user name kept by
		// SalamApplication, sent as phone.
		params.put("phone", SalamApplication.getInstance().getUserName());
		RegisterModel.updateNickName(ProfileEditActivity.this, new Handler() {
			public void handleMessage(Message msg) {
				// Unlike the other fields, the label and mProfile change only after a successful
				// reply; a failure leaves both as they were, with no message.
				if(msg.arg1 == MobileWebApi.SUCCESS) {
					mProfile.nickName = content;
					nickTV.setText(content);
				}
			};
		}, params);
	}

}
