/*
 * Shows a person's profile in a window sized like a dialog and lets the user call them, save them
 * or start a chat with them. The "calltype" extra picks which action area is visible. Every mode
 * except "0" fills the name, message and number from the extras, while "0" shows the device
 * owner's own details. onCreate sends a sync request whose reply decides which profile image Glide
 * loads. The chat button either reopens a saved one-to-one room from the local database or asks
 * the server to make one; mHandler then stores the new room and opens TalkActivity. The database
 * helper is opened and closed around each use rather than held open.
 */
package kr.belritia.wisesns;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;

import java.util.HashMap;
import java.util.Map;

import kr.belritia.wisesns.talk.TalkActivity;
import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends DialogActivity implements View.OnClickListener {

    private TextView profileClose;
    private ImageView profileUserImage;
    private ImageView profileChat;
    private TextView profileUserName;
    private TextView profileUserMessage;
    private Button profileUserMobile;
    private Button profileRegister;
    private RelativeLayout profileCallType2;
    private LinearLayout profileCallType1;
    /**
     * Raw "calltype" extra. It stays null when the extra is missing, which the later "0".equals
     * check tolerates.
     */
    private String callType;
    DbOpenHelper mDbOpenHelper;
    /**
     * Set while a makegroup request is in flight, so repeated chat taps send only one. mHandler
     * clears it first thing.
     */
    boolean isLoading ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        DisplayMetrics disp = getApplicationContext().getResources().getDisplayMetrics();

        // The window takes 80% of each screen dimension, e.g. 1080x1920 pixels gives 864x1536.
        int width = (int) (disp.widthPixels * 0.80);
        int height = (int) (disp.heightPixels * 0.80);

        getWindow().getAttributes().width = width;
        getWindow().getAttributes().height = height;

        profileClose = (TextView) findViewById(R.id.profile_close_textview);
        profileClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        profileUserImage = (ImageView) findViewById(R.id.profile_user_image);
        profileChat = (ImageView) findViewById(R.id.profile_chat);
        profileChat.setOnClickListener(this);

        profileUserName = (TextView) findViewById(R.id.profile_user_name);
        profileUserMessage = (TextView) findViewById(R.id.profile_user_message);
        profileUserMobile = (Button) findViewById(R.id.profile_user_mobile);
        profileUserMobile.setOnClickListener(this);
        profileRegister = (Button) findViewById(R.id.profile_register);
        profileRegister.setOnClickListener(this);
        profileCallType2 = (RelativeLayout)findViewById(R.id.profile_calltype2);
        profileCallType1 = (LinearLayout) findViewById(R.id.profile_calltype1);

        mDbOpenHelper = new DbOpenHelper(this);
        isLoading = false ;


        String targetMobile = "";

        try{
            callType = getIntent().getStringExtra("calltype");

            // A missing extra leaves callType null, so equals throws and the catch below falls
            // back to the same layout as "2" and unknown values.
            if(callType.equals("0")){

                // Own profile: the call and chat areas are hidden, and the device's own number
                // becomes the target for the image request.
                profileCallType1.setVisibility(View.INVISIBLE);
                profileCallType2.setVisibility(View.INVISIBLE);

                profileUserName.setText(Util.Device.getDeviceName(ProfileActivity.this));
                profileUserMessage.setText(Util.Device.getDeviceMessage(ProfileActivity.this));
                profileUserMobile.setText(Util.Device.getDeviceNumber(ProfileActivity.this));
                targetMobile = Util.Device.getDeviceNumber(ProfileActivity.this);

            }else if(callType.equals("1")){

                profileCallType1.setVisibility(View.VISIBLE);
                profileCallType2.setVisibility(View.INVISIBLE);

            }else if(callType.equals("2")){

                profileCallType1.setVisibility(View.INVISIBLE);
                profileCallType2.setVisibility(View.VISIBLE);
            }else{
                profileCallType1.setVisibility(View.INVISIBLE);
                profileCallType2.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            profileCallType1.setVisibility(View.INVISIBLE);
            profileCallType2.setVisibility(View.VISIBLE);
        }

        // Runs for every mode but "0", including a null callType. Each setText has its own try, so
        // one failure doesn't skip the rest.
        if(!"0".equals(callType)) {
            try {
                profileUserName.setText(getIntent().getStringExtra("name"));
            } catch (Exception e) {
            }

            try {
                profileUserMessage.setText(getIntent().getStringExtra("message"));
            } catch (Exception e) {
            }

            try {
                profileUserMobile.setText(getIntent().getStringExtra("mobile"));
            } catch (Exception e) {
            }
            targetMobile = getIntent().getStringExtra("mobile");
        }

        // Copied into a final local so the anonymous response listener can read it.
        final String paramTargetMobile = targetMobile ;

        String url = "https://api.service.example/sync";

        Map<String, String> map = new HashMap<>();
        // Dashes in the device UUID are sent as underscores, the same form every request in this
        // screen uses.
        map.put("uuid", Util.Device.getDeviceUUID(ProfileActivity.this).replaceAll("-", "_"));
        map.put("mobile", Util.Device.getDeviceNumber(ProfileActivity.this));
        map.put("target_mobile", targetMobile);

        new ApiNetworkUtil.Builder(ProfileActivity.this)
                .url(url)
                .param(map)
                .listener(new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only a success reply loads an image. A refused or malformed reply
                            // leaves the image view as the layout set it.
                            if (response.getBoolean("success")) {

                                String profile = response.getJSONObject("message").getString("profile");
                                String getProfileUrl = "https://api.service.example/getprofile";
                                // The image is fetched by GET, so '+' in both phone numbers is
                                // written as %2B. In a query string a bare '+' is read as a space,
                                // so a leading '+' would otherwise arrive as a space.
                                String profileBody = "uuid="
                                        + Util.Device.getDeviceUUID(ProfileActivity.this).replaceAll("-", "_")
                                        + "&mobile="
                                        + Util.Device.getDeviceNumber(ProfileActivity.this).replaceAll("\\+", "%2B")
                                        + "&target_mobile="
                                        + paramTargetMobile.replaceAll("\\+", "%2B");

                                // The server's profile value is the cache signature: the source is
                                // kept on disk and reused until that value changes. A 10%
                                // thumbnail shows first, and R.mipmap.user fills the view until
                                // the load finishes.
                                Glide.with(ProfileActivity.this)
                                        .load(getProfileUrl + "?" + profileBody)
                                        .fitCenter()
                                        .thumbnail(0.1f)
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .signature(new StringSignature(profile))
                                        .placeholder(R.mipmap.user)
                                        .into(profileUserImage);
                            }
                        } catch (JSONException e) {

                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Util.Thread.Error.errorToast(ProfileActivity.this, error);
                    }

                })
                .build()
                .start();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The filter returns true for every request, so this cancels every pending request in the
        // queue from RequestQueueSingleton. Volley then delivers no responses for them after this
        // activity is gone.
        RequestQueueSingleton.Instance.getRequestQueue(ProfileActivity.this).cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.profile_chat:

                // Looks for a saved one-to-one room for the number shown on the button.
                mDbOpenHelper.open();
                ChatListData chatListData = mDbOpenHelper.selectTalkListNotGroup(profileUserMobile.getText().toString());
                mDbOpenHelper.close();

                // A saved room with a non-empty group id is reopened directly, without asking the
                // server.
                if(chatListData != null && chatListData.group != null && !chatListData.group.equals("")){
                    Intent myIntent = new Intent(ProfileActivity.this, TalkActivity.class);
                    // The room title is names separated by spaces. Dropping the owner's name and
                    // joining the rest with no separator turns "X Y Z" with owner "Y" into "XZ".
                    String[] name = chatListData.title.split(" ");
                    String myname = Util.Device.getDeviceName(ProfileActivity.this);
                    String titleName = "";
                    for( String nm : name ){
                        if( nm != null && !nm.equals(myname))
                            titleName += nm;
                    }
                    myIntent.putExtra("name", titleName);
                    myIntent.putExtra("group", chatListData.group);
                    startActivity(myIntent);
                    finish();
                    return ;
                }

                // With no saved room, the server makes one and mHandler handles the reply.
                if(isLoading == false) {
                    isLoading = true;
                    String uuid = Util.Device.getDeviceUUID(ProfileActivity.this).replaceAll("-", "_");
                    String number = Util.Device.getDeviceNumber(ProfileActivity.this);
                    Map<String, String> map = new HashMap<>();
                    map.put("uuid", uuid);
                    map.put("mobile", number);
                    map.put("target_mobile", profileUserMobile.getText().toString());
                    new ApiNetworkUtil.Builder(ProfileActivity.this)
                            .url("https://api.service.example/makegroup")
                            .param(map)
                            .handler(mHandler)
                            .build()
                            .start();
                }
                break;
            case R.id.profile_register:

                mDbOpenHelper.open();
                // Saves the shown number, name and message as a contact with an empty fourth
                // value, then reports RESULT_OK to the caller.
                mDbOpenHelper.insertUser(
                        profileUserMobile.getText().toString(),
                        profileUserName.getText().toString(),
                        profileUserMessage.getText().toString(),
                        "");
                mDbOpenHelper.close();
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.profile_user_mobile:
                // Calling only works on other people's profiles. Without CALL_PHONE granted, it
                // only shows a toast.
                if (!"0".equals(callType)) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + profileUserMobile.getText().toString()));

                    if (ActivityCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getApplicationContext(), "사용할수 없습니다.", Toast.LENGTH_LONG).show();
                        break;
                    }
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cleared first, so any outcome lets the chat button send again.
            isLoading = false ;
            // what 0 is a failed request and closes the dialog. 1 carries the response body under
            // the "json" key. Any other code only shows a short toast and keeps the dialog open.
            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(), Util.Thread.Error.error(ProfileActivity.this, msg.what), Toast.LENGTH_LONG).show();
                finish();
            } else if (msg.what == 1) {
                String json;
                try {
                    json = msg.getData().getString("json");
                    JSONObject object = new JSONObject(json);

                    boolean isSuccess = object.getBoolean("success");
                    if (isSuccess) {
                        // On success, "message" holds the new room's group id.
                        String group = object.getString("message");

                        // The room is stored before TalkActivity starts, since TalkActivity
                        // receives only the group id. A talk-user row is added only when the shown
                        // number differs from the owner's (both compared after the same '+'
                        // encoding) and no saved contact has that number.
                        mDbOpenHelper.open();
                        //[1] 목록에 ID로 채팅방 정보 넣음
                        mDbOpenHelper.insertTalkList(group, "", "", "", "2", "", profileUserName.getText().toString(), 0, 0, 0, 0);

                        //[2] 내가 아닐경우에만 대화 목록에 추가 한다.
                        if(!profileUserMobile.getText().toString().replaceAll("\\+","%2B").equals(Util.Device.getDeviceNumber(ProfileActivity.this).replaceAll("\\+","%2B"))
                                && mDbOpenHelper.selectUser(profileUserMobile.getText().toString()) == null)
                            mDbOpenHelper.insertTalkUser(group, profileUserMobile.getText().toString(), profileUserName.getText().toString(), 0, 0);

                        mDbOpenHelper.close();

                        //[3] 채팅방으로 간다.
                        Intent myIntent = new Intent(ProfileActivity.this, TalkActivity.class);
                        myIntent.putExtra("group", group);
                        startActivity(myIntent);
                        finish();

                    } else {
                        // A reply with success false, or one that can't be parsed (the catch
                        // below), shows an error and closes the dialog.
                        Toast.makeText(getApplicationContext(), Util.Thread.Error.error(ProfileActivity.this, msg.what), Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), Util.Thread.Error.error(ProfileActivity.this, msg.what), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Toast.makeText(ProfileActivity.this, Util.Thread.Error.error(ProfileActivity.this, msg.what), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
