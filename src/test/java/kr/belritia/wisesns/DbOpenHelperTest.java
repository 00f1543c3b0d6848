/*
 * Exercises the local database helper against Robolectric's SQLite. The before-hook opens a new
 * helper on the application context and the after-hook closes it. Each test fills the tables
 * through the insert methods and checks what the select methods return. The tests cover how a room
 * row merges later data, message paging and repeated idx values, one-to-one room lookup, friend
 * name ordering and emptying every table.
 */
package kr.belritia.wisesns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbOpenHelperTest {

    /**
     * Reassigned for each test by open(); close() must run after every test, or the next open()
     * would leave the previous helper open.
     */
    private DbOpenHelper db;

    @Before
    public void open() {
        db = new DbOpenHelper(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void listsRoomsNewestFirstKeepingTheUsersOwnTitle() {
        db.insertTalkListFromWeb("1", "hi", "Ara", "+821011", "2", "Ara Bo", 100, 0, 0, 1);
        db.insertTalkListFromWeb("2", "yo", "Bo", "+821022", "3", "Ara Bo Cy", 300, 0, 0, 2);
        // The user's own title is set before a later web insert for the same room. The asserts
        // below expect that insert to keep "Family" while taking the new message and unread count
        // 4. They also expect room 1 (time 500) to rank ahead of room 2 (time 300).
        db.updateTalkListTitle("1", "Family");
        db.insertTalkListFromWeb("1", "later", "Ara", "+821011", "2", "Ara Bo", 500, 4, 0, 3);
        ArrayList<ChatListData> rooms = db.selectTalkListAll();
        assertEquals("1", rooms.get(0).group);
        assertEquals("2", rooms.get(1).group);
        assertEquals("Family", rooms.get(0).mytitle);
        assertEquals(4, rooms.get(0).unreadcount);
        assertEquals("later", rooms.get(0).message);
        // The plain insert carries its own mytitle ("") and unread count (0), and the next two
        // asserts expect both to replace the stored values.
        db.insertTalkList("1", "later", "Ara", "+821011", "2", "Ara Bo", "", 500, 0, 0, 3);
        assertEquals("", db.selectTalkList("1").mytitle);
        assertEquals(0, db.selectTalkList("1").unreadcount);
    }

    @Test
    public void pagesMessagesNewestFirstAndDropsARepeatedIdx() {
        // Room "7" gets idx 1..35 with times 1001..1035, so newest first means m35 down to m1.
        for (int i = 1; i <= 35; i++) {
            db.insertTalk(i, "7", "+821011", "m" + i, 0, 1, 1000 + i, "Ara");
        }
        db.insertTalk(36, "8", "+821022", "other room", 0, 1, 2000, "Bo");
        // idx 35 is already taken by m35 in room 7. The asserts expect this row to be dropped, not
        // moved: room 8 keeps only "other room" and room 7 still starts at m35.
        db.insertTalk(35, "8", "+821022", "same idx", 0, 1, 2001, "Bo");
        // With an int second argument it acts as an offset into pages of 30: offset 0 gives
        // m35..m6 (30 rows) and offset 30 gives m5..m1 (5 rows).
        List<MessageData> first = db.selectTalk("7", 0);
        List<MessageData> second = db.selectTalk("7", 30);
        assertEquals(30, first.size());
        assertEquals("m35", first.get(0).message);
        assertEquals("m6", first.get(29).message);
        assertEquals(5, second.size());
        assertEquals("m5", second.get(0).message);
        assertEquals(1, db.selectTalk("8", 0).size());
        assertEquals("other room", db.selectTalk("8", 0).get(0).message);
        // With a double the asserts expect only the message whose idx is 5: m5 in room 7, and
        // nothing in room 8, which has no idx 5.
        List<MessageData> one = db.selectTalk("7", 5.0);
        assertEquals(1, one.size());
        assertEquals("m5", one.get(0).message);
        assertTrue(db.selectTalk("8", 5.0).isEmpty());
    }

    @Test
    public void findsTheOneToOneRoomOfANumber() {
        // Room 1 lists Ara and Cy, and room 2 lists only Ara. Ara's second insert into room 2
        // checks that a repeated member does not keep room 2 from being found.
        db.insertTalkList("1", "", "", "", "2", "Ara Bo Cy", "", 1, 0, 0, 0);
        db.insertTalkUser("1", "+821011", "Ara", 0, 0);
        db.insertTalkUser("1", "+821033", "Cy", 0, 0);
        db.insertTalkList("2", "", "", "", "1", "Ara Bo", "", 2, 0, 0, 0);
        db.insertTalkUser("2", "+821011", "Ara", 0, 0);
        db.insertTalkUser("2", "+821011", "Ara", 0, 5);
        assertEquals("2", db.selectTalkListNotGroup("+821011").group);
        // Cy is only in room 1, which is not returned as a one-to-one room, so the lookup yields
        // null.
        assertNull(db.selectTalkListNotGroup("+821033"));
    }

    @Test
    public void ordersFriendsHangulThenLatinThenOthersAndUpdatesAKnownNumber() {
        // One name each starting with a digit, a lowercase Latin letter, Hangul and an uppercase
        // Latin letter. The expected order shows Latin names compared without case: Aram comes
        // before bora.
        db.insertUser("+821044", "7seven", "", "");
        db.insertUser("+821011", "bora", "", "");
        db.insertUser("+821022", "가람", "", "");
        db.insertUser("+821033", "Ara", "", "");
        // Same number as the line before, so the row is updated rather than added: four names come
        // back, with Aram and "busy".
        db.insertUser("+821033", "Aram", "busy", "");
        List<String> names = new ArrayList<>();
        for (UserData user : db.selectUserAllNameOrderBy("ASC")) {
            names.add(user.name);
        }
        assertEquals(List.of("가람", "Aram", "bora", "7seven"), names);
        assertEquals("busy", db.selectUser("+821033").message);
    }

    @Test
    public void deleteAllEmptiesEveryTable() {
        db.insertUser("+821011", "Ara", "", "");
        db.insertTalkList("1", "hi", "Ara", "+821011", "1", "Ara", "", 1, 1, 0, 1);
        db.insertTalkUser("1", "+821011", "Ara", 0, 0);
        db.insertTalk(1, "1", "+821011", "hi", 0, 1, 1, "Ara");
        // After deleteAll, each of the four select calls below reads a different table and must
        // come back empty.
        db.deleteAll();
        assertTrue(db.selectUserAll().isEmpty());
        assertTrue(db.selectTalkListAll().isEmpty());
        assertTrue(db.selectTalkUsers("1").isEmpty());
        assertTrue(db.selectTalk("1", 0).isEmpty());
    }
}
