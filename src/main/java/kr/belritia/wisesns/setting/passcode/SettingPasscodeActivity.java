/*
 * Lets the user turn the PIN lock on or off and set a new PIN through two entries in
 * PasscodeActivity. A new PIN goes through isFirst, whose digits are kept in PINCODE, then
 * isSecond. A match stores the PIN and enables the lock; a mismatch shows a toast and restarts
 * from isFirst. Results arrive in onActivityResult under REQUESTCODE, and a cancel while no PIN is
 * stored turns the lock back off.
 */
package kr.belritia.wisesns.setting.passcode;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import kr.belritia.wisesns.R;
import kr.belritia.wisesns.util.Util;

/**
 * Inherits the resume-time lock check, which acts only once a PIN is stored.
 */
public class SettingPasscodeActivity extends CheckPassCodeActivity implements View.OnClickListener{

    private ImageView mXbtn;
    /**
     * Shared by every launch of the keypad, so onActivityResult can match its results.
     */
    private int REQUESTCODE = 5000;
    private Switch passcodeUseSwitch;
    private Button passcodeUseBtn;
    private Button passcodeEditBtn;

    /**
     * First entry of the PIN being set, compared against the second entry.
     */
    private String PINCODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_passcode);

        overridePendingTransition(R.anim.anim_slide_in_up, R.anim.anim_stay);

        mXbtn = (ImageView) findViewById(R.id.x_btn);
        mXbtn.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        mXbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        passcodeUseSwitch = (Switch) findViewById(R.id.edit_passcode_switch);
        passcodeUseBtn = (Button) findViewById(R.id.edit_passcode_use);
        passcodeEditBtn = (Button) findViewById(R.id.edit_passcode);

        passcodeUseBtn.setOnClickListener(this);
        passcodeEditBtn.setOnClickListener(this);

        // Keeps the first entry across a recreation between the two entries.
        if (savedInstanceState != null) PINCODE = savedInstanceState.getString("pincode");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pincode", PINCODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the switch from the stored flag on each resume, including after a keypad
        // result.
        passcodeUseSwitch.setChecked(Util.Device.getUsePin(this));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_passcode:
                // Changing the PIN is offered only while the lock is on.
                if(passcodeUseSwitch.isChecked()) {
                    startPasscodeActivityForSetting(Util.SettingPasscodeStatus.isFirst, Util.CancelBtnStatus.VISIBLE_CANCEL_BTN);
                }
                break;
            case R.id.edit_passcode_use:
                passcodeUseSwitch.setChecked(!passcodeUseSwitch.isChecked());
                // The flag is saved before any PIN exists; if the user then cancels,
                // onActivityResult turns it back off.
                Util.Device.setUsePin(this, (passcodeUseSwitch.isChecked()) ? true : false);

                if(!passcodeUseSwitch.isChecked()) {
                    // Turning the lock off also deletes the PIN, so turning it on again always
                    // starts a fresh first entry.
                    Util.Device.removePinCode(this);
                }
                else {
                    startPasscodeActivityForSetting(Util.SettingPasscodeStatus.isFirst, Util.CancelBtnStatus.VISIBLE_CANCEL_BTN);
                }

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUESTCODE) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String STATUS_PASSCODE_SETTING = bundle.getString(Util.SettingPasscodeStatus.STATUS);
                // Cancelling, by button or by back, disables the lock and clears the PIN while none
                // is stored yet. When only changing an existing PIN, that PIN and the lock stay.
                if(STATUS_PASSCODE_SETTING.equals(Util.SettingPasscodeStatus.isCanceled)) {
                    if (TextUtils.isEmpty(Util.Device.getPinCode(this))) {
                        passcodeUseSwitch.setChecked(false);
                        Util.Device.setUsePin(this,false);
                        Util.Device.removePinCode(this);
                    }
                }
                else {
                    if (STATUS_PASSCODE_SETTING.equals(Util.SettingPasscodeStatus.isFirst)) {
                        PINCODE = bundle.getString("pincode");
                        startPasscodeActivityForSetting(Util.SettingPasscodeStatus.isSecond, Util.CancelBtnStatus.VISIBLE_CANCEL_BTN);

                    } else if (STATUS_PASSCODE_SETTING.equals(Util.SettingPasscodeStatus.isSecond)) {
                        String pinCode = bundle.getString("pincode");

                        // Mismatch example: "1234" then "1243" restarts at the first entry, and
                        // any existing PIN is kept.
                        if (PINCODE.equals(pinCode)) {
                            // Only a matching pair is written.
                            Util.Device.setPinCode(this, PINCODE);
                            Util.Device.setUsePin(this, true);
                        } else {
                            Toast.makeText(this, "비밀번호가 맞지 않습니다.", Toast.LENGTH_SHORT).show();
                            startPasscodeActivityForSetting(Util.SettingPasscodeStatus.isFirst, Util.CancelBtnStatus.VISIBLE_CANCEL_BTN);
                        }
                    }
                }

            } else if (resultCode == RESULT_CANCELED && TextUtils.isEmpty(Util.Device.getPinCode(this))) {
                passcodeUseSwitch.setChecked(false);
                Util.Device.setUsePin(this,false);
                Util.Device.removePinCode(this);
            }

        }
    }

    private void startPasscodeActivityForSetting(String STATUS, String STATUS_CANCEL_BTN) {
        // Each launch passes the step status and the cancel-button mode that PasscodeActivity
        // reads in onCreate.
        Intent passcodeIntent = new Intent(this, PasscodeActivity.class);
        passcodeIntent.putExtra(Util.SettingPasscodeStatus.STATUS, STATUS);
        passcodeIntent.putExtra(Util.CancelBtnStatus.STATUS_CANCEL_BTN, STATUS_CANCEL_BTN);
        startActivityForResult(passcodeIntent, REQUESTCODE);
    }

    @Override
    public void finish() {
        super.finish();
        // The closing slide matches the slide-up used in onCreate.
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_down);
    }
}
