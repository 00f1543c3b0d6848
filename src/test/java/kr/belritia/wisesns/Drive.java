package kr.belritia.wisesns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.UUID;

import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app under Robolectric while its requests go to the backend replacement. */
final class Drive {

    private Drive() {
    }

    /** What a device has and Robolectric leaves out: an ANDROID_ID, mounted shared storage and the VM name that
     * has Retrofit and OkHttp answer on the main thread. */
    static void device(Context context, String androidId) {
        System.setProperty("java.vm.name", "Dalvik");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A phone number no other test uses: what the user types, without the +82 prefix. */
    static String newPhone() {
        return "010" + (10000000 + new Random().nextInt(90000000));
    }

    /** The backend replacement's log lines that start with prefix. */
    static List<String> backend(String prefix) {
        File log = new File(new File(System.getProperty("jdk.net.hosts.file")).getParentFile(), "backend.log");
        try {
            return Files.readAllLines(log.toPath()).stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The code of the last SMS the backend replacement sent to mobile, the last word of the line it logs: what the user reads. */
    static String smsCode(String mobile) {
        List<String> sent = backend("SMS " + mobile + " ");
        if (sent.isEmpty()) {
            return null;
        }
        String line = sent.get(sent.size() - 1);
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    /** Answers the app's last permission request as a user who allows it. */
    static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** The number the app keeps for what the user typed: +82 in place of the leading 0. */
    static String mobile(String phone) {
        return "+82" + phone.substring(1);
    }

    /** Terms, number, "request code" and the SMS permission. */
    static void askCode(RegisterActivity register, String phone) {
        ((CheckBox) register.findViewById(R.id.register_agree_check)).setChecked(true);
        register.findViewById(R.id.register_next00).performClick();
        ((EditText) register.findViewById(R.id.register_phone)).setText(phone);
        register.findViewById(R.id.register_request_code).performClick();
        allow(register);
    }

    /** Asks for a code as askCode does and returns the code the SMS brings once it is sent. */
    static String sentCode(RegisterActivity register, String phone) {
        askCode(register, phone);
        until(() -> !register.findViewById(R.id.register_request_code).isEnabled());
        return smsCode(mobile(phone));
    }

    /** Goes through the register screens: terms, number, code, name; returns the screen reached. */
    static Activity register(RegisterActivity register, String phone, String name) {
        ((EditText) register.findViewById(R.id.register_code)).setText(sentCode(register, phone));
        register.findViewById(R.id.register_next01).performClick();
        ((EditText) register.findViewById(R.id.register_name)).setText(name);
        register.findViewById(R.id.register_btn).performClick();
        allow(register);
        return next();
    }

    /** A device registered through the register screens with a new number; the screen reached. */
    static MainActivity registered(String name) {
        return (MainActivity) register(Robolectric.buildActivity(RegisterActivity.class).setup().get(), newPhone(), name);
    }

    /** The text of the QR code in a shown bitmap, as a scanner reads it (the bitmap holds the code alone). */
    static String qrText(Bitmap bitmap) throws NotFoundException {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** Another phone talking to the backend replacement directly, as its own copy of the app would. */
    static final class Peer {
        final String uuid = UUID.randomUUID().toString().replace('-', '_');
        final String mobile;
        final String name;

        /** Registers a new number with the given name. */
        Peer(String name) {
            this.mobile = mobile(newPhone());
            this.name = name;
            String code = call("sendsms").optString("message");
            call("register", "device", "", "name", name, "code", code);
        }

        /** POSTs JSON with this phone's uuid and mobile plus the given key/value pairs; returns the answer. */
        JSONObject call(String path, String... keyValues) {
            try {
                JSONObject body = new JSONObject().put("uuid", uuid).put("mobile", mobile);
                for (int i = 0; i < keyValues.length; i += 2) {
                    body.put(keyValues[i], keyValues[i + 1]);
                }
                return post(path, body);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** POSTs the JSON body to the backend's path as the app does; returns the answer. */
    static JSONObject post(String path, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://api.app.example/" + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                return new JSONObject(in.useDelimiter("\\A").next());
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until done holds; false after 20 s. */
    static boolean until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Takes the windows of the activities still shown away, so that an answer that comes after the test lays out no
     * screen while Robolectric sets up the next test (the keyboard listener of a chat room needs the application). */
    static void closeWindows() {
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        for (Stage stage : EnumSet.of(Stage.RESUMED, Stage.PAUSED, Stage.STOPPED)) {
            for (Activity activity : monitor.getActivitiesInStage(stage)) {
                View decor = activity.getWindow().peekDecorView();
                if (decor != null && decor.isAttachedToWindow()) {
                    activity.getWindowManager().removeViewImmediate(decor);
                }
            }
        }
    }

    /** Waits for the next activity the app starts and creates it as the system would; null if none. */
    static Activity next() {
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        return started[0] == null ? null : open(started[0]);
    }

    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a user sees on the screen, one per line. */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
