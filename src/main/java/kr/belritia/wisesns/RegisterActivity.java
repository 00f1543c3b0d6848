/*
 * Runs a phone-number sign-up screen as three sliding panels: terms agreement, SMS code
 * verification and name entry, with a restore path that starts from a scanned QR code. Server
 * calls go through ApiNetworkUtil, and each reply arrives as a Message at mMobileCodeHandler,
 * mRegistHandler or an inline Handler; a reply with what == 1 carries the server JSON under the
 * "json" bundle key. Permission results move the flow forward: the RECEIVE_SMS result (request
 * code 5959) sends the code SMS, and the READ_CONTACTS result (request code 0) runs sync or
 * registration. The fields mCode, EXIST_DATA_IN_SERVER, RESTORE_STATUS and receiver carry state
 * between these steps. On success the number, name and related values are stored through
 * Util.Device and MainActivity is opened.
 */
package kr.belritia.wisesns;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.Map;

import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every button on the screen uses this activity as its click listener, so all taps go through the
 * single onClick switch on the view id.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code passed to the Play services error dialog that checkPlayServices shows when the
     * problem can be resolved by the user.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    TextView titleText;

    Button btnNext00, btnNext01, btnRequestCode, btnRegister, btnRestore;
    /**
     * registerlin00 holds the terms step, registerlin01 the phone and code step, and registerlin02
     * the name step; only the first is visible after onCreate.
     */
    LinearLayout registerlin00, registerlin01, registerlin02;

    EditText localEditText, phoneNumEditText, codeEditText, nameEditText;

    private FrameLayout mBarLoading;
    /**
     * Set only on the registration path of the READ_CONTACTS result, as local prefix plus
     * dash-free phone number.
     */
    private String mNumber;
    /**
     * Stays null until the first sendsms reply, so clickRegisterNext01Auto does nothing before
     * then. After a successful reply it holds the server's "message" value, which the typed or
     * SMS-filled code must equal; after a failed reply it holds the failure text instead.
     */
    private String mCode;
    /**
     * Seconds left for the current code, reset to 180 on each successful send so that it matches
     * the progress bar maximum set in onCreate.
     */
    private int mTimeLeft;

    ProgressBar timeProgress;

    CheckBox termAgree;

    // 이전 데이터 불러오기 했는지 체크 (즉, 과거 서버에 데이터가 저장되어 있는 경우)
    private boolean EXIST_DATA_IN_SERVER = false;

    /**
     * Filled from a scanned QR code together with RESTORE_STATUS, so both are non-null whenever
     * the restore branch of clickRegisterNext01 runs.
     */
    private String mOldUUID;
    private String mOldNumber;

    /**
     * Receives the sendsms reply. what 0 and 3 show the mapped error, 1 carries JSON, and 2 shows
     * a retry message.
     */
    private Handler mMobileCodeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The loading overlay is hidden before any branch runs, so every reply clears it,
            // including an error.
            mBarLoading.setVisibility(View.GONE);

            if(msg.what == 0){
                Toast toast = Toast.makeText(getApplicationContext(), Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_LONG);
                toast.show();

            } else if(msg.what == 1) {
                try {
                    JSONObject json = new JSONObject(msg.getData().getString("json"));

                    if(json.getBoolean("success")) {

                        // The code comes straight from the reply, so later verification is a local
                        // string comparison with no second server call.
                        mCode = json.getString("message");

                        /**
                         * 인증번호 받기 버튼을 누른 후 타이머 설정 및 장치 정상화 (Enabled)
                         */
                        mTimeLeft = 180;
                        // Runs for 183 s with a tick every second while mTimeLeft starts at 180.
                        // After 180 ticks the bar reaches 0, and the clamp below keeps it at 0 for
                        // the remaining ticks until onFinish.
                        new CountDownTimer(183000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                mTimeLeft--;
                                if (mTimeLeft < 0) mTimeLeft = 0;
                                timeProgress.setProgress(mTimeLeft);

                            }

                            // After the timer ends, the code can no longer be entered or
                            // confirmed, and a new code must be requested with the re-enabled
                            // button.
                            public void onFinish() {

                                btnRequestCode.setEnabled(true);
                                btnNext01.setEnabled(false);

                                codeEditText.setEnabled(false);

                            }

                        }.start();

                        // Entry and confirmation are enabled only after a successful send, and the
                        // request button is disabled so that a second timer cannot start while
                        // this one runs.
                        btnNext01.setEnabled(true);


                        codeEditText.setEnabled(true);
                        codeEditText.requestFocus();
                        btnRequestCode.setEnabled(false);

                        // The SMS listener is registered only after the server reports success, so
                        // an incoming code can fill codeEditText while it is enabled.
                        IntentFilter filter = new IntentFilter(SmsReceiver.ACTION);
                        receiver = new SmsReceiver();
                        registerReceiver(receiver, filter);


                        // 2분이 지나면 SMS Receiver 종료
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // The receiver may already have removed itself after reading an
                                // SMS, or been removed in onDestroy. Both paths clear the field,
                                // so this check skips the second unregister.
                                if (receiver != null) {
                                    unregisterReceiver(receiver);
                                    receiver = null;
                                }
                            }
                        }, 120*1000);

                    } else {
                        mCode = json.getString("message");
                        // Either "already taken" message marks the number as known to the server.
                        // The READ_CONTACTS step then takes the sync branch, because
                        // EXIST_DATA_IN_SERVER forces it, and does not register again.
                        if(mCode.equals("uuid and mobile already taken.") || mCode.equals("mobile already taken.")) {
                            EXIST_DATA_IN_SERVER = true;
                            mBarLoading.setVisibility(View.VISIBLE);
                            permissionAllow();
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }


                    }
                } catch(JSONException e) {
                    // A reply that cannot be parsed, or that lacks "success" or "message", ends
                    // the activity after showing the error.
                    e.printStackTrace();

                    Toast toast = Toast.makeText(getApplicationContext(), Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                }
            }  else if(msg.what == 2) {
                Toast toast = Toast.makeText(getApplicationContext(), "SMS를 받지 못했습니다. 다시 시도하세요.", Toast.LENGTH_LONG);
                toast.show();

            } else if(msg.what == 3) {
                Toast toast = Toast.makeText(getApplicationContext(), Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

    /**
     * Receives the register or getinfo reply. A transport error (what 0) or malformed JSON closes
     * the activity, while a server-side failure only shows a toast so that the user can retry.
     */
    private Handler mRegistHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            mBarLoading.setVisibility(View.GONE);

            if(msg.what == 0) {
                Toast toast = Toast.makeText(getApplicationContext(), Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();

            } else if (msg.what == 1) {
                try {
                    JSONObject json = new JSONObject(msg.getData().getString("json"));

                    if(json.getBoolean("success")) {
                        // The number is rebuilt from the input fields in the same form that was
                        // sent, local prefix followed by the phone without dashes, so the stored
                        // value matches the registered one.
                        String number = localEditText.getText() + phoneNumEditText.getText().toString().replaceAll("-", "");
                        Util.Device.setDeviceNumber(RegisterActivity.this, number);
                        Util.Device.setDeviceName(RegisterActivity.this, nameEditText.getText().toString());

                        Intent myIntent = new Intent(RegisterActivity.this, MainActivity.class);

                        // finish() after startActivity removes this screen from the back stack, so
                        // Back from MainActivity does not return to sign-up.
                        startActivity(myIntent);
                        finish();

                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }
                } catch(JSONException e) {

                    Toast toast = Toast.makeText(getApplicationContext(), Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                }
            } else {
                // Any other code shows a short toast and leaves the activity open.
                Toast.makeText(RegisterActivity.this, Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Holds the one SMS receiver registered after a code is sent. Every unregister site sets it
     * back to null, and that null value is how the other sites know it is gone.
     */
    public SmsReceiver receiver;

    @Override
    protected void onDestroy() {
        // Cleans up a receiver still registered when the activity is destroyed before an SMS
        // arrives or the 120 s timeout fires.
        super.onDestroy();

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Returns true only when Play services reports SUCCESS. Otherwise it returns false, and either
     * shows the resolution dialog on the UI thread or, when the error cannot be resolved, finishes
     * the activity.
     */
    private boolean checkPlayServices() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        apiAvailability.getErrorDialog(RegisterActivity.this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Both permission requests continue the flow here rather than at the call site: 5959 follows
     * the code-request button, and 0 follows permissionAllow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // The grant result is not checked for this code, so the SMS is requested even if
            // RECEIVE_SMS was refused; in that case the code has to be typed by hand.
            case 5959: {
                if(phoneNumEditText.getText().toString().length()>0) {
                    // Drops one leading zero before the prefix is added. For example, local "82"
                    // with phone "010-1234-5678" becomes "10-1234-5678", then the number
                    // "821012345678". The field itself is rewritten, so later reads of it get the
                    // trimmed value.
                    if(phoneNumEditText.getText().toString().startsWith("0")) {
                        phoneNumEditText.setText(phoneNumEditText.getText().toString().substring(1));
                    }
                }
                mBarLoading.setVisibility(View.VISIBLE);
                // The server receives the device UUID with dashes replaced by underscores, and
                // every request in this class converts it the same way.
                String uuid = Util.Device.getDeviceUUID(this).replaceAll("-", "_");
                String number = localEditText.getText() + phoneNumEditText.getText().toString().replaceAll("-", "");

                Map<String, String> map = new HashMap<String, String>();
                map.put("uuid", uuid);
                map.put("mobile", number);
                new ApiNetworkUtil.Builder(this)
                        .url("https://api.service.example/sendsms")
                        .param(map)
                        .handler(mMobileCodeHandler)
                        .build()
                        .start();
                break;
            }

            case 0:
                // READ_CONTACTS was granted, either just now or earlier; see permissionAllow.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // A number the server already knows, or an empty name, leads to sync. That
                    // call pulls the stored name and status message rather than registering a new
                    // account.
                    if(EXIST_DATA_IN_SERVER || nameEditText.getText().toString().length() <= 0) {

                        String uuid2 = Util.Device.getDeviceUUID(this).replaceAll("-", "_");
                        final String mobile = localEditText.getText() + phoneNumEditText.getText().toString().replaceAll("-", "");
                        Map<String, String> map2 = new HashMap<String, String>();
                        map2.put("uuid", uuid2);
                        map2.put("mobile", mobile);
                        // target_mobile is set to the same number as mobile, so the sync asks for
                        // this number's own data.
                        map2.put("target_mobile", mobile);
                        new ApiNetworkUtil.Builder(this)
                                .url("https://api.service.example/sync")
                                .param(map2)
                                .handler(new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        // Any non-success transport code only hides the overlay
                                        // and shows the mapped error, and the user stays on this
                                        // step.
                                        if (msg.what != 1) {
                                            mBarLoading.setVisibility(View.INVISIBLE);
                                            Toast.makeText(RegisterActivity.this, Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                JSONObject json = new JSONObject(msg.getData().getString("json"));

                                                if (json.getBoolean("success")) {
                                                    // On success, "message" is an object rather than
                                                    // text, and it holds the stored name and status
                                                    // message.
                                                    JSONObject data = json.getJSONObject("message");
                                                    String name =  data.getString("name");
                                                    String message = data.getString("message");

                                                    Util.Device.setDeviceName(RegisterActivity.this, name);
                                                    Util.Device.setDeviceMessage(RegisterActivity.this, message);
                                                    Util.Device.setDeviceNumber(RegisterActivity.this, mobile);

                                                    Intent myIntent = new Intent(RegisterActivity.this, MainActivity.class);

                                                    startActivity(myIntent);

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mBarLoading.setVisibility(View.INVISIBLE);
                                                        }
                                                    });

                                                    // The backup written after sync keeps the UUID with
                                                    // its dashes, unlike the underscored form used in
                                                    // the register branch below.
                                                    String contents = Util.Device.getDeviceUUID(RegisterActivity.this) + "///" + mobile;
                                                    writeFile(contents);

                                                    finish();

                                                } else {
                                                    mBarLoading.setVisibility(View.INVISIBLE);

                                                    // This message gets a dedicated toast. Any other
                                                    // server failure leaves the user with the overlay
                                                    // hidden and no toast.
                                                    if(json.getString("message").equals("uuid and mobile not found.")) {
                                                        Toast.makeText(RegisterActivity.this, getString(R.string.existmobilenumber), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Util.Thread.Error.error(RegisterActivity.this, Util.Thread.Error.UNKNOWN_ERROR);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                })
                                .build()
                                .start();
                        break;
                    }


                    // Reaching this point means EXIST_DATA_IN_SERVER is false and a name was
                    // entered.
                    mBarLoading.setVisibility(View.VISIBLE);


                    String uuid = Util.Device.getDeviceUUID(this).replaceAll("-", "_");
                    mNumber = localEditText.getText() + phoneNumEditText.getText().toString().replaceAll("-", "");

                    // The token stays empty when Play services is unavailable, and an empty
                    // "device" value is sent.
                    String token = "";
                    if (checkPlayServices()) {
                        token = FirebaseInstanceId.getInstance().getToken();
                        Util.Device.setDeviceToken(this, token);
                    }

                    // A "uuid///number" record is written to external storage before the request
                    // is sent, so it exists even if the registration call fails.
                    String contents = uuid + "///" + mNumber;
                    writeFile(contents);

                    Map<String, String> map3 = new HashMap<String, String>();
                    map3.put("uuid", uuid);
                    map3.put("mobile", mNumber);
                    map3.put("device", token);

                    if(EXIST_DATA_IN_SERVER) {
                        new ApiNetworkUtil.Builder(this)
                                .url("https://api.service.example/getinfo")
                                .param(map3)
                                .handler(mRegistHandler)
                                .build()
                                .start();
                    } else {
                        // Registration adds the entered name and the server-issued code held in
                        // mCode, which the user's input already had to equal in order to reach
                        // this panel.
                        map3.put("name", nameEditText.getText().toString());
                        map3.put("code", mCode);

                        new ApiNetworkUtil.Builder(this)
                                .url("https://api.service.example/register")
                                .param(map3)
                                .handler(mRegistHandler)
                                .build()
                                .start();
                    }


                } else {
                    // When READ_CONTACTS is refused, the flow stops. The dialog cannot be
                    // cancelled, so the user must open settings or close the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setMessage(getString(R.string.permission_deny_message))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
                                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {

                                    // Opens the system list of installed applications so that the
                                    // permission can be granted there.
                                    startActivity((new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)));
                                }
                            })
                            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                    RegisterActivity.this.finish();
                                }
                            });

                    final AlertDialog alert = builder.create();
                    alert.show();
                }

                break;
        }
    }

    /**
     * Looks up all views, wires the click listener and hides the second and third panels so that
     * only the terms panel is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        titleText = (TextView)findViewById(R.id.register_title);
        btnNext00 = (Button)findViewById(R.id.register_next00);
        btnNext00.setOnClickListener(this);

        btnNext01 = (Button)findViewById(R.id.register_next01);
        btnNext01.setOnClickListener(this);

        btnRequestCode = (Button)findViewById(R.id.register_request_code);
        btnRequestCode.setOnClickListener(this);

        btnRegister = (Button)findViewById(R.id.register_btn);
        btnRegister.setOnClickListener(this);

        btnRestore = (Button)findViewById(R.id.restore_btn);
        btnRestore.setOnClickListener(this);

        localEditText = (EditText)findViewById(R.id.register_local);
        phoneNumEditText = (EditText)findViewById(R.id.register_phone);
        codeEditText = (EditText)findViewById(R.id.register_code);

        nameEditText = (EditText)findViewById(R.id.register_name);

        timeProgress = (ProgressBar)findViewById(R.id.register_timeprogress);

        termAgree = (CheckBox)findViewById(R.id.register_agree_check);

        registerlin00 = (LinearLayout)findViewById(R.id.register_lin00);
        registerlin01 = (LinearLayout)findViewById(R.id.register_lin01);
        registerlin02 = (LinearLayout)findViewById(R.id.register_lin02);

        mBarLoading = (FrameLayout) findViewById(R.id.barLoading);

        registerlin01.setVisibility(View.INVISIBLE);
        registerlin02.setVisibility(View.INVISIBLE);

        mTimeLeft = 180;

        // The progress maximum matches the 180-second value that mTimeLeft is reset to, so the bar
        // empties exactly as the count reaches zero.
        timeProgress.setMax(180);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean isReceiverRegistered;


    @Override
    protected void onPause() {
        isReceiverRegistered = false;
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.register_btn:

                // Clears every row of the local database before registration continues, so no
                // earlier account data remains.
                DbOpenHelper dbOpenHelper = new DbOpenHelper(this);
                dbOpenHelper.open().deleteAll();

                permissionAllow();
                break;

            case R.id.register_next00:
                if(termAgree.isChecked()) {
                    // Slides the terms panel out to the left by its own width and the code panel
                    // in from the right. With a width of 1080 px, lin00 animates to x = -1080,
                    // while lin01 is placed at 1080 and animates to 0.
                    registerlin00.animate().x(-registerlin00.getWidth());
                    registerlin01.setVisibility(View.VISIBLE);
                    registerlin01.setX(registerlin00.getWidth());
                    registerlin01.animate().x(0);

                    phoneNumEditText.requestFocus();

                    titleText.setText(getString(R.string.registration_code));
                }
                break;

            case R.id.register_next01:
                clickRegisterNext01Auto();
                break;

            case R.id.register_request_code:

                // Both branches end in a request for code 5959. When the permission is already
                // granted, the rationale check is false, so the request is still made and the
                // result callback sends the SMS.
                if (ContextCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.RECEIVE_SMS}, 5959);
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(RegisterActivity.this, Manifest.permission.RECEIVE_SMS)){
                        ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{Manifest.permission.RECEIVE_SMS}, 5959);
                    }
                }

                break;

            case R.id.restore_btn:
                // Starts the barcode scanner; the scanned text comes back in onActivityResult.
                IntentIntegrator scanIntegrator = new IntentIntegrator(this);
                scanIntegrator.initiateScan();
                break;
        }
    }

    /**
     * Continues only when a code was issued and the input equals it exactly. A wrong or empty
     * entry is ignored silently. This is called both by the Next button and by SmsReceiver after
     * it fills the field.
     */
    private void clickRegisterNext01Auto() {
        if(mCode != null) {
            if(mCode.equals(codeEditText.getText().toString())) {
                clickRegisterNext01();
            }
        }
    }

    /**
     * Chooses between restoring an old account, when a QR code was scanned earlier, and moving on
     * to the name panel.
     */
    private void clickRegisterNext01() {
        if(RESTORE_STATUS) {
            mBarLoading.setVisibility(View.VISIBLE);

            String uuid = Util.Device.getDeviceUUID(this).replaceAll("-", "_");
            String number = localEditText.getText() + phoneNumEditText.getText().toString().replaceAll("-", "");

            if (checkPlayServices()) {
                String token = FirebaseInstanceId.getInstance().getToken();
                Util.Device.setDeviceToken(this, token);
            }

            // Writes the same "uuid///number" backup format used by registration, before the
            // restore call.
            String contents = uuid + "///" + number;
            writeFile(contents);

            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("uuid", uuid);
                param.put("mobile", number);
                // The old UUID from the QR code gets the same dash-to-underscore conversion as the
                // current one. The server is given both old and new identities and the verified
                // code.
                param.put("old_uuid", mOldUUID.replaceAll("-", "_"));
                param.put("old_mobile", mOldNumber);
                param.put("code", mCode);
                // The token is read back from storage, so if Play services was unavailable just
                // now, any token stored earlier is sent instead.
                param.put("device", Util.Device.getDeviceToken(this));

                new ApiNetworkUtil.Builder(this)
                        .url("https://api.service.example/restore")
                        .param(param)
                        .handler(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // Hides the overlay for every reply before branching, as in the
                                // other handlers.
                                mBarLoading.setVisibility(View.GONE);

                                if(msg.what == 0) {
                                    Toast toast = Toast.makeText(getApplicationContext(), Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    finish();
                                } else if (msg.what == 1) {
                                    try {
                                        JSONObject json = new JSONObject(msg.getData().getString("json"));

                                        if(json.getBoolean("success")) {
                                            // Once the restore succeeds, the new number is stored,
                                            // and a sync call fetches the account's name and
                                            // status message.
                                            String number = localEditText.getText() + phoneNumEditText.getText().toString().replaceAll("-", "");
                                            Util.Device.setDeviceNumber(RegisterActivity.this, number);

                                            String uuid = Util.Device.getDeviceUUID(RegisterActivity.this).replaceAll("-", "_");

                                            Map<String, String> param = new HashMap<String, String>();
                                            param.put("uuid", uuid);
                                            param.put("mobile", number);
                                            param.put("target_mobile", number);
                                            new ApiNetworkUtil.Builder(RegisterActivity.this)
                                                    .url("https://api.service.example/sync")
                                                    .param(param)
                                                    .handler(new Handler() {
                                                        @Override
                                                        public void handleMessage(Message msg) {
                                                            super.handleMessage(msg);

                                                            // This handler does not check msg.what. Any parse or
                                                            // missing-field error lands in the catch below and
                                                            // shows the error toast.
                                                            try {

                                                                JSONObject json = new JSONObject(msg.getData().getString("json"));

                                                                if (json.getBoolean("success")) {

                                                                    JSONObject data = json.getJSONObject("message");
                                                                    String name =  data.getString("name");
                                                                    String message = data.getString("message");

                                                                    Util.Device.setDeviceName(RegisterActivity.this, name);
                                                                    Util.Device.setDeviceMessage(RegisterActivity.this, message);

                                                                    Intent myIntent = new Intent(RegisterActivity.this, MainActivity.class);

                                                                    startActivity(myIntent);
                                                                    // MainActivity opens only after the name and message
                                                                    // have been saved from the sync reply.
                                                                    finish();
                                                                } else {
                                                                    Toast.makeText(RegisterActivity.this, Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_SHORT).show();
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                Toast.makeText(RegisterActivity.this, Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_SHORT).show();
                                                            }

                                                        }
                                                    })
                                                    .build()
                                                    .start();
                                        } else {
                                            Toast toast = Toast.makeText(getApplicationContext(), Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    } catch (JSONException e) {
                                        Toast toast = Toast.makeText(getApplicationContext(), Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        finish();
                                    }
                                }else {
                                    Toast.makeText(RegisterActivity.this, Util.Thread.Error.error(RegisterActivity.this, msg.what), Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .build()
                        .start();
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            // The normal path slides the code panel out and the name panel in, using the same
            // width-based animation as the first step.
            registerlin01.animate().x(-registerlin01.getWidth());
            registerlin02.setVisibility(View.VISIBLE);
            registerlin02.setX(registerlin01.getWidth());
            registerlin02.animate().x(0);

            nameEditText.requestFocus();

            titleText.setText(getString(R.string.name_regist));
        }
    }

    /**
     * Inner, non-static receiver, so it can write into codeEditText and clear the activity's
     * receiver field directly.
     */
    public class SmsReceiver extends BroadcastReceiver {
        static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ACTION)) {

                String message = "";
                Bundle bundle = intent.getExtras();
                if(bundle != null) {
                    // "pdus" holds the raw PDU byte arrays of one incoming SMS broadcast, which
                    // may be split into several parts.
                    Object[] pdusObj = (Object[])bundle.get("pdus");

                    if(pdusObj != null) {
                        SmsMessage[] smsMessages = new SmsMessage[pdusObj.length];

                        for(int i = 0; i < pdusObj.length; i++) {
                            // From Android M the PDU format string is passed to createFromPdu;
                            // older versions use the single-argument form.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                String format = bundle.getString("format");
                                smsMessages[i] = SmsMessage.createFromPdu((byte[])pdusObj[i], format);
                            }else {
                                smsMessages[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);
                            }
                            message = smsMessages[i].getDisplayMessageBody();
                            // Removes one bracketed sender tag and surrounding whitespace, so that
                            // "Wallet" becomes the first word.
                            if(message.contains("[Web발신]")) {
                                message = message.replaceAll("\\[Web발신\\]", "").trim();
                            } else if(message.contains("[국외발신]")) {
                                message = message.replaceAll("\\[국외발신\\]", "").trim();
                            }

                            // "Wallet - ..." 형식의 문자에서 다섯 번째 단어를 인증번호로 사용
                            String[] tmp = message.split(" ");

                            // For example, "Wallet - code is 123456" splits into ["Wallet", "-",
                            // "code", "is", "123456"], so "123456" is placed in the field and
                            // checked at once.
                            if(tmp[0].equals("Wallet") && tmp[1].equals("-")) {
                                codeEditText.setText(tmp[4]);
                                clickRegisterNext01Auto();
                            }
                        }


                        // The receiver removes itself after handling one broadcast, whether or not
                        // a matching code was found.
                        unregisterReceiver(receiver);
                        receiver = null;
                    }
                }
            }
        }
    }

    /**
     * Set to true only by a valid QR scan, and it makes clickRegisterNext01 take the restore
     * branch.
     */
    private boolean RESTORE_STATUS = false;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for results that are not a scan, and those lead to the
        // "No scan data" toast.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();
            // The content must contain "uuid=" and then "&mobile=", with at least one character
            // after each.
            if (scanContent != null && scanContent.matches(".*uuid=.+&mobile=.+")) {
                RESTORE_STATUS = true;

                // For example, "x?uuid=ab-12&mobile=8210" first splits into ["x?",
                // "ab-12&mobile=8210"], then into ["ab-12", "8210"], giving the old UUID and old
                // number.
                String[] arr = scanContent.split("uuid=");
                arr = arr[1].split("&mobile=");

                mOldUUID = arr[0];
                mOldNumber = arr[1];

                titleText.setText(getString(R.string.restore));

                // The restore button is hidden once a valid code is read, so a second scan cannot
                // replace the old identity.
                btnRestore.setVisibility(View.INVISIBLE);
            } else {

                Toast.makeText(this, "Try again", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "No scan data received!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Asks for READ_CONTACTS under request code 0, and the next step runs in
     * onRequestPermissionsResult. When the permission is already granted, the rationale check
     * returns false, so a request is still made and the callback runs with a granted result.
     */
    private void permissionAllow() {
        if (ContextCompat.checkSelfPermission(RegisterActivity.this,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED){
            ActivityCompat.requestPermissions(RegisterActivity.this,
                    new String[]{Manifest.permission.READ_CONTACTS}, 0);

        } else {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(RegisterActivity.this, Manifest.permission.READ_CONTACTS)){
                ActivityCompat.requestPermissions(RegisterActivity.this,
                        new String[]{Manifest.permission.READ_CONTACTS}, 0);
            }
        }
    }

    /**
     * Writes the record only when external storage reports writable; otherwise nothing is written
     * and no error is shown.
     */
    private void writeFile(String contents) {
        FileManager fileManager = new FileManager();
        if (fileManager.isExternalStorageWritable()) {
            fileManager.writeExternalStorage(contents);
        }
    }
}
