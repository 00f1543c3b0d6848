/*
 * Robolectric tests for the chat room list and a group member action. Peers create rooms and send
 * messages through the backend, and the tests check the list rows, filtering through the search
 * box, removing a room, the icon on a reused row view, adding a group member from the talk screen
 * and the room title without the device's own name. Each test gets its own device label. Most
 * start from an account registered with Drive.registered. open and rows turn the list's visible
 * rows into sorted text, so the assertions do not depend on row order.
 */
package kr.belritia.wisesns;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kr.belritia.wisesns.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void closeWindows() {
        Drive.closeWindows();
    }

    @Before
    public void device() {
        Drive.device(app, "chatlist-" + System.nanoTime());
    }

    @Test
    public void listsRoomsToSearchAndLeave() throws JSONException {
        MainActivity main = Drive.registered("Me");
        String me = Util.Device.getDeviceNumber(app);
        Drive.Peer ana = new Drive.Peer("Ana");
        Drive.Peer bob = new Drive.Peer("Bob");
        // makegroup opens a room with the given number and returns the room id in "message".
        String first = ana.call("makegroup", "target_mobile", me).getString("message");
        String second = bob.call("makegroup", "target_mobile", me).getString("message");
        // Bob sends one message and Ana sends two, so the expected unread counts are 1 and 2, each
        // with the sender's last message.
        bob.call("sendmessage", "group", second, "message", "Yo");
        ana.call("sendmessage", "group", first, "message", "Hi");
        ana.call("sendmessage", "group", first, "message", "How are you");

        ListView list = open(main);
        // The rows come back sorted, so Ana's row is first.
        assertEquals(List.of("Ana|How are you|2", "Bob|Yo|1"), rows(list));

        ((EditText) main.findViewById(R.id.search_chatroom)).setText("Bo");
        // Typing "Bo" must leave only Bob's row. The test waits because the filter does not apply
        // at once.
        Drive.until(() -> list.getChildCount() == 1);
        assertEquals(List.of("Bob|Yo|1"), rows(list));
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click on the row's second child and the confirmation remove Bob's room, and the
        // filtered list becomes empty.
        Drive.until(() -> list.getChildCount() == 0);
        ((EditText) main.findViewById(R.id.search_chatroom)).setText("");
        // With the search cleared only Ana's room comes back, so Bob's room was removed, not just
        // hidden by the filter.
        Drive.until(() -> list.getChildCount() == 1);
        assertEquals(List.of("Ana|How are you|2"), rows(list));
    }

    @Test
    public void aRowMovedToAGroupRoomKeepsTheGroupIcon() throws JSONException {
        MainActivity main = Drive.registered("Me");
        String me = Util.Device.getDeviceNumber(app);
        Drive.Peer ana = new Drive.Peer("Ana");
        Drive.Peer bob = new Drive.Peer("Bob");
        String pair = ana.call("makegroup", "target_mobile", me).getString("message");
        // makegroups takes a comma-separated list of numbers and here creates a room with this
        // device and Bob.
        String group = ana.call("makegroups", "target_mobiles", me + "," + bob.mobile).getString("message");
        // The adapter is filled by hand, so the list order is fixed: the one-to-one room is at 0
        // and the group room at 1.
        ChatRoomAdapter adapter = new ChatRoomAdapter();
        adapter.m_List.add(new ChatListData(pair, "2", "Ana", "", 1, 0, "Hi", "Ana", ana.mobile, 0, 1));
        adapter.m_List.get(0).addChatUser(new ChatUserData(pair, ana.mobile, "Ana", 0, 0));
        adapter.m_List.add(new ChatListData(group, "3", "Ana Bob", "", 1, 0, "Hi", "Ana", ana.mobile, 0, 1));
        adapter.m_List.get(1).addChatUser(new ChatUserData(group, ana.mobile, "Ana", 0, 0));
        adapter.m_List.get(1).addChatUser(new ChatUserData(group, bob.mobile, "Bob", 0, 0));

        // The row is scrolled from the one-to-one room to the group room before any reply lands.
        Set<Request<?>> pending = ConcurrentHashMap.newKeySet();
        // Queued requests are added and finished ones removed, in a concurrent set because the
        // listener may be called from Volley's worker threads.
        RequestQueue.RequestEventListener track = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.add(request);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.remove(request);
        };
        RequestQueue queue = RequestQueueSingleton.Instance.getRequestQueue(app);
        queue.addRequestEventListener(track);
        FrameLayout parent = new FrameLayout(main);
        // The inner call builds the row for room 0. Passing it as the recycled view for room 1
        // rebinds that same view.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        // Waiting until every tracked request has finished gives any late answer for room 0 its
        // chance to change the row before the assertion.
        Drive.until(pending::isEmpty);
        // The listener is removed because the queue is process-wide.
        queue.removeRequestEventListener(track);
        ImageView image = row.findViewById(R.id.chatroom_user_image);
        // The icon must come from the group_user resource, checked through the resource id the
        // drawable was created from.
        assertEquals(R.mipmap.group_user, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addsAStrangerFromAGroupRoom() throws JSONException {
        MainActivity main = Drive.registered("Me");
        Drive.Peer ana = new Drive.Peer("Ana");
        Drive.Peer bob = new Drive.Peer("Bob");
        String group = ana.call("makegroups", "target_mobiles", Util.Device.getDeviceNumber(app) + "," + bob.mobile).getString("message");
        // Only Bob writes, so the received message's user image belongs to Bob.
        bob.call("sendmessage", "group", group, "message", "Hi all");

        ListView list = open(main);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity talk = Drive.next();
        // Waits until the talk screen shows a received message.
        Drive.until(() -> talk.findViewById(R.id.recmessage_userimage) != null);
        talk.findViewById(R.id.recmessage_userimage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DbOpenHelper db = new DbOpenHelper(app);
        // After the confirmation, the test waits until Bob appears in the local user table,
        // opening the database on each check.
        Drive.until(() -> db.open().selectUser(bob.mobile) != null);
        assertNotNull(db.selectUser(bob.mobile));
        // Ana created the room but sent nothing, and she must not be added.
        assertNull(db.selectUser(ana.mobile));
        db.close();
    }

    @Test
    public void titleLeavesOutOwnName() {
        // Sets the device's own name, which the title must leave out.
        Util.Device.setDeviceName(app, "Me");
        ChatListData room = new ChatListData("1", "3", "Ana Me Bob", "", 0, 0, "Hi", "Ana", "", 0, 0);
        // "Ana Me Bob" gives "Ana Bob ": the other names stay in order and each is followed by a
        // space.
        assertEquals("Ana Bob ", room.parseTitleString(app));
        room.title = "Me";
        // When the device's own name is the only one left, the title becomes the endchatroom
        // string.
        assertEquals(app.getString(R.string.endchatroom), room.parseTitleString(app));
    }

    /** Opens the chat tab and waits for its rooms. */
    private static ListView open(MainActivity main) {
        main.findViewById(R.id.tabbtn01).performClick();
        ListView list = main.findViewById(R.id.listView_chatrooms);
        // Waits until at least one row is shown.
        Drive.until(() -> list.getChildCount() > 0);
        return list;
    }

    /** Each row as title|last message|unread count, sorted. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Only rows currently attached to the list are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView unread = row.findViewById(R.id.chatroom_unreadcount);
            // The title is trimmed, and the unread count is added only when it is visible,
            // otherwise an empty field follows the last "|".
            rows.add(((TextView) row.findViewById(R.id.chatroom_title)).getText().toString().trim() + "|"
                    + ((TextView) row.findViewById(R.id.chatroom_talktext)).getText() + "|"
                    + (unread.getVisibility() == View.VISIBLE ? unread.getText() : ""));
        }
        Collections.sort(rows);
        return rows;
    }
}
