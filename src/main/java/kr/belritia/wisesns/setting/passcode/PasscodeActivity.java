/*
 * Runs a four-digit PIN keypad for two kinds of callers. When the STATUS extra is isChecked, it
 * checks the digits against the stored PIN and closes on a match, or shakes and clears on a miss.
 * For any other status it returns the four digits with that same status as an OK result. The
 * cancel-button extra decides whether cancel is offered and how back behaves. enteredCode is the
 * only input state: digit taps append, backspace trims, and setPinView redraws the four dots from
 * its length.
 */
package kr.belritia.wisesns.setting.passcode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import kr.belritia.wisesns.R;
import kr.belritia.wisesns.util.Util;

public class PasscodeActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView pin00;
    private ImageView pin01;
    private ImageView pin02;
    private ImageView pin03;

    private Button btn00;
    private Button btn01;
    private Button btn02;
    private Button btn03;
    private Button btn04;
    private Button btn05;
    private Button btn06;
    private Button btn07;
    private Button btn08;
    private Button btn09;
    private ImageButton btnBackspace;
    private Button btnCancel;

    private LinearLayout mLinearLayout;

    /**
     * Cancel-button mode from the intent: VISIBLE_CANCEL_BTN, INVISIBLE_CANCEL_BTN or absent.
     */
    private String STATUS_CANCEL_BTN;
    /**
     * Passed back unchanged in the result so the caller knows which step this entry was for.
     */
    private String STATUS_PASSCODE_SETTING;

    /**
     * Digits typed so far, from zero to four characters.
     */
    String enteredCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);

        overridePendingTransition(R.anim.anim_slide_in_up, R.anim.anim_stay);

        mLinearLayout = (LinearLayout) findViewById(R.id.passcode_linearlayout);
        // Default result, so leaving without a cancel or a full setting entry reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        pin00 = (ImageView) findViewById(R.id.pin00);
        pin01 = (ImageView) findViewById(R.id.pin01);
        pin02 = (ImageView) findViewById(R.id.pin02);
        pin03 = (ImageView) findViewById(R.id.pin03);

        btn00 = (Button) findViewById(R.id.btn0);
        btn00.setOnClickListener(this);
        btn01 = (Button) findViewById(R.id.btn1);
        btn01.setOnClickListener(this);
        btn02 = (Button) findViewById(R.id.btn2);
        btn02.setOnClickListener(this);
        btn03 = (Button) findViewById(R.id.btn3);
        btn03.setOnClickListener(this);
        btn04 = (Button) findViewById(R.id.btn4);
        btn04.setOnClickListener(this);
        btn05 = (Button) findViewById(R.id.btn5);
        btn05.setOnClickListener(this);
        btn06 = (Button) findViewById(R.id.btn6);
        btn06.setOnClickListener(this);
        btn07 = (Button) findViewById(R.id.btn7);
        btn07.setOnClickListener(this);
        btn08 = (Button) findViewById(R.id.btn8);
        btn08.setOnClickListener(this);
        btn09 = (Button) findViewById(R.id.btn9);
        btn09.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.btncancel);
        btnCancel.setOnClickListener(this);
        btnBackspace = (ImageButton) findViewById(R.id.btnbackspace);
        btnBackspace.setOnClickListener(this);

        enteredCode = "";

        Bundle bundle = getIntent().getExtras();
        STATUS_CANCEL_BTN = bundle.getString(Util.CancelBtnStatus.STATUS_CANCEL_BTN);
        STATUS_PASSCODE_SETTING = bundle.getString(Util.SettingPasscodeStatus.STATUS);


        // With no cancel extra, or an unknown value, the button keeps the visibility given by the
        // layout.
        if (STATUS_CANCEL_BTN != null) {
            if (STATUS_CANCEL_BTN.equals(Util.CancelBtnStatus.VISIBLE_CANCEL_BTN)) {
                btnCancel.setVisibility(View.VISIBLE);
            } else if (STATUS_CANCEL_BTN.equals(Util.CancelBtnStatus.INVISIBLE_CANCEL_BTN)) {
                btnCancel.setVisibility(View.INVISIBLE);
            }
        }

        setPinView();
    }

    ;

    @Override
    public void onBackPressed() {
        // without a cancel button the lock screen must stay; it only moves the task back. With one,
        // the result is set below before finishing, so both statuses skip the plain back.
        if (STATUS_CANCEL_BTN == null || !(STATUS_CANCEL_BTN.equals(Util.CancelBtnStatus.INVISIBLE_CANCEL_BTN)
                || STATUS_CANCEL_BTN.equals(Util.CancelBtnStatus.VISIBLE_CANCEL_BTN))) {
            super.onBackPressed();
        }

        if (STATUS_CANCEL_BTN != null) {
            if (STATUS_CANCEL_BTN.equals(Util.CancelBtnStatus.VISIBLE_CANCEL_BTN)) {
                // cancel() sets the isCanceled result first, so the caller sees that status rather
                // than the default.
                cancel();
                finish();
            } else if (STATUS_CANCEL_BTN.equals(Util.CancelBtnStatus.INVISIBLE_CANCEL_BTN)) {
                moveTaskToBack(true);
            }
        }
    }

    ;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnbackspace:
                // Backspace on an empty code leaves it empty and just redraws.
                if (enteredCode.length() > 0) enteredCode = enteredCode.substring(0, enteredCode.length() - 1);

                setPinView();
                break;
            case R.id.btncancel:
                cancel();
                finish();
                break;
            default:
                // Every other click comes from a digit button, whose label is the digit appended.
                Button mButton = (Button) view;
                // Appends only while under four digits, so taps after the fourth are dropped, e.g.
                // "1234" stays "1234".
                if (enteredCode.length() < 4) enteredCode += mButton.getText().toString();

                if (enteredCode.length() == 4) {
                    // isChecked is the lock-screen check; a match simply finishes, leaving the
                    // default canceled result in place.
                    if (STATUS_PASSCODE_SETTING.equals(Util.SettingPasscodeStatus.isChecked)) {
                        if (isCorrect()) {
                            finish();
                        } else {
                            Animation Translate = AnimationUtils.loadAnimation(this, R.anim.anim_shake_view);
                            mLinearLayout.startAnimation(Translate);
                            Toast.makeText(this, "비밀번호가 틀렸습니다.", Toast.LENGTH_SHORT).show();
                            // Clearing lets the user start over at once, and setPinView then shows
                            // four empty dots.
                            enteredCode = "";
                            setPinView();
                        }
                    } else {
                        // Setting modes return the code without checking it; the caller compares
                        // the two entries.
                        Intent data = new Intent();
                        data.putExtra(Util.SettingPasscodeStatus.STATUS, STATUS_PASSCODE_SETTING);
                        data.putExtra("pincode", enteredCode);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }

                // Redraws after every digit, including just before a finishing screen closes.
                setPinView();
                break;
        }
    }

    ;

    /**
     * Reports a cancel as RESULT_OK carrying isCanceled, so the caller can tell an explicit cancel
     * from the default RESULT_CANCELED.
     */
    private void cancel() {
        Intent data = new Intent();
        data.putExtra(Util.SettingPasscodeStatus.STATUS, Util.SettingPasscodeStatus.isCanceled);
        setResult(RESULT_OK, data);

    }

    private boolean isCorrect() {
        // If the stored value is null, equals returns false and no entry can match.
        String pinCode = Util.Device.getPinCode(this);

        if (enteredCode.equals(pinCode)) {
            return true;
        } else {
            return false;
        }
    }

    private void setPinView() {
        // Fills one dot per entered digit from the left, e.g. length 2 marks pin00 and pin01 as
        // filled and pin02 and pin03 as empty; lengths above four cannot occur.
        switch (enteredCode.length()) {
            case 0:
                pin00.setImageResource(R.drawable.ripple_oval_9d9ba2);
                pin01.setImageResource(R.drawable.ripple_oval_9d9ba2);
                pin02.setImageResource(R.drawable.ripple_oval_9d9ba2);
                pin03.setImageResource(R.drawable.ripple_oval_9d9ba2);
                break;
            case 1:
                pin00.setImageResource(R.drawable.ripple_oval_226bb3);
                pin01.setImageResource(R.drawable.ripple_oval_9d9ba2);
                pin02.setImageResource(R.drawable.ripple_oval_9d9ba2);
                pin03.setImageResource(R.drawable.ripple_oval_9d9ba2);
                break;
            case 2:
                pin00.setImageResource(R.drawable.ripple_oval_226bb3);
                pin01.setImageResource(R.drawable.ripple_oval_226bb3);
                pin02.setImageResource(R.drawable.ripple_oval_9d9ba2);
                pin03.setImageResource(R.drawable.ripple_oval_9d9ba2);
                break;
            case 3:
                pin00.setImageResource(R.drawable.ripple_oval_226bb3);
                pin01.setImageResource(R.drawable.ripple_oval_226bb3);
                pin02.setImageResource(R.drawable.ripple_oval_226bb3);
                pin03.setImageResource(R.drawable.ripple_oval_9d9ba2);
                break;
            case 4:
                pin00.setImageResource(R.drawable.ripple_oval_226bb3);
                pin01.setImageResource(R.drawable.ripple_oval_226bb3);
                pin02.setImageResource(R.drawable.ripple_oval_226bb3);
                pin03.setImageResource(R.drawable.ripple_oval_226bb3);
                break;
        }
    }

    ;

    @Override
    public void finish() {
        super.finish();
        // Slides the screen down on close, matching the slide-up used on entry.
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_down);
    }
}
