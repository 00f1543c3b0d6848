/*
 * Keypad screen for entering and sending a coin amount in a talk. Digit, separator and backspace
 * buttons edit the amount shown in mTalkCoinInputTextView, using "0" as the cleared state. The
 * send button forwards the amount through the presenter as a coin message. setPresenter must be
 * called before send is tapped, because onClickSendCoin reads mPresent.
 */
package kr.belritia.wisesns.talk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import kr.belritia.wisesns.R;

public class TalkSendCoinFragment extends Fragment implements TalkContract.SendCoinView {

    private TalkContract.Present mPresent;

    @BindView(R.id.talk_coin_input) TextView mTalkCoinInputTextView;
    @BindView(R.id.talk_send_coin) Button mTalkSendCoinBtn;

    /**
     * Caps the amount at 8 digits before the separator and 8 after it; see the checks in
     * onClickCoinButton.
     */
    private int DIGIT = 8;

    public TalkSendCoinFragment() {

    }

    public static TalkSendCoinFragment newInstance() {
        TalkSendCoinFragment fragment = new TalkSendCoinFragment();
        return fragment;
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                                 @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_talk_send_coin, container, false);
        // Binding must happen before any handler runs, since the handlers read the bound display.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void setPresenter(TalkContract.Present present) {
        mPresent = present;
    }

    @OnClick(R.id.talk_send_coin)
    public void onClickSendCoin() {
        // Coins go only to a chat whose user list has exactly one entry. A zero amount is ignored;
        // a positive one is sent as text, and the display then resets to "0".
        if(mPresent.getUserInfoArr().size() == 1) {
            if (Double.parseDouble(mTalkCoinInputTextView.getText().toString()) > 0) {
                mPresent.sendMessage(mTalkCoinInputTextView.getText().toString(), TalkPresenter.SEND_MESSAGE_TYPE_COIN);
                mTalkCoinInputTextView.setText("0");
            }
        } else {
            Toast.makeText(getContext(), "1:1 Talk Only.", Toast.LENGTH_LONG).show();
        }
    }

    @OnClick( { R.id.sendcoin_0, R.id.sendcoin_1, R.id.sendcoin_2, R.id.sendcoin_3, R.id.sendcoin_4, R.id.sendcoin_5, R.id.sendcoin_6, R.id.sendcoin_7, R.id.sendcoin_8, R.id.sendcoin_9, R.id.button9, R.id.sendcoin_backspace } )
    public void onClickCoinButton(View v) {
        switch (v.getId()) {
            // button9 appends its own label at most once, so "12.5" stays "12.5" on a second
            // press; from "0" the result is "0" plus the label.
            case R.id.button9:
                Button dotBtn = (Button) v;
                if (!mTalkCoinInputTextView.getText().toString().contains(dotBtn.getText().toString())) {
                    if (mTalkCoinInputTextView.getText().toString().equals("0")) {
                        mTalkCoinInputTextView.setText("0" + dotBtn.getText().toString());
                    } else {
                        mTalkCoinInputTextView.setText(mTalkCoinInputTextView.getText().toString() + dotBtn.getText().toString());
                    }
                }
                break;
            case R.id.sendcoin_backspace:
                // Removes the last character, but one remaining character becomes "0" instead of
                // empty: "7" gives "0", and "7.5" gives "7.".
                if(mTalkCoinInputTextView.length() > 1) {
                    mTalkCoinInputTextView.setText(mTalkCoinInputTextView.getText().toString().substring(0, (mTalkCoinInputTextView.length() - 1)));
                } else {
                    mTalkCoinInputTextView.setText("0");
                }
                break;
            default:
                // Any other key appends its own button text, so each digit button's label must be
                // its digit.
                Button btn = (Button) v;

                int tint;
                // With a separator, tint is the integer length plus 8: "1.1234567" (length 9, tint
                // 9) still takes a digit, but "1.12345678" (length 10) is over 9 and is ignored.
                // Without one, a length above 7 such as "12345678" stops further digits.
                if(mTalkCoinInputTextView.getText().toString().contains(".")) {
                    String[] tmp = mTalkCoinInputTextView.getText().toString().split("\\.");
                    tint = tmp[0].length();
                    tint += DIGIT;

                    if(mTalkCoinInputTextView.getText().toString().length() > tint) {
                        break;
                    }

                } else {
                    if(mTalkCoinInputTextView.getText().toString().length() > (DIGIT-1)) {
                        break;
                    }
                }

                // A lone "0" is replaced rather than extended, so pressing 5 gives "5", not "05".
                if(mTalkCoinInputTextView.getText().toString().equals("0")) {
                    mTalkCoinInputTextView.setText(btn.getText().toString());
                } else {
                    mTalkCoinInputTextView.setText(mTalkCoinInputTextView.getText().toString() + btn.getText().toString());
                }
                break;
        }


    }

    @OnLongClick(R.id.sendcoin_backspace)
    public boolean onLongClickBackSpace(View v) {
        // Clears the amount in one step.
        mTalkCoinInputTextView.setText("0");

        // Returning false leaves the long press unconsumed; the text is already "0", and backspace
        // also leaves "0" as "0".
        return false;
    }
}
