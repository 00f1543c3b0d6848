/*
 * Base activity that asks for the passcode again after the app returns from the background,
 * tracking visibility in STATUS. onStop while FOREGROUND marks BACKGROUND, and the next onResume
 * marks RETURN_TO_FOREGROUND and calls startPasscodeActivity.
 */
package kr.belritia.wisesns;

import android.os.Bundle;
import android.support.annotation.Nullable;

import kr.belritia.wisesns.setting.passcode.CheckPassCodeActivity;

public class DialogActivity extends CheckPassCodeActivity {

    protected enum QRCodeViewStatus{
        FOREGROUND,
        BACKGROUND,
        RETURN_TO_FOREGROUND,
    }
    protected QRCodeViewStatus STATUS;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        STATUS = QRCodeViewStatus.FOREGROUND;
    }
    @Override
    protected void onResume() {
        super.onResume();

        if(STATUS == QRCodeViewStatus.BACKGROUND){
            STATUS = QRCodeViewStatus.RETURN_TO_FOREGROUND;
            ChatcoinApplication.AppStatus.Instance.startPasscodeActivity(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(STATUS == QRCodeViewStatus.FOREGROUND){
            STATUS = QRCodeViewStatus.BACKGROUND;
        }
        else if(STATUS == QRCodeViewStatus.RETURN_TO_FOREGROUND){
            // If the screen opened on resume stops this activity, this step resets STATUS to
            // FOREGROUND, so coming back from that screen does not ask for the passcode a second
            // time.
            STATUS = QRCodeViewStatus.FOREGROUND;
        }
    }
}
