package kr.belritia.wisesns.util;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import kr.belritia.wisesns.RequestQueueSingleton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiNetworkUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String uuid = UUID.randomUUID().toString().replace('-', '_');
    private final String mobile = "+8210" + (10000000 + new Random().nextInt(90000000));

    @Test
    public void reportsTheBackendsAnswersAsMessageCodes() throws Exception {
        Message sms = post("https://api.app.example/sendsms", "uuid", uuid, "mobile", mobile);
        assertEquals(1, sms.what);
        String code = new JSONObject(sms.getData().getString("json")).getString("message");
        Message register = post("https://api.app.example/register", "uuid", uuid, "mobile", mobile, "code", code, "name", "Ara");
        assertTrue(new JSONObject(register.getData().getString("json")).getBoolean("success"));
        putPicture();
        assertError(post("https://api.app.example/getprofile", "uuid", uuid, "mobile", mobile, "target_mobile", mobile),
                10, "Could not read the server response.");
        assertError(post("https://api.nosuchhost.example/getinfo", "uuid", uuid, "mobile", mobile), 6, "No internet connection.");
    }

    @Test
    public void reportsTheOtherVolleyErrorsAsMessageCodes() {
        VolleyError[] error = new VolleyError[1];
        RequestQueue queue = RequestQueueSingleton.Instance.getRequestQueue(app);
        RequestQueue.RequestEventListener failing = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                request.deliverError(error[0]);
                request.cancel();
            }
        };
        queue.addRequestEventListener(failing);
        try {
            error[0] = new TimeoutError();
            assertError(post("https://api.app.example/getinfo"), 5, "The request timed out.");
            error[0] = new AuthFailureError();
            assertError(post("https://api.app.example/getinfo"), 7, "Authentication failed.");
            error[0] = new ServerError();
            assertError(post("https://api.app.example/getinfo"), 8, "Server error.");
            error[0] = new NetworkError();
            assertError(post("https://api.app.example/getinfo"), 9, "Network error.");
            error[0] = new VolleyError();
            assertEquals(0, post("https://api.app.example/getinfo").what);
        } finally {
            queue.removeRequestEventListener(failing);
        }
    }

    @Test
    public void toastsListenerErrorsExceptServerErrors() {
        Util.Thread.Error.errorToast(app, new NoConnectionError());
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        Util.Thread.Error.errorToast(app, new ParseError());
        assertEquals("Could not read the server response.", ShadowToast.getTextOfLatestToast());
        Util.Thread.Error.errorToast(app, new ServerError());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private void assertError(Message message, int what, String text) {
        assertEquals(what, message.what);
        assertNull(message.getData().getString("json"));
        assertEquals(text, Util.Thread.Error.error(app, message.what));
    }

    private Message post(String url, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        Message[] answer = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = Message.obtain(msg);
            }
        };
        new ApiNetworkUtil.Builder(app).url(url).param(params).handler(handler).build().start();
        long end = System.currentTimeMillis() + 20000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return answer[0];
    }

    private void putPicture() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.app.example/putimage").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        String body = "--b0\r\nContent-Disposition: form-data; name=\"uuid\"\r\n\r\n" + uuid
                + "\r\n--b0\r\nContent-Disposition: form-data; name=\"mobile\"\r\n\r\n" + mobile
                + "\r\n--b0\r\nContent-Disposition: form-data; name=\"image\"; filename=\"me.jpg\"\r\n\r\npicture\r\n--b0--\r\n";
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("true"));
    }
}
