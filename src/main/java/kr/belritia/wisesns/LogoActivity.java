/*
 * Startup screen that decides where the user goes next by asking the server about this device. If
 * a saved file holds a UUID and number split by "///", those values replace the device's own, the
 * number is stored, and a sync request saves the returned name and message. Then a getinfo request
 * is always sent with the chosen UUID and number, and its handler stores the history, address and
 * balance before opening MainActivity, or opens RegisterActivity when the server reports no
 * success. Any error ends this activity after a toast.
 */
package kr.belritia.wisesns;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.solsadex.simplelog.Logging;

import java.util.HashMap;
import java.util.Map;

import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogoActivity extends AppCompatActivity {

    /**
     * Static so the history survives this activity, which finishes right after storing it.
     */
    public static JSONArray tempTransactions = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);

        String uuids = Util.Device.getDeviceUUID(LogoActivity.this).replaceAll("-", "_");
        String mobile = Util.Device.getDeviceNumber(LogoActivity.this);

        String content = readFile();
        // Skipped only when the device number equals that exact fixed value and no content was
        // read.
        if(!mobile.equals("+821000000000") || content != null) {
            content = content == null ? "" : content;

            // split drops trailing empty parts, so "abc///+12" gives two parts and restores, while
            // "abc///" gives one and sets restore state 0.
            if (content.equals("") || content.split("///").length < 2) {
                Util.Device.setRestoreEnv(LogoActivity.this, 0);
            } else {
                Util.Device.setRestoreEnv(LogoActivity.this, 1);

                String[] sps = content.split("///");

                // Values from the file replace the device's own for both the sync call and the
                // getinfo call below.
                uuids = sps[0].replaceAll("-", "_");
                mobile = sps[1];
                Logging.e(mobile);

                Util.Device.setDeviceNumber(LogoActivity.this, mobile);

                Map<String, String> params = new HashMap<>();
                params.put("uuid", uuids);
                params.put("mobile", mobile);
                params.put("target_mobile", mobile);

                // Its reply is handled by the inline handler, not mHandler; getinfo is started
                // right after this start call returns, not from this reply.
                new ApiNetworkUtil
                        .Builder(getApplicationContext())
                        .url("https://api.app.example/sync")
                        .param(params)
                        .handler(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // Only what 1 is parsed as a JSON reply under the "json" key;
                                // other codes are turned into a message by the error helper.
                                if (msg.what == 0) {
                                    Toast.makeText(LogoActivity.this, Util.Thread.Error.error(LogoActivity.this, msg.what), Toast.LENGTH_SHORT).show();
                                } else if (msg.what == 1) {
                                    try {
                                        JSONObject responseObj = new JSONObject(msg.getData().getString("json"));
                                        if (responseObj.getBoolean("success")) {
                                            JSONObject messageObj = responseObj.getJSONObject("message");
                                            String name = messageObj.getString("name");
                                            String message = messageObj.getString("message");

                                            Util.Device.setDeviceName(LogoActivity.this, name);
                                            Util.Device.setDeviceMessage(LogoActivity.this, message);

                                            // Restore state moves from 1 to 2 only when the sync
                                            // reply says success.
                                            Util.Device.setRestoreEnv(LogoActivity.this, 2);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(LogoActivity.this, Util.Thread.Error.error(LogoActivity.this, msg.what), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).build().start();
            }
        }

        // Sent whether or not a restore happened, using the file's values when they were loaded.
        Map<String , String> params = new HashMap<>();
        params.put("uuid", uuids);
        params.put("mobile", mobile);

        new ApiNetworkUtil
                .Builder(getApplicationContext())
                .url("https://api.app.example/getinfo")
                .param(params)
                .handler(mHandler)
                .build()
                .start();
    }

    /**
     * Every branch either starts the next screen or shows an error, and all of them finish this
     * activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(), Util.Thread.Error.error(LogoActivity.this, msg.what), Toast.LENGTH_LONG).show();
                finish();
            } else if (msg.what == 1) {
                try {
                    JSONObject responseObj = new JSONObject(msg.getData().getString("json"));
                    if (responseObj.getBoolean("success")) {
                        JSONObject messageObj = responseObj.getJSONObject("message");
                        // History, address and balance are read before MainActivity starts; a
                        // missing key throws into the catch below.
                        tempTransactions = messageObj.getJSONArray("history");
                        Util.Device.setEnv(LogoActivity.this, "address", messageObj.getString("address"));
                        Util.Device.setEnv(LogoActivity.this, "balance", messageObj.getString("balance"));
                        Intent myIntent = new Intent(LogoActivity.this, MainActivity.class);
                        startActivity(myIntent);
                        finish();
                    } else {
                        Intent myIntent = new Intent(LogoActivity.this, RegisterActivity.class);
                        startActivity(myIntent);
                        finish();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), Util.Thread.Error.error(LogoActivity.this, msg.what), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                Toast.makeText(LogoActivity.this, Util.Thread.Error.error(LogoActivity.this, msg.what), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    /**
     * Returns an empty string when external storage can't be read, otherwise whatever the file
     * manager read.
     */
    private String readFile () {
        FileManager fileManager = new FileManager();

        String result = "";
        if (fileManager.isExternalStorageReadable()) {
            result = fileManager.readExternalStorage();
        }
        return result;
    }

}
