/*
 * Pages through travel offers from DiscoverModel.getTravels into a list. The first page is
 * requested while the screen is built, and each pull of the refresh layout asks for mCurrentPage +
 * 1. Replies arrive as Messages on uiHandler, which appends them to the adapter's list and stops
 * the spinner. mCurrentPage only advances when a page brings offers, so a pull after an empty page
 * asks for the same page again.
 */
package com.al.salam.ui.discover;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.DiscoverModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.widget.TwoLineTextView;
import com.android.volley.toolbox.ImageLoader;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;

/**
 * Lists the travel offers page by page; pulling up at the end loads the next page.
 */
public class DiscoverTravelListActivity extends TitlebarActivity {
	private SwipyRefreshLayout mTravelSRL;
	private LayoutInflater mInflater;
	private TravelAdapter mAdapter;
	private ImageLoader mLoader;
	/**
	 * Number of the last page that returned offers. It starts at 0, so the first request is for
	 * page 1.
	 */
	private int mCurrentPage = 0;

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
		return getResources().getString(R.string.discover_home_travel);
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
		mInflater = LayoutInflater.from(this);
		mAdapter = new TravelAdapter();
		mLoader = SalamApplication.getInstance().getImageLoader();
		View view = mInflater.inflate(R.layout.activity_travel_list, null);
		mTravelSRL = (SwipyRefreshLayout) view.findViewById(R.id.travelListSRL);
		ListView travelLV = (ListView) view.findViewById(R.id.travelListLV);
		travelLV.setAdapter(mAdapter);

		// The spinner is switched on by hand for the first load because no pull started it;
		// uiHandler switches it off on any reply.
		mTravelSRL.setRefreshing(true);
		DiscoverModel.getTravels(this, uiHandler, mCurrentPage + 1);
		mTravelSRL.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				// The pull direction is not checked, so pulling either way asks for the next page
				// and appends to the list rather than reloading it.
				DiscoverModel.getTravels(DiscoverTravelListActivity.this, uiHandler, mCurrentPage + 1);
			}
		});
		return view;
	}

	/**
	 * A page with offers is appended and becomes the current page; an empty one changes nothing.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only a SUCCESS reply touches the list, and its obj is cast to a list of
			// DiscoverTravelItem. Any other reply leaves the page number and items unchanged and
			// just stops the spinner.
			if (msg.arg1 == MobileWebApi.SUCCESS) {
				@SuppressWarnings("unchecked")
				ArrayList<DiscoverTravelItem> items = (ArrayList<DiscoverTravelItem>) msg.obj;
				if (!items.isEmpty()) {
					++mCurrentPage;
				}
				mAdapter.mItems.addAll(items);
				mAdapter.notifyDataSetChanged();
			}
			mTravelSRL.setRefreshing(false);
		}
	};

	private class TravelAdapter extends BaseAdapter {
		private ArrayList<DiscoverTravelItem> mItems = new ArrayList<DiscoverTravelItem>();

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int index) {
			return mItems.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.travel_list_item, viewGroup, false);
				viewHolder = new ViewHolder();
				viewHolder.photoIV = (ImageView) convertView.findViewById(R.id.travelItemIV);
				viewHolder.titleTV = (TwoLineTextView) convertView.findViewById(R.id.travelItemTTV);
				viewHolder.titleTV.setTopTextColor(R.color.white);
				viewHolder.titleTV.setBottomTextColor(R.color.white);
				viewHolder.priceTV = (TextView) convertView.findViewById(R.id.travelItemPriceTV);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			DiscoverTravelItem item = mItems.get(index);
			// The listener shows default_image while loading and on error. The loader is asked for
			// an image at most 300 by 240, cropped to fill the view.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHolder.photoIV, R.drawable.default_image, R.drawable.default_image);
			mLoader.get(item.photoUrl, listener, 300, 240, ImageView.ScaleType.CENTER_CROP);
			viewHolder.titleTV.setText(item.title, item.subTitle);
			// The price string is formatted into the travel_price resource text.
			viewHolder.priceTV.setText(getString(R.string.travel_price, item.price));
			return convertView;
		}

		class ViewHolder {
			ImageView photoIV;
			TwoLineTextView titleTV;
			TextView priceTV;
		}
	}
}
