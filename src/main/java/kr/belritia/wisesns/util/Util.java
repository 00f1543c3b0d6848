/*
 * Groups the app's shared helpers as static nested classes, all reached through static calls with
 * no instance state. Image renders a ZXing QR matrix into an Android Bitmap. Device keeps every
 * persisted device setting (PIN, token, UUID, phone number, cached images, arbitrary string keys)
 * in one private SharedPreferences file named "cache", so all its getters and setters share that
 * store and deleteAll wipes it. Connection, QuickPreference, CancelBtnStatus and
 * SettingPasscodeStatus only hold string constants. Thread.Error turns Volley failures into
 * localized toast text, SSL opens HttpsURLConnection objects with timeouts, and Number resolves
 * SIM country codes against a fixed table to build international phone numbers.
 */
package kr.belritia.wisesns.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import kr.belritia.wisesns.R;

public class Util {
    public static int         IMAGE_MAX_SIZE = 1920;
    public static String      CHAT_ROOM_NAME = "ChatRoomName";

    /**
     * Converts arbitrary text into a black-and-white QR code image of an exact pixel size.
     */
    public static class Image {
        public static Bitmap getQRCode(String contents, int img_width, int img_height, int margin) {
            Bitmap bmp = null;

            // Null contents, and contents the encoder rejects (e.g. too long for a QR code), return
            // null without building a bitmap, so callers must handle a null result.
            if(contents == null) return bmp;

            // EnumMap keyed by the hint enum; UTF-8 lets non-ASCII text such as Korean encode
            // correctly, and MARGIN sets the quiet-zone width in QR modules, not pixels.
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, margin);
            QRCodeWriter writer = new QRCodeWriter();

            BitMatrix matrix = null;
            // QRCodeWriter scales the code to fill the requested width and height, so the matrix
            // has exactly img_width by img_height cells and can be read pixel for pixel below.
            try { matrix = writer.encode(contents, BarcodeFormat.QR_CODE, img_width, img_height, hints); }
            catch (WriterException e) { e.printStackTrace(); return bmp; }

            // RGB_565 stores 2 bytes per pixel with no alpha, enough for black and white; a
            // 300x300 code takes 300*300*2 = 180,000 bytes.
            bmp = Bitmap.createBitmap(img_width,img_height, Bitmap.Config.RGB_565);

            // Copies each matrix cell into one pixel with setPixel; for 300x300 that is 90,000
            // calls, so large sizes cost noticeable time on the calling thread.
            for (int x = 0; x < img_width; x++)
            {
                for (int y = 0; y < img_height; y++)
                {
                    bmp.setPixel(x, y, matrix.get(x,y) ? Color.BLACK : Color.WHITE);
                }
            }

