/*
 * Sends coin from this device's wallet to an address that is typed in or scanned from a QR code.
 * As the amount is edited, the total field shows the amount less the fee. The send button checks
 * both fields, shows a progress dialog and posts uuid, mobile, address and amount to the sendcoin
 * endpoint; its handler dismisses the dialog and reports the outcome. Scanning goes through
 * ZXing's IntentIntegrator, and the result comes back through onActivityResult into the address
 * field. Closing through finish slides the screen out the opposite way to its entry.
 */
package kr.belritia.wisesns;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.Map;

import kr.belritia.wisesns.setting.passcode.CheckPassCodeActivity;
import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SendCoinActivity extends CheckPassCodeActivity {
    private TextView mTopLeftTitle;
    private TextView mSendcoinFee;
    private EditText mEnterAddress;
    private Button mQrCodeReaderBtn;
    private EditText mSendcoinAmount;
    private EditText mSendcoinTotal;
    private Button mSendcoinSendBtn;
    private ProgressDialog mProgressDialog;

    /**
     * Only used in the fee label. The total below subtracts the same 0.0001 as a literal.
     */
    private final String FEE = "0.0001";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_coin);
        overridePendingTransition(R.anim.anim_in_to_left, R.anim.anim_out_to_left);

        initViews();

        mSendcoinFee.setText(getString(R.string.sendcoin_fee_1) + " " + FEE + getString(R.string.coin_name) + getString(R.string.sendcoin_fee_2));

        mQrCodeReaderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentIntegrator scanIntegrator = new IntentIntegrator(SendCoinActivity.this);
                // Starts the scanner; its result returns in onActivityResult.
                scanIntegrator.initiateScan();
            }
        });

        mSendcoinAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An empty amount clears the total too.
                if (s.toString() == null || s.equals("") || s.length() == 0) {
                    mSendcoinTotal.setText(s.toString());
                    return;
                }

                float changedValue;
                try {
                    changedValue = Float.parseFloat(s.toString());
                } catch (NumberFormatException e) {
                    // A partial number such as "." has no total yet.
                    mSendcoinTotal.setText("");
                    return;
                }
                // The compound assignment subtracts in double and narrows back to float, so 1.5
                // shows 1.4999. An amount below the fee shows a negative total.
                changedValue -= 0.0001;
                mSendcoinTotal.setText(Float.toString(changedValue));
            }
        });

        mSendcoinSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only emptiness is checked. The address and amount go to the server as typed, and
                // the total field is not sent.
                if (mEnterAddress.getText().toString() == null || mEnterAddress.getText().toString().equals("")) {
                    Toast.makeText(SendCoinActivity.this, "지갑주소를 입력하세요.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (mSendcoinAmount.getText().toString() == null || mSendcoinAmount.getText().toString().equals("")) {
                    Toast.makeText(SendCoinActivity.this, "보내실 수량을 입력하세요.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Shown before the request; the handler dismisses it on every outcome.
                mProgressDialog.show();

                // Dashes in the UUID become underscores before sending.
                String uuid = Util.Device.getDeviceUUID(SendCoinActivity.this).replaceAll("-", "_");
                String mobile = Util.Device.getDeviceNumber(SendCoinActivity.this);
                String address = mEnterAddress.getText().toString();
                String amount = mSendcoinAmount.getText().toString();
                try {
                    Map<String, String> map = new HashMap<>();
                    map.put("uuid", uuid);
                    map.put("mobile", mobile);
                    map.put("address", address);
                    map.put("amount", amount);
                    new ApiNetworkUtil.Builder(SendCoinActivity.this)
                            .url("https://api.service.example/sendcoin")
                            .param(map)
                            .handler(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    mProgressDialog.dismiss();
                                    // what 0 is a failed request, 1 carries the reply under the
                                    // "json" key, and any other code is treated as unreadable
                                    // data.
                                    if (msg.what == 0) {
                                        Toast.makeText(SendCoinActivity.this, "보내기 실패.", Toast.LENGTH_SHORT).show();
                                    } else if (msg.what == 1) {
                                        try {
                                            boolean success = new JSONObject(msg.getData().getString("json")).getBoolean("success");
                                            // Only a success reply closes the screen. A refusal
                                            // leaves the fields filled for another try.
                                            if (success) {
                                                Toast.makeText(SendCoinActivity.this, "보내기 성공.", Toast.LENGTH_SHORT).show();
                                                finish();
                                            } else {
                                                Toast.makeText(SendCoinActivity.this, "보내기 실패.", Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(getApplicationContext(), "데이터를 읽을 수 없습니다. 다시 시도하세요.", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast toast = Toast.makeText(getApplicationContext(),
                                                "데이터를 읽을 수 없습니다. 다시 시도하세요.",
                                                Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            })
                            .build()
                            .start();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

        mTopLeftTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for results that don't belong to the scanner, so those
        // also show the no-data toast.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();
            mEnterAddress.setText(scanContent);
        } else {
            Toast.makeText(this, "No scan data received!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide to the right replaces the default exit animation,
        // mirroring the slide to the left set in onCreate.
        overridePendingTransition(R.anim.anim_in_to_right, R.anim.anim_out_to_right);
    }

    private void initViews() {
        mSendcoinFee = (TextView) findViewById(R.id.sendcoin_fee_textview);
        mEnterAddress = (EditText) findViewById(R.id.enter_address);
        mQrCodeReaderBtn = (Button) findViewById(R.id.qrcode_reader);
        mSendcoinAmount = (EditText) findViewById(R.id.sendcoin_amount);
        mSendcoinTotal = (EditText) findViewById(R.id.sendcoin_total);
        mSendcoinSendBtn = (Button) findViewById(R.id.sendcoin_send_btn);
        mTopLeftTitle = (TextView) findViewById(R.id.topleft_title);
        // A spinner with no progress value, reused for every send attempt.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Wait..");
        mProgressDialog.setIndeterminate(false);
    }
}
