/*
 * Base activity whose onResume clears the unread badge and shows the passcode screen after the app
 * returns to the foreground, if a PIN lock is both enabled and set.
 */
package kr.belritia.wisesns.setting.passcode;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import kr.belritia.wisesns.ChatcoinApplication;
import kr.belritia.wisesns.util.Util;

import me.leolin.shortcutbadger.ShortcutBadger;

public class CheckPassCodeActivity extends AppCompatActivity {


    @Override
    protected void onResume() {
        super.onResume();

        // Badge clearing is best effort; a failure is swallowed so the lock check below still
        // runs.
        try {
            Util.Device.setBadgeCount(getApplicationContext(), 0);
            ShortcutBadger.removeCount(getApplicationContext());
        } catch (Exception e) {
        }

        if (getApplication() instanceof ChatcoinApplication) {
            if (Util.Device.getUsePin(this) && !TextUtils.isEmpty(Util.Device.getPinCode(this))) {
                if (ChatcoinApplication.AppStatus.Instance.isReturnedForeground()) {
                    ChatcoinApplication.AppStatus.Instance.startPasscodeActivity(this);
                }
            }
        }
    }


}
