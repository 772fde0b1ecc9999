/*
 * Lists food businesses near the device, one page of results at a time. onStart starts location
 * updates, and the first fix stops them, records its coordinates and requests page 1. Each pull on
 * the refresh layout then requests the next page at those same coordinates, up to page 5. Replies
 * land in uiHandler, which appends to the adapter and clears the refresh spinner. Rows open the
 * detail screen for their item, and the title bar's right text opens a map with every item loaded
 * so far.
 */
package com.al.salam.ui.discover;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.map.FoodMapActivity;
import com.al.salam.map.MyLocationHelper;
import com.al.salam.model.FoodModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.BitmapCache;
import com.al.salam.widget.RateView;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;

public class DiscoverFoodListActivity extends TitlebarActivity {
    private FoodAdater mAdapter;
    private LayoutInflater mInflater;
    private ImageLoader mLoader;

    /**
     * Coordinates of the last fix used for paging; they stay 0 until one arrives, and every page
     * request uses them.
     */
    private double mLat;
    private double mLon;

    private SwipyRefreshLayout mSwipyRL;
    /**
     * Last page requested. It starts at 0 and is incremented before each request, so the first
     * request is page 1; it keeps counting past 5, but no request is sent beyond that.
     */
    private int mCurrentPage = 0;

    @Override
    protected String rightTextString() {
        return getString(R.string.food_map);
    }

    @Override
    protected int rightImageResId() {
        return 0;
    }

    @Override
    protected String centerTitleString() {
        return getResources().getString(R.string.food_title);
    }

    @Override
    protected boolean isRightTextShow() {
        return true;
    }

    @Override
    protected boolean isRightImageShow() {
        return false;
    }

