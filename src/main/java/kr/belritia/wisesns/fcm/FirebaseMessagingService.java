/*
 * Receives Firebase data messages and decides, from the message's group and the group currently on
 * screen, whether to post a notification, then broadcasts an intent so open screens can refresh.
 * Title and message come from the data map, and the group from an optional JSON "custom" field.
 * The group is compared with FirebaseSingleton.getCurrentGroup and with the app's foreground
 * state. sendNotification opens MainActivity with the title, message and group as extras, and
 * raises the launcher badge count kept through Util.Device.
 */
package kr.belritia.wisesns.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import kr.belritia.wisesns.ChatcoinApplication;
import kr.belritia.wisesns.MainActivity;
import kr.belritia.wisesns.R;
import kr.belritia.wisesns.util.Util;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    public static final int NOTI_ID = 1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = remoteMessage.getData().get(getResources().getString(R.string.title));
        String message = remoteMessage.getData().get(getResources().getString(R.string.message));
        String custom = remoteMessage.getData().get("custom");

        // group stays null when "custom" is absent, is not valid JSON or has no "group" key,
        // because the JSONException is swallowed; a null group sends control to the final else
        // branch.
        String group = null;
        if(custom!=null) {
            try {
                group = new JSONObject(custom).getString("group");
            } catch (JSONException e) {

            }
        }

        if(group!=null) {
            // group must be a decimal integer string to be compared. Example with current group 5:
            // group "7" notifies; "5" notifies only when the app is in the background; "5" in the
            // foreground sends only the other broadcast and posts no notification.
            if (FirebaseSingleton.getInstance().getCurrentGroup() != Integer.parseInt(group)) {
                sendNotification(title, message, group);
                sendBroadcast(new Intent(Util.QuickPreference.CAHT_BROADCASTRECEIVER));//채팅방을 새로고침하세요.
            } else if (ChatcoinApplication.AppStatus.Instance.getAppStatus() == ChatcoinApplication.AppStatus.BACKGROUND) {// 포그라운드가 아니면
                sendNotification(title, message, group);
                sendBroadcast(new Intent(Util.QuickPreference.CAHT_BROADCASTRECEIVER));//채팅방을 새로고침하세요.
            } else {
                sendBroadcast(new Intent(Util.QuickPreference.TALK_BROADCASTRECEIVER));// 톡방을 새로고침 해라.
            }
        }else{
            // A message without a group is still notified, with FirebaseSingleton.DESTROY as its
            // group extra.
            sendNotification(title, message, Integer.toString(FirebaseSingleton.DESTROY));
            sendBroadcast(new Intent(Util.QuickPreference.CAHT_BROADCASTRECEIVER));//채팅방을 새로고침하세요.
        }
    }
    private void sendNotification(String title, String message, String group) {
        int badgeCount = 0;
        try{
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(getResources().getString(R.string.title), title);
            intent.putExtra(getResources().getString(R.string.message), message);
            intent.putExtra(getResources().getString(R.string.group), group);
            // The fixed request code NOTI_ID with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // replaces its extras, so a tap opens the latest message's title, message and group.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTI_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri ringtonUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(),
                    RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), ringtonUri);
            // With the notification sound set to none there is no default ringtone, so nothing is
            // played and the notification is still shown.
            if (ringtonUri != null && r != null) r.play(); // 알림음 발생
            NotificationCompat.Builder noti = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE) // the sound is played above
                    .setContentIntent(pendingIntent);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Using the same NOTI_ID each time replaces the previous notification instead of
            // stacking new ones.
            nm.notify(NOTI_ID, noti.build());

            badgeCount = Util.Device.getBadgeCount(getApplicationContext());// Store the incremented badge count
            Util.Device.setBadgeCount(getApplicationContext(), ++badgeCount);
        }catch (Exception e){
            e.printStackTrace();
            // Any failure while building or posting returns early, so the badge count is neither
            // stored nor shown.
            return;
        }

        try{// Show the badge count on the launcher icon
            // This call has its own try, so a badge error is ignored once the notification has
            // already been posted.
            ShortcutBadger.applyCount(getApplicationContext(), badgeCount);
        }catch (Exception e){

        }
    }
}
