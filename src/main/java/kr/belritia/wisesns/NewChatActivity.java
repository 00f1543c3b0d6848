/*
 * Lets the user pick people from the locally stored user list, filter them with a search box, and
 * start a chat with them. Tapping a row toggles that user's mobile number in selectedUserArr, and
 * setSelectedScroll rebuilds the strip of chosen users and animates its height between 0 and 50dp.
 * The start button reuses an existing one-to-one chat when a single pick already has one in the
 * database. Otherwise it sends a request through ApiNetworkUtil whose reply arrives in mHandler.
 * mHandler builds a ChatListData from the returned group and keyArray and reaches openNewChat,
 * directly or through mHandlersub, which saves the chat and its members before opening
 * TalkActivity.
 */
package kr.belritia.wisesns;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.belritia.wisesns.setting.passcode.CheckPassCodeActivity;
import kr.belritia.wisesns.talk.TalkActivity;
import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import org.json.JSONObject;

public class NewChatActivity extends CheckPassCodeActivity {

    /**
     * When the box is empty the adapter shows userListArr, and any other text makes it show
     * searchResultArr.
     */
    public EditText newChatSearchFriend;
    /**
     * setSelectedScroll animates this strip's height to 0 when nothing is selected and to 50dp
     * otherwise.
     */
    public HorizontalScrollView newChatScroll;
    /**
     * Holds the chosen-user views inside newChatScroll, and each setSelectedScroll call empties
     * and refills it.
     */
    public LinearLayout newChatLin;

    /**
     * Shown while a request is in flight and hidden at the start of every handler message.
     */
    private FrameLayout mBarLoading;

    private ImageView mXbtn;

    private ListView newChatUserList;
    private Button newChatBtn;

    /**
     * Opened and closed around each use rather than kept open.
     */
    DbOpenHelper mDbOpenHelper;

    /**
     * Loaded once in onCreate from selectUserAll, and every search filters this copy.
     */
    ArrayList<UserData> userListArr; //전체 리스트
    ArrayList<UserData> searchResultArr; //검색 결과 리스트

    /**
     * Selected users keyed by mobile number with the name as value, so selecting the same number
     * twice keeps a single entry.
     */
    HashMap<String, String> selectedUserArr;
    /**
     * Caches strip views by mobile number, so each chosen user's view and image request are
     * created once and reused across rebuilds.
     */
    HashMap<String, View> selectedUserViewMap;

    NewChatAdapter chatAdapter;

    /**
     * Copy of selectedUserArr's keys taken when the start button is pressed, in HashMap iteration
     * order; mHandler reads it after the reply to build the member list.
     */
    String keyArray[];

    /**
     * Serves userListArr or searchResultArr depending on whether the search box is empty, and also
     * handles row taps.
     */
    public class NewChatAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * When text is present, each call rebuilds searchResultArr, keeping a user if the text is
         * a case-sensitive substring of the mobile or the name; for example "010" keeps every user
         * whose mobile contains "010". getItem, getView and onItemClick index searchResultArr
         * afterwards, so they rely on getCount having run with the same text.
         */
        @Override
        public int getCount() {
            int size;
            if (newChatSearchFriend.getText().toString().length() == 0) {
                size = userListArr.size();
            } else {
                searchResultArr.clear();
                for (int i = 0; i < userListArr.size(); i++) {
                    UserData user = userListArr.get(i);
                    if (user.mobile.contains(newChatSearchFriend.getText().toString()) || user.name.contains(newChatSearchFriend.getText().toString())) {
                        searchResultArr.add(user);
                    }
                }
                size = searchResultArr.size();
            }
            return size;
        }

