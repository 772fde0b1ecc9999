/*
 * Lists the device's phone contacts grouped under a first-letter header and lets the user invite a
 * friend by phone number. containerView wires the search box, list and sidebar, then init() starts
 * an asynchronous query of contact phone rows. MyAsyncQueryHandler turns each distinct contact
 * into a SalamContact with a header, sorts by header and installs the ContactsAdapter. Typing in
 * the search box filters that adapter once it exists. The title-bar add icon opens a numeric
 * dialog whose request goes through FriendModel, and uiHandler reports the result.
 */
package com.al.salam.ui.profile;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.al.salam.R;
import com.al.salam.connection.MobileWebApi;
import com.al.salam.database.bean.SalamContact;
import com.al.salam.model.FriendModel;
import com.al.salam.ui.TitlebarActivity;
import com.al.salam.ui.adapter.ContactsAdapter;
import com.al.salam.utils.BitmapCache;
import com.al.salam.widget.Sidebar;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.easemob.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人Activity
 *
 */
public class ContactsActivity extends TitlebarActivity {
    private ListView listView;
    private ContactsAdapter adapter;
    private ImageLoader mLoader;
    /**
     * Filled by onQueryComplete and handed to the adapter; containerView creates it before init(),
     * so the callback never finds it null.
     */
    private List<SalamContact> contactList;

    private InputMethodManager inputMethodManager;
    private Sidebar sidebar;
    /**
     * Search box; each change in its text is passed to the adapter's filter.
     */
    EditText query;
    View progressBar;

    /**
     * Runs the contacts query off the UI thread and delivers onQueryComplete on the thread that
     * created it.
     */
    private AsyncQueryHandler asyncQueryHandler;


    @Override
    protected String rightTextString() {
        return null;
    }

    @Override
    protected int rightImageResId() {
        return R.drawable.friend_add;
    }

    @Override
    protected String centerTitleString() {
        return getString(R.string.profile_contact_text);
    }

    @Override
    protected boolean isRightTextShow() {
        return false;
    }

    @Override
    protected boolean isRightImageShow() {
        return true;
    }