            return bmp;
        }
    }

    /**
     * Every method here opens the same private "cache" preferences file, so keys share one
     * namespace and deleteAll removes them all at once.
     */
    public static class Device {
        public static void setEdittextDy (Context ctx, int dy){
            // commit writes synchronously to disk before returning; its boolean result is ignored,
            // so a failed write goes unnoticed.
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            editor.putInt ("dy", dy);
            editor.commit ();
        }

        public static int getEdittextDy (Context ctx) {
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            // Returns 0 when no value has been stored yet, the same as a stored zero, so callers
            // cannot tell the two apart.
            return pref.getInt ("dy", 0);
        }

        public static void setBadgeCount(Context ctx, int count) {
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            editor.putInt ("badge_count", count);
            editor.commit ();
        }

        public static int getBadgeCount(Context ctx) {
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            return pref.getInt ("badge_count", 0);
        }

        public static void setKeyboardSize (Context ctx, int size){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            editor.putInt ("keyboardsize", size);
            editor.commit ();
        }

        public static int getKeyboardSize (Context ctx) {
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            return pref.getInt ("keyboardsize", 0);
        }

        public static void setImageCache(Context ctx, String mobile, String image) {
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            // Each phone number gets its own key with a "c_" prefix, so number "123" is stored
            // under "c_123"; a null mobile concatenates to the key "c_null".
            editor.putString ("c_" + mobile, image);
            editor.commit ();
        }

        public static String getImageCache(Context ctx, String mobile) {
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            // Returns null when nothing is cached for that number, so callers must check before
            // using the value.
            return pref.getString ("c_" + mobile, null);
        }

        public static void setCountryCode(Context ctx, String code) {
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            editor.putString ("country", code);
            editor.commit ();
        }

        public static String getCountryCode(Context ctx) {
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            return pref.getString ("country", null);
        }

        /**
         * Clears every key in the file, including the PIN, the token, the stored UUID and any
         * setEnv values; the next getDeviceUUID call then derives and stores a UUID again.
         */
        public static void deleteAll(Context ctx) {
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            pref.edit().clear().commit();
        }

        public static void setRestoreEnv(Context ctx, int set){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            editor.putInt ("restoreEnv", set);
            editor.commit ();
        }

        public static int getRestoreEnv(Context ctx) {
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            // Default of -1 separates "never set" from any stored value such as 0.
            return pref.getInt ("restoreEnv", -1);
        }

        public static void setDeviceToken(Context ctx, String token){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            editor.putString ("token", token);
            editor.commit ();
        }

        public static String getDeviceToken(Context ctx) {
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            return pref.getString ("token", null);
        }

        public static void setDeviceCode(Context ctx, String code) {
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            // The key is read from a string resource at each call, so set and get stay paired only
            // while that resource value is unchanged.
            editor.putString (ctx.getResources().getString(R.string.code), code);
            editor.commit ();
        }

        public static String getDeviceCode(Context ctx) {
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            return pref.getString(ctx.getResources().getString(R.string.code), null);
        }

        /**
         * Returns a stable per-install identifier: a stored value wins; otherwise one is derived,
         * saved under "uuid" and returned, so later calls give the same result until deleteAll or
         * setDeviceUUID changes it.
         */
        public static String getDeviceUUID (Context ctx){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            String uuid = pref.getString ("uuid", null);
            if (uuid != null) {
                // Parsing and reprinting checks that the stored text is a UUID and returns it in
                // canonical lowercase form; a non-UUID value stored through setDeviceUUID makes
                // fromString throw IllegalArgumentException.
                return UUID.fromString (uuid).toString ();
            } else {
                final String androidId = Settings.Secure.getString (ctx.getContentResolver (), Settings.Secure.ANDROID_ID);
                try {
                    // nameUUIDFromBytes builds a name-based (MD5, version 3) UUID, so the same
                    // ANDROID_ID always maps to the same UUID; an ANDROID_ID equal to this literal
                    // takes the telephony branch instead.
                    if (!"9774d56d682e549c".equals (androidId)) {
                        uuid = UUID.nameUUIDFromBytes (androidId.getBytes ("utf8")).toString ();
                    } else {
                        // Falls back to the telephony device id, also hashed to a name-based UUID;
                        // if that is null a random UUID is used, which stays stable only because
                        // it is persisted below.
                        final String deviceId = ((TelephonyManager) ctx.getSystemService (Context.TELEPHONY_SERVICE)).getDeviceId ();
                        uuid = deviceId != null ? UUID.nameUUIDFromBytes (deviceId.getBytes ("utf8")).toString () : UUID.randomUUID ().toString ();
                    }
                } catch (UnsupportedEncodingException e) {
                    // "utf8" is an alias of UTF-8, which every Java platform must support, so this
                    // wrapper only turns the checked exception into an unchecked one.
                    throw new RuntimeException (e);
                }
                // Storing the derived value makes the random fallback stable across calls and
                // skips the system lookups next time.
                SharedPreferences.Editor editor = pref.edit ();
                editor.putString ("uuid", uuid);
                editor.commit ();
            }
            return UUID.fromString (uuid).toString ();
        }

        /**
         * Stores the text without checking its format; getDeviceUUID parses it on the next read
         * and throws there if it is not a UUID.
         */
        public static void setDeviceUUID (Context ctx, String uuid){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            editor.putString ("uuid", uuid);
            editor.commit ();
        }

        public static String getDeviceNumber (Context ctx){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            // Returns the fixed default string when no number has been saved, never null.
            return pref.getString ("number", "+821000000000");
        }

        public static void setDeviceNumber (Context ctx, String phone){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            editor.putString ("number", phone);
            editor.commit ();
        }

        public static String getPinCode (Context ctx){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            String pin = pref.getString ("pincode", null);
            // A missing PIN is returned as an empty string, so callers test isEmpty rather than
            // null.
            if (pin == null){
                pin="";
            }
            return pin;
        }

        public static void removePinCode (Context ctx){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            // Removes only the PIN key, leaving "usepin" as it is; getPinCode then returns "".
            pref.edit ().remove ("pincode").commit ();
        }

        public static void setPinCode (Context ctx, String pin){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            editor.putString ("pincode", pin);
            editor.commit ();
        }

        public static boolean getUsePin (Context ctx){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            boolean usePin = pref.getBoolean ("usepin", false);
            // When the flag is missing or false, false is written back, so after the first call
            // the "usepin" key always exists in the file.
            if (usePin == false){
                SharedPreferences.Editor editor = pref.edit ();
                editor.putBoolean ("usepin", false);
                editor.commit ();
            }
            return usePin;
        }

        public static void setUsePin (Context ctx, boolean setPin){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            editor.putBoolean ("usepin", setPin);
            editor.commit ();
        }

        public static String getDeviceName (Context ctx){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            return pref.getString ("name", null);
        }

        public static void setDeviceName (Context ctx, String name){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            editor.putString ("name", name);
            editor.commit ();
        }

        public static String getDeviceMessage (Context ctx){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            return pref.getString ("message", null);
        }

        public static void setDeviceMessage (Context ctx, String message){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            editor.putString ("message", message);
            editor.commit ();
        }

        public static String getEnv (Context ctx, String env){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            String value = pref.getString (env, null);
            // Missing keys read as the string "0" rather than null, so a stored "0" and an absent
            // key look the same.
            if (value == null){
                value="0";
            }
            return value;
        }

        /**
         * env is used as the raw key in the shared "cache" file, so a name such as "token" or
         * "uuid" would overwrite the values kept by the other setters.
         */
        public static void setEnv (Context ctx, String env, String value){
            SharedPreferences pref = ctx.getSharedPreferences ("cache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit ();
            editor.putString (env, value);
            editor.commit ();
        }
    }

    /**
     * Names passed between components to tell the chat and talk broadcast receivers apart.
     */
    public static class QuickPreference {
        public static String CAHT_BROADCASTRECEIVER = "chat";
        public static String TALK_BROADCASTRECEIVER = "talk";
    }

    public static class Connection {
        /**
         * Base address; each endpoint constant below starts with "/" and is meant to be appended
         * to it.
         */
        public static final String CVMainDomain = "https://api.sns-wallet.example";
        public static final String USER_SYNC = "/sync";
        public static final String USER_SYNC_ALL = "/syncall";
        public static final String GET_INFO = "/getinfo";
        public static final String EDIT_INFO = "/editinfo";
        public static final String SEND_MESSAGE = "/sendmessage";
        public static final String CHECK_MESSAGE = "/checkmessage";
        public static final String ADD_GROUP = "/addgroup";
        public static final String GET_GROUP = "/getgroup";
        public static final String GET_GROUP_INFO = "/getgroupinfo";
        public static final String GET_MESSAGE = "/getmessage";
        public static final String EXIT_GROUP = "/exitgroup";
        public static final String MAKE_GROUP = "/makegroup";
        public static final String GET_PROFILE = "/getprofile";
        public static final String MAKE_GROUPS = "/makegroups";
        public static final String GET_IMAGE = "/getimage";

        public static final String REGISTER_WALLET = "/register";
        public static final String RESTORE_WALLET = "/restore";
        public static final String GET_ADDRESS = "/getaddress";
        /**
         * Unlike the other paths this one ends in "/", so a caller appends an identifier directly
         * after it.
         */
        public static final String GET_HISTORY = "/gethistory/";
        public static final String GET_BALANCE = "/getbalance";
        public static final String SEND_COIN   = "/sendcoin";
        public static final String SEND_SMS   = "/sendsms";
        public static final String DESTROY_WALLET = "/destroy";
        public static final String SEND_MOBILE_COIN = "/sendmobilecoin";
    }

    /**
     * Key and value strings shared between screens to say whether a cancel button is shown.
     */
    public static class CancelBtnStatus {

        public static String STATUS_CANCEL_BTN = "statusCancelBtn";
        public static String INVISIBLE_CANCEL_BTN = "invisibleCancelBtn";
        public static String VISIBLE_CANCEL_BTN = "visibleCancelBtn";

    }

    /**
     * Key and step values shared between screens to track the passcode-setting flow.
     */
    public static class SettingPasscodeStatus {

        public static String STATUS ="status";
        public static String isFirst ="isFirst";
        public static String isSecond ="isSecond";
        public static String isChecked ="isChecked";
        public static String isCanceled ="isCanceled";

    }

    public static class Thread {
        /**
         * Numeric codes for Volley failure kinds; error() maps 5 through 10 to string resources,
         * while UNKNOWN_ERROR has no case and yields null.
         */
        public static class Error {
            public static final int UNKNOWN_ERROR = 0;
            public static final int TIME_OUT_ERROR = 5;
            public static final int NO_CONNECTION_ERROR = 6;
            public static final int AUTH_FAILURE_ERROR = 7;
            public static final int SERVER_ERROR = 8;
            public static final int NETWORK_ERROR = 9;
            public static final int PARSE_ERROR = 10;
            /**
             * One static toast slot shared by every caller in the process.
             */
            public static Toast mToast;

            /**
             * 에러 메세지 호출함수
             *
             * @param ctx     콘텍스트
             * @param message 에러 종류
             */
            public static void errorToast(Context ctx, VolleyError message) {
                // Created on the first call with that call's context and then kept for later
                // calls.
                if (mToast == null) {
                    mToast = new Toast(ctx);
                }
                String result = null;
                // Each known Volley error type is mapped to its code and then to localized text;
                // all branches print the stack trace.
                if (message instanceof TimeoutError) {
                    result = error(ctx, Error.TIME_OUT_ERROR);
                    message.printStackTrace();
                } else if (message instanceof NoConnectionError) {
                    result = error(ctx, Error.NO_CONNECTION_ERROR);
                    message.printStackTrace();
                } else if (message instanceof AuthFailureError) {
                    result = error(ctx, Error.AUTH_FAILURE_ERROR);
                    message.printStackTrace();
                } else if (message instanceof ServerError) {
                    result = error(ctx, Error.SERVER_ERROR);
                    message.printStackTrace();
                } else if (message instanceof NetworkError) {
                    result = error(ctx, Error.NETWORK_ERROR);
                    message.printStackTrace();
                } else if (message instanceof ParseError) {
                    result = error(ctx, Error.PARSE_ERROR);
                    message.printStackTrace();
                }else{
                    message.printStackTrace();
                }
                // Server errors get their text resolved but never shown, so the caller must handle
                // them with its own message.
                if (!TextUtils.isEmpty(result) && !(message instanceof ServerError)) {
                    mToast.makeText(ctx,result,Toast.LENGTH_SHORT).show();
                }
            }

            /**
             * 에러메세지 텍스트 지정 함수
             *
             * @return 에러 메세지(string)
             */
            public static String error(Context ctx, int error) {
                String result = null;
                // Maps a code to its string resource; a code with no case, such as UNKNOWN_ERROR,
                // leaves result null.
                switch (error) {
                    case TIME_OUT_ERROR: {
                        result = ctx.getString(R.string.error_time_out);
                    }
                    break;
                    case NO_CONNECTION_ERROR: {
                        result = ctx.getString(R.string.error_not_connect_internet);
                    }
                    break;
                    case AUTH_FAILURE_ERROR: {
                        result = ctx.getString(R.string.error_auth_failure);
                    }
                    break;
                    case SERVER_ERROR: {
                        result = ctx.getString(R.string.error_server);
                    }
                    break;
                    case NETWORK_ERROR: {
                        result = ctx.getString(R.string.error_network);
                    }
                    break;
                    case PARSE_ERROR: {
                        result = ctx.getString(R.string.error_parse);
                    }
                    break;
                }
                if (TextUtils.isEmpty(result)) {
                    mToast.makeText(ctx,result,Toast.LENGTH_SHORT).show();
                }

                // Returns the localized text, or null for codes the switch does not handle.
                return result;
            }
        }
    }

    public static class SSL {

        /**
         * Builds a TLS context and installs its socket factory as the process-wide default for
         * every later HttpsURLConnection.
         */
        private static void trustAllHosts() {
            // Install the platform's default trust managers
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Passing null key managers and null trust managers makes the context use the
                // platform defaults, so certificate checks stay as the system sets them.
                sc.init(null, null, new SecureRandom());
                HttpsURLConnection
                        .setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Each call passes the check to whatever default hostname verifier HttpsURLConnection
         * holds at that moment, so this verifier accepts exactly what the default accepts.
         */
        final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };

        /**
         * Opens but does not connect: the caller still sets the request method, headers and body,
         * and the connection is made on first use of getOutputStream, getInputStream or connect.
         * Timeouts are in milliseconds, and 0 means wait without limit.
         */
        public static HttpsURLConnection postHttps(String url, int connectTimeout, int readTimeout) {

            HttpsURLConnection https = null;
            try {
                URL apiURL = new URL(url);
                // The cast requires an https URL; an http URL yields a plain HttpURLConnection and
                // throws ClassCastException, which the catches below do not handle.
                https = (HttpsURLConnection) apiURL.openConnection();
                https.setConnectTimeout(connectTimeout);
                https.setReadTimeout(readTimeout);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns null when the URL is malformed or opening fails, so callers must check
            // before use.
            return https;
        }

    }

    public static class Number {
        /**
         * Each row holds the ISO two-letter country code, the dialing code without "+", the
         * English name and the Korean name, in that order; lookups below key on the first column.
         */
        public static final String[][] CODE_NUMBER = {
                {"AF", "93", "AFGHANISTAN", "아프가니스탄"},
                {"AX", "353", "ALAND ISLANDS", "올란드제도"},
                {"AL", "355", "ALBANIA", "알바니아"},
                {"DZ", "213", "ALGERIA", "알제리아"},
                {"AS", "685", "AMERICAN SAMOA", "서사모아"},
                {"AD", "376", "ANDORRA", "안도라"},
                {"AO", "244", "ANGOLA", "앙골라"},
                {"AI", "1264", "ANGUILLA", "앵길라"},
                {"AQ", "672", "ANTARCTICA", "남극대륙"},
                {"AG", "1268", "ANTIGUA AND BARBUDA", "엔티가바부다"},
                {"AR", "54", "ARGENTINA", "아르헨티나"},
                {"AM", "374", "ARMENIA", "아르메니아"},
                {"AW", "297", "ARUBA", "아루바"},
                {"AU", "61", "AUSTRALIA", "호주"},
                {"AT", "43", "AUSTRIA", "오스트리아"},
                {"AZ", "994", "AZERBAIJAN", "아제르바이잔"},
                {"BS", "1242", "BAHAMAS", "바하마제도"},
                {"BH", "973", "BAHRAIN", "바레인"},
                {"BD", "880", "BANGLADESH", "방글라데시"},
                {"BB", "1246", "BARBADOS", "바베이도스"},
                {"BY", "375", "BELARUS", "벨라루스"},
                {"BE", "32", "BELGIUM", "벨기에"},
                {"BZ", "501", "BELIZE", "벨리즈"},
                {"BJ", "229", "BENIN", "베냉"},
                {"BM", "1441", "BERMUDA", "버뮤다"},
                {"BT", "975", "BHUTAN", "부탄"},
                {"BO", "591", "BOLIVIA", "볼리비아"},
                {"BA", "387", "BOSINIA AND HERZEGOVINA", "보즈니아 헤르체코비나"},
                {"BW", "267", "BOTSWANA", "보츠와나"},
                {"BV", "47", "BOUVET ISLAND", "부베 섬 (노르웨이령)"},
                {"BR", "55", "BRAZIL", "브라질"},
                {"IO", "246", "BRITISH INDIAN OCEAN TERRIRORY", "인디언특별보호구"},
                {"BN", "673", "BRUNEI DARUSSALAM", "브루나이"},
                {"BG", "359", "BULGARIA", "불가리아"},
                {"BF", "226", "BURKINA FASO", "부르키나파소"},
                {"BI", "257", "BURUNDI", "부룬디"},
                {"KH", "855", "CAMBODIA", "캄보디아"},
                {"CM", "237", "CAMEROON", "카메룬"},
                {"CA", "1", "CANADA", "캐나다"},
                {"CV", "238", "CAPE VERDE", "카보베르데"},
                {"KY", "1345", "CAYMAN ISLAND", "케이만제도"},
                {"CF", "236", "CENTRAL AFRICAN REPUBLIC", "중앙아프리카공화국"},
                {"TD", "235", "CHAD", "차드"},
                {"CL", "56", "CHILE", "칠레"},
                {"CN", "86", "CHINA", "중국"},
                {"CX", "6191", "CHRISMAS ISLAND", "크리스마스섬"},
                {"CC", "61691", "COCOS(KELLING) ISLANDS", "코코스제도"},
                {"CO", "57", "COLOMBIA", "콜롬비아"},
                {"KM", "269", "COMOROS", "코모로"},
                {"CG", "242", "CONGO", "콩고"},
                {"CD", "243", "CONGO, THE DEMOCRATIC REPUBLIC OF THE", "콩고민주공화국"},
                {"CK", "682", "COOK ISLANDS", "쿡크제도"},
                {"CR", "506", "COSTA RICA", "코스타리카"},
                {"CI", "225", "COTE D'IVOIRE", "코르디부아르"},
                {"HR", "385", "CROATIA", "크로아티아"},
                {"CU", "53", "CUBA", "쿠바"},
                {"CY", "357", "CYPRUS", "사이프러스"},
                {"CZ", "420", "CZECH REPUBLIC", "체코"},
                {"DK", "45", "DENMARK", "덴마크"},
                {"DJ", "253", "DJIBOUTI", "지부티"},
                {"DM", "1809", "DOMINICA", "도미니카"},
                {"DO", "1809", "DOMINICA REPUBLIC", "도미니카 공화국"},
                {"EC", "593", "ECUAADOR", "에콰도르"},
                {"EG", "20", "EGYPT", "이집트"},
                {"SV", "503", "EL SALVADOR", "엘살바도르"},
                {"GQ", "240", "EQUATORIAL GUINEA", "적도 기니"},
                {"ER", "291", "ERITREA", "에리트레아"},
                {"EE", "372", "ESTONIA", "에스토니아"},
                {"ET", "251", "ETHIOPIA", "에티오피아"},
                {"FK", "500", "FALKLAND ISLANDS (MALVINAS)", "포클랜드제도"},
                {"FO", "298", "FAROE ISLANDS", "페로제도"},
                {"FJ", "679", "FIJI", "피지"},
                {"FI", "358", "FINLAND", "핀란드"},
                {"FR", "33", "FRANCE", "프랑스"},
                {"GF", "594", "FRENCH GUIANA", "프랑스령 기아나"},
                {"PF", "685", "FRENCHPOYNESIA", "폴리네시아 (프랑스령)"},
                {"TF", "672", "FRENCH SOUTHERN TERRITORIES", "남극지역 (프랑스령)"},
                {"GA", "241", "GABON", "가봉"},
                {"GM", "220", "GAMBIA", "감비아"},
                {"GE", "995", "GEORGIA", "그루지아"},
                {"DE", "49", "GERMANY", "독일"},
                {"GH", "233", "GHANA", "가나"},
                {"GI", "350", "GIBRALTAR", "지브롤터"},
                {"GR", "30", "GREECE", "그리스"},
                {"GL", "299", "GREENLAND", "그린란드"},
                {"GD", "1473", "GRENADA", "그레나다"},
                {"GP", "590", "GUADELOUPE", "과들루프섬"},
                {"GU", "1671", "GUAM", "괌"},
                {"GT", "502", "GUATEMALA", "과테말라"},
                {"GG", "44", "GUERNSEY", "건지 (영국령)"},
                {"GN", "224", "GUINEA", "기니"},
                {"GW", "245", "GUINEA-BISSAU", "기니비사우"},
                {"GY", "594", "GUYANA", "가이아나"},
                {"HT", "509", "HAITI", "아이티"},
                {"HM", "0", "HEARD ISLAND AND MCDONALD ISLAND", "허드 맥도널드제도 (호주령)"},
                {"VA", "681", "HOLY SEE(VATICAN CITY STATE)", "바티간시국"},
                {"HN", "504", "HONDURAS", "온두라스"},
                {"HK", "852", "HONG KONG", "홍콩"},
                {"HU", "36", "HUNGARY", "헝가리"},
                {"IS", "354", "ICELAND", "아이슬란드"},
                {"IN", "91", "INDIA", "인도"},
                {"ID", "62", "INDONESIA", "인도네시아"},
                {"IR", "98", "IRAN, ISLAMIC REPUBLIC OF", "이란"},
                {"IQ", "964", "IRAQ", "이라크"},
                {"IE", "353", "IRELAND", "아일랜드"},
                {"IM", "44", "ISLE OF MAN", "맨섬"},
                {"IL", "972", "ISRAEL", "이스라엘"},
                {"IT", "39", "ITERY", "이탈리아"},
                {"JM", "1876", "JAMAICA", "자메이카"},
                {"JP", "81", "JAPAN", "일본"},
                {"JE", "44", "JERSEY", "저지"},
                {"JO", "962", "JORDAN", "요르단"},
                {"KZ", "73", "KAZAKHSTAN", "카자흐스탄"},
                {"KE", "254", "KENYA", "케냐"},
                {"KI", "686", "KIRIBATI", "키리바티"},
                {"KP", "85", "KOREA, DEMOCRATIC PEOPLE'S REPUBLIC OF", "북한"},
                {"KR", "82", "KOREA, REPUBLIC OF", "대한민국"},
                {"KW", "965", "KUWAIT", "쿠웨이트"},
                {"KG", "992", "KYRGYZSTAN", "키리지스탄"},
                {"LA", "856", "LAO PEOPLE'S DEMOCRATIC REPUBLIC", "라오스"},
                {"LV", "371", "LATVIA", "라트비아"},
                {"LB", "961", "LEBANON", "레바논"},
                {"LS", "266", "LESOTHO", "레소토"},
                {"LR", "231", "LIBERIA", "라이베리아"},
                {"LY", "218", "LIBYAN ARAB JAMAHIRIYA", "리비아사회주의인민아랍국"},
                {"LI", "423", "LIECHTENSTEIN", "리히텐슈타인"},
                {"LT", "370", "LITHUANIA", "리투아니아"},
                {"LU", "352", "LUXEMBOURG", "룩셈부르크"},
                {"MO", "853", "MACAO", "마카오"},
                {"MK", "389", "MACEDONIA, THE FORMER YUGOSLAV REPUBLIC OF", "마케도니아"},
                {"MG", "261", "MADAGASCAR", "마다가스카르"},
                {"MW", "265", "MALAWI", "말라위"},
                {"MY", "60", "MALAYSIA", "말레이시아"},
                {"MV", "960", "MALDIVES", "몰디브"},
                {"ML", "223", "MALI", "말리"},
                {"MT", "356", "MALTA", "몰타"},
                {"MH", "692", "MARSHALL ISLANDS", "마샬제도"},
                {"MQ", "59687", "MARTINQUE", "말티니크"},
                {"MR", "222", "MAURITANIA", "모리타니아"},
                {"MU", "230", "MAURITIUS", "모리셔스"},
                {"YT", "269", "MAYOTTE", "마요트"},
                {"MX", "52", "MEXICO", "멕시코"},
                {"FM", "691", "MICRONESIA, FEDERATED STATE OF", "미크로네시아 연방수도"},
                {"MD", "373", "MOLDOVA", "몰도바"},
                {"MC", "377", "MONACO", "모나코"},
                {"MN", "976", "MONGOLIA", "몽골"},
                {"ME", "382", "MONTENEGRO", "몬테네그로"},
                {"MS", "1664", "MONTSERRAT", "몬트세라트섬"},
                {"MA", "212", "MOROCCO", "모로코"},
                {"MZ", "258", "MOZAMBIQUE", "모잠비크"},
                {"MM", "95", "MYANMAR", "미얀마"},
                {"NA", "264", "NAMIBIA", "나미비아"},
                {"NR", "674", "NAURU", "나우루"},
                {"NP", "977", "NEPAL", "네팔"},
                {"NL", "31", "NETHELANDS", "네덜란드"},
                {"AN", "599", "NETHELANDS ANTILLES", "네덜란드령 안틸레스"},
                {"NC", "687", "NEW CALEDONIA", "뉴칼레도니아"},
                {"NZ", "64", "NEW ZEALAND", "뉴질랜드"},
                {"NI", "505", "NICARAGUA", "니카라과"},
                {"NE", "227", "NIGER", "니제르"},
                {"NG", "234", "NIGERIA", "나이지리아"},
                {"NU", "683", "NIUE", "니우에"},
                {"NF", "672", "NORFOLK ISLAND", "노르폭섬"},
                {"MP", "1670", "NORTHERN MARIANA ISLANDS", "북마리아나제도"},
                {"NO", "47", "NORWAY", "노르웨이"},
                {"OM", "968", "OMAN", "오만"},
                {"PK", "92", "PAKISTAN", "파키스탄"},
                {"PW", "680", "PALAU", "팔라우"},
                {"PS", "970", "PALESTINIAN TERRIROTY, OCCUPIED", "팔레스타인"},
                {"PA", "507", "PANAMA", "파나마"},
                {"PG", "675", "PAPUA NEW GUINEA", "파푸아 뉴기니"},
                {"PY", "595", "PARAGUAY", "파라과이"},
                {"PE", "51", "PERU", "페루"},
                {"PH", "63", "PHLIPPINES", "필리핀"},
                {"PN", "0", "PITCAIRN", "핏케언섬"},
                {"PL", "48", "POLAND", "폴란드"},
                {"PT", "351", "PORTUGAL", "포르투갈"},
                {"PR", "1787", "PUERTO RICO", "푸에르토리코"},
                {"QA", "974", "QATAR", "카타르"},
                {"RE", "262", "REUNION", "레위니옹제도 (프랑즈령)"},
                {"RO", "40", "ROMANIA", "루마니아"},
                {"RU", "7", "RUSSIAN FEDERATION", "러시아"},
                {"RW", "250", "RWANDA", "르완다"},
                {"BL", "97133", "SAINT BARTHELEMY", "세인트 바셀레미 (프랑스령)"},
                {"SH", "290", "SAINT HELENA", "세인트헬레나"},
                {"KN", "1869", "SAINT KITTS AND NEVIS", "세인트키츠네비스"},
                {"LC", "1758", "SAINT LUCIA", "세인트 루시아"},
                {"MF", "590", "SAINT MARTIN", "세인트 마틴"},
                {"PM", "508", "SAINT PIRRE AND MIQUELON", "생피에르미클롱"},
                {"VC", "1784", "SAINT VINCENT AND THE GRENADINES", "빈센트"},
                {"WS", "685", "SAMOA", "서사모아"},
                {"SM", "378", "SAN MARINO", "산마리노"},
                {"ST", "239", "SAO TOME AND PRINCIPE", "상투메프린시페"},
                {"SA", "966", "SAUDI ARABIA", "사우디 아라비아"},
                {"SN", "221", "SENEGAL", "세네갈"},
                {"RS", "381", "SERBIA", "세르비아"},
                {"SC", "248", "SEYCHELLES", "세이셸"},
                {"SL", "232", "SIERRA LEONE", "씨에라리온"},
                {"SG", "65", "SINGAPORE", "싱가폴"},
                {"SK", "421", "SLOVAKIA", "슬로바키아"},
                {"SI", "386", "SLOVENIA", "슬로베니아"},
                {"SB", "677", "SOLOMON ISLANDS", "솔로몬 제도"},
                {"SO", "252", "SOMALIA", "소말리아"},
                {"ZA", "27", "SOUTH AFRICA", "남아프리카"},
                {"GS", "44", "SOUTH GEORGIA AND THE SOURTH SANDWICH ISLANDS", "사우스조지아 사우스센드위치제도 (영국령)"},
                {"ES", "34", "SPAIN", "스페인"},
                {"LK", "94", "SRI LANKA", "스리랑카"},
                {"SD", "249", "SUDAN", "수단"},
                {"SR", "597", "SURINAME", "수리남"},
                {"SJ", "47", "SVALBARD AND JAN MAYEN", "스발바르 얀 마옌"},
                {"SZ", "268", "SWAZILAND", "스와질렌드"},
                {"SE", "46", "SWEDEN", "스웨덴"},
                {"CH", "41", "SWITZERLAND", "스위스"},
                {"SY", "963", "SIRIAN ARAB REPUBLIC", "시리아"},
                {"TW", "886", "TAIWAN, PROVINCE OF CHINA", "대만"},
                {"TJ", "992", "TAJKISTAN", "타지키스탄"},
                {"TZ", "255", "TANZANIA, UNITED REPUBLIC OF", "탄자니아 공화국"},
                {"TH", "66", "THAILAND", "태국"},
                {"TL", "670", "TIMOR-LESTE", "동티모르"},
                {"TG", "228", "TOGO", "토고"},
                {"TK", "690", "TOKELAU", "토켈라우"},
                {"TO", "676", "TONGA", "통가"},
                {"TT", "1868", "TRINIDAD AND TOBAGO", "트리니다드 토바고"},
                {"TN", "216", "TUNISIA", "튀니지"},
                {"TR", "90", "TURKEY", "터키"},
                {"TM", "993", "TURKMENISTAN", "투르크메니스탄"},
                {"TC", "1649", "TURKS AND CAICOS ISLANDS", "턱스케이코스제도"},
                {"TV", "688", "TUVALU", "투발루"},
                {"UG", "256", "UGANDA", "우간다"},
                {"UA", "380", "UKRAINE", "우크라이나"},
                {"AE", "971", "UNITED ARAB EMIRATES", "아랍에미리트"},
                {"GB", "44", "UNITED KINGDOM", "영국"},
                {"US", "1", "UNITED STATES", "미국"},
                {"UM", "0", "UNITED STATES MINOR OUTLYING ISLANDS", "미국령 군소제도"},
                {"UY", "598", "URUGUAY", "우루과이"},
                {"UZ", "998", "UZBEKISTAN", "우즈베키스탄"},
                {"VU", "678", "VANUATU", "바누아투"},
                {"VE", "58", "VENEZUELA", "베네수엘라"},
                {"VN", "84", "VIET NAM", "베트남"},
                {"VG", "1284", "VIRGIN ISLANDS, BRITISH", "버진 아일랜드 (영국령)"},
                {"VI", "1340", "VIRGIN ISLANDS, U.S", "버진 아일랜드 (미국령)"},
                {"WF", "212", "WESTERN SAHARA", "서사하라 (모로코령)"},
                {"EH", "0", "EASTERN SAHARA", "동사하라"},
                {"YE", "967", "YEMEN", "예멘"},
                {"ZM", "260", "ZAMBIA", "잠비아"},
                {"ZW", "263", "ZIMBABWE", "잠바브웨"},};

        /**
         * Scans rows in order and returns the dialing code of the first row whose ISO code matches
         * exactly, e.g. "KR" gives "82"; an unknown code gives "".
         */
        public static String getContryPhoneNumber(String SIMCode) {
            String countryCode = "";
            for (int i = 0; i < CODE_NUMBER.length; i++) {
                // SIMCode is the receiver of equals here, so a null SIMCode throws
                // NullPointerException; the name lookups below put the row value first and return
                // "" for null.
                if(SIMCode.equals(CODE_NUMBER[i][0])) {
                    countryCode = CODE_NUMBER[i][1];
                    break;
                }
            }
            return countryCode;
        }

        public static String getKoreanContryName(String SIMCode){
            String koreanName="";
            for (int i = 0; i < CODE_NUMBER.length; i++) {
                if(CODE_NUMBER[i][0].equals(SIMCode)){
                    // The guard returns "" for a row with only three columns instead of indexing
                    // past its end.
                    if(CODE_NUMBER[i].length > 3) {
                        koreanName = CODE_NUMBER[i][3];
                    }
                    break;
                }
            }
            return koreanName;
        }

        public static String getEnglishContryName(String SIMCode) {
            String englishName="";
            for (int i = 0; i < CODE_NUMBER.length; i++) {
                // Matching is case-sensitive, so "kr" finds nothing and the result is "".
                if(CODE_NUMBER[i][0].equals(SIMCode)) {
                    englishName = CODE_NUMBER[i][2];
                    break;
                }
            }
            return englishName;
        }

        /**
         * Turns a local number into international form: numbers starting with "+" pass through
         * unchanged; otherwise the first character is dropped and "+" plus the country dialing
         * code is prefixed.
         */
        public static String insertCountryNumber(String rawNumber, String SIMCode) {
            String number="";
            // rawNumber must be non-null and non-empty; substring(0,1) on "" throws
            // StringIndexOutOfBoundsException.
            if(!rawNumber.substring(0,1).equals("+")){
                // For "01012345678" with "KR": the dialing code "82" replaces the leading "0",
                // giving "+821012345678". An unknown SIMCode gives "+" followed by the rest, e.g.
                // "+1012345678".
                number = "+" + getContryPhoneNumber(SIMCode) + rawNumber.substring(1);
            } else {
                number = rawNumber;
            }
            return number;
        }
    }
}
