/*
 * Holds app-wide push state: the id of the group shown on screen, which the messaging service
 * reads, and the sync of the device token. updateToken stores the context, the UUID with dashes
 * turned into underscores and the phone number in fields, then posts them to the sync endpoint.
 * The reply reaches mGetinfo on the main looper, which takes the name and status from it and sends
 * them with the current FCM token to editinfo. mGetinfo reads the fields that updateToken set, so
 * a later updateToken call replaces what a pending reply will use.
 */
package kr.belritia.wisesns.fcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import kr.belritia.wisesns.util.ApiNetworkUtil;
import kr.belritia.wisesns.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseSingleton {
    /**
     * Group value meaning no group. It equals CURRENT_GROUP's initial value, so while no group is
     * set, a message carrying -1 counts as the open group.
     */
    public static int DESTROY = -1;
    private static FirebaseSingleton ourInstance = new FirebaseSingleton();
    /**
     * Static, so every caller reads the same current group; it stays -1 until setCurrentGroup is
     * called.
     */
    private static int CURRENT_GROUP = -1;
    private Context mCtx;
    private String mUUID;
    private String mMobile;
    public static FirebaseSingleton getInstance() {
        return ourInstance;
    }

    public void setCurrentGroup(int key){
        CURRENT_GROUP = key;
    }

    public int getCurrentGroup(){
        return CURRENT_GROUP;
    }

    public void updateToken(Context ctx){
        mCtx = ctx;
        mUUID = Util.Device.getDeviceUUID(mCtx).replaceAll("-","_");
        mMobile = Util.Device.getDeviceNumber(mCtx);

        Map<String,String> map = new HashMap<>();
        map.put("uuid",mUUID);
        map.put("mobile",mMobile);
        // The own number is sent as target_mobile, so sync is asked about this same user, whose
        // name and status the handler reuses.
        map.put("target_mobile",mMobile);
        new ApiNetworkUtil.Builder(mCtx)
                .url("https://api.chatbox.example/sync")
                .param(map)
                .handler(mGetinfo)
                .build()
                .start();
    }

    private Handler mGetinfo=new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                // A message with what 0 is ignored; only what 1 carries a "json" string in its
                // data bundle.
                case 0:
                    break;
                case 1:
                    try {
                        JSONObject json = new JSONObject(msg.getData().getString("json"));
                        if(json.getBoolean("success")) {
                            json = json.getJSONObject("message");
                            String device = FirebaseInstanceId.getInstance().getToken();
                            // name and status are taken from the sync reply, so editinfo sends
                            // back the values sync returned, together with the new device token.
                            String name = json.getString("name");
                            String status = json.getString("message");
                            String url = "https://api.chatbox.example/editinfo";
                            Map<String,String> map = new HashMap<>();
                            map.put("uuid",mUUID);
                            map.put("mobile",Util.Device.getDeviceNumber(mCtx));
                            map.put("device",device);
                            map.put("name",name);
                            map.put("status",status);
                            new ApiNetworkUtil.Builder(mCtx)
                                    .url(url)
                                    .param(map)
                                    .listener(new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // optBoolean gives false when success is missing or
                                            // not a boolean, so such replies leave the stored
                                            // token as it was.
                                            if(response.optBoolean("success"))
                                                Util.Device.setDeviceToken(mCtx,device);
                                        }
                                    },new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                        }
                                    })
                                    .build()
                                    .start();
                            // The token is stored locally only once the server has accepted it.
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private FirebaseSingleton() {}
}
