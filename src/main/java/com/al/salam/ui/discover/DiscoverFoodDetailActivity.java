/*
 * Shows the detail screen for one food business. containerView reads an item handed over through a
 * static cache key and fills the header and call area from it. It then shows a blocking spinner
 * and requests the full business record, which uiHandler turns into a multi-line description.
 * Tapping the address asks for confirmation, waits for one location fix from the shared
 * MyLocationHelper and starts turn-by-turn navigation from there to the item's coordinates.
 * initNavigationEngine is called each time the content view is built, ahead of any navigation
 * request.
 */
package com.al.salam.ui.discover;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.map.BNavigatorActivity;
import com.al.salam.map.MyLocationHelper;
import com.al.salam.model.FoodModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.SmallActivityCache;
import com.al.salam.widget.DetailHeaderLayout;
import com.android.volley.toolbox.ImageLoader;
import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.location.BDLocation;
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BaiduNaviManager;

public class DiscoverFoodDetailActivity extends TitlebarActivity {
    /**
     * Intent extra name under which launchActivity stores the cache key.
     */
    private static final String KEY = "SalamDiscoverFoodDetailItem";
    /**
     * Shared across instances and keyed by Long, so only the key travels in the Intent and
     * containerView reads the item object back from here.
     */
    static SmallActivityCache<DiscoverFoodItem> sStoryHashMap = new SmallActivityCache<DiscoverFoodItem>();
    private TextView mDescriptionTV;
    private ProgressDialog mDialog;
    private ImageLoader mLoader;

    /**
     * Puts the item in the static cache and starts the screen with the returned key; the item
     * itself is never put in the Intent, so the new instance can reach it only through this cache.
     */
    public static void launchActivity(Context context, DiscoverFoodItem item) {
        Long key = sStoryHashMap.put(item);
        Intent intent = new Intent(context, DiscoverFoodDetailActivity.class);
        intent.putExtra(KEY, key);
        context.startActivity(intent);
    }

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
        return getResources().getString(R.string.food_detail);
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
        mLoader = SalamApplication.getInstance().getImageLoader();

        // Engine setup is started before inflation; its success or failure is only logged, and the
        // key check result is shown as a toast.
        initNavigationEngine();

