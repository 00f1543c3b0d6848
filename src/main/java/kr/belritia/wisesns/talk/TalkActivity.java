/*
 * Runs the chat screen for one group: it shows locally cached messages and members from
 * DbOpenHelper in a RecyclerView, syncs with the server over HTTPS, and sizes the input bar and
 * bottom panel around the soft keyboard. onCreate binds views and calls init, which reads the
 * group from the intent, loads the first page of rows and wires the adapter and listeners.
 * onResume reloads members and usually starts GetMessageThread, which posts on a background
 * thread, raises mLastRequestTime and passes the raw JSON to getMessageHandler. That handler
 * merges and stores the messages on the main thread, then calls getGroupInfo, whose handler
 * refreshes members and the chat-list summary row. sendMessage shows a text message at once, keeps
 * it if the server accepts it and removes it if the server rejects it, then fetches again.
 */
package kr.belritia.wisesns.talk;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import kr.belritia.wisesns.ChatListData;
import kr.belritia.wisesns.ChatSettingActivity;
import kr.belritia.wisesns.ChatUserData;
import kr.belritia.wisesns.DbOpenHelper;
import kr.belritia.wisesns.MessageData;
import kr.belritia.wisesns.R;
import kr.belritia.wisesns.fcm.FirebaseMessagingService;
import kr.belritia.wisesns.fcm.FirebaseSingleton;
import kr.belritia.wisesns.setting.passcode.CheckPassCodeActivity;
import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TalkPresenter is built in init with this view and both menu fragments, and drives keyboard, menu
 * and send actions through the TalkContract.View methods below.
 */
public class TalkActivity extends CheckPassCodeActivity implements TalkContract.View {

    /**
     * Set by the explicit open and close calls and also by the keyboard visibility listener and
     * the global layout listener, so it follows whichever of them ran last.
     */
    private enum KeyBoardState {
        OPEN, CLOSE
    }

    /**
     * OPEN means the bottom panel holds the coin fragment at keyboard height. This state controls
     * the back button, the menu button icon and whether the send button is visible.
     */
    private enum BottomMenuState {
        OPEN, CLOSE
    }

    @BindView(R.id.talk_title) TextView mTalkTitleTextView;
    @BindView(R.id.talk_list) RecyclerView mTalkListRecyclerView;
    @BindView(R.id.talk_input_edit_text) EditText mTalkInputEditText;
    @BindView(R.id.talk_send_message_btn) Button mTalkSendMessageBtn;
    @BindView(R.id.talk_bottom_menu_btn) Button mTalkBottomMenuBtn;
    @BindView(R.id.talk_inputbase_innerlayout) LinearLayout mInnerLayout;
    @BindView(R.id.talk_inputbase) LinearLayout mTalkInputBaseLinearLayout;
    @BindView(R.id.activity_talk_rootview) LinearLayout mRootView;
    @BindView(R.id.talk_bottom_menu_layout) LinearLayout mTalkBottomMenuLayout;
    @BindView(R.id.talk_list_swipeRefreshLayout) SwipeRefreshLayout mSwipeRefreshLayout;

    private TalkAdapter mTalkAdapter;

    /**
     * Taken from the "group" intent extra. onResume runs Integer.parseInt on it, so it must be
     * numeric there. It is the key for every DB query and a parameter of every request.
     */
    private String group; // Talk Group
    /**
     * Index 0 holds the highest idx: sent messages are prepended at 0, and the merge in
     * getMessageHandler inserts before the first smaller-or-equal idx.
     */
    private ArrayList<MessageData> mTalkArr; // Adapter Array
    private DbOpenHelper mDbOpenHelper; // DB object
    private ArrayList<ChatUserData> mUserinfoArr; // user info data array
    private String mCurrentMessage=""; // checking current message information
    private int mCurrentMessageType; // checking current message type

    /**
     * onCreate and onResume both register, and onPause and onDestroy both unregister. This flag
     * turns the repeated calls into no-ops.
     */
    private boolean isRegister = false;

    /**
     * Highest message idx seen so far. init seeds it from the newest cached row, GetMessageThread
     * raises it, and it is sent as "idx" to the fetch, check and group-info requests.
     */
    private double mLastRequestTime; // check the last message request time (for sync with web)

    /**
     * Set in onResume when no keyboard height is stored yet. The next layout pass with the
     * keyboard open saves the height, clears this flag and closes the keyboard again.
     */
    private boolean GET_KEYBOARD_SIZE = false; // for getting keyboard size
    /**
     * Counts ACTION_MOVE events since the last ACTION_UP. mFocusTouchListener treats fewer than 5
     * as a tap and more as a scroll.
     */
    private int SLIDE_STATE = 0;

    /**
     * previousHeightDiffrence is the keyboard height plus 50dp. DEFAULT_DY is how many pixels the
     * list shifts when the input gains or loses a line. DEFAULT_EDITTEXT_HEIGHT is the input
     * height captured when the keyboard opens.
     */
    private int previousHeightDiffrence=0, DEFAULT_DY, DEFAULT_EDITTEXT_HEIGHT; // for opening keyboard state with input-base