    @Override
    protected View.OnClickListener rightAreaClickListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showAddFriendDialog();
            }
        };
    }

    /**
     * Opens a dialog with a single-line numeric field. OK with blank input only shows a toast;
     * otherwise the untrimmed text is sent as "phone" and the reply goes to uiHandler. Both
     * buttons close the dialog.
     */
    private void showAddFriendDialog() {

        final EditText contentET = new EditText(this);
        contentET.setSingleLine();
        contentET.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this)
                .setTitle(R.string.add_user_text)
                .setView(contentET)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String content = contentET.getText().toString();
                        if (content.trim().isEmpty()) {
                            Toast.makeText(ContactsActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
                        } else {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("phone", content);
                            FriendModel.inviteFriend(ContactsActivity.this, uiHandler, params);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    protected View containerView() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.activity_contacts, null);

        listView = (ListView) view.findViewById(R.id.list);
        sidebar = (Sidebar) view.findViewById(R.id.sidebar);
        sidebar.setListView(listView);

        mLoader = new ImageLoader(Volley.newRequestQueue(this, new HurlStack(MobileWebApi::serverUrl)), new BitmapCache(1024 * 100));
        contactList = new ArrayList<SalamContact>();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        query = ((EditText) view.findViewById(R.id.query));
        query.setHint(R.string.home_search_text);
        query.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter exists only after a query has returned at least one contact; until
                // then, or when there are no contacts, typing filters nothing.
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard when the list is touched, unless the window's soft input mode
                // is STATE_HIDDEN or no view has focus. Returning false lets the list still handle
                // the touch for scrolling and clicks.
                if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        && getCurrentFocus() != null)
                    inputMethodManager.hideSoftInputFromWindow(ContactsActivity.this
                                    .getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });


        progressBar = view.findViewById(R.id.progress_bar);
        // Must be created before init(), which starts the query through it.
        asyncQueryHandler = new MyAsyncQueryHandler(getContentResolver());

        init();

        return view;
    }

    /**
     * Does nothing if the layout had no progress bar; GONE also frees the bar's layout space.
     */
    public void showProgressBar(boolean show) {
        if (progressBar != null) {
            if (show) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void init() {

        Uri uri = Phone.CONTENT_URI;
        // The projection order fixes the column indexes read in onQueryComplete: 1 is the name, 2
        // the number, 3 the sort key and 4 the contact id.
        String[] projection = {
                Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY,
                Phone.CONTACT_ID, Phone.PHOTO_ID, Phone.LOOKUP_KEY};

        // Rows come back ordered by sort_key with localized collation; token 0 and a null cookie
        // are passed because only one query is issued.
        asyncQueryHandler.startQuery(0, null, uri, projection, null, null, "sort_key COLLATE LOCALIZED asc");

    }

    private class MyAsyncQueryHandler extends AsyncQueryHandler {

        public MyAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            if ((cursor != null) && (cursor.getCount() > 0)) {
                // Rebuilt for each query and keyed by contact id. A contact with several numbers
                // yields several rows, and only its first row in sort order is kept.
                contactIdMap = new HashMap<Integer, SalamContact>();
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    String name = cursor.getString(1);
                    String number = cursor.getString(2);
                    cursor.getString(3);
                    int contactId = cursor.getInt(4); //取得联系人ID

                    if (contactIdMap.containsKey(contactId)) {
                        continue;
                    } else {
                        SalamContact user = new SalamContact();
                        user.setNick(name);
                        user.setUsername(number);

                        // The header comes from the nickname, or from the number when the name is
                        // empty.
                        String headerName = null;
                        headerName = user.getUsername();
                        if (!TextUtils.isEmpty(user.getNick())) {
                            headerName = user.getNick();
                        }

                        // Header rule: a leading digit gives "#". Otherwise the header is the
                        // upper-cased first letter of the first character's transliteration, or
                        // "#" if that letter is outside a–z. For example, an unnamed contact
                        // "13800000000" gets "#".
                        if (Character.isDigit(headerName.charAt(0))) {
                            user.setHeader("#");
                        } else {
                            user.setHeader(HanziToPinyin.getInstance().get(headerName.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase());
                            char header = user.getHeader().toLowerCase().charAt(0);
                            if (header < 'a' || header > 'z') {
                                user.setHeader("#");
                            }
                        }

                        contactList.add(user);

                        contactIdMap.put(contactId, user); //存入Map中
                    }
                }
                if (contactList.size() > 0) {
                    // 排序
                    Collections.sort(contactList, new Comparator<SalamContact>() {
                        @Override
                        public int compare(SalamContact lhs, SalamContact rhs) {
                            return lhs.getHeader().compareTo(rhs.getHeader());
                        }
                    });

                    // Created only when at least one contact was read; with none, the list stays
                    // empty and the search box filters nothing.
                    adapter = new ContactsAdapter(ContactsActivity.this, R.layout.row_contacts, contactList);
                    listView.setAdapter(adapter);
                }
            }
            // Closed here whether or not the cursor had rows.
            if (cursor != null) {
                cursor.close();
            }

            super.onQueryComplete(token, cookie, cursor);
        }

    }

    /**
     * Applies the same header rule as onQueryComplete to a given key: "9abc" gives "#", and so
     * does a key whose transliterated first letter is outside a–z. The key must be non-empty,
     * since charAt(0) is read.
     */
    String getUserHead(String sortKey) {
        String header;
        if (Character.isDigit(sortKey.charAt(0))) {
            header = "#";
        } else {
            header = HanziToPinyin.getInstance().get(sortKey.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase();
            char firstChar = header.toLowerCase().charAt(0);
            if (firstChar < 'a' || firstChar > 'z') {
                header = "#";
            }
        }
        return header;
    }


    /**
     * Invite replies: ERROR with a non-null obj is reported as an unknown user, and SUCCESS as an
     * invitation sent. Any other message, including ERROR with a null obj, shows nothing.
     */
    private Handler uiHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.arg1 == MobileWebApi.ERROR && msg.obj != null) {
                Toast.makeText(ContactsActivity.this, R.string.profile_user_doesnot_exist, Toast.LENGTH_SHORT).show();
            } else if (msg.arg1 == MobileWebApi.SUCCESS) {
                Toast.makeText(ContactsActivity.this, R.string.profile_send_invitation_success, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Null until the first query returns rows; it is read only inside onQueryComplete.
     */
    private Map<Integer, SalamContact> contactIdMap = null;


}
