/*
 * Tracks whether the app has a visible activity by counting activity starts minus stops in
 * RUNNING, and records the result on the singleton constant AppStatus.Instance. onActivityStarted
 * marks the first start from zero as a return to foreground and later ones as plain foreground.
 * onActivityStopped marks background when the count drops back to zero. AppStatus can also open
 * PasscodeActivity when a PIN is set up, and DEBUG is filled from LogUtil when the process starts.
 */
package kr.belritia.wisesns;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import kr.belritia.wisesns.setting.passcode.PasscodeActivity;
import kr.belritia.wisesns.util.LogUtil;
import kr.belritia.wisesns.util.Util;

public class ChatcoinApplication extends Application {
    /**
     * Number of activities started and not yet stopped.
     */
    private int RUNNING = 0;
    public static boolean DEBUG;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate so the count covers every activity from the first one on.
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        DEBUG = LogUtil.isDebuggable(this);
    }

    protected Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks =
            new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }
                @Override
                public void onActivityStarted(Activity activity) {
                    RUNNING+= 1;
                    // Example: opening the app takes 0 to 1 and marks RETURNED_TO_FOREGROUND;
                    // moving between screens starts the next activity before the previous one
                    // stops, so the count goes 1 to 2 (FOREGROUND) then back to 1, never reaching
                    // 0.
                    if (RUNNING == 1) {
                        AppStatus.Instance.setReturnedToForeground();
                    } else if (RUNNING > 1) {
                        AppStatus.Instance.setForeground();
                    }
                }
                @Override
                public void onActivityResumed(Activity activity) {
                }
                @Override
                public void onActivityPaused(Activity activity) {

                }
                @Override
                public void onActivityStopped(Activity activity) {
                    RUNNING -= 1;
                    if (RUNNING == 0) {
                        AppStatus.Instance.setBackground();
                    }
                }
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };

    /**
     * Instance acts as the single holder of APP_STATUS; the other three constants are only the
     * values it can hold. APP_STATUS stays null until a setter runs, so isReturnedForeground needs
     * an activity start first.
     */
    public static enum AppStatus {
        Instance,
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND;
        private AppStatus APP_STATUS;
        public AppStatus getAppStatus() {
            return this.APP_STATUS;
        }
        public AppStatus setBackground() {
            return this.APP_STATUS = BACKGROUND;
        }
        public AppStatus setReturnedToForeground() {
            return this.APP_STATUS = RETURNED_TO_FOREGROUND;
        }
        public AppStatus setForeground() {
            return this.APP_STATUS = FOREGROUND;
        }
        public boolean isReturnedForeground() {
            return getAppStatus().ordinal() == RETURNED_TO_FOREGROUND.ordinal();
        }


        public void startPasscodeActivity(Context ctx){
            // Runs only when the PIN option is on and a non-empty PIN is stored; the extras open
            // the passcode screen in its checked status with the cancel button hidden.
            if(Util.Device.getUsePin(ctx) && !TextUtils.isEmpty(Util.Device.getPinCode(ctx))) {
                // Passcode 사용하면 액티비티 실행
                Intent intent = new Intent(ctx, PasscodeActivity.class);
                intent.putExtra(Util.SettingPasscodeStatus.STATUS, Util.SettingPasscodeStatus.isChecked);
                intent.putExtra(Util.CancelBtnStatus.STATUS_CANCEL_BTN, Util.CancelBtnStatus.INVISIBLE_CANCEL_BTN);
                ctx.startActivity(intent);
            }
        }

    }
}
