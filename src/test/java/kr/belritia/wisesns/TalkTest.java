/*
 * Robolectric tests of a chat room: sending text, coin and pictures, the room settings, and the
 * coin keypad on its own. Most tests start from a Room, which registers this phone, has a peer
 * open a one-to-one group with a greeting, and enters that group from the chat list. The peer then
 * reads the server directly to confirm what arrived. The helpers drive the screen by tapping and
 * then idling the main looper, read message rows from the RecyclerView's attached children, and
 * read the app's database through its own helper.
 */
package kr.belritia.wisesns;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Function;

import javax.imageio.ImageIO;

import kr.belritia.wisesns.talk.TalkActivity;
import kr.belritia.wisesns.talk.TalkSendCoinFragment;
import kr.belritia.wisesns.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeWindows() {
        Drive.closeWindows();
    }

    @Before
    public void device() {
        Drive.device(app, "talk-" + System.nanoTime());
    }

    @Test
    public void sendsATextThePeerReadsAndTheReadCountDrops() {
        Room room = new Room(app);
        TalkActivity talk = room.talk.get();
        // This first tap comes with the input empty; the row count of 2 checked at the end, the
        // greeting plus one sent text, shows it added no message.
        click(talk, R.id.talk_send_message_btn);
        ((EditText) talk.findViewById(R.id.talk_input_edit_text)).setText("See you at noon");
        click(talk, R.id.talk_send_message_btn);
        // Right after sending, the row must show an unread count of 1 and the peer's server copy
        // must exist.
        assertTrue(Drive.until(() -> "1".equals(unread(talk, "See you at noon")) && room.peerReads("See you at noon") != null));

        // The peer marks the message read by its server idx, and the talk screen is paused and
        // resumed before the count is expected to be hidden.
        room.peer.call("checkmessage", "group", room.group, "idx", room.peerReads("See you at noon").optString("idx"));
        room.talk.pause().resume();
        assertTrue(Drive.until(() -> unread(talk, "See you at noon") == null));
        assertEquals(2, rows(talk).getAdapter().getItemCount());
    }

    @Test
    public void sendsCoinFromTheKeypadAndRefusesMoreThanTheBalance() {
        Room room = new Room(app);
        TalkActivity talk = room.talk.get();
        menu(talk, R.id.fragment_send_coin);
        // Taps 1 then 5 for an amount of 15 and sends it; a single coin row reading 15 must
        // appear.
        click(talk, R.id.sendcoin_1, R.id.sendcoin_5, R.id.talk_send_coin);
        assertTrue(Drive.until(() -> texts(talk, R.id.sendcoin_amount).equals("15\n")));
        // The peer's balance as the server reports it after the 15 arrived.
        assertEquals("115", room.peer.call("getinfo").optJSONObject("message").optString("balance"));
        // The sender's wallet tab must show 85 COIN after the 15 went out.
        click(room.main, R.id.tabbtn02);
        assertTrue(Drive.until(() -> Drive.texts(room.main).contains("85 COIN")));

        // 90 is more than the 85 left, so the send is refused with a toast and no second coin row
        // is added.
        click(talk, R.id.sendcoin_9, R.id.sendcoin_0, R.id.talk_send_coin);
        assertTrue(Drive.until(() -> "Balance over.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("15\n", texts(talk, R.id.sendcoin_amount));
    }

    @Test
    public void sendsAPictureFromTheGalleryAndSavesItFromTheViewer() throws IOException {
        Room room = new Room(app);
        TalkActivity talk = room.talk.get();
        // A 40 by 30 black PNG in the external cache directory is what the gallery pick below
        // returns.
        File picked = new File(app.getExternalCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picked);
        menu(talk, R.id.fragment_send_image);
        ShadowActivity.IntentForResult gallery = shadowOf(talk).getNextStartedActivityForResult();
        shadowOf(talk).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The wait ends once a row holding a sent image view is attached to the list.
        assertTrue(Drive.until(() -> views(talk, R.id.sendimage_image).length > 0));

        views(talk, R.id.sendimage_image)[0].performClick();
        Activity viewer = Drive.next();
        ImageView shown = viewer.findViewById(R.id.testestest);
        // The placeholder bitmap from the item_image mipmap; the wait compares bitmaps by
        // reference and ends once the viewer shows a different one.
        Bitmap placeholder = ((BitmapDrawable) viewer.getDrawable(R.mipmap.item_image)).getBitmap();
        assertTrue(Drive.until(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap() != placeholder));
        click(viewer, R.id.download);
        Drive.allow(viewer);
        assertTrue(Drive.until(() -> viewer.getString(R.string.complete_downloading).equals(ShadowToast.getTextOfLatestToast())));
        // Exactly one non-empty file must appear in the wiseSns folder under the public DCIM
        // directory.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "wiseSns").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void renamesClearsAndLeavesTheRoomFromItsSettings() {
        Room room = new Room(app);
        click(room.talk.get(), R.id.talk_menu);
        Activity setting = Drive.next();
        click(setting, R.id.chat_setting_edittitle);
        // The title row starts an editor for result; the editor is opened with that intent, filled
        // in and submitted, and its result code and intent are handed back to the settings screen.
        ShadowActivity.IntentForResult asked = shadowOf(setting).getNextStartedActivityForResult();
        Activity edit = Drive.open(asked.intent);
        ((EditText) edit.findViewById(R.id.edit_text_main)).setText("Lunch club");
        click(edit, R.id.edit_text_btn);
        shadowOf(setting).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Lunch club", ((TextView) setting.findViewById(R.id.chat_setting_edittitle)).getText().toString());
        // The new title is also stored as mytitle on the room's entry in the app's database.
        assertEquals("Lunch club", stored(db -> db.selectTalkList(room.group).mytitle));

        click(setting, R.id.chat_setting_delete);
        confirm();
        // After clearing, the database still holds one row for the room, with an empty mobile, and
        // the resumed talk screen shows no received text.
        assertEquals("", stored(db -> db.selectTalk(room.group, 0).get(0).mobile));
        assertEquals(1, (int) stored(db -> db.selectTalk(room.group, 0).size()));
        room.talk.pause().resume();
        // Idling runs whatever the resume posted to the main looper before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", texts(room.talk.get(), R.id.recmessage_text));

        // Leaving the room finishes the settings screen, removes the room from the local list, and
        // leaves one user in the group on the server.
        click(setting, R.id.chat_setting_exit);
        confirm();
        assertTrue(Drive.until(setting::isFinishing));
        assertNull(stored(db -> db.selectTalkList(room.group)));
        assertEquals(1, room.peer.call("getgroupinfo", "group", room.group).optJSONObject("message").optJSONArray("users").length());
    }

    @Test
    public void coinKeypadTakesOneDotEightDigitsEachSideAndClearsOnLongPress() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The keypad fragment is hosted alone in a bare FragmentActivity, with no room or server
        // behind it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, TalkSendCoinFragment.newInstance()).commitNow();
        TextView amount = host.findViewById(R.id.talk_coin_input);
        // The taps 0, 1, 2, dot, 3, dot give 12.3: the starting 0 is replaced by the first digit
        // and the second dot is ignored.
        click(host, R.id.sendcoin_0, R.id.sendcoin_1, R.id.sendcoin_2, R.id.button9, R.id.sendcoin_3, R.id.button9);
        assertEquals("12.3", amount.getText().toString());
        for (int i = 0; i < 9; i++) {
            click(host, R.id.sendcoin_7);
        }
        // Of the nine 7s only seven are taken, since the fraction stops at eight digits: the 3
        // plus seven 7s.
        assertEquals("12.37777777", amount.getText().toString());
        click(host, R.id.sendcoin_backspace);
        assertEquals("12.3777777", amount.getText().toString());
        host.findViewById(R.id.sendcoin_backspace).performLongClick();
        // A long press on backspace resets the amount to 0, not to an empty field.
        assertEquals("0", amount.getText().toString());
        click(host, R.id.button9);
        assertEquals("0.", amount.getText().toString());
        click(host, R.id.sendcoin_backspace, R.id.sendcoin_backspace);
        // Backspace on "0." drops the dot, and a further backspace leaves 0 unchanged.
        assertEquals("0", amount.getText().toString());
        for (int i = 0; i < 9; i++) {
            click(host, R.id.sendcoin_9);
        }
        // Nine 9s typed after 0 give only eight, the limit for the whole part.
        assertEquals("99999999", amount.getText().toString());
    }

    /** A registered phone in a 1:1 room the peer opened with a first message, entered from the chat list. */
    static final class Room {
        final MainActivity main;
        final Drive.Peer peer;
        /**
         * The group id the server returned from makegroup.
         */
        final String group;
        /**
         * Controller of the talk screen, kept so tests can pause and resume it.
         */
        final ActivityController<TalkActivity> talk;

        Room(Application app) {
            main = Drive.registered("Mina");
            peer = new Drive.Peer("Joon");
            // The peer opens the group with this phone's number; the message field of the reply is
            // the group id.
            group = peer.call("makegroup", "target_mobile", Util.Device.getDeviceNumber(app)).optString("message");
            peer.call("sendmessage", "group", group, "message", "Hello Mina");
            click(main, R.id.tabbtn01);
            ListView rooms = main.findViewById(R.id.listView_chatrooms);
            // The room is tapped only once the list has a row.
            Drive.until(() -> rooms.getCount() > 0);
            rooms.performItemClick(null, 0, 0);
            // A one-element array holds the started intent because the lambda cannot assign a
            // local variable.
            Intent[] started = new Intent[1];
            Drive.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            // TalkActivity is built from the intent the tap started, and the constructor then
            // waits for the greeting to show.
            talk = Robolectric.buildActivity(TalkActivity.class, started[0]).setup();
            Drive.until(() -> Drive.texts(talk.get()).contains("Hello Mina"));
        }

        /** The peer's copy of the message with this text, as its app fetches it; null if not there. */
        JSONObject peerReads(String text) {
            JSONArray messages = peer.call("getmessage", "group", group, "idx", "0").optJSONObject("message").optJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                // The first message whose text matches exactly is returned.
                if (messages.optJSONObject(i).optString("message").equals(text)) {
                    return messages.optJSONObject(i);
                }
            }
            return null;
        }
    }

    /** Taps in turn; ButterKnife takes the next tap only after the main looper ran. */
    static void click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the app stored, read through its own database helper. */
    private static <T> T stored(Function<DbOpenHelper, T> query) {
        // A new helper is opened for each query and closed after it.
        DbOpenHelper db = new DbOpenHelper(RuntimeEnvironment.getApplication()).open();
        T found = query.apply(db);
        db.close();
        return found;
    }

    /** Answers the dialog on screen with its positive button. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the bottom menu and taps one of its items. */
    private static void menu(TalkActivity talk, int item) {
        click(talk, R.id.talk_bottom_menu_btn);
        // The bottom menu is a DialogFragment, found by its BottomMenu tag once the idle after the
        // tap has shown it.
        DialogFragment menu = (DialogFragment) talk.getSupportFragmentManager().findFragmentByTag("BottomMenu");
        // The item is clicked through the fragment's own view, and the looper is then idled as
        // click does.
        menu.getView().findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.support.v7.widget.RecyclerView rows(Activity talk) {
        return talk.findViewById(R.id.talk_list);
    }

    /** The message rows' views with this id, oldest first. */
    private static View[] views(Activity talk, int id) {
        // Only rows currently attached as children are searched, so rows the RecyclerView has not
        // laid out are not seen.
        ViewGroup list = rows(talk);
        java.util.List<View> found = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) {
                found.add(view);
            }
        }
        return found.toArray(new View[0]);
    }

    private static String texts(Activity talk, int id) {
        StringBuilder out = new StringBuilder();
        for (View view : views(talk, id)) {
            // Each text ends with a newline, so one row reading 15 gives "15\n" and no rows give
            // an empty string.
            out.append(((TextView) view).getText()).append('\n');
        }
        return out.toString();
    }

    /** The unread count shown beside the sent text row; null when hidden. */
    private static String unread(Activity talk, String text) {
        for (View row : views(talk, R.id.sendmessage_text)) {
            if (((TextView) row).getText().toString().equals(text)) {
                // The count view is looked up in the text view's parent, that is, in the same row.
                TextView count = ((View) row.getParent()).findViewById(R.id.sendmessage_unreadcount);
                return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
            }
        }
        // A value distinct from null, so a missing row is not taken for a read one.
        return "no row";
    }
}