    @Override
    protected View.OnClickListener rightAreaClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the adapter's own list, the same object that later pages are appended to.
                FoodMapActivity.launchActivity(DiscoverFoodListActivity.this, mAdapter.getFoodItems());
            }
        };
    }

    @Override
    protected View containerView() {
        mInflater = LayoutInflater.from(this);
        View view = mInflater.inflate(R.layout.activity_foodlist, null);

        mAdapter = new FoodAdater();
        // Thumbnails use a Volley queue created for this activity, with MobileWebApi::serverUrl as
        // the HurlStack URL rewriter and a BitmapCache as the image cache.
        mLoader = new ImageLoader(Volley.newRequestQueue(this, new HurlStack(MobileWebApi::serverUrl)), new BitmapCache());
        mSwipyRL = (SwipyRefreshLayout) view.findViewById(R.id.discoverSwipyRL);
        mSwipyRL.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Example: after the first fix mCurrentPage is 1, four pulls ask for pages 2 to 5,
                // and the fifth pull makes it 6, so the spinner is simply stopped.
                ++mCurrentPage;
                if (mCurrentPage <= 5) {
                    FoodModel.findBuissness(DiscoverFoodListActivity.this, uiHandler, mLat, mLon, mCurrentPage);
                }
                else {
                    mSwipyRL.setRefreshing(false);
                }
            }
        });


        ListView lv = (ListView) view.findViewById(R.id.discoverFoodLV);
        lv.setAdapter(mAdapter);

        // The spinner is shown before the location listener is set; it is cleared by uiHandler
        // after a reply or by onLocationFailed.
        mSwipyRL.setRefreshing(true);
        MyLocationHelper.getInstance(this).setListener(new MyLocationHelper.OnLocationListener() {
            @Override
            public void onLocationNotified(BDLocation location) {
                // The first fix stops the service, so later pages come from pull-to-refresh at
                // these coordinates.
                MyLocationHelper.getInstance(DiscoverFoodListActivity.this).stopService();
                // Every fix advances the page as well, so a fix after onStart restarts the service
                // loads the next page at the new coordinates rather than page 1 again. Past page 5
                // the coordinates are left unchanged and nothing is requested.
                ++mCurrentPage;
                if (mCurrentPage <= 5) {
                    mLat = location.getLatitude();
                    mLon = location.getLongitude();
                    FoodModel.findBuissness(DiscoverFoodListActivity.this, uiHandler, mLat, mLon, mCurrentPage);
                }
            }

            @Override
            public void onLocationFailed() {
                mSwipyRL.setRefreshing(false);
            }
        });

        return view;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Location updates run only while the screen is visible; onStop stops them again.
        MyLocationHelper.getInstance(this).startService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        MyLocationHelper.getInstance(this).stopService();
    }

    /**
     * Two-decimal rounding: 1.2345 becomes 123.45, rounds to 123 and gives 1.23.
     */
    private float getFloatValue(float count) {
        int value = Math.round(count * 100);
        return (float) value / 100;
    }

    /**
     * Adapter over an append-only list: items are only added, never cleared, and getItemId is the
     * position.
     */
    private class FoodAdater extends BaseAdapter {
        private ArrayList<DiscoverFoodItem> mItems = new ArrayList<DiscoverFoodItem>();

        public void addFoodItems(ArrayList<DiscoverFoodItem> items) {
            mItems.addAll(items);
        }

        public ArrayList<DiscoverFoodItem> getFoodItems() {
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The row's views are looked up once and kept in a ViewHolder tag that recycled rows
            // reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.food_list_item, null);
                holder = new ViewHolder();

                holder.networkIV = (ImageView) convertView.findViewById(R.id.foodListIV);
                holder.nameTV = (TextView) convertView.findViewById(R.id.foodListNameTV);
                holder.rateV = (RateView) convertView.findViewById(R.id.foodListRV);
                holder.categoryTV = (TextView) convertView.findViewById(R.id.foodListCategoryTV);
                holder.placeTV = (TextView) convertView.findViewById(R.id.foodListPlaceTV);
                holder.priceTV = (TextView) convertView.findViewById(R.id.foodListPriceTV);
                holder.commentTV = (TextView) convertView.findViewById(R.id.foodListCommentTV);
                holder.distanceTV = (TextView) convertView.findViewById(R.id.foodListDistanceSTV);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final DiscoverFoodItem item = mItems.get(position);

            // The listener is reset on every bind, so a recycled row opens the item now at its
            // position, not the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiscoverFoodDetailActivity.launchActivity(DiscoverFoodListActivity.this, item);
                }
            });

            // The default image serves as both placeholder and error image, and thumbnails are
            // requested at 80 by 80 with center crop.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.networkIV, R.drawable.default_image,
                    R.drawable.default_image);
            mLoader.get(item.thumnailUrl, listener, 80, 80, ImageView.ScaleType.CENTER_CROP);
            holder.nameTV.setText(item.name);
            holder.rateV.setRate(item.avgRate);
            holder.categoryTV.setText(item.category);
            holder.placeTV.setText(item.region);

            String priceText = String.format(getResources().getString(R.string.food_avg_price),
                    getFloatValue((float) item.avgPrice));
            SpannableStringBuilder textBuilder = new SpannableStringBuilder(priceText);
            ForegroundColorSpan graySpan = new ForegroundColorSpan(Color.GRAY);
            ForegroundColorSpan yellowSpan = new ForegroundColorSpan(Color.YELLOW);
            // The first two characters of the formatted price are gray and the rest yellow, so the
            // food_avg_price text must be at least two characters long or setSpan throws.
            textBuilder.setSpan(graySpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textBuilder.setSpan(yellowSpan, 2, priceText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.priceTV.setText(textBuilder);

            String commentText = String.format(getResources().getString(R.string.food_comment_count), item.reviewCount);
            holder.commentTV.setText(commentText);

            // The distance is divided by 1000 before rounding: 1234 becomes 1.234 and is shown as
            // 1.23.
            float value = (float) item.distance / 1000;

            String distanceText = String.format(getResources().getString(R.string.food_distance), getFloatValue(value));
            holder.distanceTV.setText(distanceText);
            return convertView;
        }

        class ViewHolder {
            ImageView networkIV;
            TextView nameTV;
            RateView rateV;
            TextView categoryTV;
            TextView placeTV;
            TextView priceTV;
            TextView commentTV;
            TextView distanceTV;
        }
    }

    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1 == MobileWebApi.SUCCESS) {
                // Unchecked cast; on success obj holds the items of the requested page, which are
                // appended after the earlier pages.
                ArrayList<DiscoverFoodItem> items = (ArrayList<DiscoverFoodItem>) msg.obj;
                mAdapter.addFoodItems(items);
                mAdapter.notifyDataSetChanged();
            }
            // Runs on success and failure alike; a failed page adds nothing, but the page counter
            // has already moved on, so the next pull asks for the page after it.
            mSwipyRL.setRefreshing(false);
        }
    };
}
