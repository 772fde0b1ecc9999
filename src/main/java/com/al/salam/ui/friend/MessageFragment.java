/*
 * Shows a list of messages that is fetched from the server each time the fragment is shown.
 * onCreateView keeps the inflater and attaches an empty adapter to the root view, which it casts
 * to ListView. onShow asks FriendModel.getMessages for data, and the handler swaps the adapter's
 * list on success. Because that handler uses mAdapter, onCreateView must have run before a
 * successful reply is handled. Rows are recycled through a ViewHolder stored in each row view's
 * tag.
 */
package com.al.salam.ui.friend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.model.FriendModel;

import java.util.ArrayList;

public class MessageFragment extends FCFragment {
    /**
     * Kept from onCreateView so the adapter's getView can inflate rows; it is null until then.
     */
    private LayoutInflater mInflater;

    private MessageAdapter mAdapter;

    /**
     * Caches the three text views of one row, so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {

        public TextView mTitleTV;

        public TextView mContentTV;

        public TextView mDateTV;
    }

    private class MessageAdapter extends BaseAdapter {

        private ArrayList<FriendModel.MessageInfo> items;

        public MessageAdapter() {
            // Starts empty, so getCount returns 0 and the list draws nothing before the first
            // load.
            items = new ArrayList<FriendModel.MessageInfo>();
        }

        public void setItems(ArrayList<FriendModel.MessageInfo> itemList) {
            // Replaces the reference rather than copying the list. A null list passed here makes
            // the next getCount call fail with a NullPointerException.
            items = itemList;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // A new row is inflated and tagged with its holder; a recycled row gets its holder
            // back from the tag.
            if (convertView == null) {
                // Passing parent with attachToRoot false applies the parent's layout params while
                // leaving attachment to the ListView.
                convertView = mInflater.inflate(R.layout.message_item, parent, false);
                vh = new ViewHolder();
                vh.mTitleTV = (TextView) convertView.findViewById(R.id.messageTitleTV);
                vh.mContentTV = (TextView) convertView.findViewById(R.id.messageContentTV);
                vh.mDateTV = (TextView) convertView.findViewById(R.id.messageDateTV);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            FriendModel.MessageInfo item = items.get(position);
            vh.mTitleTV.setText(item.title);
            vh.mContentTV.setText(item.content);
            vh.mDateTV.setText(item.date);

            return convertView;
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onShow() {
        if (getActivity() != null) {
            FriendModel.getMessages(getActivity(), new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.arg1 == MobileWebApi.SUCCESS) {
                        // The unchecked cast relies on getMessages putting this list type in
                        // msg.obj on success; failures leave the current list unchanged.
                        @SuppressWarnings("unchecked") ArrayList<FriendModel.MessageInfo> items = (ArrayList<FriendModel.MessageInfo>)msg.obj;
                        mAdapter.setItems(items);
                        // Makes the ListView re-query getCount and rebind its visible rows with
                        // the new list.
                        mAdapter.notifyDataSetChanged();
                    }
                };
            });
        }
    }

    @Override
    public void onHide() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        // The root of fragment_message is cast straight to ListView, so that layout's root must be
        // a ListView.
        mAdapter = new MessageAdapter();
        ((ListView)view).setAdapter(mAdapter);
        return view;
    }

    @Override
    public void showError(String error) {
    }
}
