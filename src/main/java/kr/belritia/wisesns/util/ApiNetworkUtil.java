/*
 * Sends a JSON POST request through a shared Volley request queue and delivers the result either
 * as a Handler Message or to a caller-supplied listener pair. The nested Builder collects the
 * context, URL, string parameters and one delivery route, and build() copies them into an
 * immutable configuration whose mode is fixed at construction. start() then dispatches on that
 * mode. In handler mode, success arrives as what = 1 with the body under the Bundle key "json",
 * and each failure arrives as one of the Util.Thread.Error codes. Both modes disable caching and
 * use a 4000 ms timeout with Volley's default retry count and backoff.
 */
package kr.belritia.wisesns.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import kr.belritia.wisesns.RequestQueueSingleton;

import org.json.JSONObject;

public class ApiNetworkUtil {

    /**
     * Set only in listener mode; both stay null when a Handler was given.
     */
    private Response.Listener<JSONObject> _response;
    private Response.ErrorListener _errResponse;

    private final Context _ctx;
    private final String _url;
    private final Map<String, String> _paramMap;

    /**
     * Set only in handler mode; it receives exactly one Message per request.
     */
    private Handler _handler;

    /**
     * Decided once in the constructor and never changed, so every start() call on an instance uses
     * the same delivery route.
     */
    private STATE BUILD_STATE;

    private ApiNetworkUtil(Builder builder) {

        _ctx = builder.getCtx();
        _url = builder.getUrl();
        _paramMap = builder.getParamMap();

        // The Handler takes precedence: if both handler() and listener() were called on the
        // Builder, the listeners are ignored.
        if( builder.isExistHandler() ) {
            BUILD_STATE = STATE.BUILD_WITH_HANDLER;
            _handler = builder._handler;
        }
        else {
            BUILD_STATE = STATE.BUILD_WITH_LISTENER;
            _response = builder.getResponse();
            _errResponse = builder.getErrResponse();
        }

    }

    /**
     * Each call builds and enqueues a fresh request, so calling it twice sends the POST twice.
     */
    public void start() {

        switch( BUILD_STATE ) {
            case BUILD_WITH_HANDLER :
                startWithHandler();
                break;
            case BUILD_WITH_LISTENER :
                startWithListener();
                break;
        }
    }

    private void startWithHandler() {
        // One Message is created per request and filled by whichever callback fires; Volley
        // delivers either a response or an error for a request, so it is sent once.
        final Message message = Message.obtain();

        // The string parameter map becomes the JSON request body, with every value sent as a JSON
        // string.
        JSONObject params = new JSONObject(_paramMap);
        JsonObjectRequest request = new JsonObjectRequest( Request.Method.POST, _url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Logged only when ChatcoinApplication.DEBUG is on, because LogUtil.e is
                        // gated by that flag.
                        LogUtil.e(response.toString());

                        // data
                        Bundle json = new Bundle();
                        // The body is passed as text, so the receiving handler must parse it back
                        // into JSON itself.
                        json.putString("json", response.toString());
                        message.setData(json);

                        // msg.what = 1 -> no error
                        message.what = 1;
                        // The Message is processed on the thread of the Handler's Looper, not on
                        // the thread that ran this callback.
                        _handler.sendMessage(message);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Order matters: NoConnectionError is a subclass of NetworkError, so it
                        // must be tested first or it would be reported as NETWORK_ERROR.
                        if ( error instanceof TimeoutError ) {
                            message.what = Util.Thread.Error.TIME_OUT_ERROR;
                            error.printStackTrace();
                        }
                        else if ( error instanceof NoConnectionError ) {
                            message.what = Util.Thread.Error.NO_CONNECTION_ERROR;
                            error.printStackTrace();
                        }
                        else if ( error instanceof AuthFailureError ) {
                            message.what = Util.Thread.Error.AUTH_FAILURE_ERROR;
                            error.printStackTrace();
                        }
                        else if ( error instanceof ServerError ) {
                            message.what = Util.Thread.Error.SERVER_ERROR;
                            error.printStackTrace();
                        }
                        else if ( error instanceof NetworkError ) {
                            message.what = Util.Thread.Error.NETWORK_ERROR;
                            error.printStackTrace();
                        }
                        else if ( error instanceof ParseError ) {
                            message.what = Util.Thread.Error.PARSE_ERROR;
                            error.printStackTrace();
                        }
                        else {
                            // Any VolleyError subclass not matched above ends up here.
                            message.what = Util.Thread.Error.UNKNOWN_ERROR;
                            error.printStackTrace();
                        }

                        // Error messages carry only the code in what, with no data Bundle
                        // attached.
                        _handler.sendMessage(message);
                    }
                }
        );

        // With caching off, every start() reaches the server, even for an identical URL and body.
        request.setShouldCache(false);
        // The initial timeout is 4000 ms, and each retry enlarges the timeout by the default
        // backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                        4000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueueSingleton.Instance.addToRequestQueue(_ctx, request);

    }

    private void startWithListener() {
        JSONObject params = new JSONObject(_paramMap);
        // The caller's listeners are handed directly to Volley, which invokes them itself with no
        // logging or error classification.
        JsonObjectRequest request = new JsonObjectRequest( Request.Method.POST, _url, params, _response, _errResponse);

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                4000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueueSingleton.Instance.addToRequestQueue(_ctx, request);
    }

    enum STATE {
        BUILD_WITH_HANDLER, BUILD_WITH_LISTENER
    }

    /**
     * Only the Context is required up front, and build() performs no checks on the other fields.
     * The delivery mode depends solely on whether handler() was ever called.
     */
    public static class Builder {

        public Builder(Context ctx) {
            _ctx = ctx;
        }

        private final Context _ctx;
        private String _url;
        /**
         * Stays null unless param() is called.
         */
        private Map<String, String> _paramMap = null;

        private Handler _handler;

        private Response.Listener _response;
        private Response.ErrorListener _errResponse;

        /**
         * Becomes true on any call to handler(), including handler(null), and is never reset.
         */
        private boolean isExistHandler = false;

        public Builder url(String url) {
            _url = url;
            return this;
        }

        public Builder param(Map<String, String> param) {
            _paramMap = param;
            return this;
        }

        public Builder handler(Handler handler) {
            _handler = handler;
            isExistHandler = true;
            return this;
        }

        /**
         * Stores both listeners, but they take effect only if handler() is never called on this
         * Builder.
         */
        public Builder listener(Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
            _response = listener;
            _errResponse = errorListener;

            return this;
        }

        public ApiNetworkUtil build() {

            return new ApiNetworkUtil(this);
        }

        // region Getters
        public Context getCtx() {
            return _ctx;
        }

        public String getUrl() {
            return _url;
        }

        public Map<String, String> getParamMap() {
            return _paramMap;
        }

        public Handler getHandler() {
            return _handler;
        }

        public boolean isExistHandler() {
            return isExistHandler;
        }

        public Response.ErrorListener getErrResponse() {
            return _errResponse;
        }

        /**
         * Returns the raw Listener type, which the constructor assigns to the typed
         * Listener<JSONObject> field.
         */
        public Response.Listener getResponse() {
            return _response;
        }
        // endregion
    }
}
