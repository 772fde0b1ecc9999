/*
 * Builds the discover home screen: an ad carousel with a sliding cursor and caption, four shortcut
 * tiles that open the food, map, travel and shop screens, and a pull-to-refresh list of posts.
 * onCreateView wires the views and starts two DiscoverModel requests whose replies come back as
 * Messages to handlers. The ads reply installs the pager adapter and sizes the cursor, while the
 * posts reply appends a page to the list adapter. mPostIndex is shared by the posts handler and
 * the refresh listener, and it advances only when a page brings items.
 */
package com.al.salam.ui.discover;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.SalamApplication;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.map.DiscoverMapActivity;
import com.al.salam.model.DiscoverModel;
import com.al.salam.ui.SLFragment;
import com.al.salam.widget.ImageTextView;
import com.al.salam.widget.TwoLineActionRow;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DiscoverFragment extends SLFragment {

	private TextView mTitleTV;
	private ImageView mCursorIV;
    private ViewPager mViewPager;
    private ListView mListView;
    private SwipeRefreshLayout mSRL;
    private ImageLoader mLoader;
    
    /**
     * Ad list from the last successful getAds reply; it is also the pager's data, so
     * onPageSelected reads captions from it by the same index.
     */
    private ArrayList<DiscoverModel.AdItem> mAdItems;
    /**
     * Holds only the latest page of posts; the adapter keeps the accumulated list.
     */
    private ArrayList<DiscoverPostItem> mPostItems;
    /**
     * Read by onPageSelected as the start of the slide, then overwritten with the new page.
     */
    private int currIndex = 0; // 当前页卡编号
    /**
     * Read from the slider drawable and used only to compute the cursor's horizontal scale.
     */
    private int bmpW; // 动画图片宽度
    /**
     * Half the width of one cursor slot in pixels, set by resetCursorPosition; the cursor moves by
     * offset*2 per page.
     */
    private int offset; // 动画图片偏移量
    /**
     * Next page of posts to request; starts at 1, and the posts handler raises it after each
     * non-empty page so the next request asks for the following page.
     */
    private int mPostIndex = 1;
    private LayoutInflater mInflater;
	
    /**
     * Receives the replies of DiscoverModel.getPosts on the main thread; arg1 carries the result
     * code and obj the page of posts.
     */
    private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == MobileWebApi.SUCCESS) {
				// The index is raised first and lowered back when the page is empty. Example:
				// after page 1 returns three posts, mPostIndex is 2 and the next pull asks for
				// page 2; if page 2 comes back empty it stays 2, so the following pull asks for
				// page 2 again.
				mPostIndex++;
				mPostItems = (ArrayList<DiscoverPostItem>) msg.obj;
				if (mPostItems.isEmpty()) {
					mPostIndex--;
				} else {
					// Appended rather than replaced, so each refresh adds a page beneath the posts
					// already shown.
					mPostAdapter.addPostItems(mPostItems);
					mPostAdapter.notifyDataSetChanged();
				}
			} 
			// Runs on failure as well, so the spinner started in onCreateView or by a pull stops
			// once any reply arrives.
			mSRL.setRefreshing(false);
		}
	};
	
	private PostItemAdapter mPostAdapter = new PostItemAdapter();	
	
	/**
	 * Keeps the cursor and the caption in step with the carousel page.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		 @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

         }

         @Override
         public void onPageSelected(int index) {
                 // Each slot is offset*2, which is the screen width divided by the ad count.
                 // Example: 1080 px wide with 3 ads gives offset 180, so moving from page 0 to
                 // page 2 slides the cursor from 0 to 720 px.
                 Animation animation = new TranslateAnimation(currIndex*(offset*2), index*(offset*2), 0, 0);
                 // Stored here so the next selection starts its slide from the slot this one ends
                 // on.
                 currIndex = index;
                 // Keeps the cursor drawn at the end position after the 300 ms slide instead of
                 // jumping back to where it started.
                 animation.setFillAfter(true);
                 animation.setDuration(300);
                 mCursorIV.startAnimation(animation);
                 mTitleTV.setText(mAdItems.get(index).title);
         }
	}

	 /**
	  * Backs the post list with every page appended so far; item ids are simply positions.
	  */
	 private class PostItemAdapter extends BaseAdapter {
	        private ArrayList<DiscoverPostItem> mItems = new ArrayList<DiscoverPostItem>();

	        public void addPostItems(ArrayList<DiscoverPostItem> items) {
	            mItems.addAll(items);
	        }

	        @Override
	        public int getCount() {
	            return mItems.size();
	        }

	        @Override
	        public Object getItem(int i) {
	            return mItems.get(i);
	        }

	        @Override
	        public long getItemId(int i) {
	            return i;
	        }

	        @Override
	        public View getView(int i, View convertView, ViewGroup viewGroup) {
	            // The image loader is set only when a row is inflated, since it stays on the
	            // recycled TwoLineActionRow.
	            if (convertView == null) {
	                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.discover_post_layout, viewGroup, false);
	                ((TwoLineActionRow)convertView).setImageLoader(SalamApplication.getInstance().getImageLoader());
	            }

	            // All four fields are set on every call because a recycled row still shows the
	            // previous post.
	            DiscoverPostItem item = mItems.get(i);
	            ((TwoLineActionRow)convertView).useCircleImageView(false, item.thumbnailUrl);
	            ((TwoLineActionRow)convertView).setPrimaryText(item.title);
	            ((TwoLineActionRow)convertView).setSecondaryText(item.readCount, true);
	            ((TwoLineActionRow)convertView).setDateText(item.date);
	            return convertView;
	        }
	    }
	
    /**
     * Each carousel page is a single ImageView; pages the pager discards go onto a stack and
     * instantiateItem reuses them.
     */
    private class DiscoverImagePageAdapter extends PagerAdapter {

        /** 存放有数据的view的集合 */
        private List<DiscoverModel.AdItem> items;
        /** 存放需要回收的view的集合 */
        private Stack<View> mRecycledViewsList;

        public DiscoverImagePageAdapter(List<DiscoverModel.AdItem> items) {
            this.items = items;
            this.mRecycledViewsList = new Stack<View>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            View recycledView = (View) object;
            // 移除回收view
            view.removeView(recycledView);
            // 添加到存放需要回收view集合
            mRecycledViewsList.push(recycledView);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            final DiscoverModel.AdItem item = items.get(position);
            ImageView iv = (ImageView)inflateOrRecycleView();
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ads with a non-empty pid open the post detail screen; the others open their
                    // url in the shop web page.
                    if (!item.pid.isEmpty()) {
                        DiscoverDetailActivity.launchActivity(getActivity(), item.pid);
                    } else {
                        DiscoverShopDetailActivity.launchActivity(getActivity(), item.url);
                    }
                }
            });
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv, R.drawable.default_image, R.drawable.default_image);
            // A recycled view keeps the ImageContainer of its previous ad in its tag; cancelling
            // it keeps that old image from landing on the view after the new ad's request starts.
            if (iv.getTag() != null) {
                ((ImageLoader.ImageContainer) iv.getTag()).cancelRequest();
            }
            // Requests the image at most 320x240, showing default_image while loading and on
            // error, and stores the container in the tag for the next reuse.
            iv.setTag(mLoader.get(item.image, listener, 320, 240, ImageView.ScaleType.CENTER_CROP));
            // 把设置后的view加到container中
            view.addView(iv);
            return iv;
        }

        /**
         * Takes the most recently destroyed page when there is one and inflates a new page only
         * otherwise.
         */
        private View inflateOrRecycleView() {
            View viewToReturn;
            // 如果没有需要回收的，说明需要新建
            if (mRecycledViewsList.isEmpty()) {
                viewToReturn = mInflater.inflate(R.layout.gallery_photo_item, null, false);
            } else {
                    // 从回收view集合中取出栈顶的view，并返回
                viewToReturn = mRecycledViewsList.pop();
            }
            return viewToReturn;
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // Kept for the pager adapter, which inflates carousel pages later.
	    mInflater = inflater;
	    mLoader = SalamApplication.getInstance().getImageLoader();
		View discoverWrapper = inflater.inflate(R.layout.fragment_discover, container, false);
		mCursorIV = (ImageView)discoverWrapper.findViewById(R.id.discoverHomeCursor);
		mTitleTV = (TextView)discoverWrapper.findViewById(R.id.discoverHomeTitleTV);

		// Each of the four tiles gets the same image and text sizes and opens its own list or map
		// screen.
		ImageTextView foodItv = (ImageTextView)discoverWrapper.findViewById(R.id.discoverHomeFoodView);
		foodItv.setResources(R.drawable.discover_home_food, R.string.discover_home_food);
		foodItv.setDimensions(R.dimen.discover_center_image, R.dimen.discover_center_text);
		foodItv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), DiscoverFoodListActivity.class);
				startActivity(intent);
			}
		});
		
		ImageTextView templeItv = (ImageTextView)discoverWrapper.findViewById(R.id.discoverHomeTempleView);
		templeItv.setResources(R.drawable.discover_home_temple, R.string.discover_home_temple);
		templeItv.setDimensions(R.dimen.discover_center_image, R.dimen.discover_center_text);
		templeItv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), DiscoverMapActivity.class);
				startActivity(intent);
			}
		});
		
		ImageTextView trivalItv = (ImageTextView)discoverWrapper.findViewById(R.id.discoverHomeTravelView);
		trivalItv.setResources(R.drawable.discover_home_travel, R.string.discover_home_travel);
		trivalItv.setDimensions(R.dimen.discover_center_image, R.dimen.discover_center_text);
		trivalItv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), DiscoverTravelListActivity.class);
				startActivity(intent);
			}
		});

		ImageTextView shopItv = (ImageTextView)discoverWrapper.findViewById(R.id.discoverHomeShopView);
		shopItv.setResources(R.drawable.discover_home_shop, R.string.discover_home_shop);
		shopItv.setDimensions(R.dimen.discover_center_image, R.dimen.discover_center_text);
		shopItv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), DiscoverShopListActivity.class);
				startActivity(intent);
			}
		});
		
		mViewPager = (ViewPager)discoverWrapper.findViewById(R.id.discoverHomeVP);
		mViewPager.addOnPageChangeListener(new MyOnPageChangeListener());
		mListView = (ListView)discoverWrapper.findViewById(R.id.discoverHomeLV);
		mListView.setAdapter(mPostAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the tapped post's detail screen by its pid.
				DiscoverDetailActivity.launchActivity(getActivity(), ((DiscoverPostItem) mPostAdapter.getItem(position)).pid);
			}
		});

		mSRL = (SwipeRefreshLayout)discoverWrapper.findViewById(R.id.discoverHomeRfreshView);
		mSRL.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		// Posted so that the spinner is switched on from the message queue after onCreateView
		// returns, not during view creation.
		mSRL.post(new Runnable() {
			@Override
			public void run() {
				mSRL.setRefreshing(true);
			}
			
		});
		// First page request; the reply goes to uiHandler, which stops this spinner.
		DiscoverModel.getPosts(getActivity(), uiHandler, mPostIndex);
		
		// Ads reply: on success the list becomes both the caption source and the pager data; on
		// failure nothing changes, and this handler never touches the spinner.
		DiscoverModel.getAds(getActivity(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == MobileWebApi.SUCCESS) {
					mAdItems = (ArrayList<DiscoverModel.AdItem>)msg.obj;
					// The cursor is sized only for a non-empty list, which keeps
					// resetCursorPosition from dividing by zero.
					if (!mAdItems.isEmpty()) {
				        mTitleTV.setText(mAdItems.get(0).title);
						resetCursorPosition();
					}
					DiscoverImagePageAdapter adapter = new DiscoverImagePageAdapter(mAdItems);
			    	mViewPager.setAdapter(adapter);
			    	adapter.notifyDataSetChanged();				
				}
			}			
		});
		
		mSRL.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Uses the current mPostIndex, which after a non-empty page already points at the
				// next page, so a pull loads more posts instead of reloading the first.
				DiscoverModel.getPosts(getActivity(), uiHandler, mPostIndex);
			}
		});
		
		return discoverWrapper;
	}

	@Override
	public void onShow() {
		
	}

	@Override
	public void onHide() {
		
	}

	/**
	 * Sizes the cursor to one slot of screen width per ad and needs a non-empty mAdItems. Example:
	 * 1080 px, 3 ads and a 120 px slider give offset 1080/6 = 180 and scaleX 1080/(3*120) = 3.0,
	 * which makes the cursor 360 px wide.
	 */
	private void resetCursorPosition() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        // Integer division, so any leftover pixels are dropped from each slot.
        offset = screenW/(mAdItems.size()*2);

        // The drawable is decoded only to read its width.
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.discover_home_slider).getWidth();
        float scaleX = screenW/(mAdItems.size() * 1.0f * bmpW);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, 1);
        matrix.postTranslate(0,0);
        mCursorIV.setImageMatrix(matrix);
	}
}