        /**
         * Uses the same empty-text test as getCount, so position indexes whichever list getCount
         * last sized.
         */
        @Override
        public Object getItem(int position) {
            return
                    newChatSearchFriend.getText().toString().length() == 0 ? userListArr.get(position) : searchResultArr.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given and inflates a new row otherwise.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final int pos = position;
            final Context context = parent.getContext();

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listview_newchat, parent, false);
            }

            UserData currentdata;
            if (newChatSearchFriend.getText().toString().length() == 0) {
                currentdata = userListArr.get(pos);
            } else {
                currentdata = searchResultArr.get(pos);
            }

            ImageView userimage = (ImageView) convertView.findViewById(R.id.new_user_image);
            String url = "https://api.chatapp.example/getprofile";
            // The query carries the device UUID with dashes turned into underscores and both
            // mobile numbers with "+" encoded, so "+1" is sent as "%2B1".
            String body = "?uuid=" + Util.Device.getDeviceUUID(NewChatActivity.this).replaceAll("-","_") + "&mobile=" + Util.Device.getDeviceNumber(NewChatActivity.this).replaceAll("\\+","%2B") + "&target_mobile=" +currentdata.mobile.replaceAll("\\+","%2B");
            // Disk and memory caching are both off, so every bind fetches the image again, and the
            // placeholder shows until it arrives.
            Glide.with(NewChatActivity.this).load(url+body).thumbnail(0.3f).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.mipmap.user).into(userimage);

            CheckBox usercheck = (CheckBox) convertView.findViewById(R.id.new_user_checkbox);
            // The checked state comes from selectedUserArr and not from the recycled view, so a
            // reused row does not carry over another user's check.
            usercheck.setChecked(selectedUserArr.containsKey(currentdata.mobile));

            TextView username = (TextView) convertView.findViewById(R.id.new_user_name);
            username.setText(currentdata.name);

            return convertView;
        }

        /**
         * Flips the tapped row's checkbox, adds or removes the user's mobile in selectedUserArr to
         * match, then rebuilds the strip.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            final int pos = position;
            UserData currentdata;
            if (newChatSearchFriend.getText().toString().length() == 0) {
                currentdata = userListArr.get(pos);
            } else {
                currentdata = searchResultArr.get(pos);
            }

            CheckBox usercheck = (CheckBox) view.findViewById(R.id.new_user_checkbox);
            usercheck.setChecked(!usercheck.isChecked());

            if (usercheck.isChecked()) {
                selectedUserArr.put(currentdata.mobile, currentdata.name);
            } else {
                selectedUserArr.remove(currentdata.mobile);
            }

            setSelectedScroll();
        }
    }

    ChatListData newchatlistdata;

    /**
     * Handles the chat-creation reply: what 0 shows an error and closes, what 1 parses the "json"
     * string from the message data, and any other value shows a short error while the screen stays
     * open.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            mBarLoading.setVisibility(View.INVISIBLE);

            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(), Util.Thread.Error.error(NewChatActivity.this, msg.what), Toast.LENGTH_LONG).show();
                finish();
            } else if (msg.what == 1) {
                try {
                    JSONObject json = new JSONObject(msg.getData().getString("json"));
                    if (json.getBoolean("success")) {
                        // On success the "message" field becomes the group id, and each key in
                        // keyArray becomes a member whose name is looked up in selectedUserArr.
                        String group = json.getString("message");
                        newchatlistdata = new ChatListData(group, "", "", "", 0.0, 0, "", "", "",0,0.0);
                        for (int i = 0; i < keyArray.length; i++) {
                            String userMobile = keyArray[i];
                            newchatlistdata.addChatUser(new ChatUserData(group, userMobile, selectedUserArr.get(keyArray[i]), 0.0, 0.0));
                        }

                        // With more than one member, the opening goes through mHandlersub, which
                        // hides the loading overlay again before openNewChat; a single member
                        // opens at once.
                        if (keyArray.length > 1) {
                            mBarLoading.setVisibility(View.VISIBLE);
                            Message message = Message.obtain();
                            message.what = 1;
                            mHandlersub.sendMessage(message);
                        } else {
                            openNewChat();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), Util.Thread.Error.error(NewChatActivity.this, msg.what), Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), Util.Thread.Error.error(NewChatActivity.this, msg.what), Toast.LENGTH_LONG).show();
                    finish();
                }

            } else {
                Toast.makeText(NewChatActivity.this, Util.Thread.Error.error(NewChatActivity.this, msg.what), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Second stage for multi-member chats, where only what 1 leads to openNewChat.
     */
    private Handler mHandlersub = new Handler() {
        public void handleMessage(Message msg) {
            mBarLoading.setVisibility(View.INVISIBLE);

            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(), Util.Thread.Error.error(NewChatActivity.this, msg.what), Toast.LENGTH_LONG).show();
                finish();
            } else if (msg.what == 1) {
                openNewChat();
            } else {
                Toast.makeText(NewChatActivity.this, Util.Thread.Error.error(NewChatActivity.this, msg.what), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Needs newchatlistdata from mHandler. The title joins member names with commas, so members A,
     * B and C give "A,B,C"; if reading the first member throws, the exception is swallowed and the
     * title keeps its earlier value.
     */
    public void openNewChat() {
        // 새채팅열고이동 //
        try {
            newchatlistdata.mytitle = newchatlistdata.chatUserList.get(0).name;
            for (int i = 1; i < newchatlistdata.chatUserList.size(); i++) {
                ChatUserData user = newchatlistdata.chatUserList.get(i);
                newchatlistdata.mytitle += "," + user.name;
            }
        } catch (Exception e) {

        }

        mDbOpenHelper.open();
        // Stores the chat row with the member count as a string, so 3 members are stored as "3".
        mDbOpenHelper.insertTalkList(newchatlistdata.group, "", "", "", "" + newchatlistdata.chatUserList.size(), "", newchatlistdata.mytitle, 0.0, 0,0,0.0);
        for (int i = 0; i < newchatlistdata.chatUserList.size(); i++) {
            ChatUserData user = newchatlistdata.chatUserList.get(i);
            // Skips the device's own number, encoding "+" on both sides first so both numbers are
            // compared in the same form.
            if (!user.mobile.replaceAll("\\+","%2B").equals(Util.Device.getDeviceNumber(this).replaceAll("\\+","%2B"))) {
                mDbOpenHelper.insertTalkUser(newchatlistdata.group, user.mobile, user.name, 0.0, 0.0);
            }
        }
        mDbOpenHelper.close();

        Intent myIntent = new Intent(NewChatActivity.this, TalkActivity.class);
        myIntent.putExtra("group", newchatlistdata.group);
        startActivity(myIntent);

        // Calls the overridden finish below, so this exit plays the slide-down transition.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_chat);

        // Slide-up entrance, paired with the slide-down exit in finish.
        overridePendingTransition(R.anim.anim_slide_in_up,R.anim.anim_stay);

        mXbtn = (ImageView) findViewById(R.id.x_btn);
        mXbtn.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        mXbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        newChatSearchFriend = (EditText) findViewById(R.id.new_search_friend);
        newChatScroll = (HorizontalScrollView) findViewById(R.id.new_chat_scroll);
        newChatLin = (LinearLayout) findViewById(R.id.new_chat_lin);
        newChatUserList = (ListView) findViewById(R.id.new_chat_userlist);
        newChatBtn = (Button) findViewById(R.id.new_chat_btn);

        mBarLoading = (FrameLayout) findViewById(R.id.barLoading);
        mBarLoading.setVisibility(View.INVISIBLE);

        mDbOpenHelper = new DbOpenHelper(this);
        mDbOpenHelper.open();
        userListArr = mDbOpenHelper.selectUserAll();
        mDbOpenHelper.close();

        searchResultArr = new ArrayList<>();

        selectedUserArr = new HashMap<>();
        selectedUserViewMap = new HashMap<>();

        newChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //그룹채팅방생성
                if (selectedUserArr.size() > 0) {
                    // keyArray keeps the members for mHandler, which runs only after the request
                    // returns.
                    keyArray = selectedUserArr.keySet().toArray(new String[selectedUserArr.keySet().size()]);
                    // With one selection this is the only key; with several it is whichever key
                    // the HashMap yields first, and it is used only in the single-selection
                    // branch.
                    String num = keyArray[0];
                    if (selectedUserArr.size() == 1) {
                        // 한명일 때. 기존 1:1 채팅방이 있다면 재사용
                        mDbOpenHelper.open();
                        ChatListData chatListData = mDbOpenHelper.selectTalkListNotGroup(num);
                        mDbOpenHelper.close();
                        // An existing chat is reused only when its group id is non-null and
                        // non-empty.
                        if (chatListData != null && chatListData.group != null && !chatListData.group.equals("")) {
                            Intent myIntent = new Intent(NewChatActivity.this, TalkActivity.class);
                            myIntent.putExtra("group", chatListData.group);
                            startActivity(myIntent);
                            finish();
                        } else {
                            // 새채팅열고이동 //
                            mBarLoading.setVisibility(View.VISIBLE);
                            String uuid = Util.Device.getDeviceUUID(NewChatActivity.this).replaceAll("-","_");
                            String mobile = Util.Device.getDeviceNumber(NewChatActivity.this);

                            Map<String,String> body= new HashMap<>();
                            body.put("uuid",uuid);
                            body.put("mobile",mobile);
                            body.put("target_mobile",num);


                            // The reply is handled in mHandler.
                            new ApiNetworkUtil.Builder(NewChatActivity.this).url("https://api.chatapp.example/makegroup").param(body).handler(mHandler).build().start();
                        }

                    } else {
                        //// POST 그룹채팅방만들기및정보가져오기 ////
                        mBarLoading.setVisibility(View.VISIBLE);
                        String uuid = Util.Device.getDeviceUUID(NewChatActivity.this).replaceAll("-","_");
                        String mobile = Util.Device.getDeviceNumber(NewChatActivity.this);

                        // Joins every selected mobile and leaves a trailing comma, so keys a and b
                        // give "a,b,".
                        StringBuffer mobiles = new StringBuffer();

                        for (String nmb : keyArray) {
                            mobiles.append(nmb).append(",");
                        }

                        Map<String,String> body= new HashMap<>();
                        body.put("uuid",uuid);
                        body.put("mobile",mobile);
                        body.put("target_mobiles", mobiles.toString());

                        new ApiNetworkUtil.Builder(NewChatActivity.this).url("https://api.chatapp.example/makegroups").param(body).handler(mHandler).build().start();
                    }
                }
            }
        });

        newChatSearchFriend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each text change refreshes the list, which makes getCount rebuild searchResultArr
            // for the new text.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                chatAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        chatAdapter = new NewChatAdapter();
        newChatUserList.setAdapter(chatAdapter);
        // The adapter also acts as the list's item-click listener.
        newChatUserList.setOnItemClickListener(chatAdapter);

        // The first call runs with nothing selected, so it collapses the strip if the layout gave
        // it a height.
        setSelectedScroll();
    }

    /**
     * Every close through this method, including the error paths in the handlers, plays the
     * slide-down exit.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_stay,R.anim.anim_slide_out_down);
    }

    /**
     * Brings the strip in line with selectedUserArr by animating its height, then refilling
     * newChatLin from cached views.
     */
    void setSelectedScroll() {
        if (selectedUserArr.size() == 0) {
            // Collapsing runs only when the height is not already 0px; 0dp converts to 0 on any
            // density.
            if (newChatScroll.getLayoutParams().height != (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics())) {
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // Each frame shrinks from the current height, so the loss compounds; from
                        // 150px, a frame at t=0.5 gives 75px, and the last frame forces 0.
                        newChatScroll.getLayoutParams().height = interpolatedTime == 1
                                ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics())
                                : newChatScroll.getLayoutParams().height - (int) (newChatScroll.getLayoutParams().height * interpolatedTime);
                        newChatScroll.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                a.setDuration(200);
                newChatScroll.startAnimation(a);
            }
        } else {
            // Expansion starts only from exactly 0px, so adding another user while the strip is
            // open does not restart it.
            if (newChatScroll.getLayoutParams().height == (int)TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics())) {
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // Grows linearly toward 50dp; at density 3.0 that is 150px, so t=0.4 gives
                        // 60px and t=1 gives exactly 150px.
                        newChatScroll.getLayoutParams().height = interpolatedTime == 1
                                ? (int)TypedValue .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics())
                                : (int) ((int)TypedValue .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics())*interpolatedTime);
                        newChatScroll.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                a.setDuration(200);
                newChatScroll.startAnimation(a);
            }
        }

        // Detaching every view first lets the cached views be added again without already having a
        // parent.
        newChatLin.removeAllViews();
        for (final String key : selectedUserArr.keySet()) {

            if (!selectedUserViewMap.containsKey(key)) {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View userView = inflater.inflate(R.layout.grid_newchat, null);

                ImageView userImage = (ImageView) userView.findViewById(R.id.selected_user_image);
                TextView username = (TextView) userView.findViewById(R.id.selected_user_name);

                String url = "https://api.chatapp.example/getprofile";
                String body = "?uuid=" + Util.Device.getDeviceUUID(this).replaceAll("-", "_") + "&mobile=" + Util.Device.getDeviceNumber(this).replaceAll("\\+", "%2B") + "&target_mobile=" + key.replaceAll("\\+", "%2B");
                Glide.with(this).load(url + body).thumbnail(0.3f).fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.mipmap.user).into(userImage);

                username.setText(selectedUserArr.get(key));

                Button removebtn = (Button) userView.findViewById(R.id.selected_remove);
                removebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedUserArr.remove(key);
                        // The matching row unchecks after notifyDataSetChanged, since getView
                        // reads selectedUserArr.
                        chatAdapter.notifyDataSetChanged();
                        setSelectedScroll();
                    }
                });

                // Entries stay in the cache after removal, so selecting the same number again
                // reuses this view.
                selectedUserViewMap.put(key, userView);
            }
            newChatLin.addView(selectedUserViewMap.get(key));
        }


    }
}