        View view = LayoutInflater.from(this).inflate(R.layout.activity_food_detail, null);
        // Non-cancelable indeterminate spinner that blocks the screen during the detail request
        // until uiHandler dismisses it on either outcome.
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage("Loading....");
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);

        DetailHeaderLayout hl = (DetailHeaderLayout) view.findViewById(R.id.foodDetailHL);
        mDescriptionTV = (TextView) view.findViewById(R.id.foodDetailDescriptionTV);
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.foodDetailConfirmRL);

        // Without the key extra or its cached item, no header is filled and no request is sent, so
        // the screen stays blank and the dialog is never shown.
        Bundle bundle = getIntent().getExtras();
        final DiscoverFoodItem item = bundle != null && bundle.containsKey(KEY) ? sStoryHashMap.get(bundle.getLong(KEY)) : null;
        if (item != null) {
            hl.setHeaderUrl(mLoader, item.photoUrl);
            hl.setLocationText(item.address);
            // An address tap goes through a confirm dialog before any location or navigation work.
            hl.setLocationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNaviDialog(item);
                }
            });
            hl.setTwoLineText(item.name, null, 17, R.color.black, R.color.black);
            // The confirm area opens the dialer prefilled with the item's number through
            // ACTION_DIAL, so the user still has to place the call.
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.telephone));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            // The dialog is shown before the request so it is already up when uiHandler dismisses
            // it; the reply goes to uiHandler with the item's business id.
            mDialog.show();
            FoodModel.getSingleBuisness(this, uiHandler, item.bussinessId);
        }
        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the spinner in case the activity is destroyed while the request is still
        // pending, so the dialog does not outlive its window.
        mDialog.dismiss();
    }

    /**
     * Only the positive button continues to getMyLocation; cancel just closes the dialog.
     */
    private void showNaviDialog(final DiscoverFoodItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("开始导航？");
        builder.setTitle("导航");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getMyLocation(item);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * The listener is installed before startService so the first fix reaches it. That fix stops
     * the service at once, so navigation is launched once per confirmation, from the device
     * position to the item's latitude and longitude. A failed fix does nothing and leaves the
     * screen as it is.
     */
    private void getMyLocation(final DiscoverFoodItem item) {
        MyLocationHelper.getInstance(this).setListener(new MyLocationHelper.OnLocationListener() {
            @Override
            public void onLocationNotified(BDLocation location) {
                MyLocationHelper.getInstance(DiscoverFoodDetailActivity.this).stopService();
                // navigation type 2, route plan mode 1
                BaiduNaviManager.getInstance().launchNavigator(DiscoverFoodDetailActivity.this,
                        location.getLatitude(), location.getLongitude(), "我的位置", item.latitude, item.longitude,
                        "目的地", 2, true,
                        1, new BaiduNaviManager.OnStartNavigationListener() {
                            @Override
                            public void onJumpToNavigator(Bundle configParams) {
                                // Forwards the config bundle from the navigation SDK unchanged as
                                // the extras of BNavigatorActivity.
                                Intent intent = new Intent(DiscoverFoodDetailActivity.this, BNavigatorActivity.class);
                                intent.putExtras(configParams);
                                startActivity(intent);
                            }

                            @Override
                            public void onJumpToDownloader() {
                            }
                        });
            }

            @Override
            public void onLocationFailed() {
            }
        });

        MyLocationHelper.getInstance(this).startService();
    }

    /**
     * Starts the navigation engine with the external storage root as its directory and reports the
     * key check: status 0 toasts success, and any other status toasts failure with the message
     * from the SDK.
     */
    private void initNavigationEngine() {
        BaiduNaviManager.getInstance().initEngine(this, getSdcardDir(), mNaviEngineInitListener,
                new LBSAuthManagerListener() {
                    @Override
                    public void onAuthResult(int status, String msg) {
                        String str = "";
                        if (0 == status) {
                            str = "key校验成功!";
                        } else {
                            str = "key校验失败, " + msg;
                        }
                        Toast.makeText(DiscoverFoodDetailActivity.this, str, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Returns the external storage root path only when its state is MEDIA_MOUNTED, compared
     * case-insensitively; otherwise it returns null, which is what initEngine then receives.
     */
    private String getSdcardDir() {
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }

    /**
     * The engine callbacks only log success or failure; nothing in this class waits on them before
     * launching navigation.
     */
    private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {
        @Override
        public void engineInitStart() {
        }

        @Override
        public void engineInitSuccess() {
            Log.d("DevLog", "engineInitSuccess");
        }

        @Override
        public void engineInitFail() {
            Log.d("DevLog", "engineInitFailed");
        }
    };

    /**
     * False for null and for the empty string; text made only of spaces still counts as available.
     */
    private boolean isAvailable(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Rounds to two decimals by scaling, rounding to an int and dividing back: 3.14159 becomes
     * 314.159, rounds to 314, and returns 3.14, as near as a float holds it.
     */
    private float getFloatValue(float count) {
        int value = Math.round(count * 100);
        return (float) value / 100;
    }

    /**
     * Receives the detail reply, with arg1 carrying the status and obj the filled DiscoverFoodItem
     * on success. It is created while the activity is constructed, so it handles messages on that
     * thread.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                DiscoverFoodItem item = (DiscoverFoodItem) msg.obj;

                StringBuilder sb = new StringBuilder();
                // The average price is always the first line; each later section is added only
                // when its text is available.
                String value = String.format(getResources().getString(R.string.food_avg),
                        getFloatValue((float) item.avgPrice));
                sb.append(value);
                sb.append("\r\n");

                if (isAvailable(item.hours)) {
                    value = String.format(getResources().getString(R.string.food_hour), item.hours);
                    sb.append(value);
                    sb.append("\r\n");
                }

                if (isAvailable(item.popular)) {
                    value = String.format(getResources().getString(R.string.food_popular), item.popular);
                    sb.append(value);
                    sb.append("\r\n");
                }

                if (isAvailable(item.speical)) {
                    value = String.format(getResources().getString(R.string.food_specialties), item.speical);
                    sb.append(value);
                    sb.append("\r\n");
                }

                // The URL line, when present, gets no trailing line break, so the text ends with
                // one only when this line is skipped.
                if (isAvailable(item.buisnessUrl)) {
                    value = String.format(getResources().getString(R.string.food_buisness_url), item.buisnessUrl);
                    sb.append(value);
                }

                mDescriptionTV.setText(sb.toString());
            } else {
                // Any non-success status closes the screen instead of showing partial details.
                finish();
            }
            // Runs on both paths, pairing with the show in containerView.
            mDialog.dismiss();
        }
    };
}
