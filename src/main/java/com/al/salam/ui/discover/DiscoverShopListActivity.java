/*
 * Lists shops in a pull-to-refresh list, where each row shows a photo, name and favourite count
 * and opens the shop page on tap. containerView sets up the views, its own image loader and the
 * first DiscoverModel.getShops request. Each reply reaches uiHandler, which swaps the whole list
 * into ShopAdater and stops the spinner. A pull repeats the same request.
 */
package com.al.salam.ui.discover;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.DiscoverModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.utils.BitmapCache;
import com.al.salam.widget.TwoLineTextView;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

public class DiscoverShopListActivity extends TitlebarActivity {
	private SwipeRefreshLayout mShopSRL;
	private LayoutInflater mInflater;
	private ShopAdater mAdapter;
	/**
	 * Built for this activity in containerView, separate from the application's shared loader.
	 */
	private ImageLoader mLoader;
	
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
		return getResources().getString(R.string.shop_title);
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
		mAdapter = new ShopAdater();
		// HurlStack takes MobileWebApi::serverUrl as its URL rewriter, so every image URL goes
		// through it before the request is sent; BitmapCache serves as the loader's image cache.
		mLoader =  new ImageLoader(Volley.newRequestQueue(this, new HurlStack(MobileWebApi::serverUrl)), new BitmapCache());
		View shopListWrapper = mInflater.inflate(R.layout.activity_shoplist, null);
		mShopSRL = (SwipeRefreshLayout)shopListWrapper.findViewById(R.id.shopListSRL);
		ListView shopLV = (ListView)shopListWrapper.findViewById(R.id.shopListLV);
		shopLV.setAdapter(mAdapter);
		
		// Posted so the spinner is switched on from the message queue after containerView returns.
		mShopSRL.post(new Runnable() {
			@Override
			public void run() {
				mShopSRL.setRefreshing(true);
			}
			
		});
		DiscoverModel.getShops(this, uiHandler);
		// A pull repeats the full request, and since the reply replaces the list, rows never
		// accumulate.
		mShopSRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mShopSRL.setRefreshing(true);
				DiscoverModel.getShops(DiscoverShopListActivity.this, uiHandler);
			}
		});
		
		return shopListWrapper;
	}

	/**
	 * On success the reply's list replaces the adapter's items, and on failure the old rows stay;
	 * the spinner stops in both cases.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == MobileWebApi.SUCCESS) {
				ArrayList<DiscoverShopItem> items = (ArrayList<DiscoverShopItem>)msg.obj;
				// The reply is the whole list, so it replaces the items the adapter holds.
				mAdapter.setShopItems(items);
				mAdapter.notifyDataSetChanged();
			}
			mShopSRL.setRefreshing(false);
		}
	};
	
	private class ShopAdater extends BaseAdapter{
		private ArrayList<DiscoverShopItem> mItems = new ArrayList<DiscoverShopItem>();
		
		/**
		 * Copies the elements into the adapter's own list, so later changes to the reply list
		 * don't reach it; an empty reply empties the list.
		 */
		public void setShopItems(ArrayList<DiscoverShopItem> items) {
			mItems.clear();
			mItems.addAll(items);
		}
		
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
			// View lookups and fixed styling run only when a row is inflated, and the holder in
			// the tag carries them to later reuses.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.discover_list_item, viewGroup, false);
				viewHolder = new ViewHolder();
				viewHolder.networkIV = (ImageView)convertView.findViewById(R.id.discoverListItemIV);
				viewHolder.nameTV = (TwoLineTextView)convertView.findViewById(R.id.discoverlistItemTTV);
				viewHolder.nameTV.setTopTextColor(R.color.white);
				viewHolder.nameTV.setTextSize(16);
				viewHolder.favLL = (LinearLayout)convertView.findViewById(R.id.discoverListItemLL);
				viewHolder.favLL.setVisibility(View.VISIBLE);
				viewHolder.favTV = (TextView)convertView.findViewById(R.id.discoverlistItemTV);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			final DiscoverShopItem item = mItems.get(index);
			// Replaced on every call so that a recycled row opens the shop it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DiscoverShopDetailActivity.launchActivity(DiscoverShopListActivity.this, item.shopUrl);
				}
			});
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(viewHolder.networkIV, R.drawable.default_image, R.drawable.default_image);
			// Fetches the image at most 300x240, showing default_image while loading and on error.
			mLoader.get(item.photoUrl, listener, 300, 240, ImageView.ScaleType.CENTER_CROP);
			viewHolder.nameTV.setText(item.name, null);
			viewHolder.favTV.setText(String.valueOf(item.favCount));

			return convertView;
		}

		/**
		 * Caches a row's child views so that reuses skip findViewById.
		 */
		class ViewHolder {
			ImageView networkIV;
			TwoLineTextView nameTV;
			LinearLayout favLL;
			TextView favTV;
		}		
	}
}
