/*
 * Provides static logging helpers that write under a single tag and only when
 * ChatcoinApplication.DEBUG is true. buildLogMsg prefixes each message with the calling file and
 * method by picking a fixed frame from the current stack. isDebuggable reads the manifest's
 * debuggable flag separately, and the logging methods do not consult it.
 */
package kr.belritia.wisesns.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import kr.belritia.wisesns.ChatcoinApplication;

public class LogUtil {

    private static final String TAG = "Just Debug";

    /**
     * Returns false both for a non-debuggable build and when the package lookup throws
     * NameNotFoundException.
     */
    public static boolean isDebuggable(Context context) {
        boolean debuggable = false;

        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return debuggable;
    }


    public static final void e(String msg) {
        // The check happens before buildLogMsg, so the stack walk is skipped entirely when DEBUG
        // is off.
        if(ChatcoinApplication.DEBUG)
            Log.e(TAG, buildLogMsg(msg));
    }

    public static final void w(String msg) {
        if(ChatcoinApplication.DEBUG)
            Log.w(TAG, buildLogMsg(msg));
    }

    public static final void i(String msg) {
        if(ChatcoinApplication.DEBUG)
            Log.i(TAG, buildLogMsg(msg));
    }

    public static final void d(String msg) {
        if(ChatcoinApplication.DEBUG)
            Log.d(TAG, buildLogMsg(msg));
    }

    public static final void v(String msg) {
        if(ChatcoinApplication.DEBUG)
            Log.v(TAG, buildLogMsg(msg));
    }

    public static String buildLogMsg(String message) {
        // Index 4 is chosen so the frame is the caller of e/w/i/d/v one level above buildLogMsg.
        // Calling buildLogMsg directly from other code shifts which frame is picked.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[4];

        StringBuilder sb = new StringBuilder();

        sb.append("[");
        sb.append(ste.getFileName().replace(".java", ""));
        sb.append("::");
        sb.append(ste.getMethodName());
        sb.append("]");


        // No separator follows "]", so a call from method bar in Foo.java logs "[Foo::bar]hello".
        sb.append(message);

        return sb.toString();
    }

}
