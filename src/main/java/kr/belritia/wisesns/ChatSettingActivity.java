/*
 * Settings screen for one chat room, whose group id comes from the launching intent's "group"
 * extra. onCreate reads that room's talklist row through DbOpenHelper to label the title button,
 * and each button then works on the same group. Renaming round-trips through EditTextActivity with
 * request code 9000, and clearing replaces the room's talk rows behind a confirm dialog. Leaving
 * sends uuid, mobile and group to the exitgroup endpoint with mHandler as the reply target, and
 * mHandler removes the room's local rows once the server reports success. isLoading and the
 * mBarLoading overlay span the time between the leave confirmation and that reply.
 */
package kr.belritia.wisesns;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.belritia.wisesns.setting.editprofile.EditTextActivity;
import kr.belritia.wisesns.setting.passcode.CheckPassCodeActivity;
import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import org.json.JSONObject;

public class ChatSettingActivity extends CheckPassCodeActivity implements View.OnClickListener{

    private TextView mBackBtnTextView;
    private Button editChatTitle;
    private Button deleteAllMessage;
    private Button leaveRoom;
    private String group;
    private DbOpenHelper mDbOpenHelper;
    /**
     * Request code for the rename screen; onActivityResult only accepts a result tagged with it.
     */
    private int mRequestcode=9000;
    /**
     * True from the leave confirmation until mHandler gets a reply; while true, the leave button
     * ignores taps.
     */
    private boolean isLoading;
    private FrameLayout mBarLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_setting);

        // Slide-up entry, matched by the slide-down exit that finish() plays.
        overridePendingTransition(R.anim.anim_slide_in_up,R.anim.anim_stay);

        mBackBtnTextView = (TextView) findViewById(R.id.chat_setting_back);
        mBackBtnTextView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });


        editChatTitle = (Button) findViewById(R.id.chat_setting_edittitle);
        editChatTitle.setOnClickListener(this);

        deleteAllMessage = (Button) findViewById(R.id.chat_setting_delete);
        deleteAllMessage.setOnClickListener(this);

        leaveRoom= (Button) findViewById(R.id.chat_setting_exit);
        leaveRoom.setOnClickListener(this);

        // If reading the extra throws, the exception is dropped and group stays null for every
        // later lookup.
        try {
            group = getIntent().getStringExtra("group");
        }catch (Exception e){
        }
        // Each database use opens and closes the helper around it; the dialogs and mHandler reopen
        // this same instance later.
        mDbOpenHelper = new DbOpenHelper(this);
        mDbOpenHelper.open();
        ChatListData chatListData=mDbOpenHelper.selectTalkList(group);
        mDbOpenHelper.close();
        // An empty mytitle means the user set no name, so parseTitleString builds the title
        // instead; chatListData and its mytitle must be non-null here.
        if(chatListData.mytitle.equals("")){
            editChatTitle.setText(chatListData.parseTitleString(this));
        }else{
            editChatTitle.setText(chatListData.mytitle);
        }
        isLoading=false;
        mBarLoading = (FrameLayout) findViewById(R.id.barLoading);
        mBarLoading.setVisibility(View.INVISIBLE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case RESULT_OK:
                // Only the rename screen's reply is handled; a cancelled result never reaches this
                // case, so the button keeps its old title.
                if(requestCode == mRequestcode) {
                    // With RESULT_OK, data is expected to carry extras; the new name is read under
                    // Util.CHAT_ROOM_NAME.
                    Bundle b = data.getExtras();
                    String chatRoomName = b.getString(Util.CHAT_ROOM_NAME); //Key값으로 String값 가져오기!
                    editChatTitle.setText(chatRoomName);
                }
            default:
                break;
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_setting_delete:
                AlertDialog.Builder alert_confirm1 = new AlertDialog.Builder(this);
                alert_confirm1.setMessage(getString(R.string.dialog_delete_all_chat_message)).setCancelable(false).setPositiveButton(getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The first row of selectTalk(group, 0) is read before deleting,
                                // since its idx and timestamp are gone once deleteTalk runs.
                                mDbOpenHelper.open();
                                ArrayList<MessageData> mMessageDatas= mDbOpenHelper.selectTalk(group,0);
                                // With no messages, nothing is deleted or inserted.
                                if(mMessageDatas.size() >0){
                                    MessageData md=mMessageDatas.get(0);
                                    double lastidx =md.idx;
                                    double time=md.timestamp;
                                    // deleteTalk must come first: talk.idx is UNIQUE, so inserting
                                    // the saved idx while the original row still exists would
                                    // clash. The group is left with one placeholder row carrying
                                    // that idx and timestamp, empty strings and the values 2 and
                                    // 0.
                                    mDbOpenHelper.deleteTalk(group);
                                    mDbOpenHelper.insertTalk(lastidx,group,"","",2,0,time,"");
                                }
                                mDbOpenHelper.close();
                            }
                        }).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alert = alert_confirm1.create();
                alert.show();

                break;

            case R.id.chat_setting_edittitle:
                // EditTextActivity gets the current title as inputtext plus the group id; its
                // reply arrives in onActivityResult tagged with mRequestcode.
                Intent myIntent = new Intent(this, EditTextActivity.class);
                myIntent.putExtra("hint","Enter Chat Room Name.");
                myIntent.putExtra("btntext","Edit");
                myIntent.putExtra("type","chat_roomname");
                myIntent.putExtra("title","Set Chat Room Name");
                myIntent.putExtra("inputtext",editChatTitle.getText().toString());
                myIntent.putExtra("group",group);
                startActivityForResult(myIntent,mRequestcode);
                break;
            case R.id.chat_setting_exit:
                // Skips the dialog entirely while a leave request is already pending.
                if(!isLoading) {
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
                    alert_confirm.setMessage(getString(R.string.dialog_leave_the_chatroom)).setCancelable(false).setPositiveButton(getString(R.string.leave),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Set before the request starts and cleared as the first step
                                    // in mHandler, whatever the outcome.
                                    isLoading = true;
                                    mBarLoading.setVisibility(View.VISIBLE);
                                    // Dashes in the device UUID become underscores, so "a-b" is
                                    // sent as "a_b".
                                    final String uuid = Util.Device.getDeviceUUID(ChatSettingActivity.this).replaceAll("-", "_");
                                    final String mobile = Util.Device.getDeviceNumber(ChatSettingActivity.this);
                                    String param="uuid=" + uuid +"&mobile=" +mobile.replaceAll("\\+","%2B")+ "&group=" + group;
                                    // This map is what the request sends: uuid, the mobile number
                                    // as read, and group.
                                    Map<String, String> map=new HashMap<>();
                                    map.put("uuid",uuid);
                                    map.put("mobile",mobile);
                                    map.put("group",group);
                                    // mHandler receives the answer as a Message and branches on
                                    // what being 0, 1 or anything else; for 1 it reads the body
                                    // from the bundle under "json".
                                    new ApiNetworkUtil.Builder(ChatSettingActivity.this).url("https://api.messenger.example/exitgroup").param(map).handler(mHandler).build().start();
                                }
                            }).setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    AlertDialog alert1 = alert_confirm.create();
                    alert1.show();
                }
                break;


        }
    }
    /**
     * Every exit, the back text and each mHandler branch that closes the screen, goes through here
     * to play the slide-down animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_stay,R.anim.anim_slide_out_down);
    }
    /**
     * Reply handler for the exitgroup request. what 0 shows an error and closes; what 1 parses the
     * JSON and, when success is true, calls deleteTalkList, deleteTalk and
     * deleteTalkUserWithTalkList for the group named in its message field before closing. A false
     * success or a parse error shows an error and closes, and any other what only shows the error
     * and leaves the screen open for another try.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            // Cleared first so every branch, including the one that stays open, lets the leave
            // button work again.
            isLoading=false;
            mBarLoading.setVisibility(View.INVISIBLE);
            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(),
                        Util.Thread.Error.error(ChatSettingActivity.this,msg.what),
                        Toast.LENGTH_LONG).show();
                finish();
            } else if (msg.what == 1) {
                try {

                    JSONObject data_json = new JSONObject(msg.getData().getString("json"));
                    if (data_json.getBoolean("success")) {
                        // The group to delete comes from the server's message field and shadows
                        // the field of the same name.
                        String group=data_json.getString("message");
                        mDbOpenHelper.open();
                        mDbOpenHelper.deleteTalkList(group);
                        mDbOpenHelper.deleteTalk(group);
                        mDbOpenHelper.deleteTalkUserWithTalkList(group);
                        mDbOpenHelper.close();
                        finish();
                    }else{
                        Toast.makeText(getApplicationContext(),
                                Util.Thread.Error.error(ChatSettingActivity.this,msg.what),
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    // Reached by a non-JSON body, a missing success or message key, or a failure
                    // in the database calls.
                    Toast.makeText(getApplicationContext(),
                            Util.Thread.Error.error(ChatSettingActivity.this,msg.what),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Toast.makeText(getApplicationContext(),
                        Util.Thread.Error.error(ChatSettingActivity.this,msg.what),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

}
