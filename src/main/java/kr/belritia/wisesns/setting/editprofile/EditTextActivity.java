/*
 * Shows a single-line text editor used in two modes chosen by the "type" extra. In
 * "profile_message" mode it sends the text to a server as the user's status and saves it locally
 * on success. In "chat_roomname" mode it writes the text as a chat room title into the local
 * database and hands it back to the caller. A profile save goes out through ApiNetworkUtil, whose
 * callbacks post to mHandler; handleMessage then hides the loading bar, clears the busy flag and
 * closes the screen on every outcome.
 */
package kr.belritia.wisesns.setting.editprofile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import kr.belritia.wisesns.ClearEditText;
import kr.belritia.wisesns.DbOpenHelper;
import kr.belritia.wisesns.R;
import kr.belritia.wisesns.setting.passcode.CheckPassCodeActivity;
import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import org.json.JSONObject;

/**
 * Extends CheckPassCodeActivity, so resuming this screen also clears the badge and can raise the
 * PIN lock.
 */
public class EditTextActivity extends CheckPassCodeActivity {

    private TextView editTextTitle;
    private TextView editTextLength;
    private ClearEditText editTextMain;
    private Button editTextBtn;

    private TextView xBtn;


    /**
     * Opened just before each room-name write and closed right after, not held open.
     */
    DbOpenHelper mDbOpenHelper;

    private FrameLayout mBarLoading;
    /**
     * True while a profile request is in flight; further taps on the button are ignored until
     * handleMessage clears it.
     */
    private boolean isLoading;


    /**
     * Picks the mode; it is compared in the button listener and again when the initial text is
     * filled.
     */
    String returnType;

    /**
     * Identifies the chat room whose title is updated in chat_roomname mode.
     */
    private String group;

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the closing slide-down pairs with the slide-up set in
        // onCreate.
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);

        overridePendingTransition(R.anim.anim_slide_in_up, R.anim.anim_stay);

        editTextTitle = (TextView) findViewById(R.id.edit_text_title);
        editTextLength = (TextView) findViewById(R.id.edit_text_length);
        editTextMain = (ClearEditText) findViewById(R.id.edit_text_main);
        editTextBtn = (Button) findViewById(R.id.edit_text_btn);

        xBtn = (TextView) findViewById(R.id.edit_text_x_textview);
        xBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mDbOpenHelper = new DbOpenHelper(this);

        isLoading = false;
        mBarLoading = (FrameLayout) findViewById(R.id.barLoading);
        mBarLoading.setVisibility(View.INVISIBLE);

        // Each extra is read in its own guarded block, so a failure in one still lets the others
        // be applied.
        try {
            editTextTitle.setText(getIntent().getStringExtra("title"));
        } catch (Exception e) {
        }
        try {
            editTextMain.setHint(getIntent().getStringExtra("hint"));
        } catch (Exception e) {
        }
        try {
            editTextBtn.setText(getIntent().getStringExtra("btntext"));
        } catch (Exception e) {
        }

        try {
            returnType = getIntent().getStringExtra("type");
        } catch (Exception e) {
        }

        try {
            group = getIntent().getStringExtra("group");
        } catch (Exception e) {
        }

        editTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (returnType.equals("profile_message")) {
                    if (!isLoading) {
                        isLoading = true;
                        mBarLoading.setVisibility(View.VISIBLE);

                        // Dashes in the device UUID become underscores, e.g. "ab-12-cd" is sent as
                        // "ab_12_cd".
                        String uuid = Util.Device.getDeviceUUID(EditTextActivity.this).replaceAll("-", "_");
                        String mobile = Util.Device.getDeviceNumber(EditTextActivity.this);
                        // The Firebase instance ID token is sent as the device field.
                        String device = FirebaseInstanceId.getInstance().getToken();

                        Map<String, String> params = new HashMap<>();
                        params.put("uuid", uuid);
                        params.put("mobile", mobile);
                        params.put("device", device);
                        params.put("name", Util.Device.getDeviceName(EditTextActivity.this));
                        params.put("status", editTextMain.getText().toString());

                        new ApiNetworkUtil.Builder(EditTextActivity.this)
                                .url("https://api.chatapp.example/editinfo")
                                .param(params)
                                .listener(
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject jsonObject) {
                                                // The JSON travels as a string in a Bundle with what
                                                // = 1, so handleMessage can tell it apart from the
                                                // error path's what = 0.
                                                Message message = new Message();
                                                Bundle bundle = new Bundle();
                                                bundle.putString("json", jsonObject.toString());
                                                message.setData(bundle);
                                                message.what = 1;
                                                mHandler.sendMessage(message);
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError volleyError) {
                                                // hides the loading bar and reports the failure
                                                mHandler.sendEmptyMessage(0);
                                            }
                                        }
                                )
                                .build()
                                .start();
                    }
                } else if (returnType.equals("chat_roomname")) {
                    // Stores the new title for the room named by group before the result is set
                    // and the screen closes.
                    mDbOpenHelper.open();
                    mDbOpenHelper.updateTalkListTitle(group, editTextMain.getText().toString());
                    mDbOpenHelper.close();

                    Intent returnIntent = new Intent();
                    // The caller receives the same text under Util.CHAT_ROOM_NAME with RESULT_OK.
                    returnIntent.putExtra(Util.CHAT_ROOM_NAME, editTextMain.getText().toString());
                    setResult(RESULT_OK, returnIntent);

                    finish();
                }
            }
        });

        editTextMain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Counts the characters in the whole field, e.g. "hello" shows "5 / 100"; this
                // code only displays the count and does not cut the text.
                editTextLength.setText(editTextMain.getText().toString().length() + " / 100");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Profile mode starts from the locally saved status, and room-name mode starts from the
        // "inputtext" extra.
        if (returnType.equals("profile_message")) {
            editTextMain.setText(Util.Device.getDeviceMessage(this));
        } else if (returnType.equals("chat_roomname")) {
            try {
                editTextMain.setText(getIntent().getStringExtra("inputtext"));
            } catch (Exception e) {
            }
        }

        // Sets the counter once here so it has a value even if neither branch above set any text.
        editTextLength.setText(editTextMain.getText().toString().length() + " / 100");
    }

    /**
     * Built during construction on the activity's thread, so handleMessage runs there and may
     * touch views whatever thread the network callback used.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs first for both codes, so the button works again before any finish.
            mBarLoading.setVisibility(View.INVISIBLE);
            isLoading = false;

            if (msg.what == 0) {
                // what 0 is the network error path; the message comes from Util.Thread.Error.error
                // and the screen closes without saving.
                Toast.makeText(getApplicationContext(), Util.Thread.Error.error(EditTextActivity.this, msg.what), Toast.LENGTH_LONG).show();
                finish();
            } else if (msg.what == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(msg.getData().getString("json"));
                    // Only a true "success" field saves the status; a false value goes to the else
                    // branch, and a missing field or bad JSON throws into the catch, both ending
                    // in a toast and finish.
                    if (jsonObject.getBoolean("success")) {
                        // The local copy is updated only after the server accepts the change.
                        Util.Device.setDeviceMessage(EditTextActivity.this, editTextMain.getText().toString());
                        finish();

                    } else {
                        Toast.makeText(getApplicationContext(), Util.Thread.Error.error(EditTextActivity.this, msg.what), Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), Util.Thread.Error.error(EditTextActivity.this, msg.what), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    };
}
