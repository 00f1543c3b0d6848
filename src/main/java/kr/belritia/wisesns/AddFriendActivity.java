/*
 * Lets the user pick a country dial code and enter a mobile number, then asks the sync endpoint
 * whether that number belongs to a user. The Volley callbacks do not touch the screen themselves;
 * they wrap the reply or an error code in a Message for mHandler. mHandler hides the loading
 * overlay and either opens ProfileActivity for the found user or shows a toast. ProfileActivity is
 * started for a result, and a RESULT_OK reply closes this screen too. Opening and finishing use
 * mirrored slide animations.
 */
package kr.belritia.wisesns;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.belritia.wisesns.setting.passcode.CheckPassCodeActivity;
import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.CountryUtil;
import kr.belritia.wisesns.util.Util;

import org.json.JSONObject;

public class AddFriendActivity extends CheckPassCodeActivity {
    private Spinner addFriendLocal;
    private EditText addFriendLocalNum;
    private EditText addFriendMobile;
    private Button addFriendSearch;
    private TextView backBtnTextView;
    /**
     * Spinner labels; the position of a label in this list is the position later passed to
     * getCountryDataUsePosition when the user picks it.
     */
    private ArrayList<String> mArr;
    private FrameLayout mBarLoading;
    String target_mobile;
    /**
     * Request code for ProfileActivity; onActivityResult matches on it to close this screen when
     * that activity returns RESULT_OK.
     */
    private final int REQUEST_CODE = 8080;
    /**
     * Builds the form. The saved country code is read first; when none is saved, it is taken from
     * CountryUtil and saved, so later visits preselect the same country.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        // Slides in toward the left; finish plays the opposite pair toward the right.
        overridePendingTransition(R.anim.anim_in_to_left, R.anim.anim_out_to_left);
        backBtnTextView = (TextView) findViewById(R.id.add_friend_back);
        backBtnTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final CountryUtil cUtil = new CountryUtil();
        String countryCode = Util.Device.getCountryCode(this);
        if (countryCode == null) {
            countryCode = cUtil.getISOCountryCode();
            Util.Device.setCountryCode(this, countryCode);
        }

        mArr = cUtil.getSortedCountryCodesKorean();
        addFriendLocal = (Spinner) findViewById(R.id.add_friend_local);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mArr);
        addFriendLocal.setPrompt("국가선택");
        addFriendLocal.setAdapter(adapter);
        // The preselection finds countryCode in getSortedCountryISO and uses that index in the
        // label list, so the two sorted lists are expected to hold the countries in the same
        // order.
        addFriendLocal.setSelection(cUtil.getSortedCountryISO().indexOf(countryCode));
        // Spinner reports the initial selection to this listener after layout, not during
        // onCreate, so addFriendLocalNum, looked up further down, is already set when the listener
        // first runs.
        addFriendLocal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Element 0 is saved as the device country code and element 1 is shown after a "+"
                // as the dial prefix, so picking another country also changes the default for the
                // next visit.
                String[] tmp = cUtil.getCountryDataUsePosition(position);
                addFriendLocalNum.setText("+" + tmp[1]);
                Util.Device.setCountryCode(AddFriendActivity.this, tmp[0]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        addFriendLocalNum = (EditText) findViewById(R.id.add_friend_local_num);
        addFriendMobile = (EditText) findViewById(R.id.add_friend_mobile);
        addFriendSearch = (Button) findViewById(R.id.add_friend_search);
        mBarLoading = (FrameLayout) findViewById(R.id.barLoading);
        addFriendMobile.requestFocus();

        addFriendSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay stays visible until mHandler receives either the reply or an error
                // code.
                mBarLoading.setVisibility(View.VISIBLE);
                // Drops one leading zero from the local number, so "01012345678" becomes
                // "1012345678". Only a single zero is removed, and the trimmed text is written
                // back into the field, so every later read of the field sees it.
                if(addFriendMobile.getText().toString().startsWith("0")) {
                    addFriendMobile.setText(addFriendMobile.getText().toString().substring(1));
                }
                // Dashes in the device UUID are sent as underscores.
                String uuid = Util.Device.getDeviceUUID(AddFriendActivity.this).replaceAll("-", "_");
                String number = Util.Device.getDeviceNumber(AddFriendActivity.this);
                target_mobile = addFriendLocalNum.getText().toString().replaceAll("\\+","%2B") + addFriendMobile.getText().toString();
                Map<String, String> params = new HashMap<>();
                params.put("uuid", uuid);
                params.put("mobile", number);
                // The target is the dial prefix joined to the number: "+82" and "1012345678" give
                // "+821012345678".
                params.put("target_mobile", addFriendLocalNum.getText().toString() + addFriendMobile.getText().toString());
                new ApiNetworkUtil.Builder(AddFriendActivity.this)
                        .url("https://api.chatservice.example/sync").param(params)
                        .listener(new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The reply travels as its JSON text in a Bundle under "json" with
                                // what = 1, and mHandler parses it again.
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("json", response.toString());
                                message.setData(bundle);
                                message.what = 1;
                                mHandler.sendMessage(message);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Message message = new Message();
                                // Each Volley error class maps to its own Util.Thread.Error code,
                                // carried in what with no data. Order matters: Volley's
                                // NoConnectionError is a NetworkError, so it must be tested before
                                // NetworkError or it would be reported as NETWORK_ERROR.
                                if (error instanceof TimeoutError) {
                                    message.what = Util.Thread.Error.TIME_OUT_ERROR;
                                    error.printStackTrace();
                                } else if (error instanceof NoConnectionError) {
                                    message.what = Util.Thread.Error.NO_CONNECTION_ERROR;
                                    error.printStackTrace();
                                } else if (error instanceof AuthFailureError) {
                                    message.what = Util.Thread.Error.AUTH_FAILURE_ERROR;
                                    error.printStackTrace();
                                } else if (error instanceof ServerError) {
                                    message.what = Util.Thread.Error.SERVER_ERROR;
                                    error.printStackTrace();
                                } else if (error instanceof NetworkError) {
                                    message.what = Util.Thread.Error.NETWORK_ERROR;
                                    error.printStackTrace();
                                } else if (error instanceof ParseError) {
                                    message.what = Util.Thread.Error.PARSE_ERROR;
                                    error.printStackTrace();
                                } else {
                                    message.what = Util.Thread.Error.UNKNOWN_ERROR;
                                    error.printStackTrace();
                                }
                                mHandler.sendMessage(message);
                            }
                        })
                        .build()
                        .start();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Created with the activity, so it is bound to the thread that constructs the activity, and
     * handleMessage runs there. what == 1 carries the JSON text and what == 0 closes the screen;
     * any other value only hides the overlay.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mBarLoading.setVisibility(View.INVISIBLE);
            if (msg.what == 0) {
                Toast toast = Toast.makeText(getApplicationContext(), "Connect Error.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
            } else if (msg.what == 1) {
                try {
                    JSONObject json = new JSONObject(msg.getData().getString("json"));
                    // On success, the "message" object's name and message go to ProfileActivity
                    // with calltype "2". The mobile extra is read from the fields at this point,
                    // not taken from the request, so edits made while waiting change it.
                    if (json.getBoolean("success")) {
                        JSONObject jsonObject = json.getJSONObject("message");
                        Intent myIntent = new Intent(AddFriendActivity.this, ProfileActivity.class);
                        myIntent.putExtra("calltype", "2");
                        myIntent.putExtra("name", jsonObject.getString("name"));
                        myIntent.putExtra("message", jsonObject.getString("message"));
                        myIntent.putExtra("mobile", addFriendLocalNum.getText().toString() + addFriendMobile.getText().toString());
                        startActivityForResult(myIntent, REQUEST_CODE);
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "Not Found.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } catch (Exception e) {
                    // Any parse failure, such as a missing "success" or "message" field, is
                    // treated like a connection error and closes the screen.
                    Toast toast = Toast.makeText(getApplicationContext(), "Connect Error.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                }
            }
        }
    };
    /**
     * Every exit, including the back label and a RESULT_OK from ProfileActivity, passes through
     * here and plays the right-hand slide; overridePendingTransition comes after super.finish so
     * it applies to this exit.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_in_to_right, R.anim.anim_out_to_right);
    }
}