    /**
     * Row offset for selectTalk. It grows by 30 on each pull-to-refresh, while init and onResume
     * always read offset 0.
     */
    private int CURRENT_PAGE = 0;
    private KeyBoardState KEYBOARD_STATE = KeyBoardState.CLOSE;
    private BottomMenuState MENU_STATE = BottomMenuState.CLOSE;

    /**
     * Line count of the input at the last change, compared in afterTextChanged to detect a wrap or
     * unwrap.
     */
    private int EDITTEXT_LINE =1;

    private TalkBottomMenuFragment mFrag;
    private TalkSendCoinFragment mSendCoinFrag;
    /**
     * When true at the moment the keyboard hides, the visibility listener clears it and opens the
     * bottom menu, so the panel takes the space the keyboard frees.
     */
    public boolean OPENMENU = false;

    private TalkPresenter mPresenter;

    private enum ScrollState
    {
        TOP, CENTER, BOTTOM
    }

    /**
     * Stays null until the first onScrolled call, which is why openBottomMenu checks it for null.
     */
    private ScrollState SCROLL_STATE;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_tmp);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(FirebaseMessagingService.NOTI_ID);
        registerBroadcastReceiver();
        ButterKnife.bind(this);
        // The bottom panel starts with height 0, so it is hidden without changing its visibility.
        mTalkBottomMenuLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0));
        // init must run after ButterKnife.bind because it touches the bound views straight away.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerBroadcastReceiver();

        // Tells FirebaseSingleton which group is on screen. parseInt throws NumberFormatException
        // if group is null or not numeric.
        FirebaseSingleton.getInstance().setCurrentGroup(Integer.parseInt(group));

        mDbOpenHelper.open();
        ChatListData chatListData = mDbOpenHelper.selectTalkList(group);

        // The old member list is cleared, then replaced by a fresh query, and the new list is
        // handed to the adapter.
        if(mUserinfoArr != null)
            mUserinfoArr.clear();
        mUserinfoArr = mDbOpenHelper.selectTalkUsers(group);
        mTalkAdapter.setmUserInfoArr(mUserinfoArr);

        ArrayList<MessageData> tmpArr = mDbOpenHelper.selectTalk(group,0);
        mDbOpenHelper.close();

        // With no chat-list row for this group the screen closes. A lone cached row whose mobile
        // is empty is shown as it is, with no server call. Any other case fetches from the server.
        if( chatListData == null ){
            finish();
        } else if(tmpArr.size() == 1 && tmpArr.get(0).mobile.equals("")) {
            // The adapter holds mTalkArr itself, so the list is refilled rather than replaced.
            mTalkArr.clear();
            mTalkArr.addAll(tmpArr);
            notifyDataSetChangedScrollToBottom();
        } else {
            // Fetches messages after mLastRequestTime. The result arrives later in
            // getMessageHandler, which merges it and scrolls to the bottom.
            getMessage(mLastRequestTime);
        }

        // Redraws now so the new member list shows, even though the fetch may still be running.
        mTalkAdapter.notifyDataSetChanged();

        // keyboard size 가 0일때
        if( Util.Device.getKeyboardSize(this) == 0 ) {
            // With no stored keyboard height, the keyboard is forced open so onGlobalLayout can
            // measure and save it. Otherwise the stored height is reused.
            GET_KEYBOARD_SIZE = true;
            openKeyBoard();
        } else {
            previousHeightDiffrence = Util.Device.getKeyboardSize(this);
        }
    }

    @Override
    protected void onPause() {
        // Broadcast refreshes only reach this screen while it is in the foreground. onResume
        // registers the receiver again.
        unregisterBroadcastReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterBroadcastReceiver();
        // DESTROY tells FirebaseSingleton that no chat group is on screen any more.
        FirebaseSingleton.getInstance().setCurrentGroup(FirebaseSingleton.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open bottom menu first. Only a second press leaves the screen.
        if( MENU_STATE == BottomMenuState.OPEN ) {
            closeBottomMenu();
            changeBottomMenuBtnImage();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void init() {

        // The fragments are created once and handed to the presenter, so the presenter and
        // replaceFragment use the same instances.
        if (mFrag == null) {
            mFrag = TalkBottomMenuFragment.newInstance();
        }

        if (mSendCoinFrag == null) {
            mSendCoinFrag = TalkSendCoinFragment.newInstance();
        }

        mPresenter = new TalkPresenter(this, mFrag, mSendCoinFrag);

        mUserinfoArr = new ArrayList<>();
        try {
            // Any failure leaves group null, and onResume's parseInt would then throw.
            group = getIntent().getStringExtra("group");
        } catch (Exception e) {

        }
        mDbOpenHelper = new DbOpenHelper(this);
        mDbOpenHelper.open();
        // Offset 0 loads the first page. refreshItems loads older pages later.
        mTalkArr = mDbOpenHelper.selectTalk(this.group,0);
        ArrayList<ChatUserData> chatUserDatas = mDbOpenHelper.selectTalkUsers(this.group);
        mDbOpenHelper.close();

        // The newest cached idx is the starting point for the next fetch. With no rows it is 0,
        // and the request sends "0.0".
        if(mTalkArr != null && mTalkArr.size() > 0)
            mLastRequestTime = mTalkArr.get(0).idx;
        else
            mLastRequestTime = 0;
        mTalkTitleTextView.setText(getIntent().getExtras().getString("name"));

        ArrayList<String> targetlist = new ArrayList<>();
        // Collects the mobiles of every member except this device, compared as plain strings. The
        // adapter gets this list as its targets.
        for(ChatUserData data : chatUserDatas) {
            if( !Util.Device.getDeviceNumber(this).equals(data.mobile) )
                targetlist.add(data.mobile);
        }

        // mUserinfoArr is still empty here. onResume fills it and passes it to the adapter with
        // setmUserInfoArr.
        mTalkAdapter = new TalkAdapter(this, mTalkArr, mUserinfoArr, targetlist);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mTalkListRecyclerView.setLayoutManager(linearLayoutManager);
        mTalkListRecyclerView.setAdapter(mTalkAdapter);
        mTalkListRecyclerView.addOnScrollListener(mScrollListener);

        // Focusing the input closes an open bottom menu, so the keyboard and the panel never take
        // space at the same time.
        mTalkInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && MENU_STATE == BottomMenuState.OPEN) {
                    closeBottomMenu();
                    changeBottomMenuBtnImage();
                }
            }
        });

        mTalkInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs only when the line count changes, for example when typing wraps the text
                // from 1 to 2 lines. Other edits do nothing.
                if( EDITTEXT_LINE != mTalkInputEditText.getLineCount() ) {
                    // for Default DY
                    if( Util.Device.getEdittextDy(TalkActivity.this) != 0 ) {
                        // A stored shift is reused, made positive if it was stored negative.
                        DEFAULT_DY = Util.Device.getEdittextDy(TalkActivity.this);
                        if( DEFAULT_DY < 0 ) DEFAULT_DY = DEFAULT_DY * -1;
                    } else {

                        // Without a stored shift, it is measured as the input's growth since the
                        // keyboard opened. For example, 60 px then and 110 px now gives 50, which
                        // is saved if it is nonzero.
                        DEFAULT_DY = mTalkInputEditText.getHeight() - DEFAULT_EDITTEXT_HEIGHT;

                        if(DEFAULT_DY != 0)
                            Util.Device.setEdittextDy(TalkActivity.this, DEFAULT_DY);
                    }
                    // Fewer lines than before, with fewer than 4 lines now: for example 3 to 2,
                    // the list scrolls up by DEFAULT_DY to follow the shrinking input.
                    if( EDITTEXT_LINE > mTalkInputEditText.getLineCount() && mTalkInputEditText.getLineCount() < 4 ) {
                        mTalkListRecyclerView.scrollBy(0,-DEFAULT_DY);
                    }
                    else if( SCROLL_STATE == ScrollState.BOTTOM ) {
                        // If the list was at the bottom, it stays pinned to the last item.
                        scrollMyListViewToBottom();
                    } else if( SCROLL_STATE == ScrollState.CENTER ) {
                        // In the middle of the list, it shifts only while both the old and new
                        // counts are at most 4. Growing from 4 to 5 lines does not shift it.
                        if(mTalkInputEditText.getLineCount() <=4 && EDITTEXT_LINE <= 4)
                            mTalkListRecyclerView.scrollBy(0,DEFAULT_DY);
                    }

                    EDITTEXT_LINE = mTalkInputEditText.getLineCount();
                }
            }
        });

        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                // When the keyboard opens and the list was at the bottom, the last message stays
                // in view.
                if (isOpen) {
                    KEYBOARD_STATE = KeyBoardState.OPEN;
                    if (SCROLL_STATE == ScrollState.BOTTOM) {
                        scrollMyListViewToBottom();
                    } else if (SCROLL_STATE == ScrollState.CENTER) {
                    } else if (SCROLL_STATE == ScrollState.TOP) {
                    }

                    // Baseline input height. afterTextChanged subtracts it to measure DEFAULT_DY.
                    DEFAULT_EDITTEXT_HEIGHT = mTalkInputEditText.getHeight();
                } else {
                    // A pending menu request is served once the keyboard is gone, and the flag is
                    // cleared so it fires only once.
                    if (OPENMENU) {
                        OPENMENU = false;
                        openBottomMenu();
                    }
                    KEYBOARD_STATE = KeyBoardState.CLOSE;
                }
            }
        });

        // A tap on the list hides the keyboard or the bottom menu, through mFocusTouchListener.
        mTalkListRecyclerView.setOnTouchListener(mFocusTouchListener);

        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // heightDifference is the part of the root view hidden by the keyboard. For
                // example, a root 1920 px tall with a visible bottom of 1100 gives 820, which
                // passes the 100 px threshold for an open keyboard.
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = mRootView.getRootView().getHeight();
                int heightDifference = screenHeight - r.bottom;

                /*
                    Send-type button keyboard size
                 */
                if(heightDifference > 100) {
                    previousHeightDiffrence = heightDifference;
                    // Adds 50dp, converted for the screen density. At density 3 that is 150 px, so
                    // 820 becomes 970.
                    previousHeightDiffrence += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)50, getResources().getDisplayMetrics());

                    // First measurement after onResume requested it: the height is saved, and the
                    // keyboard that was opened only to measure it is closed.
                    if( GET_KEYBOARD_SIZE ) {
                        // 최초에 키보드 사이즈 저장
                        // 키보드 크기를 저장하고 열려있는 키보드를 다시 닫는다.
                        Util.Device.setKeyboardSize(TalkActivity.this,previousHeightDiffrence);
                        GET_KEYBOARD_SIZE = false;
                        closeKeyBoard();
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mTalkBottomMenuLayout.setLayoutParams(params);
                }

                // 보이는 대로의 현재 뷰의 크기와 전체 크기를 비교해서 keyboard 가 켜져있는지 닫혀있는 지에 대한 정보 갱신
                if( heightDifference > 100 ) {
                    // The same 100 px threshold updates KEYBOARD_STATE, and the bottom panel
                    // collapses to 0 whenever the keyboard shows.
                    KEYBOARD_STATE = KeyBoardState.OPEN;
                    //메뉴 가 열려있는 상황에서 키보드가 갑자기 열리는 상황!
                    mTalkBottomMenuLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0));
                }
                else {
                    KEYBOARD_STATE = KeyBoardState.CLOSE;
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // A pull on the swipe layout loads the next 30 older rows from the DB.
                refreshItems();
            }
        });
    }

    RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // BOTTOM when the first visible position plus the visible count reaches the total. For
            // example, 42 + 8 >= 50. Because BOTTOM is checked first, a list that fits on screen
            // counts as BOTTOM, not TOP.
            int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
            int totalItemCount = recyclerView.getLayoutManager().getItemCount();
            int pastVisiblesItems = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                SCROLL_STATE = ScrollState.BOTTOM;
            }
            else if( pastVisiblesItems == 0 ) {
                SCROLL_STATE = ScrollState.TOP;
            }
            else {
                SCROLL_STATE = ScrollState.CENTER;
            }
        }
    };

    private View.OnTouchListener mFocusTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Fewer than 5 moves since the last up counts as a tap. Scroll gestures leave
                    // focus and the menu alone.
                    if( SLIDE_STATE < 5 ) {
                        if (mTalkInputEditText.isFocused()) {
                            Rect outRect = new Rect();
                            mTalkInputEditText.getGlobalVisibleRect(outRect);
                            // Only a tap outside the input's on-screen rectangle clears focus and
                            // hides the keyboard.
                            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                                mTalkInputEditText.clearFocus();
                                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                        } else if( MENU_STATE == BottomMenuState.OPEN ) {
                            mTalkInputEditText.clearFocus();
                            MENU_STATE = BottomMenuState.CLOSE;
                            closeBottomMenu();
                            changeBottomMenuBtnImage();
                        }
                    }
                    SLIDE_STATE = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    SLIDE_STATE++;
                    break;
                case MotionEvent.ACTION_DOWN:
                default:
                    break;
            }
            // Returns false so the RecyclerView still gets every event and can scroll.
            return false;
        }
    };

    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it runs
     * on the main thread's looper and may touch views.
     */
    Handler groupInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 carries a JSON body under the "json" key. Other codes are ignored.
            if( msg.what == 1 ) {
                try {
                    JSONObject json = new JSONObject(msg.getData().getString("json"));
                    if( json.getBoolean("success") ) {
                        JSONObject info = json.getJSONObject("message");

                        JSONArray users = info.getJSONArray("users");
                        mDbOpenHelper.open();
                        for( int i = 0 ; i < users.length() ; i++ ) {
                            JSONObject user = users.getJSONObject(i);
                            // Skips this device's own entry, after encoding "+" as "%2B" on both
                            // sides of the comparison. Every other member is written with its
                            // start and last values.
                            if( !user.getString("mobile").replaceAll("\\+","%2B").equals(Util.Device.getDeviceNumber(TalkActivity.this).replaceAll("\\+","%2B")) )
                                mDbOpenHelper.insertTalkUser(group,user.getString("mobile"),user.getString("name"),user.getDouble("start"),user.getDouble("last"));
                        }
                        if( mUserinfoArr != null )
                            mUserinfoArr.clear();
                        // Reloads the members from the DB so the adapter sees what was just
                        // inserted.
                        mUserinfoArr = mDbOpenHelper.selectTalkUsers(group);

                        mTalkAdapter.setmUserInfoArr(mUserinfoArr);

                        MessageData lastTalk = null;
                        // Takes the first entry with type 0 or 1, which is the newest such message
                        // since index 0 holds the highest idx. Other types are never used for the
                        // summary.
                        for( int i = 0 ; i < mTalkArr.size() ; i++ ) {
                            if( mTalkArr.get(i).type <= 1 ) {
                                lastTalk = mTalkArr.get(i);
                                break;
                            }
                        }
                        if( lastTalk != null ) {
                            ChatListData currentTalkList = mDbOpenHelper.selectTalkList(group);

                            // Updates the group's chat-list row from that message, keeping the
                            // current title. The read-state argument is passed as "0".
                            mDbOpenHelper.insertTalkListFromWeb(group,lastTalk.message,lastTalk.name,lastTalk.mobile,"0",currentTalkList.title,lastTalk.timestamp,0,lastTalk.type,lastTalk.idx);
                        }
                        mDbOpenHelper.close();
                        notifyDataSetChangedScrollToBottom();
                    }
                } catch (Exception e) {

                }
            }
        }
    };

    Handler getMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            try {
                if( what == 1 ) {
                    JSONObject json = new JSONObject(msg.getData().getString("json"));
                    if( json.getBoolean("success") ) {
                        JSONObject info = json.getJSONObject("message");

                        JSONArray messages = info.getJSONArray("messages");
                        for( int i = 0 ; i < messages.length(); i++ ) {
                            JSONObject msgDic = messages.getJSONObject(i);

                            // The new message's read count starts at the current number of
                            // members.
                            MessageData nmsg = new MessageData(msgDic.getDouble("idx"),group,msgDic.getString("mobile"),msgDic.getString("message"),msgDic.getInt("type"),mUserinfoArr.size(),msgDic.getDouble("time"), msgDic.getString("name"));

                            // A message whose idx is already in the list is skipped, so repeated
                            // fetches do not duplicate rows on screen.
                            if( mTalkArr != null && mTalkArr.size() > 0 ) {
                                boolean existmessage = false;
                                for( int j = 0 ; j < mTalkArr.size() ; j++ ) {
                                    MessageData tmpMsg = mTalkArr.get(j);
                                    if( tmpMsg.idx == msgDic.getDouble("idx") ) {
                                        existmessage = true;
                                        break;
                                    }
                                }
                                if( !existmessage ) {
                                    // Inserts before the first entry with idx less than or equal
                                    // to the new one, keeping the list in descending order. For
                                    // example, [30,20,10] plus 25 gives [30,25,20,10].
                                    for( int j = 0 ; j < mTalkArr.size() ; j++ ) {
                                        MessageData tmpMsg = mTalkArr.get(j);
                                        if( msgDic.getDouble("idx") >= tmpMsg.idx ) {
                                            mTalkArr.add(j,nmsg);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                if( mTalkArr == null )
                                    mTalkArr = new ArrayList<MessageData>();
                                // An empty or null list just takes the message at index 0.
                                mTalkArr.add(0,nmsg);
                            }
                            // Each parsed message is written with insertTalk, opening and closing
                            // the helper for every row.
                            mDbOpenHelper.open();
                            mDbOpenHelper.insertTalk(nmsg.idx,nmsg.group,nmsg.mobile,nmsg.message,nmsg.type,nmsg.readcount,nmsg.timestamp,nmsg.name);
                            mDbOpenHelper.close();
                        }
                    }
                    // Redraws and then refreshes member info, also when the server answered
                    // success false.
                    notifyDataSetChangedScrollToBottom();
                    getGroupInfo();
                }
            } catch (Exception e) {

            }
        }
    };

    @Override
    public ArrayList<ChatUserData> getUserInfoArr() {
        return mUserinfoArr;
    }

    @Override
    public void openKeyBoard() {
        KEYBOARD_STATE = KeyBoardState.OPEN;
        // Asks for the keyboard through the window's soft input mode. KEYBOARD_STATE is set before
        // the keyboard actually shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void startGetMessageThread(double idx, Handler mHandler) {
        // Like getMessage, but after the fetch is handed to getMessageHandler, an empty Message is
        // also sent to the given handler.
        GetMessageThread thread = new GetMessageThread(idx,mHandler);
        thread.start();
    }

    @Override
    public void closeKeyBoard() {
        KEYBOARD_STATE = KeyBoardState.CLOSE;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the root view's window token, so it works whichever view has
        // focus.
        imm.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);
    }

    @Override
    public void openBottomMenu() {
        // The coin fragment, not mFrag, is placed in the panel.
        replaceFragment(mSendCoinFrag);

        if( KEYBOARD_STATE == KeyBoardState.OPEN ) {
            closeKeyBoard();
        }

        if( mTalkInputEditText.isFocused() ) {
            mTalkInputEditText.clearFocus();
        }

        MENU_STATE = BottomMenuState.OPEN;
        mTalkSendMessageBtn.setVisibility(View.INVISIBLE);
        // The panel takes the stored keyboard height. For example, 970 px makes the menu fill
        // exactly where the keyboard was. A stored 0 leaves the panel invisible.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Util.Device.getKeyboardSize(this));
        mTalkBottomMenuLayout.setLayoutParams(params);
        mTalkInputBaseLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // Null until the first scroll event. Only BOTTOM triggers a re-pin to the last item.
        if( SCROLL_STATE != null ) {
            switch (SCROLL_STATE) {
                case BOTTOM:
                    scrollMyListViewToBottom();
                    break;
                default:
                    break;
            }
        }
        changeBottomMenuBtnImage();
    }

    @Override
    public void closeBottomMenu() {
        MENU_STATE = BottomMenuState.CLOSE;
        mTalkSendMessageBtn.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Collapses the panel to 0 and lets the input bar size to its content again.
        mTalkBottomMenuLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0));
        mTalkInputBaseLinearLayout.setLayoutParams(params);
        changeBottomMenuBtnImage();
    }

    @Override
    public void replaceFragment(Fragment frag) {
        // A null fragment is ignored, with no transaction.
        if( frag != null ) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.talk_bottom_menu_layout,frag);
            transaction.commit();
        }
    }

    @Override
    public void notifyDataSetChangedScrollToBottom() {
        mTalkAdapter.notifyDataSetChanged();
        scrollMyListViewToBottom();
    }

    @Override
    public void scrollMyListViewToBottom() {
        // Scrolls to the adapter's last position, the same target used after every data change.
        mTalkListRecyclerView.scrollToPosition(mTalkAdapter.getItemCount() - 1);
    }

    @Override
    public void registerBroadcastReceiver() {
        if(!isRegister) {
            isRegister = true;
            // Listens for the app-defined action Util.QuickPreference.TALK_BROADCASTRECEIVER,
            // which mRefreshBroadcastReceiver answers with a fetch.
            IntentFilter intentFilter = new IntentFilter(Util.QuickPreference.TALK_BROADCASTRECEIVER);
            registerReceiver(mRefreshBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void unregisterBroadcastReceiver() {
        if(isRegister) {
            isRegister = false;
            unregisterReceiver(mRefreshBroadcastReceiver);
        }
    }

    @Override
    public void getGroupInfo() {
        // Dashes in the device UUID become underscores, the same transform used by every request
        // in this class.
        String uuid = Util.Device.getDeviceUUID(this).replaceAll("-","_");
        String number = Util.Device.getDeviceNumber(this);

        Map<String,String> map = new HashMap<String,String>();
        map.put("uuid",uuid);
        map.put("mobile",number);
        map.put("group",group); // group
        // The idx is sent as Double.toString text. For example, 123 becomes "123.0".
        map.put("idx",Double.toString(mLastRequestTime));
        new ApiNetworkUtil.Builder(this).url("https://api.messenger.example/getgroupinfo").param(map).handler(groupInfoHandler).build().start();
    }

    @Override
    public void getMessage(double idx) {
        // No extra handler is attached. Results reach only getMessageHandler.
        GetMessageThread getMessageThread = new GetMessageThread(idx);
        getMessageThread.start();
    }

    @Override
    public void sendMessage(String message, int type) {
        // CONVERT TIMESTAMP

        long time = System.currentTimeMillis() / 1000;
        // idx 0 and the local time in seconds are placeholders until the server's reply replaces
        // them. The read count starts at the member count.
        final MessageData messageData = new MessageData(0,group,Util.Device.getDeviceNumber(this),message,type,mUserinfoArr.size(),time, Util.Device.getDeviceName(this));

        String uuid = Util.Device.getDeviceUUID(this).replaceAll("-","_");
        String number = Util.Device.getDeviceNumber(this);
        Map<String,String> map = new HashMap<String,String>();
        if(mTalkArr == null)
            mTalkArr = new ArrayList<>();

        String url;
        // A text message is shown at once. A coin transfer is not added to the list and shows its
        // result only through toasts.
        if( type == TalkPresenter.SEND_MESSAGE_TYPE_MESSAGE ) {
            url = "https://api.messenger.example/sendmessage";
            try {
                map.put("uuid", uuid);
                map.put("mobile", number);
                map.put("group", group);
                map.put("message", message);
            }catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The finally block makes sure the message is prepended and the list scrolled even
                // if building the map threw.
                mTalkArr.add(0,messageData);
                notifyDataSetChangedScrollToBottom();
            }
        } else {
            map.put("uuid", uuid);
            map.put("mobile", number);
            // The transfer goes to the first entry of mUserinfoArr, with the amount sent as the
            // message text.
            map.put("target_mobile",mUserinfoArr.get(0).mobile);
            map.put("amount",message);
            map.put("group", group);
            url = "https://api.messenger.example/sendmobilecoin";
        }
        mCurrentMessage = message;
        mCurrentMessageType = type;
        // The response Handler is created on the calling thread's looper, so its UI work runs
        // there.
        new ApiNetworkUtil.Builder(getApplicationContext()).url(url).param(map).handler(new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if( msg.what == 1 ) {
                    try {
                        JSONObject json = new JSONObject(msg.getData().getString("json"));
                        if( json.getBoolean("success") ) {
                            JSONObject info = json.getJSONObject("message");
                            // Success: the same object held in mTalkArr gets the server idx and
                            // time, so the list entry updates too, and it is then stored in the
                            // DB.
                            messageData.idx = info.getDouble("idx");
                            messageData.timestamp = info.getDouble("time");
                            mDbOpenHelper.open();
                            mDbOpenHelper.insertTalk(messageData.idx,group,messageData.mobile,messageData.message,messageData.type,messageData.readcount,messageData.timestamp,messageData.name);
                            mDbOpenHelper.close();
                        } else {
                            // Rejection removes a text message from the list. A coin transfer
                            // instead shows "Balance over.".
                            if( type == TalkPresenter.SEND_MESSAGE_TYPE_MESSAGE ) {
                                mTalkArr.remove(messageData);
                            } else {
                                Toast.makeText(getApplicationContext(),"Balance over.",Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        if( type == TalkPresenter.SEND_MESSAGE_TYPE_MESSAGE ) {
                            mTalkArr.remove(messageData);
                        } else {
                            Toast.makeText(getApplicationContext(), Util.Thread.Error.error(TalkActivity.this,msg.what),Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if( type == TalkPresenter.SEND_MESSAGE_TYPE_MESSAGE ) {
                        mTalkArr.remove(messageData);
                    } else {
                        Toast.makeText(getApplicationContext(), Util.Thread.Error.error(TalkActivity.this,msg.what),Toast.LENGTH_LONG).show();
                    }
                }

                // Whatever the outcome, a fetch follows from the idx at index 0, or from 0 when
                // the list is empty.
                double last = 0;

                if( mTalkArr != null && mTalkArr.size() > 0 )
                    last = mTalkArr.get(0).idx;

                getMessage(last);
            }
        }).build().start();
    }

    @Override
    public String getGroup() {
        return group;
    }


    @OnClick(R.id.talk_left_arrow)
    public void onClickTalkLeftArrow() {
        finish();
    }

    @OnClick(R.id.talk_menu)
    public void onClickTopTalkMenu() {
        Intent myIntent = new Intent(this, ChatSettingActivity.class);
        myIntent.putExtra("group",group);
        startActivity(myIntent);
    }

    /*
        SEND MESSAGE BUTTON CLICK
     */
    @OnClick(R.id.talk_send_message_btn)
    public void onClickSendMessageBtn() {
        // Empty input is ignored. The field is cleared only after the message is handed to
        // sendMessage.
        if( mTalkInputEditText.getText().toString().length() > 0 ) {
            sendMessage(mTalkInputEditText.getText().toString(),TalkPresenter.SEND_MESSAGE_TYPE_MESSAGE);
            mTalkInputEditText.setText("");
        }
    }


    /*
        BOTTOM MENU BUTTON CLICK
     */
    @OnClick(R.id.talk_bottom_menu_btn)
    public void onClickBottomMenuBtn() {
        switch (MENU_STATE){
            case CLOSE:
                // When closed, mFrag is shown as a dialog. The in-layout panel is opened
                // separately, through openBottomMenu.
                mFrag.show(getSupportFragmentManager(), "BottomMenu");
                break;
            case OPEN:
                closeBottomMenu();
                break;
            default:
                break;
        }
        changeBottomMenuBtnImage();
    }

    @Override
    public void changeBottomMenuBtnImage() {
        // CLOSE shows the add icon and OPEN the clear icon, so this must run after each MENU_STATE
        // change.
        switch (MENU_STATE) {
            case CLOSE:
                mTalkBottomMenuBtn.setBackgroundResource(R.mipmap.add);
                break;
            case OPEN:
                mTalkBottomMenuBtn.setBackgroundResource(R.mipmap.clear);
                break;
            default:
                break;
        }
    }

    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts a fetch from mLastRequestTime and also posts a separate check request. The
            // check reply is parsed but changes nothing.
            GetMessageThread thread = new GetMessageThread(mLastRequestTime);
            thread.start();
            String uuid = Util.Device.getDeviceUUID(TalkActivity.this).replaceAll("-","_");
            // This request sends the mobile with "+" already encoded as "%2B", as the thread's
            // hand-built bodies do.
            String mobile = Util.Device.getDeviceNumber(TalkActivity.this).replaceAll("\\+","%2B");
            String idx = Double.toString(mLastRequestTime);
            Map<String,String> map = new HashMap<String,String>();
            map.put("uuid",uuid);
            map.put("mobile",mobile);
            map.put("group",group);
            map.put("idx",idx);
            new ApiNetworkUtil.Builder(TalkActivity.this).url("https://api.messenger.example/checkmessage").param(map).handler(new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if( msg.what == 0 ) {

                    } else if( msg.what == 1 ) {
                        try {
                            JSONObject json = new JSONObject(msg.getData().getString("json"));
                            if( json.getBoolean("success") ) {
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).build().start();
        }
    };

    private void refreshItems() {
        // Load items
        mDbOpenHelper.open();
        // The offset grows before the query, so the first pull reads from 30, the next from 60,
        // and so on.
        ArrayList<MessageData> data = mDbOpenHelper.selectTalk(group,CURRENT_PAGE+=30);
        mDbOpenHelper.close();
        // Older rows are handed to the adapter through addTalkArr, not added to mTalkArr here.
        mTalkAdapter.addTalkArr(data);

        // Load complete
        onItemsLoadComplete();
    }

    /**
     * Called after each page load, so the refresh spinner stops even when no rows came back.
     */
    private void onItemsLoadComplete() {
        // Update the adapter and notify data set changed
        mTalkAdapter.notifyDataSetChanged();

        // Stop refresh animation
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Does the network work off the main thread. Views are touched only through the handlers,
     * while mLastRequestTime is written from this thread.
     */
    class GetMessageThread extends Thread {
        double idx;
        Handler mHandler = null;
        public GetMessageThread(double idx) {
            this.idx = idx;
        }

        public GetMessageThread(double idx,Handler handler) {
            this.idx = idx;
            this.mHandler = handler;
        }

        @Override
        public void run() {
            super.run();

            String url = "https://api.messenger.example/getmessage";

            String uuid = Util.Device.getDeviceUUID(TalkActivity.this).replaceAll("-","_");
            String number = Util.Device.getDeviceNumber(TalkActivity.this);

            // The form body is built by hand. "+" in the mobile becomes "%2B" because form
            // decoding would read a bare "+" as a space.
            String body = "uuid="+ uuid + "&mobile=" + number.replaceAll("\\+","%2B") +"&group="+group+"&idx="+idx;
            Message message = Message.obtain();
            try
            {
                HttpsURLConnection huc = Util.SSL.postHttps(url,3000,3000);
                huc.setRequestMethod("POST");
                huc.setDoInput(true); //Allow Inputs
                huc.setDoOutput(true); //Allow Outputs
                OutputStream os = huc.getOutputStream();
                os.write(body.getBytes("utf-8"));
                os.flush();
                os.close();

                BufferedReader br = new BufferedReader(new InputStreamReader(huc.getInputStream(), "UTF-8"));
                // Only the first line is read, so the response is expected as one line of JSON.
                String buf = br.readLine();
                br.close();
                System.out.println(buf);

                // CHECK IDX
                Bundle data = new Bundle();
                data.putString("json",buf);
                message.setData(data);
                JSONObject json = new JSONObject(buf);
                // mLastRequestTime only grows. It takes the larger of the requested idx and its
                // current value, then of each returned idx. For example, a request at 100
                // returning 101 and 103 leaves it at 103.
                mLastRequestTime = idx > mLastRequestTime ? idx : mLastRequestTime;
                if( json.getBoolean("success") ) {
                    JSONObject info = json.getJSONObject("message");
                    JSONArray messages = info.getJSONArray("messages");
                    for( int i = 0 ; i < messages.length(); i++ ) {
                        JSONObject msgDic = messages.getJSONObject(i);
                        double nidx = msgDic.getDouble("idx");
                        mLastRequestTime = nidx > mLastRequestTime ? nidx : mLastRequestTime;
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                // A failed request marks the Message with what 0.
                message.what = 0;
            }

            /*
                CHECK MESSAGE
             */

            try {
                String nurl = "https://api.messenger.example/checkmessage";

                // The check request uses the freshly raised mLastRequestTime. Its reply is only
                // printed, and its errors are swallowed.
                String nbody = "uuid="+ uuid + "&mobile=" + number.replaceAll("\\+","%2B") +"&group="+group+"&idx="+mLastRequestTime;

                HttpsURLConnection huc = Util.SSL.postHttps(nurl,3000,3000);
                huc.setRequestMethod("POST");
                huc.setDoInput(true); //Allow Inputs
                huc.setDoOutput(true); //Allow Outputs
                OutputStream os = huc.getOutputStream();
                os.write(nbody.getBytes("utf-8"));
                os.flush();
                os.close();

                BufferedReader br = new BufferedReader(new InputStreamReader(huc.getInputStream(), "UTF-8"));
                String buf = br.readLine();
                br.close();
                System.out.println(buf);
            }catch (Exception e) {

            }
            message.what = 1;
            // Hands the Message with the "json" bundle to getMessageHandler, which merges on the
            // main thread.
            getMessageHandler.sendMessage(message);

            // The optional handler from startGetMessageThread gets an empty Message only after the
            // main handler has been posted.
            if(mHandler != null) {
                Message m = new Message();
                mHandler.sendMessage(m);
            }
        }
    }
}
