/*
 * Checks push handling under Robolectric. The backend replacement logs each push it would send,
 * and push() replays the last one for a number into the app's messaging service as FCM would.
 * Tests then look at the notification manager, the badge count and the screens. Each test gets a
 * new ANDROID_ID and a default notification sound the shadow media player can prepare. Room tests
 * start from TalkTest.Room; the others register with Drive.registered and a new Drive.Peer. Token
 * tests clear the Firebase instance-id preferences to force a new token and follow the /sync and
 * /editinfo lines in the backend log.
 */
package kr.belritia.wisesns;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Iterator;
import java.util.List;

import kr.belritia.wisesns.fcm.FirebaseInstanceIDService;
import kr.belritia.wisesns.fcm.FirebaseMessagingService;
import kr.belritia.wisesns.fcm.FirebaseSingleton;
import kr.belritia.wisesns.talk.TalkActivity;
import kr.belritia.wisesns.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read through its shadow to see which notifications the service posted.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void closeWindows() {
        Drive.closeWindows();
    }

    /** A device with a default notification sound the app can play. */
    @Before
    public void device() {
        Drive.device(app, "push-" + System.nanoTime());
        // Stores the URI as the default sound and gives the shadow media player a 1000 ms clip
        // with no preparation delay for it, so playing the sound does not fail.
        Uri sound = Uri.parse("content://media/internal/audio/media/1");
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, sound.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void messageForTheOpenRoomRefreshesItWithoutNotifying() {
        TalkTest.Room room = new TalkTest.Room(app);
        room.peer.call("sendmessage", "group", room.group, "message", "Are you there?");
        push(Util.Device.getDeviceNumber(app));
        assertTrue(Drive.until(() -> Drive.texts(room.talk.get()).contains("Are you there?")));
        // The message is for the room already on screen, so the asserts expect the room to refresh
        // and no notification to be posted.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void messageForAnotherRoomNotifiesAndItsTapOpensThatRoom() {
        TalkTest.Room room = new TalkTest.Room(app);
        String mobile = Util.Device.getDeviceNumber(app);
        // makegroups answers with the new room's group in "message", giving a second room besides
        // the open one.
        String other = room.peer.call("makegroups", "target_mobiles", mobile).optString("message");
        room.peer.call("sendmessage", "group", other, "message", "In the other room");
        push(mobile);
        Notification shown = shadowOf(notifications).getNotification(FirebaseMessagingService.NOTI_ID);
        // The title is the sender's name and the text is the message body.
        assertEquals("Joon", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("In the other room", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, Util.Device.getBadgeCount(app));
        ListView rooms = room.main.findViewById(R.id.listView_chatrooms);
        // The room list picks up the second room, created by the peer.
        assertTrue(Drive.until(() -> rooms.getCount() == 2));

        // Hands MainActivity the intent saved in the notification's PendingIntent, as a tap would
        // deliver it.
        room.main.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
        TalkActivity opened = (TalkActivity) Drive.next();
        assertEquals(other, opened.getGroup());
        assertTrue(Drive.until(() -> Drive.texts(opened).contains("In the other room")));
    }

    @Test
    public void aDeviceWithoutANotificationSoundIsStillNotified() {
        // No default sound is set, so notifying must not depend on playing one.
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, null);
        Drive.registered("Mina");
        String mobile = Util.Device.getDeviceNumber(app);
        Drive.Peer peer = new Drive.Peer("Joon");
        // makegroup returns the new room's group in "message", which is then used directly as the
        // target of sendmessage.
        peer.call("sendmessage", "group", peer.call("makegroup", "target_mobile", mobile).optString("message"), "message", "Quiet hello");
        push(mobile);
        Notification shown = shadowOf(notifications).getNotification(FirebaseMessagingService.NOTI_ID);
        assertEquals("Quiet hello", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, Util.Device.getBadgeCount(app));
    }

    @Test
    public void notificationWithoutARoomOpensTheWallet() {
        MainActivity main = Drive.registered("Mina");
        TextView address = main.findViewById(R.id.wallet_address);
        TalkTest.click(main, R.id.tabbtn02);
        // Opening the wallet tab loads the address; the wait ends once it is shown.
        assertTrue(Drive.until(() -> address.getText().toString().startsWith("W")));
        // Leaves the wallet tab, so that the check on lin02 below shows the tap brought the wallet
        // back.
        TalkTest.click(main, R.id.tabbtn01);
        new Drive.Peer("Joon").call("sendcoin", "address", address.getText().toString(), "amount", "5");
        push(Util.Device.getDeviceNumber(app));
        Notification shown = shadowOf(notifications).getNotification(FirebaseMessagingService.NOTI_ID);

        main.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lin02).getVisibility());
        // After the tap the wallet shows the balance that includes the transfer from Joon.
        assertTrue(Drive.until(() -> Drive.texts(main).contains("104.9999 COIN")));
    }

    @Test
    public void refreshedTokenIsWhereTheServerPushesTo() {
        Drive.registered("Mina");
        String mobile = Util.Device.getDeviceNumber(app);
        assertTrue(Drive.until(() -> Util.Device.getDeviceToken(app) != null));
        String old = Util.Device.getDeviceToken(app);
        // Clearing the Firebase instance-id preferences makes the next token lookup produce a new
        // token.
        app.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE).edit().clear().commit();
        Robolectric.buildService(FirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // The app reports the new token with /editinfo; the wait is for a second such line for
        // this number in the backend log.
        assertTrue(Drive.until(() -> Drive.backend("POST /editinfo " + mobile + " ").size() == 2));

        Drive.Peer peer = new Drive.Peer("Joon");
        peer.call("sendmessage", "group", peer.call("makegroup", "target_mobile", mobile).optString("message"), "message", "Hi");
        // The app stores the new token only after the server accepted it. The push sent for this
        // message must go to that stored token.
        assertTrue(Drive.until(() -> !old.equals(Util.Device.getDeviceToken(app))));
        assertEquals(Util.Device.getDeviceToken(app), lastPush(mobile).optString("to"));
    }

    @Test
    public void aTokenTheServerRefusedIsNotKeptAsSynced() throws Exception {
        Drive.registered("Mina");
        String mobile = Util.Device.getDeviceNumber(app);
        assertTrue(Drive.until(() -> Util.Device.getDeviceToken(app) != null));
        String old = Util.Device.getDeviceToken(app);
        app.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE).edit().clear().commit();
        // Counts the /sync lines before the update, so the loop below can tell when the app's own
        // /sync has reached the backend.
        int synced = Drive.backend("POST /sync " + mobile + " ").size();
        FirebaseSingleton.getInstance().updateToken(app);
        // The account is deleted after the server answered /sync and before the app sends /editinfo.
        while (Drive.backend("POST /sync " + mobile + " ").size() == synced) {
            Thread.sleep(20);
        }
        // Deletes the account with the device's own uuid and number, so the /editinfo that follows
        // is refused.
        Drive.post("destroy", new JSONObject().put("uuid", Util.Device.getDeviceUUID(app)).put("mobile", mobile));
        assertTrue(Drive.until(() -> Drive.backend("POST /editinfo " + mobile + " -> {\"success\":false").size() == 1));
        // Runs the refused /editinfo answer on the main thread before the token is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(old, Util.Device.getDeviceToken(app));
    }

    /** Delivers the backend's last push to mobile as FCM would: its data as the service intent's extras. */
    private static void push(String mobile) {
        // Each value in the push's data object becomes a string extra on the messaging intent.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        JSONObject data = lastPush(mobile).optJSONObject("data");
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, data.optString(key));
        }
        Robolectric.buildService(FirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // Runs whatever the service posted to the main thread, such as list refreshes and screen
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject lastPush(String mobile) {
        List<String> pushes = Drive.backend("PUSH " + mobile + " ");
        try {
            // The log line is "PUSH ", the number, a space and the JSON. Everything after that
            // prefix is parsed, and the last line is the newest push. With no push for the number,
            // get(-1) throws.
            return new JSONObject(pushes.get(pushes.size() - 1).substring(("PUSH " + mobile + " ").length()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
