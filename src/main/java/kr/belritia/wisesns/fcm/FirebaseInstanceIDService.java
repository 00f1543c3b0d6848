/*
 * On a refreshed Firebase instance token, passes the application context to
 * FirebaseSingleton.updateToken, which sends the new token to the server.
 */
package kr.belritia.wisesns.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        sendRegistrationToserver();
    }

    private void sendRegistrationToserver() {
        FirebaseSingleton.getInstance().updateToken(getApplicationContext());
    }
}
