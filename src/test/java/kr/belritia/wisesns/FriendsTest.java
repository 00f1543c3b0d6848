/*
 * Drives the friend screens end to end under Robolectric against the backend replacement, through
 * the helpers in Drive. Each test gets a new ANDROID_ID and a Korean SIM. Peers are other phones
 * registered on the backend directly, while this device registers as "Me" through the app's
 * screens. Contact sync reads a fake contacts provider that returns only phone numbers, and
 * friends() reads the app's own database to see which friends were stored. The after-hook takes
 * leftover windows away, so late answers do not lay out screens during the next test.
 */
package kr.belritia.wisesns;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import kr.belritia.wisesns.talk.TalkActivity;
import kr.belritia.wisesns.util.CountryUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void closeWindows() {
        Drive.closeWindows();
    }

    @Before
    public void device() {
        Drive.device(app, "friends-" + System.nanoTime());
        // The fake phone book holds local numbers such as 010-1234-5678, and the asserts expect
        // them stored as the peers' +82 numbers. This line gives the device the country those
        // local numbers belong to.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("kr");
    }

    @Test
    public void contactSyncListsRegisteredFriendsToSearchAndDelete() {
        Drive.Peer ana = new Drive.Peer("Ana");
        Drive.Peer bob = new Drive.Peer("Bob");
        // synced() also puts one unregistered number in the phone book, so exactly the two peers
        // must end up as friends.
        MainActivity main = synced(ana, bob);
        assertTrue(Drive.texts(main).contains("Friends 2\n"));
        // Ana comes before Bob because selectUserAllNameOrderBy("ASC") orders by name.
        assertEquals(List.of(ana.mobile, bob.mobile), friends());

        ListView list = main.findViewById(R.id.listView_friends);
        ((EditText) main.findViewById(R.id.search_friend)).setText("Bo");
        // Filtering runs as the text changes; the wait ends once Ana's row is gone.
        Drive.until(() -> !Drive.texts(main).contains("Ana"));
        assertTrue(Drive.texts(main).contains("Bob\n"));
        ((ViewGroup) list.getChildAt(3)).getChildAt(1).performClick();
        // With "Bo" typed, row 3 is Bob. The adapter puts three rows ahead of the friends (see
        // searchMatchesNumbersToo). Clicking the second child of that row removes Bob from the
        // stored friends.
        assertEquals(List.of(ana.mobile), friends());
    }

    @Test
    public void addsAFriendFoundByNumber() {
        Drive.Peer ana = new Drive.Peer("Ana");
        // Ana's status is set so that her profile, reached below, shows it under her name.
        ana.call("editinfo", "status", "Out fishing");
        MainActivity main = Drive.registered("Me");
        main.findViewById(R.id.topright_btn).performClick();
        AddFriendActivity add = (AddFriendActivity) Drive.next();
        ((Spinner) add.findViewById(R.id.add_friend_local)).setSelection(new CountryUtil().getSortedCountryISO().indexOf("KR"));
        EditText number = add.findViewById(R.id.add_friend_mobile);
        // A fresh random number that no one registered, so the search must end in the "Not Found."
        // toast.
        number.setText(Drive.newPhone());
        add.findViewById(R.id.add_friend_search).performClick();
        Drive.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Not Found.", ShadowToast.getTextOfLatestToast());

        // The number the way the user types it. For example, +821012345678 becomes "0" +
        // "1012345678" = 01012345678.
        number.setText("0" + ana.mobile.substring(3));
        add.findViewById(R.id.add_friend_search).performClick();
        Activity profile = Drive.next();
        assertTrue(Drive.texts(profile).contains("Ana\nOut fishing\n"));
        // The profile's register button stores Ana as a friend in the local database.
        profile.findViewById(R.id.profile_register).performClick();
        assertEquals(List.of(ana.mobile), friends());
    }

    @Test
    public void profileChatOpensTheOneToOneRoom() throws JSONException {
        Drive.Peer ana = new Drive.Peer("Ana");
        MainActivity main = synced(ana);
        ListView list = main.findViewById(R.id.listView_friends);
        // Four rows means the three leading rows plus Ana, who is at position 3.
        Drive.until(() -> list.getChildCount() == 4);
        list.performItemClick(list.getChildAt(3), 3, 0);
        Activity profile = Drive.next();
        profile.findViewById(R.id.profile_chat).performClick();
        Activity talk = Drive.next();
        assertTrue(talk instanceof TalkActivity);
        // As Ana's app lists the room, it holds 2 members: Ana and this device.
        assertEquals(2, room(ana, talk.getIntent().getStringExtra("group")).getInt("count"));
    }

    @Test
    public void newChatWithTwoFriendsOpensTheirRoom() throws JSONException {
        Drive.Peer ana = new Drive.Peer("Ana");
        Drive.Peer bob = new Drive.Peer("Bob");
        MainActivity main = synced(ana, bob);
        // On the first screen the top-right button opens AddFriendActivity. After tabbtn01, the
        // test expects it to open the friend picker.
        main.findViewById(R.id.tabbtn01).performClick();
        main.findViewById(R.id.topright_btn).performClick();
        Activity pick = Drive.next();
        ListView list = pick.findViewById(R.id.new_chat_userlist);
        // The picker list shows only the two friends, with no leading rows, so positions 0 and 1
        // are Ana and Bob.
        Drive.until(() -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 0);
        pick.findViewById(R.id.new_chat_btn).performClick();
        Activity talk = Drive.next();
        assertTrue(talk instanceof TalkActivity);
        String group = talk.getIntent().getStringExtra("group");
        // Both peers list the new room with 3 members: themselves, the other peer and this device.
        assertEquals(3, room(ana, group).getInt("count"));
        assertEquals(3, room(bob, group).getInt("count"));
    }

    @Test
    public void searchMatchesNumbersToo() {
        UserAdapter adapter = new UserAdapter(app);
        adapter.m_List.add(new UserData("+821011112222", "Ana", "", ""));
        adapter.m_List.add(new UserData("+821033334444", "Bob", "", ""));
        // "3333" matches only Bob's number, not any name. getCount() of 4 is the three leading
        // rows plus that one match, which is item 3.
        adapter.searchStr = "3333";
        assertEquals(4, adapter.getCount());
        assertEquals("Bob", ((UserData) adapter.getItem(3)).name);
    }

    /** The room as the peer's own app lists it. */
    private static JSONObject room(Drive.Peer peer, String group) throws JSONException {
        // The peer's getgroup answer holds its rooms under message.groups.
        JSONArray groups = peer.call("getgroup").getJSONObject("message").getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("group").equals(group)) {
                return groups.getJSONObject(i);
            }
        }
        // Fails the calling test when the peer does not list the room at all.
        throw new AssertionError("no room " + group);
    }


    /** Registers this device as "Me" with a phone book holding the peers and one unregistered number. */
    private MainActivity synced(Drive.Peer... peers) {
        // Registers the fake provider under the contacts authority, so the app's contacts query
        // reaches it.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        for (Drive.Peer peer : peers) {
            contacts.numbers.add(local(peer.mobile));
        }
        // One number that is not registered on the backend, which the sync must leave out of the
        // friends.
        contacts.numbers.add(local(Drive.mobile(Drive.newPhone())));
        MainActivity main = Drive.registered("Me");
        // Answers the last permission request MainActivity made, the one the contact sync waits
        // on.
        Drive.allow(main);
        // until gives up after 20 s without failing; a sync that never finishes shows up in the
        // caller's asserts.
        Drive.until(() -> friends().size() == peers.length);
        return main;
    }

    private static String local(String mobile) {
        // Turns +821012345678 into "0" + "10" + "-" + "1234" + "-" + "5678", giving 010-1234-5678.
        // This assumes an 11-digit +82 number.
        return "0" + mobile.substring(3, 5) + "-" + mobile.substring(5, 9) + "-" + mobile.substring(9);
    }

    private List<String> friends() {
        // A separate helper on the same application context, closed before returning, so each call
        // reads what the app has stored by then.
        DbOpenHelper db = new DbOpenHelper(app).open();
        List<String> mobiles = new ArrayList<>();
        for (UserData user : db.selectUserAllNameOrderBy("ASC")) {
            mobiles.add(user.mobile);
        }
        db.close();
        return mobiles;
    }

    public static class Contacts extends ContentProvider {
        /**
         * Filled by synced() after the provider is set up; it is read on each query.
         */
        final List<String> numbers = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String number : numbers) {
                cursor.addRow(new Object[]{number});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
