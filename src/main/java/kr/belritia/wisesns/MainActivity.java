/*
 * Runs the four-tab main screen: friends (lin00), chat rooms (lin01), wallet (lin02) and settings
 * (lin03). onClick, onNewIntent and the changeViewTo helpers switch which layout is visible and
 * which tab icon is lit. Each data tab has a loader (lin00Load, lin01Load, lin02Load) that starts
 * an ApiNetworkUtil request. The request's Handler parses the JSON reply, writes friends or chat
 * rooms into the DbOpenHelper database and refreshes the matching adapter. Contact sync runs
 * through syncAll, then the permission callback, then mSyncAllHandler and finally mHandler00,
 * while page, isFirst, isPaused, TAB01CLICKED, CHECK_TWICE_RUN and the isLoading flags carry state
 * between these callbacks.
 */
package kr.belritia.wisesns;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.solsadex.simplelog.Logging;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import kr.belritia.wisesns.fcm.FirebaseMessagingService;
import kr.belritia.wisesns.fcm.FirebaseSingleton;
import kr.belritia.wisesns.image.ImageUtil;
import kr.belritia.wisesns.setting.QRCodeForBackupActivity;
import kr.belritia.wisesns.setting.SettingAdapter;
import kr.belritia.wisesns.setting.SettingProfileActivity;
import kr.belritia.wisesns.setting.passcode.CheckPassCodeActivity;
import kr.belritia.wisesns.setting.passcode.SettingPasscodeActivity;
import kr.belritia.wisesns.talk.TalkActivity;
import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CheckPassCodeActivity implements View.OnClickListener {
    /**
     * Set to true by the friend-list delete handler just before it calls onResume. onResume clears
     * it and hides the sync bar. Because it is static, its value is shared by every instance of
     * this activity.
     */
    public static boolean DELMENUSTATE = false;
    /**
     * Filled from the default display's size in onCreate and static, so other classes can read the
     * screen size. Both values are 0 until the first onCreate runs.
     */
    public static int DISPLAY_WIDTH = 0;
    public static int DISPLAY_HEIGHT = 0;
    private TextView topLeftTitle;
    private TextView mainTitle;
    private TextView balanceText;
    private TextView walletAddress;
    private ImageButton tabbtn00;
    private ImageButton tabbtn01;
    private ImageButton tabbtn02;
    private ImageButton tabbtn03;
    private ImageButton topRightBtn;
    private SwipeMenuListView friendList;
    private SwipeMenuListView chatList;
    private ListView settingList;
    private RecyclerView transactionList;
    private UserAdapter userAdapter;
    private ChatRoomAdapter chatRoomAdapter;
    private TransactionAdapter transactionAdapter;
    private SettingAdapter settingAdapter;
    private LinearLayout lin00;
    private LinearLayout lin01;
    private LinearLayout lin02;
    private LinearLayout lin03;
    private ClearEditText searchFriends;
    private ClearEditText searchChatRooms;
    private RelativeLayout mMyWalletBalanceRelativeLayout;
    private FrameLayout mBarLoading;
    private FrameLayout syncBarLoading;
    private DbOpenHelper mDbOpenHelper;
    private ArrayList<UserData> users;
    protected ArrayList<ChatListData> chatListDatas;
    private SwipyRefreshLayout mSwipeRefreshLayout;
    /**
     * View-type codes that the friend list's swipe-menu creator compares with menu.getViewType().
     * Only rows reporting 2 get a delete button; rows reporting 0 or 1 get an empty menu.
     */
    private final int TYPE_HEADER = 0;
    private final int TYPE_ME = 1;
    private final int TYPE_NORMAL = 2;
    /**
     * Starts as the delivery_from_logoactivity string in onCreate. setLogoactivityState overwrites
     * it with destroy_logoactivity, so checkStartApplication and onPause act only while it still
     * holds the starting value.
     */
    private String LOGOACTIVITY_STATE;

    /**
     * History page counter for the wallet tab. refreshItems increments it before building the
     * request and decrements it when the reply is empty or fails; lin02Load and
     * changeViewToMyWallet reset it to 0. Example: from 0, the first pull requests page 1, and an
     * empty reply brings the counter back to 0.
     */
    private int page = 0;
    /**
     * Guard flags: lin01Load and lin02Load skip their request while the matching flag is true. The
     * matching handlers clear the flag when a reply arrives, and onCreate starts all three as
     * false.
     */
    boolean isLoading00;
    boolean isLoading01;
    boolean isLoading02;


    @Override
    public void finish() {
        // Uses anim_stay for both the enter and the exit animation, so closing this screen shows
        // no transition; onCreate applies the same pair on entry.
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_stay);
        super.finish();
    }

    /**
     * Shows the sync progress overlay. The settings "sync" row calls it, and
     * invisibleSyncBarLoading or the sync handlers hide it again.
     */
    public void visibleSyncBarLoading () {
        syncBarLoading.setVisibility(View.VISIBLE);
    }

    public void invisibleSyncBarLoading () {
        syncBarLoading.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        overridePendingTransition(R.anim.anim_stay, R.anim.anim_stay);

        // Reads the device UUID and number once, so that writeFile can store them joined by "///"
        // on external storage.
        String uuid = Util.Device.getDeviceUUID(this);
        String mobile = Util.Device.getDeviceNumber(this);

        writeFile(uuid, mobile);

        // Removes any notification posted under FirebaseMessagingService.NOTI_ID, so opening the
        // main screen clears that message.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(FirebaseMessagingService.NOTI_ID);

        // Stores the display size in the static DISPLAY_WIDTH and DISPLAY_HEIGHT fields for use
        // elsewhere.
        Display display = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);

        DISPLAY_WIDTH = p.x;
        DISPLAY_HEIGHT = p.y;

        // Shows the loading bar, asks FirebaseSingleton to update the push token for this context,
        // then hides the bar again.
        mBarLoading = (FrameLayout) findViewById(R.id.barLoading);
        mBarLoading.setVisibility(View.VISIBLE);
        FirebaseSingleton.getInstance().updateToken(this);
        mBarLoading.setVisibility(View.INVISIBLE);

        // Sets the starting state that checkStartApplication and onPause test against.
        LOGOACTIVITY_STATE = getResources().getString(R.string.delivery_from_logoactivity);

        topLeftTitle = (TextView) findViewById(R.id.topleft_title);
        mainTitle = (TextView) findViewById(R.id.main_title);
        balanceText = (TextView) findViewById(R.id.textview_balance);
        walletAddress = (TextView) findViewById(R.id.wallet_address);


        // A long press copies the address text to the clipboard. Below Honeycomb it uses the older
        // android.text ClipboardManager; otherwise it uses ClipData. The listener returns true
        // only for the wallet_address id, which consumes the long press.
        walletAddress.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean bRetValue = false;
                int id = v.getId();

                switch (id) {
                    case R.id.wallet_address: {
                        int sdk = Build.VERSION.SDK_INT;
                        String copyText = ((TextView)v).getText().toString();
                        if (sdk < Build.VERSION_CODES.HONEYCOMB) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(copyText);
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Wallet Address", copyText);
                            clipboard.setPrimaryClip(clip);
                        }
                        Toast.makeText(MainActivity.this, getString(R.string.copy), Toast.LENGTH_SHORT).show();
                        bRetValue = true;
                        break;
                    }
                }

                return bRetValue;
            }
        });

        // A tap opens the QR view. The address comes from the stored "address" value, not from the
        // TextView text, though mHandler02 keeps the two equal.
        walletAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, QRCodeViewActivity.class);
                String address = Util.Device.getEnv(MainActivity.this, "address");
                intent.putExtra("qrcode", address);
                startActivity(intent);
            }
        });

        tabbtn00 = (ImageButton) findViewById(R.id.tabbtn00);
        tabbtn00.setOnClickListener(this);
        tabbtn01 = (ImageButton) findViewById(R.id.tabbtn01);
        tabbtn01.setOnClickListener(this);
        tabbtn02 = (ImageButton) findViewById(R.id.tabbtn02);
        tabbtn02.setOnClickListener(this);
        tabbtn03 = (ImageButton) findViewById(R.id.tabbtn03);
        tabbtn03.setOnClickListener(this);
        topRightBtn = (ImageButton) findViewById(R.id.topright_btn);
        topRightBtn.setOnClickListener(this);
        searchFriends = (ClearEditText) findViewById(R.id.search_friend);
        // Each keystroke copies the whole search text into userAdapter.searchStr and redraws the
        // list. The filtering itself happens inside the adapter.
        searchFriends.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged already runs on the UI thread, where runOnUiThread executes the
                // runnable at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userAdapter.searchStr = searchFriends.getText().toString();
                        userAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchChatRooms = (ClearEditText) findViewById(R.id.search_chatroom);
        searchChatRooms.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same searchStr also decides, in the leave-room dialog, whether a row
                // position indexes m_List or m_SearchList.
                chatRoomAdapter.searchStr = searchChatRooms.getText().toString();
                chatRoomAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        friendList = (SwipeMenuListView) findViewById(R.id.listView_friends);
        chatList = (SwipeMenuListView) findViewById(R.id.listView_chatrooms);
        transactionList = (RecyclerView) findViewById(R.id.listView_transaction);
        settingList = (ListView) findViewById(R.id.listView_setting);
        lin00 = (LinearLayout)findViewById(R.id.lin00);
        lin01 = (LinearLayout)findViewById(R.id.lin01);
        lin02 = (LinearLayout)findViewById(R.id.lin02);
        lin03 = (LinearLayout)findViewById(R.id.lin03);
        mMyWalletBalanceRelativeLayout = (RelativeLayout) findViewById(R.id.mywallet_balance_relativelayout);
        // Tapping the balance panel opens SendCoinActivity.
        mMyWalletBalanceRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SendCoinActivity.class);
                startActivity(intent);
            }
        });
        syncBarLoading = (FrameLayout) findViewById(R.id.syncbarLoading);

        mBarLoading.setVisibility(View.INVISIBLE);
        syncBarLoading.setVisibility(View.INVISIBLE);

        // Starting state: the friends tab is selected, its title and add-friend button are shown,
        // and the other three layouts are hidden.
        tabbtn00.setImageResource(R.mipmap.friends_on);
        tabbtn01.setImageResource(R.mipmap.chatlist);
        tabbtn02.setImageResource(R.mipmap.wallet);
        tabbtn03.setImageResource(R.mipmap.setting);
        lin00.setVisibility(View.VISIBLE);
        lin01.setVisibility(View.INVISIBLE);
        lin02.setVisibility(View.INVISIBLE);
        lin03.setVisibility(View.INVISIBLE);
        topLeftTitle.setVisibility(View.VISIBLE);
        mainTitle.setVisibility(View.INVISIBLE);
        topRightBtn.setVisibility(View.VISIBLE);
        topRightBtn.setImageResource(R.mipmap.add_friend);

        // Shows the address and balance last saved by mHandler02, so the wallet header has values
        // before any network reply.
        walletAddress.setText(Util.Device.getEnv(this, "address"));
        balanceText.setText(Util.Device.getEnv(this, "balance") + " " + getString(R.string.coin_name));


        userAdapter = new UserAdapter(this);
        // Only rows of view type TYPE_NORMAL get a delete item. TYPE_ME and TYPE_HEADER rows get
        // an empty menu, so swiping them reveals nothing.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                switch (menu.getViewType()) {
                    case TYPE_NORMAL: {
                        // create "delete" item
                        SwipeMenuItem deleteItem = new SwipeMenuItem(
                                MainActivity.this);
                        // set item background
                        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                                0x3F, 0x25)));
                        // set item width
                        int dp = 80;
                        // Converts 80 dp to pixels with the current display metrics; for example,
                        // a density of 3.0 gives a width of 240 px.
                        deleteItem.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
                        // set a icon
                        deleteItem.setIcon(R.mipmap.delete);
                        // add to menu
                        menu.addMenuItem(deleteItem);
                        break;
                    }
                    case TYPE_ME: {
                        break;
                    }
                    case TYPE_HEADER: {
                        break;
                    }
                }

            }
        };
        // set creator
        friendList.setMenuCreator(creator);

        friendList.setAdapter(userAdapter);
        friendList.setOnItemClickListener(userAdapter);

        friendList.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

        friendList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            // Index 0 is the only item the friend-list creator adds, so it is the only index this
            // listener handles.
            private final int MENUITEMTYPE_DELETE = 0;

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case MENUITEMTYPE_DELETE: {
                        // Deletes the friend's row by mobile number, removes the cached profile
                        // image "c<mobile>.jpg" from the files directory, then reloads the adapter
                        // from the database. Setting DELMENUSTATE and calling onResume reruns the
                        // friends-tab reload path, which also hides the sync bar.
                        DbOpenHelper mDbOpenHelper = new DbOpenHelper(MainActivity.this);

                        mDbOpenHelper.open();
                        mDbOpenHelper.deleteUser(((UserData) userAdapter.getItem(position)).mobile);

                        File fp = new File(getFilesDir(), "c" + ((UserData) userAdapter.getItem(position)).mobile + ".jpg");
                        if (fp.exists() == true) {
                            fp.delete();
                        }

                        mDbOpenHelper.close();
                        userAdapter.notifyDataSetChangedOnDb(MainActivity.this);
                        MainActivity.DELMENUSTATE = true;
                        onResume();
                        break;
                    }
                }

                return false;
            }
        });

        // Shows how many rows userAdapter holds right after construction. onResume and the sync
        // handlers later rewrite the title with the localized label.
        topLeftTitle.setText("Friend " + userAdapter.m_List.size());

        chatRoomAdapter = new ChatRoomAdapter();
        chatList.setAdapter(chatRoomAdapter);
        chatList.setOnItemClickListener(chatRoomAdapter);
        // Unlike the friend-list creator, this one gives every chat row a delete item, whatever
        // its view type.
        SwipeMenuCreator chatlistCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        MainActivity.this);
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                int dp = 80;
                deleteItem.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
                // set a icon
                deleteItem.setIcon(R.mipmap.delete);

                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        chatList.setMenuCreator(chatlistCreator);
        chatList.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        chatList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // Only the positive "leave" button sends the request; cancel closes the dialog
                // without any action.
                AlertDialog.Builder alert_confirm1 = new AlertDialog.Builder(MainActivity.this);
                alert_confirm1.setMessage(getString(R.string.dialog_leave_the_chatroom)).setCancelable(false).setPositiveButton(getString(R.string.leave),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mBarLoading.setVisibility(View.VISIBLE);

                                // Hyphens in the UUID become underscores, the same form every
                                // request in this class sends.
                                String uuid = Util.Device.getDeviceUUID(MainActivity.this).replaceAll("-", "_");
                                String mobile = Util.Device.getDeviceNumber(MainActivity.this);
                                String url = "https://api.chatwallet.example/exitgroup";

                                Map<String, String> map = new HashMap<String, String>();
                                map.put("uuid", uuid);
                                map.put("mobile", mobile);
                                // Uses m_List when the search box is empty and m_SearchList
                                // otherwise, so the position matches the row that was swiped.
                                // Example: with searchStr "ab" and position 0, the group comes
                                // from m_SearchList.get(0).
                                map.put("group", (chatRoomAdapter.searchStr.length() == 0 ? chatRoomAdapter.m_List : chatRoomAdapter.m_SearchList).get(position).group);

                                ApiNetworkUtil apiNetworkUtil = new ApiNetworkUtil.Builder(MainActivity.this)
                                        .url(url)
                                        .param(map)
                                        .handler(new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                                mBarLoading.setVisibility(View.INVISIBLE);
                                                // ApiNetworkUtil replies use msg.what: 0 means
                                                // failure, 1 means success with the JSON text under
                                                // the "json" key, and any other code goes to
                                                // Util.Thread.Error.error.
                                                if (msg.what == 0) {
                                                    Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                                                } else if (msg.what == 1) {

                                                    try {
                                                        JSONObject json = new JSONObject(msg.getData().getString("json"));
                                                        if (json.getBoolean("success")) {
                                                            // The server returns the group number in "message".
                                                            // It is parsed with Integer.parseInt, so a
                                                            // non-numeric value throws and ends in the error
                                                            // toast in the catch block.
                                                            String group = json.getString("message");
                                                            chatRoomAdapter.deleteChatRoom(MainActivity.this, Integer.parseInt(group));
                                                        } else {
                                                            Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                                                        }
                                                    } catch (Exception e) {
                                                        Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                                                    }

                                                } else {
                                                    Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        })
                                        .build();
                                apiNetworkUtil.start();
                            }
                        }
                )
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }
                        );
                AlertDialog alert1 = alert_confirm1.create();
                alert1.show();
                return false;
            }
        });

        transactionAdapter = new TransactionAdapter();
        // Seeds the transaction list with LogoActivity.tempTransactions when it is set, or else
        // with an empty array, before any wallet request has run.
        JSONArray tempTransactionsArr;
        if(LogoActivity.tempTransactions == null) {
            tempTransactionsArr = new JSONArray();
        } else {
            tempTransactionsArr = LogoActivity.tempTransactions;
        }
        transactionAdapter.newTransactionAdapter(tempTransactionsArr);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        transactionList.setLayoutManager(manager);
        transactionList.setAdapter(transactionAdapter);
        mSwipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.transaction_recyclerview_swiperefreshlayout);
        // Refresh is triggered from the bottom edge, so pulling up past the last transaction calls
        // refreshItems to append the next page.
        mSwipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                refreshItems();
            }
        });

        settingAdapter = new SettingAdapter(this);
        settingList.setAdapter(settingAdapter);
        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cases are row positions in settingAdapter, so reordering its rows changes what
                // each tap does. Positions 1, 5 and 8 have no case, and tapping them does nothing.
                switch(position) {
                    case 0: {
                        Intent vi = new Intent(parent.getContext(), VersionActivity.class);
                        startActivity(vi);
                        break;
                    }
                    case 2: {
                        Intent myIntent1 = new Intent(parent.getContext(), SettingProfileActivity.class);
                        parent.getContext().startActivity(myIntent1);
                        break;
                    }
                    case 3: {
                        Intent myIntent = new Intent(parent.getContext(), SettingPasscodeActivity.class);
                        parent.getContext().startActivity(myIntent);
                        break;
                    }
                    case 4: {
                        visibleSyncBarLoading();
                        // Clearing CHECK_TWICE_RUN lets syncAll run again even if the automatic
                        // sync already used its single run.
                        CHECK_TWICE_RUN = false;
                        syncAll();
                        break;
                    }
                    case 6: {
                        Intent intent = new Intent(parent.getContext(), QRCodeForBackupActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case 7: {
                        // Wipes data on the device only: it deletes the FileManager storage
                        // directory and every stored env value, then opens RegisterActivity and
                        // finishes. No server call is made.
                        new android.app.AlertDialog.Builder(MainActivity.this)
                                .setCancelable(false)
                                .setMessage(getString(R.string.dialog_delete_device_data))
                                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        FileManager fileManager = new FileManager();
                                        fileManager.deleteFile(fileManager.getStorageDir().getPath());

                                        Util.Device.deleteAll(MainActivity.this);

                                        Intent i = new Intent(MainActivity.this, RegisterActivity.class);
                                        startActivity(i);
                                        finish();
                                    }
                                }
                        )
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .create().show();
                        break;
                    }
                    case 9: {
                        // The loading bar goes up before the confirmation dialog opens. The
                        // request parameters are built now, but the request is sent only from the
                        // "destroy" button; cancel just hides the bar.
                        mBarLoading.setVisibility(View.VISIBLE);

                        String uuid = Util.Device.getDeviceUUID(MainActivity.this).replaceAll("-", "_");
                        String mobile = Util.Device.getDeviceNumber(MainActivity.this);
                        String url = "https://api.chatwallet.example/destroy";

                        final Map<String, String> map = new HashMap<String, String>();
                        map.put("uuid", uuid);
                        map.put("mobile", mobile);

                        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(MainActivity.this);
                        alert.setCancelable(false).setMessage(getString(R.string.dialog_destroy_wallet)).setPositiveButton(getString(R.string.destroy), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ApiNetworkUtil apiNetworkUtil = new ApiNetworkUtil.Builder(MainActivity.this)
                                        .url(url)
                                        .param(map)
                                        .handler(new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                                mBarLoading.setVisibility(View.INVISIBLE);
                                                if (msg.what == 0) {
                                                    Toast.makeText(MainActivity.this, "Fail", Toast.LENGTH_SHORT).show();
                                                } else if (msg.what == 1) {
                                                    try {
                                                        JSONObject json = new JSONObject(msg.getData().getString("json"));
                                                        // Performs the same local wipe as the
                                                        // delete-device-data item, but only after the server
                                                        // reports success.
                                                        if (json.getBoolean("success") == true) {
                                                            Util.Device.deleteAll(MainActivity.this);

                                                            FileManager fileManager = new FileManager();
                                                            fileManager.deleteFile(fileManager.getStorageDir().getPath());

                                                            Intent myIntent = new Intent(MainActivity.this, RegisterActivity.class);
                                                            startActivity(myIntent);

                                                            finish();
                                                        } else {
                                                            Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                                                        }

                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mBarLoading.setVisibility(View.INVISIBLE);
                                                            }
                                                        });
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    Toast.makeText(MainActivity.this, Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        })
                                        .build();
                                apiNetworkUtil.start();
                            }
                        })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mBarLoading.setVisibility(View.INVISIBLE);
                                            }
                                        });
                                    }
                                });
                        android.app.AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                        break;
                    }
                }
            }
        });

        isLoading00 = false;
        isLoading01 = false;
        isLoading02 = false;

        mDbOpenHelper = new DbOpenHelper(this);

        lin00Load();
    }

    /**
     * Loads the next history page for the wallet tab. The handler appends rows with moreAdapter
     * and stops the refresh spinner in every branch.
     */
    void refreshItems() {
        Handler getMoreItems = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 0) {
                    Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                } else if (msg.what == 1) {
                    try {
                        JSONObject json = new JSONObject(msg.getData().getString("json"));
                        if (json.getBoolean("success")) {
                            JSONArray infoArr = json.getJSONArray("message");
                            if(infoArr == null || infoArr.length() == 0) {
                                Toast.makeText(MainActivity.this, "마지막 페이지입니다.", Toast.LENGTH_SHORT).show();
                                // An empty page means there is nothing more, so the counter steps
                                // back and the next pull asks for the same page again.
                                --page;
                            } else {
                                transactionAdapter.moreAdapter(infoArr);
                                transactionAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                            --page;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                        --page;
                    }
                } else {
                    Toast.makeText(MainActivity.this, Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_SHORT).show();
                    --page;
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }
        };


        String uuid = Util.Device.getDeviceUUID(this).replaceAll("-", "_");
        String mobile = Util.Device.getDeviceNumber(this);
        // The prefix increment runs before concatenation. Example: with page at 2, the URL ends in
        // /3 and page becomes 3.
        String url = "https://api.chatwallet.example/gethistory/" + ++page;

        Map<String, String> map = new HashMap<String, String>();
        map.put("uuid", uuid);
        map.put("mobile", mobile);

        ApiNetworkUtil apiNetworkUtil = new ApiNetworkUtil.Builder(MainActivity.this)
                .url(url)
                .param(map)
                .handler(getMoreItems)
                .build();
        apiNetworkUtil.start();
    }

    @Override
    protected void onResume() {
        // Reloads only the visible tab; the settings tab has no loader. Setting isFirst to true
        // makes lin00Load choose between a full contact sync and a database refresh, depending on
        // isPaused.
        super.onResume();
        if (lin00.getVisibility() == View.VISIBLE) {
            isFirst = true;
            lin00Load();
            if (DELMENUSTATE == true) {
                DELMENUSTATE = false;
                invisibleSyncBarLoading();
            }
        } else if (lin01.getVisibility() == View.VISIBLE) {
            lin01Load();
        } else if (lin02.getVisibility() == View.VISIBLE) {
            lin02Load();
        }
        // May launch the passcode screen, but only on the first resume after creation; see
        // checkStartApplication.
        checkStartApplication();

        topLeftTitle.setText(getString(R.string.main_friendstab_friends) + " " + userAdapter.m_List.size());
    }

    /**
     * Set in onPause. lin00Load consumes it so that returning to this screen refreshes from the
     * database instead of uploading contacts again.
     */
    private boolean isPaused = false;

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        // Switches the state after the first pause, so only the first resume after onCreate can
        // trigger the passcode check.
        if(LOGOACTIVITY_STATE  != null && LOGOACTIVITY_STATE.equals(getResources().getString(R.string.delivery_from_logoactivity))) {
            setLogoactivityState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the chat broadcast receiver if it is registered, cancels a pending error
        // toast, then cancels every request in the shared Volley queue, since the filter accepts
        // all of them.
        unregisterLin01LoadBroadcastReceiver();


        if (Util.Thread.Error.mToast != null) {
            Util.Thread.Error.mToast.cancel();
        }

        RequestQueueSingleton.Instance.getRequestQueue(this).cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    private String setLogoactivityState() {
        // Returns the new value, which callers ignore.
        return LOGOACTIVITY_STATE = getString(R.string.destroy_logoactivity);
    }

    private void checkStartApplication() {
        // Launches the passcode activity when a PIN is enabled and the state still holds its
        // starting value, then flips the state so this happens at most once per instance.
        if (Util.Device.getUsePin(this) && LOGOACTIVITY_STATE != null
                && LOGOACTIVITY_STATE.equals(getResources().getString(R.string.delivery_from_logoactivity))) {
            ChatcoinApplication.AppStatus.Instance.startPasscodeActivity(this);
            setLogoactivityState();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if(bundle != null && (  bundle.containsKey(getResources().getString(R.string.title)) ||
                                bundle.containsKey(getResources().getString(R.string.message)) ||
                                bundle.containsKey(getResources().getString(R.string.group)) ))
        {
            String nGroup = bundle.getString("group");

            if(Integer.toString(FirebaseSingleton.DESTROY).equals(nGroup)) {
                changeViewToMyWallet();
            } else {
                changeViewToChatList();
                mGroup = bundle.getString(getResources().getString(R.string.group));
                goTalkActivityUseGroupValue();
            }
        }
    }
    /**
     * Fetches this device's group list; mGetGroupInfo opens TalkActivity only if mGroup is among
     * the returned groups. mGroup must be set before this is called.
     */
    private void goTalkActivityUseGroupValue() {
        String uuid = Util.Device.getDeviceUUID(this).replaceAll("-", "_");
        String mobile = Util.Device.getDeviceNumber(this);
        String url = "https://api.chatwallet.example/getgroup";

        Map<String, String> map = new HashMap<>();
        map.put("uuid", uuid);
        map.put("mobile", mobile);

        ApiNetworkUtil apiNetworkUtil = new ApiNetworkUtil.Builder(MainActivity.this)
                .url(url)
                .param(map)
                .handler(mGetGroupInfo)
                .build();
        apiNetworkUtil.start();
    }
    /**
     * Group id from the latest notification intent, read later by mGetGroupInfo when the reply
     * arrives.
     */
    public String mGroup;
    private Handler mGetGroupInfo = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
            } else if (msg.what == 1) {
                try {
                    JSONObject json = new JSONObject(msg.getData().getString("json"));
                    if (json.getBoolean("success")) {
                        JSONArray jsonArr = json.getJSONObject("message").getJSONArray("groups");
                        String group = null;

                        // The loop stops at the first match, and non-matching entries reset the
                        // flag, so only a match sets it. Example: with groups "3" and "7" and
                        // mGroup "7", the flag becomes true at i = 1.
                        boolean THERE_IS_CHATROOM = false;
                        for(int i = 0; i < jsonArr.length(); i++) {
                            group = jsonArr.getJSONObject(i).getString("group");
                            if(group == null) {
                                continue;
                            }
                            if(group.equals(mGroup)) {
                                THERE_IS_CHATROOM = true;
                                break;
                            } else {
                                THERE_IS_CHATROOM = false;
                            }
                        }

                        if(THERE_IS_CHATROOM == true) {
                            Intent talkActivityIntent = new Intent(MainActivity.this, TalkActivity.class);
                            talkActivityIntent.putExtra("group", mGroup);
                            startActivity(talkActivityIntent);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(MainActivity.this, Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(MainActivity.this, Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void changeViewToMyWallet() {
        // Resets page so that the first pull on the wallet tab requests page 1, switches the
        // visible layout and title, then loads the wallet info.
        page = 0;
        tabbtn00.setImageResource(R.mipmap.friends);
        tabbtn01.setImageResource(R.mipmap.chatlist);
        tabbtn02.setImageResource(R.mipmap.wallet_on);
        tabbtn03.setImageResource(R.mipmap.setting);
        lin00.setVisibility(View.INVISIBLE);
        lin01.setVisibility(View.INVISIBLE);
        lin02.setVisibility(View.VISIBLE);
        lin03.setVisibility(View.INVISIBLE);
        topLeftTitle.setVisibility(View.INVISIBLE);
        mainTitle.setVisibility(View.VISIBLE);
        topRightBtn.setVisibility(View.INVISIBLE);
        mainTitle.setText(getString(R.string.main_mywallettab_top_title));
        lin02Load();
    }
    /**
     * Shows the chat tab and loads it. It does not register the chat broadcast receiver; only the
     * tab-button path in onClick does.
     */
    private void changeViewToChatList() {
        tabbtn00.setImageResource(R.mipmap.friends);
        tabbtn01.setImageResource(R.mipmap.chatlist_on);
        tabbtn02.setImageResource(R.mipmap.wallet);
        tabbtn03.setImageResource(R.mipmap.setting);
        lin00.setVisibility(View.INVISIBLE);
        lin01.setVisibility(View.VISIBLE);
        lin02.setVisibility(View.INVISIBLE);
        lin03.setVisibility(View.INVISIBLE);
        topLeftTitle.setVisibility(View.INVISIBLE);
        mainTitle.setVisibility(View.VISIBLE);
        topRightBtn.setVisibility(View.VISIBLE);
        mainTitle.setText(getString(R.string.main_chattab_top_title));
        topRightBtn.setImageResource(R.mipmap.addtalk);
        lin01Load();
    }

    /**
     * Set when the friends tab button is tapped. The next lin00Load then refreshes from the
     * database only and clears this flag.
     */
    private boolean TAB01CLICKED = false;
    /**
     * True at start and set again on every onResume; syncAll clears it, which stops lin00Load from
     * starting another contact sync.
     */
    private boolean isFirst = true;
    @Override
    public void onClick(View v) {
        // Each tab case makes its own button unclickable and the others clickable, so the current
        // tab cannot be re-selected. Every case except the chat tab unregisters the chat receiver,
        // so broadcasts reload rooms only while the chat tab is shown.
        switch(v.getId()) {
            case R.id.tabbtn00 : {
                unregisterLin01LoadBroadcastReceiver();

                tabbtn00.setImageResource(R.mipmap.friends_on);
                tabbtn01.setImageResource(R.mipmap.chatlist);
                tabbtn02.setImageResource(R.mipmap.wallet);
                tabbtn03.setImageResource(R.mipmap.setting);
                tabbtn00.setClickable(false);
                tabbtn01.setClickable(true);
                tabbtn02.setClickable(true);
                tabbtn03.setClickable(true);
                lin00.setVisibility(View.VISIBLE);
                lin01.setVisibility(View.INVISIBLE);
                lin02.setVisibility(View.INVISIBLE);
                lin03.setVisibility(View.INVISIBLE);
                topLeftTitle.setVisibility(View.VISIBLE);
                mainTitle.setVisibility(View.INVISIBLE);
                topRightBtn.setVisibility(View.VISIBLE);
                topRightBtn.setImageResource(R.mipmap.add_friend);

                TAB01CLICKED = true;

                lin00Load();
                break;
            }
            case R.id.tabbtn01 : {
                tabbtn00.setClickable(true);
                tabbtn01.setClickable(false);
                tabbtn02.setClickable(true);
                tabbtn03.setClickable(true);

                changeViewToChatList();
                registerLin01LoadBroadcastReceiver();
                break;
            }
            case R.id.tabbtn02 : {
                tabbtn00.setClickable(true);
                tabbtn01.setClickable(true);
                tabbtn02.setClickable(false);
                tabbtn03.setClickable(true);

                changeViewToMyWallet();
                unregisterLin01LoadBroadcastReceiver();

                break;
            }
            case R.id.tabbtn03 : {
                tabbtn00.setClickable(true);
                tabbtn01.setClickable(true);
                tabbtn02.setClickable(true);
                tabbtn03.setClickable(false);
                unregisterLin01LoadBroadcastReceiver();

                tabbtn00.setImageResource(R.mipmap.friends);
                tabbtn01.setImageResource(R.mipmap.chatlist);
                tabbtn02.setImageResource(R.mipmap.wallet);
                tabbtn03.setImageResource(R.mipmap.setting_on);
                lin00.setVisibility(View.INVISIBLE);
                lin01.setVisibility(View.INVISIBLE);
                lin02.setVisibility(View.INVISIBLE);
                lin03.setVisibility(View.VISIBLE);
                topLeftTitle.setVisibility(View.INVISIBLE);
                mainTitle.setVisibility(View.VISIBLE);
                topRightBtn.setVisibility(View.INVISIBLE);
                mainTitle.setText(getString(R.string.main_settingtab_top_title));
                break;
            }
            case R.id.topright_btn : {
                // The top-right button adds a friend on the friends tab and starts a new chat on
                // the chat tab. The other tabs hide the button.
                if(lin00.getVisibility() == View.VISIBLE) {
                    unregisterLin01LoadBroadcastReceiver();
                    Intent myIntent = new Intent(MainActivity.this, AddFriendActivity.class);
                    startActivity(myIntent);
                } else if(lin01.getVisibility() == View.VISIBLE) {
                    Intent myIntent = new Intent(MainActivity.this, NewChatActivity.class);
                    startActivity(myIntent);
                }
                break;
            }
        }
    }
    private void startSyncAllThread() {
        syncAll();
    }

    /**
     * Decision order: TAB01CLICKED set means a database refresh. Otherwise, if isFirst is set, a
     * pause since then means a database refresh and no pause means syncAll. In every case,
     * syncAllExistUser then refreshes known friends' names and messages. Example: at first launch,
     * TAB01CLICKED is false, isFirst is true and isPaused is false, so syncAll runs.
     */
    void lin00Load() {
        syncBarLoading.setVisibility(View.VISIBLE);

        if (TAB01CLICKED ) {
            syncCurrentData();

            syncBarLoading.setVisibility(View.INVISIBLE);
        } else if (isFirst == true) {
            if (isPaused == true) {
                isPaused = false;
                syncCurrentData();
                syncBarLoading.setVisibility(View.INVISIBLE);
            } else {
                // In this branch the sync bar stays up until mSyncAllHandler, or the no-contacts
                // path in onRequestPermissionsResult, hides it.
                startSyncAllThread();
            }
        }
        // Cleared on every call, so a later onResume goes through the isFirst branch instead.
        TAB01CLICKED = false;

        syncAllExistUser();
    }

    void syncCurrentData() {
        userAdapter.notifyDataSetChangedOnDb(this);
    }

    /**
     * Handles the reply to the contact upload. It builds a list of users from "message", inserts
     * into the database only mobiles not already there, passes all stored users to ImageUtil for
     * profile images, then signals mHandler00. The sync bar is hidden at the end of every branch.
     */
    private  Handler mSyncAllHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what != 0) {
                if (msg.what == 1) {

                    // The list is created before parsing, so a failed reply adds an empty list to
                    // the adapter.
                    users = new ArrayList<UserData>();
                    try {
                        JSONObject json = new JSONObject(msg.getData().getString("json"));
                        if (json.getBoolean("success") == true) {
                            try {
                                JSONArray jsonArr = json.getJSONArray("message");
                                UserData userData;
                                mDbOpenHelper.open();


                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                                    userData = new UserData(jsonObj.getString("mobile"), jsonObj.getString("name"), jsonObj.getString("message"), "");
                                    users.add(userData);

                                    // Friends that already exist keep their stored name and
                                    // message; updating them is left to syncAllExistUser.
                                    if (mDbOpenHelper.selectUser(userData.mobile) == null) {
                                        mDbOpenHelper.insertUser(userData.mobile,
                                                userData.name,
                                                userData.message,
                                                "");
                                    }
                                }

                                // Hands every stored user and the sync bar to ImageUtil before the
                                // database is closed.
                                ImageUtil.setProfileImage(MainActivity.this, mDbOpenHelper.selectUserAll(), syncBarLoading);
                                mDbOpenHelper.close();

                                Message message = Message.obtain();
                                message.what = 1;
                                mHandler00.sendMessage(message);

                            } catch (JSONException e){
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                    }

                    runOnUiThread(new Runnable(){
                        public void run()
                        {
                            userAdapter.addUsers(users);
                            userAdapter.notifyDataSetChanged();

                            topLeftTitle.setText(getString(R.string.main_friendstab_friends) + " " + userAdapter.m_List.size());
                        }
                    });
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invisibleSyncBarLoading();
                }
            });
        }
    };
    /**
     * Copies every adapter row whose mobile is missing from the database into it, reloads the
     * adapter from the database, hides the sync bar, and stores "isFirst" as "1". It is also
     * reached directly when the phone has no contacts.
     */
    private  Handler mHandler00 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isLoading00 = false;

            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
            } else if (msg.what == 1) {

                mDbOpenHelper.open();
                for(int i = 0; i < userAdapter.m_List.size(); i++) {
                    UserData userData = userAdapter.m_List.get(i);
                    if(mDbOpenHelper.selectUser(userData.mobile) == null) {
                        mDbOpenHelper.insertUser(userData.mobile,
                                userData.name,
                                userData.message,
                                "");
                    }
                }
                mDbOpenHelper.close();

                runOnUiThread(new Runnable(){ public void run(){
                    userAdapter.notifyDataSetChangedOnDb(MainActivity.this);
                    syncBarLoading.setVisibility(View.INVISIBLE);

                    userAdapter.notifyDataSetChanged();
                    topLeftTitle.setText(getString(R.string.main_friendstab_friends) + " " + userAdapter.m_List.size());
                }});
                Util.Device.setEnv(MainActivity.this, "isFirst", "1");
            } else {
                Toast.makeText(MainActivity.this, Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Receives the ArrayList that GetChatListInfoThread puts in msg.obj. For each room it writes
     * the room with insertTalkListFromWeb, replaces the room's member rows, then rebuilds the
     * adapter and member lists from the database.
     */
    Handler chatListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isLoading01 = false;

            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
            } else if (msg.what == 1) {
                chatListDatas = (ArrayList<ChatListData>) msg.obj;
                mDbOpenHelper.open();
                for(int i = 0; i < chatListDatas.size(); i++) {
                    ChatListData chatListData = chatListDatas.get(i);
                    mDbOpenHelper.insertTalkListFromWeb(chatListData.group,
                            chatListData.message,
                            chatListData.name,
                            chatListData.mobile,
                            chatListData.count,
                            chatListData.title,
                            chatListData.timestamp,
                            chatListData.unreadcount,
                            chatListData.lasttype,
                            chatListData.lastidx);
                    // Member rows are deleted before reinsertion, so members who left the room
                    // disappear locally.
                    mDbOpenHelper.deleteTalkUserWithTalkList(chatListData.group);
                    for(int j = 0; j < chatListData.chatUserList.size(); j++) {
                        ChatUserData chatUserData = chatListData.chatUserList.get(j);
                        // Skips this device's own number. Both sides get the same "+" to "%2B"
                        // rewrite, so a number still matches itself.
                        if(chatUserData.mobile.replaceAll("\\+", "%2B").equals(Util.Device.getDeviceNumber(MainActivity.this).replaceAll("\\+", "%2B")) == false) {
                            mDbOpenHelper.insertTalkUser(chatUserData.group,
                                    chatUserData.mobile,
                                    chatUserData.name,
                                    chatUserData.starttalk,
                                    chatUserData.lasttalk);
                        }
                    }
                }
                chatRoomAdapter.addChatListDatas(mDbOpenHelper.selectTalkListAll());
                for(int i = 0; i < chatRoomAdapter.m_List.size(); i++) {
                    chatRoomAdapter.m_List.get(i).addChatUsers(mDbOpenHelper.selectTalkUsers(chatRoomAdapter.m_List.get(i).group));
                }
                mDbOpenHelper.close();
                chatRoomAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(MainActivity.this, Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Runs on its own thread because it makes blocking HTTPS calls, one per group in the list
     * reply. Each call sends the group and its last local idx, and the reply gives the unread
     * count and members. Groups whose call throws or returns success false are left out. The
     * result is handed to chatListHandler on the main thread.
     */
    class GetChatListInfoThread extends Thread {
        ChatListData chatListData;
        int unreadcount = 0;
        String group = null;
        String count = null;
        String title = null;
        String mytitle = "";
        double timestamp = 0;
        String message = null;
        String name = null;
        String mobile = null;
        int lasttype = 0;
        double lastidx = 0;
        JSONArray groups;
        HashMap<String, Double> idxArr;

        public GetChatListInfoThread(JSONArray groups, HashMap<String, Double> idxArr) {
            this.groups = groups;
            this.idxArr = idxArr;
        }
        public void run() {
            super.run();

            String url = "https://api.chatwallet.example/getgroupinfo";
            String uuid = Util.Device.getDeviceUUID(MainActivity.this).replaceAll("-", "_");
            String number = Util.Device.getDeviceNumber(MainActivity.this);
            // The form body is built by hand; "+" in the number is written as %2B so it is not
            // read as a space in form encoding.
            String body = "uuid=" + uuid + "&mobile=" + number.replaceAll("\\+", "%2B");
            JSONObject item;

            ArrayList<ChatListData> chatListDatas = new ArrayList<>();

            Message chatListMessage = Message.obtain();

            // Every per-group field is reset first, so a key missing from one group leaves null or
            // 0 rather than the previous group's value.
            for(int i = 0; i < groups.length(); i++) {
                group = null;
                count = null;
                title = null;
                mytitle = "";
                timestamp = 0;
                message = null;
                name = null;
                mobile = null;
                lasttype = 0;
                lastidx = 0;
                unreadcount = 0;
                try {
                    item = groups.getJSONObject(i);
                    group = item.getString("group");
                    count = item.getString("count");
                    title = item.getString("title");
                    timestamp = item.getDouble("time");
                    message = item.getString("message");
                    name = item.getString("name");
                    mobile = item.getString("mobile");
                    lasttype = item.getInt("type");
                    lastidx = item.getDouble("idx");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // String.valueOf on a Double gives a decimal form, and "null" if the group has no
                // entry. Example: idx 152 is sent as "&idx=152.0".
                String newbody = body + "&group=" + group + "&idx=" + String.valueOf(idxArr.get(group));
                try {
                    HttpsURLConnection huc = Util.SSL.postHttps(url, 3000, 3000);
                    huc.setRequestMethod("POST");
                    huc.setDoInput(true);
                    huc.setDoOutput(true);

                    OutputStream os = huc.getOutputStream();
                    os.write(newbody.getBytes("utf-8"));
                    os.flush();
                    os.close();

                    BufferedReader br = new BufferedReader(new InputStreamReader(huc.getInputStream(),
                            "UTF-8"));
                    // Only the first line of the reply is read, so the JSON is expected on a
                    // single line.
                    String buf = br.readLine();
                    br.close();


                    JSONObject json = new JSONObject(buf);
                    if (json.getBoolean("success")) {
                        JSONObject info = json.getJSONObject("message");
                        unreadcount = info.getInt("unreadcount");

                        JSONArray users = info.getJSONArray("users");
                        JSONObject user;

                        // mytitle is always the empty string here; the other fields come from the
                        // group entry, and unreadcount comes from the reply.
                        chatListData = new ChatListData(group, count, title, mytitle, timestamp, unreadcount, message, name, mobile, lasttype, lastidx);
                        for (int j = 0; j < users.length(); j++) {
                            user = users.getJSONObject(j);

                            chatListData.addChatUser(new ChatUserData(group, user.getString("mobile"), user.getString("name"), user.getDouble("start"), user.getDouble("last")));
                        }
                        chatListDatas.add(chatListData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    chatListMessage.what = 0;
                }
            }
            chatListMessage.what = 1;
            chatListMessage.obj = chatListDatas;
            MainActivity.this.chatListHandler.sendMessage(chatListMessage);
        }
    }
    /**
     * Handles the reply to the group-list request. It collects the idx of the first talk that
     * selectTalk(group, 0) returns for each group (0 when there is none), then starts
     * GetChatListInfoThread with the groups and those values.
     */
    private Handler mHandler01 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
            } else if (msg.what == 1) {
                try {
                    JSONObject json = new JSONObject(msg.getData().getString("json"));
                    if(json.getBoolean("success")) {
                        HashMap<String, Double> idxArr = new HashMap<>();
                        JSONArray groups = json.getJSONObject("message").getJSONArray("groups");
                        mDbOpenHelper.open();
                        // Clears all local rooms when the counts differ, and chatListHandler
                        // rebuilds them. Example: 5 local rooms against 4 server groups wipes them
                        // all; equal counts keep the rows.
                        if(mDbOpenHelper.selectTalkListAll().size() != groups.length()) {
                            mDbOpenHelper.deleteTalkListAll();
                        }
                        for(int i = 0; i < groups.length(); i++) {
                            String group = groups.getJSONObject(i).getString("group");
                            double idx = 0;
                            ArrayList<MessageData> talks = mDbOpenHelper.selectTalk(group, 0);
                            if(talks != null && talks.size() > 0) {
                                idx = talks.get(0).idx;
                            }
                            idxArr.put(group, idx);
                        }
                        mDbOpenHelper.close();

                        GetChatListInfoThread gcit = new GetChatListInfoThread(groups, idxArr);
                        gcit.start();
                    } else {
                        Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e1) {
                    Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(MainActivity.this, Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Tracks registration so the receiver is registered at most once and unregistered only when
     * registered; unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    public boolean isRegistered = false;
    /**
     * Reloads the chat list whenever a broadcast with the CAHT_BROADCASTRECEIVER action arrives
     * while registered.
     */
    private BroadcastReceiver mLin01LoadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            lin01Load();
        }
    };
    private void registerLin01LoadBroadcastReceiver() {
        if (!isRegistered) {
            isRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Util.QuickPreference.CAHT_BROADCASTRECEIVER);
            registerReceiver(mLin01LoadBroadcastReceiver, filter);
        }
    }
    private void unregisterLin01LoadBroadcastReceiver() {
        if(isRegistered) {
            unregisterReceiver(mLin01LoadBroadcastReceiver);
            isRegistered = false;
        }
    }
    void lin01Load() {
        // Shows the rooms cached in the database at once, then requests the server list; the chain
        // continues in mHandler01, GetChatListInfoThread and chatListHandler.
        if (!isLoading01) {
            mDbOpenHelper.open();
            chatRoomAdapter.addChatListDatas(mDbOpenHelper.selectTalkListAll());
            for(int i = 0; i < chatRoomAdapter.m_List.size(); i++) {
                chatRoomAdapter.m_List.get(i).addChatUsers(mDbOpenHelper.selectTalkUsers(chatRoomAdapter.m_List.get(i).group));
            }
            mDbOpenHelper.close();
            chatRoomAdapter.notifyDataSetChanged();

            String uuid = Util.Device.getDeviceUUID(this).replaceAll("-", "_");
            String mobile = Util.Device.getDeviceNumber(this);
            String url = "https://api.chatwallet.example/getgroup";

            Map<String, String> map = new HashMap<String, String>();
            map.put("uuid", uuid);
            map.put("mobile", mobile);

            ApiNetworkUtil apiNetworkUtil = new ApiNetworkUtil.Builder(this)
                    .url(url)
                    .param(map)
                    .handler(mHandler01)
                    .build();
            apiNetworkUtil.start();
        }
    }

    /**
     * Saves the address and balance to env storage for the next onCreate, then updates the header
     * and replaces the transaction list with the "history" array as the first page.
     */
    private  Handler mHandler02 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isLoading02 = false;

            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
            } else if (msg.what == 1) {
                try {
                    JSONObject json = new JSONObject(msg.getData().getString("json"));
                    if (json.getBoolean("success") == true) {
                        final JSONObject info = json.getJSONObject("message");
                        Util.Device.setEnv(MainActivity.this, "address", info.getString("address"));
                        Util.Device.setEnv(MainActivity.this, "balance", info.getString("balance"));
                        final JSONArray transactions = info.getJSONArray("history");

                        runOnUiThread(new Runnable(){ public void run(){
                            try {
                                walletAddress.setText(info.getString("address"));
                                balanceText.setText(info.getString("balance") + " " + getString(R.string.coin_name));

                                transactionAdapter.newTransactionAdapter(transactions);
                                transactionAdapter.notifyDataSetChanged();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }});

                    } else {
                        Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e1) {
                    Toast.makeText(getApplicationContext(), Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(MainActivity.this, Util.Thread.Error.error(MainActivity.this, msg.what), Toast.LENGTH_SHORT).show();
            }
        }
    };
    void lin02Load() {
        if (!isLoading02) {
            // The reply replaces the list with the first page, so the counter restarts and the
            // next pull in refreshItems requests page 1.
            page = 0;
            String uuid = Util.Device.getDeviceUUID(this).replaceAll("-", "_");
            String mobile = Util.Device.getDeviceNumber(this);
            String url = "https://api.chatwallet.example/getinfo";

            Map<String, String> map = new HashMap<String, String>();
            map.put("uuid", uuid);
            map.put("mobile", mobile);

            ApiNetworkUtil apiNetworkUtil = new ApiNetworkUtil.Builder(this)
                    .url(url)
                    .param(map)
                    .handler(mHandler02)
                    .build();
            apiNetworkUtil.start();
        }
    }
    /**
     * Does a linear search of Util.Number.CODE_NUMBER rows of the form [ISO code, dialing code].
     * It returns "" when no row matches, so the caller then builds "+" followed by the bare number
     * with no country prefix.
     */
    public String getCountryNumberUseISOCode(String code) {
        String[][] mNonSortedCountryCodes = Util.Number.CODE_NUMBER;
        for (int i = 0; i < mNonSortedCountryCodes.length; i++) {
            if (mNonSortedCountryCodes[i][0].equals(code)) {
                return mNonSortedCountryCodes[i][1];
            }
        }

        return "";
    }

    private final int REQUEST_CODE = 1000;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE: {
                // On a grant, it reads every phone contact, normalizes each number and uploads
                // them as one comma-separated list.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    String url = "https://api.chatwallet.example/syncall";
                    String uuid = Util.Device.getDeviceUUID(MainActivity.this).replaceAll("-", "_");
                    String mobile = Util.Device.getDeviceNumber(MainActivity.this);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("uuid", uuid);
                    map.put("mobile", mobile);

                    final Message message = Message.obtain();
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            null,
                            null,
                            null);

                    if (phones != null) {
                        String targetNumbers = "";
                        if (phones.getCount() > 0) {
                            while (phones.moveToNext()) {
                                // Normalization: dashes are removed, one leading 0 is dropped, and
                                // a number without "+" gets "+" plus the dialing code for the
                                // SIM's country, or for the device locale if the SIM gives none.
                                // Example: "010-1234-5678" becomes "1012345678", and a table code
                                // of 44 gives "+441012345678". Spaces are only trimmed at the
                                // ends.
                                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                phoneNumber = phoneNumber.replaceAll("-", "");

                                if (phoneNumber.startsWith("0") == true) {
                                    phoneNumber = phoneNumber.substring(1);
                                }

                                if (phoneNumber.startsWith("+") == false) {
                                    String simCountryIso = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
                                    if (TextUtils.isEmpty(simCountryIso) == true) {
                                        String localIso = Locale.getDefault().getCountry().toUpperCase();
                                        localIso = getCountryNumberUseISOCode(localIso);
                                        phoneNumber = "+" + localIso + phoneNumber.trim();
                                    } else {
                                        simCountryIso = getCountryNumberUseISOCode(simCountryIso.toUpperCase());
                                        phoneNumber = "+" + simCountryIso + phoneNumber.trim();
                                    }
                                }

                                // Each number is followed by a comma; the last comma is cut off
                                // before sending.
                                targetNumbers += phoneNumber + ",";
                            }
                        }

                        // With no contacts, no request is sent. Instead, mHandler00 gets what = 1
                        // directly, which copies the current adapter rows into the database.
                        if (TextUtils.isEmpty(targetNumbers) == false) {
                            targetNumbers = targetNumbers.substring(0, targetNumbers.length() - 1);
                            map.put("target_mobiles", targetNumbers);

                            ApiNetworkUtil apiNetworkUtil = new ApiNetworkUtil.Builder(MainActivity.this)
                                    .url(url)
                                    .param(map)
                                    .handler(mSyncAllHandler)
                                    .build();
                            apiNetworkUtil.start();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    message.what = 1;
                                    mHandler00.sendMessage(message);

                                    syncBarLoading.setVisibility(View.INVISIBLE);
                                }
                            });
                        }

                        phones.close();
                    }
                } else {
                    // permission was not granted
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                    // On a denial, the dialog offers the app settings screen, or closes and
                    // finishes this activity.
                    builder.setMessage(getString(R.string.permission_deny_message))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                                }
                            })
                            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    android.app.AlertDialog dlg = builder.create();
                    dlg.show();
                }
            }
        }

    }
    /**
     * Set by the first syncAll call. Only the settings "sync" row clears it, so the automatic path
     * runs the contact sync at most once per instance.
     */
    private boolean CHECK_TWICE_RUN = false;

    public void syncAll() {
        // Clears isFirst at once, even when the guard below blocks the run. When READ_CONTACTS is
        // denied, it asks for it. When it is not denied and no rationale is due, it asks again,
        // and that request's result callback runs the contact upload.
        isFirst = false;
        // avoid running syncAll twice

        if(CHECK_TWICE_RUN == false) {
            CHECK_TWICE_RUN = !CHECK_TWICE_RUN;
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE);
            }
        }
    }

    /**
     * Sends every current friend's mobile joined with commas, including a trailing comma. For each
     * user in the reply, it updates the stored name and message by mobile, then reloads the
     * adapter. A malformed reply is ignored, and a network error shows a toast.
     */
    private void syncAllExistUser() {
        String url = "https://api.chatwallet.example/syncall";
        StringBuffer strBuf = new StringBuffer();

        for(int i = 0; i < userAdapter.m_List.size(); i++) {
            strBuf.append(
                    userAdapter.m_List.get(i).mobile
            ).append(",");
        }

        Map<String, String> map = new HashMap<>();
        map.put("uuid", Util.Device.getDeviceUUID(this).replaceAll("-", "_"));
        map.put("mobile", Util.Device.getDeviceNumber(this));
        map.put("target_mobiles", strBuf.toString());

        new ApiNetworkUtil.Builder(this)
                .url(url)
                .param(map)
                .listener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logging.e(response.toString());
                        try {
                            JSONArray jarr = response.getJSONArray("message");
                            mDbOpenHelper.open();
                            for(int i = 0; i < jarr.length(); i++) {
                                JSONObject json = jarr.getJSONObject(i);
                                String name, message, mobile;

                                name = json.getString("name");
                                message = json.getString("message");
                                mobile = json.getString("mobile");

                                mDbOpenHelper.updateUser(mobile, name, message, "");
                            }
                            mDbOpenHelper.close();
                            userAdapter.notifyDataSetChangedOnDb(MainActivity.this);

                        } catch (JSONException e) {

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.Thread.Error.errorToast(MainActivity.this, error);
                    }
                })
                .build()
                .start();
    }

    /**
     * Writes "uuid///mobile" to external storage when it is writable, and silently skips the write
     * otherwise.
     */
    private void writeFile(String uuid, String mobile) {
        String data = uuid + "///" + mobile;
        FileManager fileManager = new FileManager();
        if(fileManager.isExternalStorageWritable()) {
            fileManager.writeExternalStorage(data);
        }
    }
}
