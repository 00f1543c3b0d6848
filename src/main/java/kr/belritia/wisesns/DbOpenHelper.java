/*
 * Keeps the app's chat data in a local SQLite database with four tables: users keyed by mobile,
 * the room list keyed by groupindex, room members, and messages. open() builds a DatabaseHelper
 * and stores the writable handle in the static mDB, which every other method reads, so open() must
 * run before any query. Insert methods for users, rooms and members first look the row up and call
 * the matching update when it already exists, which gives an upsert; insertTalk does not. Deleting
 * from one table leaves the rows in other tables that share the same groupindex.
 */
package kr.belritia.wisesns;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DbOpenHelper 
{
    private static final String DATABASE_NAME = "cvbitcoinwallet.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open.
     */
    private static final int DATABASE_VERSION = 24;

    /**
     * Static, so every DbOpenHelper shares one handle: a later open() replaces it, and close() on
     * any instance closes it for all of them.
     */
    public static SQLiteDatabase mDB;
    private Context mCtx = null;
    private DatabaseHelper mDBHelper;
	public DbOpenHelper(Context context) {
        this.mCtx = context;
	}
    /**
     * Returns this so construction and opening can be chained, as in new DbOpenHelper(ctx).open().
     * getWritableDatabase creates the file or runs onCreate or onUpgrade first when needed, and
     * throws if the database cannot be opened.
     */
    public DbOpenHelper open() throws SQLException {
        mDBHelper = new DatabaseHelper(mCtx, DATABASE_NAME, null, DATABASE_VERSION);
        mDB = mDBHelper.getWritableDatabase();

        return this;
    }
    public void close() {
        mDB.close();
    }

	public void deleteTalkListAll(){
		// Clears only the room list; messages and members stay in their tables.
		mDB.delete(DatabaseHelper._TALKLISTTABLENAME, null, null);
	}
	/**
	 * Empties all four tables but keeps their schema; the order of the deletes does not matter
	 * because onCreate declares no foreign keys.
	 */
	public void deleteAll(){
		mDB.delete(DatabaseHelper._TALKTABLENAME, null, null);
		mDB.delete(DatabaseHelper._TALKLISTTABLENAME, null, null);
		mDB.delete(DatabaseHelper._TALKUSERTABLENAME, null, null);
		mDB.delete(DatabaseHelper._USERTABLENAME, null, null);
	}
//---------------------------------------------------------
	// user
	// Insert DB
	// ----------------------------------------------------------
	public void insertUser(String mobile, String name, String message, String etc) {
		// Upsert on mobile, the user table's primary key: an existing row is updated in place,
		// otherwise a new row is inserted.
		if(selectUser(mobile) != null){
			updateUser(mobile, name, message, etc);
			return  ;
		}
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper._USERMOBILE, mobile);
		values.put(DatabaseHelper._USERNAME, name);
		values.put(DatabaseHelper._USERMESSAGE, message);
		values.put(DatabaseHelper._USERETC, etc);
		mDB.insert(DatabaseHelper._USERTABLENAME, null, values);
	}

	// Update DB
	// ----------------------------------------------------------
	public boolean updateUser(String mobile, String name, String message, String etc) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper._USERNAME, name);
		values.put(DatabaseHelper._USERMESSAGE, message);
		values.put(DatabaseHelper._USERETC, etc);
		// The mobile column itself is never changed here. Returns true when at least one row
		// matched. The literal mobile in the clause equals _USERMOBILE.
		return mDB.update(DatabaseHelper._USERTABLENAME, values, "mobile=?", new String[]{String.valueOf(mobile)}) > 0;
	}

	public UserData selectUser(String mobile){
		// String.valueOf turns a null mobile into the four-letter text null, so the bound argument
		// is that text, not SQL NULL.
		Cursor c = mDB.query(DatabaseHelper._USERTABLENAME, null, "mobile=?", new String[]{String.valueOf(mobile)}, null, null, null);
		if(c == null) return  null;
		// Mobile is the primary key, so a match yields exactly one row; with no match the cursor
		// is closed and null is returned.
		if(c.getCount() == 0) { c.close(); return null ; }

		c.moveToFirst();
		UserData user = new UserData(c.getString(c.getColumnIndex(DatabaseHelper._USERMOBILE)), c.getString(c.getColumnIndex(DatabaseHelper._USERNAME)),
				c.getString(c.getColumnIndex(DatabaseHelper._USERMESSAGE)), c.getString(c.getColumnIndex(DatabaseHelper._USERETC)));
		c.close();

		return  user;

	}
	/**
	 * Example: names 김철수, Bob, alice and 7eleven fall into groups 1, 2, 2 and 3, so 김철수 comes
	 * first, then alice and Bob in the device's localized collation order, and 7eleven last.
	 * Within each group COLLATE LOCALIZED decides the order.
	 */
	public ArrayList<UserData> selectUserAllNameOrderBy(String kind){
		ArrayList<UserData> retval = new ArrayList<UserData>() ;

		// Hangul names first, then Latin letters, then everything else
		Cursor c = mDB.rawQuery( "SELECT * FROM " + DatabaseHelper._USERTABLENAME + " ORDER BY (CASE WHEN substr(" + DatabaseHelper._USERNAME + ", 1, 1) BETWEEN 'ㄱ' AND '힣' THEN 1 "
				+ "WHEN substr(" + DatabaseHelper._USERNAME + ", 1, 1) BETWEEN 'A' AND 'Z' THEN 2 WHEN substr(" + DatabaseHelper._USERNAME + ", 1, 1) BETWEEN 'a' AND 'z' THEN 2 "
				+ "ELSE 3 END), " + DatabaseHelper._USERNAME + " COLLATE LOCALIZED ASC", null);

		while (c.moveToNext()){
			UserData user = new UserData(c.getString(c.getColumnIndex(DatabaseHelper._USERMOBILE)), c.getString(c.getColumnIndex(DatabaseHelper._USERNAME)),
					c.getString(c.getColumnIndex(DatabaseHelper._USERMESSAGE)), c.getString(c.getColumnIndex(DatabaseHelper._USERETC)));
			retval.add(user) ;
		}
		c.close();

		return retval ;
	}
	public ArrayList<UserData> selectUserAll(){
		ArrayList<UserData> retval = new ArrayList<UserData>() ;

		// No ORDER BY, so rows come back in whatever order SQLite produces.
		Cursor c = mDB.query(DatabaseHelper._USERTABLENAME, null, null, null, null, null, null);
		
		while (c.moveToNext()){
			UserData user = new UserData(c.getString(c.getColumnIndex(DatabaseHelper._USERMOBILE)), c.getString(c.getColumnIndex(DatabaseHelper._USERNAME)),
										c.getString(c.getColumnIndex(DatabaseHelper._USERMESSAGE)), c.getString(c.getColumnIndex(DatabaseHelper._USERETC)));
			retval.add(user) ;
		}
		c.close();

		return retval ;
	}
	public boolean deleteUser(String mobile){
		// True only if a row with this mobile existed and was removed; member rows with the same
		// mobile are left alone.
		return mDB.delete(DatabaseHelper._USERTABLENAME, "mobile=?", new String[]{String.valueOf(mobile)}) > 0 ;
	}
//---------------------------------------------------------
	// talklist

	public void insertTalkListFromWeb(String groupindex, String lastmessage, String lastname, String lastmobile, String count, String title, double timeStamp, int unreadcount, int lastType, double lastIdx){
		ChatListData chatListData = selectTalkList(groupindex);
		// An existing room keeps its locally set mytitle, and only the server fields are replaced.
		// A new room starts with an empty mytitle. insertTalkList instead overwrites mytitle with
		// myTitle.
		if(chatListData != null){
		updateTalkList(groupindex, lastmessage, lastname, lastmobile, count, title, chatListData.mytitle, timeStamp, unreadcount, lastType, lastIdx);
		return  ;
	}
	ContentValues values = new ContentValues();
	values.put(DatabaseHelper._CHATLISTROOM, groupindex);
	values.put(DatabaseHelper._LASTMESSAGE, lastmessage);
	values.put(DatabaseHelper._LASTNAME, lastname);
	values.put(DatabaseHelper._LASTMOBILE, lastmobile);
	// Integer.valueOf throws NumberFormatException for a count that is not a plain decimal
	// integer: "3" is stored as 3, while "3 people" aborts before anything is inserted. The update
	// path parses the same way.
	values.put(DatabaseHelper._COUNT, Integer.valueOf(count));
	values.put(DatabaseHelper._TITLE, title);
	values.put(DatabaseHelper._MYTITLE, "");
	values.put(DatabaseHelper._TIMESTAMP, timeStamp);
	values.put(DatabaseHelper._UNREADCOUNT, unreadcount);
	values.put(DatabaseHelper._LASTTYPE, lastType);
	values.put(DatabaseHelper._LASTIDX, lastIdx);
	mDB.insert(DatabaseHelper._TALKLISTTABLENAME, null, values);
}

// Insert DB
// ----------------------------------------------------------
	public void insertTalkList(String groupindex, String lastmessage, String lastname, String lastmobile, String count, String title, String myTitle, double timeStamp, int unreadcount, int lastType, double lastIdx) {
		// Upsert on groupindex, the talklist primary key, so a room never has more than one row.
		if(selectTalkList(groupindex) != null){
			updateTalkList(groupindex, lastmessage, lastname, lastmobile, count, title, myTitle, timeStamp, unreadcount, lastType, lastIdx);
			return  ;
		}
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper._CHATLISTROOM, groupindex);
		values.put(DatabaseHelper._LASTMESSAGE, lastmessage);
		values.put(DatabaseHelper._LASTNAME, lastname);
		values.put(DatabaseHelper._LASTMOBILE, lastmobile);
		values.put(DatabaseHelper._COUNT, Integer.valueOf(count));
		values.put(DatabaseHelper._TITLE, title);
		values.put(DatabaseHelper._MYTITLE, myTitle);
		values.put(DatabaseHelper._TIMESTAMP, timeStamp);
		values.put(DatabaseHelper._UNREADCOUNT, unreadcount);
		values.put(DatabaseHelper._LASTTYPE, lastType);
		values.put(DatabaseHelper._LASTIDX, lastIdx);
		mDB.insert(DatabaseHelper._TALKLISTTABLENAME, null, values);
	}

	// Update DB
	// ----------------------------------------------------------
	public boolean updateTalkList(String groupindex, String lastmessage, String lastname, String lastmobile, String count, String title, String myTitle, double timeStamp, int unreadcount, int lastType, double lastIdx) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper._LASTMESSAGE, lastmessage);
		values.put(DatabaseHelper._LASTNAME, lastname);
		values.put(DatabaseHelper._LASTMOBILE, lastmobile);
		values.put(DatabaseHelper._COUNT, Integer.valueOf(count));
		values.put(DatabaseHelper._TITLE, title);
		values.put(DatabaseHelper._MYTITLE, myTitle);
		values.put(DatabaseHelper._TIMESTAMP, timeStamp);
		values.put(DatabaseHelper._UNREADCOUNT, unreadcount);
		values.put(DatabaseHelper._LASTTYPE, lastType);
		values.put(DatabaseHelper._LASTIDX, lastIdx);
		// Every column except groupindex is replaced, so callers must pass the current value of
		// any field they do not mean to change, as insertTalkListFromWeb does with mytitle.
		// Returns true when the room row existed.
		return mDB.update(DatabaseHelper._TALKLISTTABLENAME, values, DatabaseHelper._CHATLISTROOM + "=?", new String[]{String.valueOf(groupindex)}) > 0;
	}

	/**
	 * Changes only mytitle and leaves the server fields alone. Returns false, creating nothing,
	 * when no room has this groupindex.
	 */
	public boolean updateTalkListTitle(String groupindex, String myTitle) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper._MYTITLE, myTitle);
		return mDB.update(DatabaseHelper._TALKLISTTABLENAME, values, DatabaseHelper._CHATLISTROOM + "=?", new String[]{String.valueOf(groupindex)}) > 0;
	}
	public void deleteEmptyRoom(){

		Cursor c = mDB.query(false, DatabaseHelper._TALKLISTTABLENAME, null, null, null, null, null, "timestamp DESC", null);
		while (c.moveToNext()){
		}
		c.close();


	}

	ArrayList<ChatListData> selectTalkListAll(){
		ArrayList<ChatListData> retval = new ArrayList<ChatListData>() ;

		// Newest room first by timestamp. Count is read as an int and turned back into a String
		// for ChatListData, e.g. a stored 3 becomes "3".
		Cursor c = mDB.query(false, DatabaseHelper._TALKLISTTABLENAME, null, null, null, null, null, "timestamp DESC", null);

		while (c.moveToNext()){
			ChatListData clcd = new ChatListData(c.getString(c.getColumnIndex(DatabaseHelper._CHATLISTROOM)), c.getInt(c.getColumnIndex(DatabaseHelper._COUNT))+"",
					c.getString(c.getColumnIndex(DatabaseHelper._TITLE)), c.getString(c.getColumnIndex(DatabaseHelper._MYTITLE)), c.getDouble(c.getColumnIndex(DatabaseHelper._TIMESTAMP)),
					c.getInt(c.getColumnIndex(DatabaseHelper._UNREADCOUNT)), c.getString(c.getColumnIndex(DatabaseHelper._LASTMESSAGE)), c.getString(c.getColumnIndex(DatabaseHelper._LASTNAME)),
					c.getString(c.getColumnIndex(DatabaseHelper._LASTMOBILE)), c.getInt(c.getColumnIndex(DatabaseHelper._LASTTYPE)), c.getDouble(c.getColumnIndex(DatabaseHelper._LASTIDX)));
			retval.add(clcd) ;
		}
		c.close();

		return retval ;
	}
	/**
	 * Returns null when no row has this groupindex; insertTalkList and insertTalkListFromWeb rely
	 * on that to choose between insert and update.
	 */
	public ChatListData selectTalkList(String groupindex){
		Cursor c = mDB.query(DatabaseHelper._TALKLISTTABLENAME, null, DatabaseHelper._CHATLISTROOM + "=?", new String[]{String.valueOf(groupindex)}, null, null, null);
		if(c == null) return  null;
		if(c.getCount() == 0) { c.close(); return  null; }

		c.moveToFirst();
		ChatListData clcd = new ChatListData(c.getString(c.getColumnIndex(DatabaseHelper._CHATLISTROOM)), c.getInt(c.getColumnIndex(DatabaseHelper._COUNT))+"",
				c.getString(c.getColumnIndex(DatabaseHelper._TITLE)), c.getString(c.getColumnIndex(DatabaseHelper._MYTITLE)), c.getDouble(c.getColumnIndex(DatabaseHelper._TIMESTAMP)),
				c.getInt(c.getColumnIndex(DatabaseHelper._UNREADCOUNT)), c.getString(c.getColumnIndex(DatabaseHelper._LASTMESSAGE)), c.getString(c.getColumnIndex(DatabaseHelper._LASTNAME)),
				c.getString(c.getColumnIndex(DatabaseHelper._LASTMOBILE)), c.getInt(c.getColumnIndex(DatabaseHelper._LASTTYPE)), c.getDouble(c.getColumnIndex(DatabaseHelper._LASTIDX)));
		c.close();

		return  clcd;

	}
	/**
	 * For each room this mobile belongs to, loads the full member list through selectTalkUsers, so
	 * it runs one extra query per room until a match. Member rows come in no set order, so with
	 * several matching rooms the one returned is not fixed. Returns null when no room has exactly
	 * one member, or when the matching room has no talklist row.
	 */
	ChatListData selectTalkListNotGroup(String myMobile){
		Cursor c = mDB.query(DatabaseHelper._TALKUSERTABLENAME, null, DatabaseHelper._MOBILE + "=?", new String[]{String.valueOf(myMobile)}, null, null, null);

		// first room where this mobile is the only member
		ChatListData chatListData = null ;
		while (c.moveToNext()){
			ArrayList<ChatUserData> chatUserDatas = selectTalkUsers(c.getString(c.getColumnIndex(DatabaseHelper._CHATLISTROOM)));
			if(chatUserDatas.size() == 1){
				chatListData = selectTalkList(c.getString(c.getColumnIndex(DatabaseHelper._CHATLISTROOM)));
				break ;
			}
		}
		c.close();

		return  chatListData;

	}

	/**
	 * Removes only the room row; its messages and members remain until deleteTalk and
	 * deleteTalkUserWithTalkList run with the same groupindex.
	 */
	public boolean deleteTalkList(String groupindex) {
		return mDB.delete(DatabaseHelper._TALKLISTTABLENAME, DatabaseHelper._CHATLISTROOM + "=?", new String[]{String.valueOf(groupindex)}) > 0;
	}
//---------------------------------------------------------
// talk

	public void insertTalk(double idx, String groupindex, String mobile, String message, int type, int readcount, double timestamp, String name) {
		// Plain insert with no existence check. idx is UNIQUE in the talk table, so a repeated idx
		// fails, and SQLiteDatabase.insert reports that by returning -1 rather than throwing.
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper._TALKIDX, idx);
		values.put(DatabaseHelper._CHATLISTROOM, groupindex);
		values.put(DatabaseHelper._MOBILE, mobile);
		values.put(DatabaseHelper._MESSAGE, message);
		values.put(DatabaseHelper._TYPE, type);
		values.put(DatabaseHelper._READCOUNT, readcount);
		values.put(DatabaseHelper._TIMESTAMP, timestamp);
		values.put(DatabaseHelper._TALKNAME, name);
		mDB.insert(DatabaseHelper._TALKTABLENAME, null, values);
	}

// Update DB
// ----------------------------------------------------------
	public boolean updateTalk(double idx, String groupindex, String mobile, String message, int type, int readcount, double timestamp, String name) {
		// Matches on idx and leaves idx itself unchanged; groupindex and every other column are
		// overwritten.
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper._CHATLISTROOM, groupindex);
		values.put(DatabaseHelper._MOBILE, mobile);
		values.put(DatabaseHelper._MESSAGE, message);
		values.put(DatabaseHelper._TYPE, type);
		values.put(DatabaseHelper._READCOUNT, readcount);
		values.put(DatabaseHelper._TIMESTAMP, timestamp);
		values.put(DatabaseHelper._TALKNAME, name);
		// The double is spliced in as Java prints it, inside quotes, e.g. idx 12 gives idx='12.0';
		// the column has REAL affinity, so SQLite converts that text to a number before comparing.
		return mDB.update(DatabaseHelper._TALKTABLENAME, values, DatabaseHelper._TALKIDX + "='" + idx + "'", null) > 0;
	}

	/**
	 * A double second argument picks this overload, and an int picks the paged one below. Because
	 * idx is UNIQUE this returns at most one message.
	 */
	public ArrayList<MessageData> selectTalk(String groupindex, double idx) {
		ArrayList<MessageData> retval = new ArrayList<MessageData>() ;

		Cursor c = mDB.rawQuery("select * from "+DatabaseHelper._TALKTABLENAME+" where "+DatabaseHelper._CHATLISTROOM+"=? and "+DatabaseHelper._TALKIDX+"="+idx, new String[]{String.valueOf(groupindex)});
		// On an empty result isAfterLast is already true, so the loop is skipped and an empty list
		// comes back.
		c.moveToFirst();

		while (!c.isAfterLast()){
			MessageData msd = new MessageData(c.getDouble(c.getColumnIndex(DatabaseHelper._TALKIDX)), c.getString(c.getColumnIndex(DatabaseHelper._CHATLISTROOM))+"", c.getString(c.getColumnIndex(DatabaseHelper._MOBILE)),
					c.getString(c.getColumnIndex(DatabaseHelper._MESSAGE)), c.getInt(c.getColumnIndex(DatabaseHelper._TYPE)), c.getInt(c.getColumnIndex(DatabaseHelper._READCOUNT)),
					c.getDouble(c.getColumnIndex(DatabaseHelper._TIMESTAMP)), c.getString(c.getColumnIndex(DatabaseHelper._TALKNAME)));

			retval.add(msd) ;
			c.moveToNext();
		}
		c.close();
		return retval ;
	}

	/**
	 * Example: idxIndex 0 returns the 30 rows with the highest idx in the room, and idxIndex 30
	 * the next 30. Sorting is by idx, not timestamp. A result shorter than 30 means no older
	 * messages remain.
	 */
	public ArrayList<MessageData> selectTalk(String groupindex, int idxIndex) {
		ArrayList<MessageData> retval = new ArrayList<MessageData>() ;

		// pages of 30 messages, newest first, starting at offset idxIndex
		Cursor c = mDB.query(false, DatabaseHelper._TALKTABLENAME, null, DatabaseHelper._CHATLISTROOM+"=?", new String[]{String.valueOf(groupindex)}, null, null, "idx DESC", idxIndex + ", 30");

		while (c.moveToNext()){
			MessageData msd = new MessageData(c.getDouble(c.getColumnIndex(DatabaseHelper._TALKIDX)), c.getString(c.getColumnIndex(DatabaseHelper._CHATLISTROOM))+"", c.getString(c.getColumnIndex(DatabaseHelper._MOBILE)),
					c.getString(c.getColumnIndex(DatabaseHelper._MESSAGE)), c.getInt(c.getColumnIndex(DatabaseHelper._TYPE)), c.getInt(c.getColumnIndex(DatabaseHelper._READCOUNT)),
					c.getDouble(c.getColumnIndex(DatabaseHelper._TIMESTAMP)), c.getString(c.getColumnIndex(DatabaseHelper._TALKNAME)));

			retval.add(msd) ;
		}
		c.close();

		return retval ;
	}

	/**
	 * Removes every message in the room; returns false when it had none.
	 */
	public boolean deleteTalk(String groupindex){
		return mDB.delete(DatabaseHelper._TALKTABLENAME, DatabaseHelper._CHATLISTROOM+"=?", new String[]{String.valueOf(groupindex)}) > 0 ;
	}

//---------------------------------------------------------
	// talkuser
// Insert DB
// ----------------------------------------------------------
	public void insertTalkUser(String roomIndex, String mobile, String name, double starttalk, double lasttalk) {
		// Upsert on the pair (groupindex, mobile). The talkuser table has no unique constraint on
		// that pair, so this check is what keeps one row per member of a room.
		if(selectTalkUser(roomIndex, mobile) != null){
			updateTalkUser(roomIndex, mobile, name, starttalk, lasttalk);
			return  ;
		}
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper._CHATLISTROOM, roomIndex);
		values.put(DatabaseHelper._MOBILE, mobile);
		values.put(DatabaseHelper._TALKUSERNAME, name);
		values.put(DatabaseHelper._STARTTALK, starttalk);
		values.put(DatabaseHelper._LASTTALK, lasttalk);
		mDB.insert(DatabaseHelper._TALKUSERTABLENAME, null, values);
	}

// Update DB
// ----------------------------------------------------------
	public boolean updateTalkUser(String roomIndex, String mobile, String name, double starttalk, double lasttalk) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper._TALKUSERNAME, name);
		values.put(DatabaseHelper._STARTTALK, starttalk);
		values.put(DatabaseHelper._LASTTALK, lasttalk);
		// Room and mobile only select the row; name, starttalk and lasttalk are replaced.
		return mDB.update(DatabaseHelper._TALKUSERTABLENAME, values, DatabaseHelper._CHATLISTROOM+"=? AND "+DatabaseHelper._MOBILE+" = ?", new String[]{String.valueOf(roomIndex), String.valueOf(mobile)}) > 0;
	}

	/**
	 * All members of one room, in no set order, or an empty list for an unknown room.
	 * selectTalkListNotGroup uses the size of this list to find one-member rooms.
	 */
	public ArrayList<ChatUserData> selectTalkUsers(String groupindex){
		ArrayList<ChatUserData> retval = new ArrayList<ChatUserData>() ;

		Cursor c = mDB.query(DatabaseHelper._TALKUSERTABLENAME, null, DatabaseHelper._CHATLISTROOM + "=?", new String[]{String.valueOf(groupindex)}, null, null, null);


		while (c.moveToNext()){

			ChatUserData cud = new ChatUserData(c.getString(c.getColumnIndex(DatabaseHelper._CHATLISTROOM)), c.getString(c.getColumnIndex(DatabaseHelper._MOBILE)),
					c.getString(c.getColumnIndex(DatabaseHelper._TALKUSERNAME)), c.getDouble(c.getColumnIndex(DatabaseHelper._STARTTALK)), c.getDouble(c.getColumnIndex(DatabaseHelper._LASTTALK)));

			retval.add(cud) ;

		}
		c.close();

		return retval ;
	}
	ChatUserData selectTalkUser(String groupindex, String mobile){
		Cursor c = mDB.query(DatabaseHelper._TALKUSERTABLENAME, null, DatabaseHelper._CHATLISTROOM + "=?" + " AND " + DatabaseHelper._MOBILE + " = ?", new String[]{String.valueOf(groupindex), String.valueOf(mobile)}, null, null, null);
		if(c == null) return  null;
		if(c.getCount() == 0) { c.close(); return  null; }

		// If the pair appears more than once, only the first row the cursor returns is used.
		c.moveToFirst();
		ChatUserData cud = new ChatUserData(c.getString(c.getColumnIndex(DatabaseHelper._CHATLISTROOM)), c.getString(c.getColumnIndex(DatabaseHelper._MOBILE)),
				c.getString(c.getColumnIndex(DatabaseHelper._TALKUSERNAME)), c.getDouble(c.getColumnIndex(DatabaseHelper._STARTTALK)), c.getDouble(c.getColumnIndex(DatabaseHelper._LASTTALK)));
		c.close();

		return cud ;

	}
	public boolean deleteTalkUser(String groupindex, String mobile){
		return mDB.delete(DatabaseHelper._TALKUSERTABLENAME, DatabaseHelper._CHATLISTROOM+"=? AND "+DatabaseHelper._MOBILE+"= ?", new String[]{String.valueOf(groupindex), String.valueOf(mobile)}) > 0 ;
	}
	/**
	 * Removes every member of a room at once; together with deleteTalkList and deleteTalk it
	 * clears all data for that groupindex.
	 */
	public boolean deleteTalkUserWithTalkList(String groupindex){
		return mDB.delete(DatabaseHelper._TALKUSERTABLENAME, DatabaseHelper._CHATLISTROOM+"=?", new String[]{String.valueOf(groupindex)}) > 0 ;
	}
    /**
     * Inner class that creates the schema and holds the column names the outer methods build their
     * queries from. Several names repeat across tables: groupindex and mobile appear in more than
     * one table, _TALKNAME, _USERNAME and _TALKUSERNAME are all name, and _TIMESTAMP_CV equals
     * _TIMESTAMP.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
		private static final String _TALKTABLENAME = "talk";
		static final String _CHATLISTROOM = "groupindex";
		static final String _TALKIDX = "idx";
		static final String _READCOUNT = "readcount";
		static final String _MESSAGE = "message";
		static final String _MOBILE = "mobile";

		private static final String _TALKUSERTABLENAME = "talkuser";
		static final String _TALKUSERNAME = "name";
		static final String _STARTTALK = "starttalk";
		static final String _LASTTALK = "lasttalk";

		private static final String _TALKLISTTABLENAME = "talklist";
		static final String _LASTMESSAGE = "lastmessage";
		static final String _LASTNAME = "lastname";
		static final String _LASTMOBILE = "lastmobile";
		static final String _COUNT = "count";
		static final String _TITLE = "title";
		static final String _MYTITLE = "mytitle";
		static final String _TIMESTAMP = "timestamp";
		static final String _UNREADCOUNT = "unreadcount";
		static final String _LASTTYPE = "lasttype";
		static final String _LASTIDX = "lastidx";

		private static final String _USERTABLENAME = "user";
		static final String _USERMOBILE = "mobile";
		static final String _USERNAME = "name";
		static final String _USERMESSAGE = "message";
		static final String _USERETC = "etc";

		private static final String _TYPE = "type";

		static final String _TALKNAME = "name";

		static final String _TIMESTAMP_CV = "timestamp";

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
		super(context, name, factory, version);
	}

		@Override
		public void onCreate(SQLiteDatabase db) {// Create table
			Log.d("TEST", "onCreate DATABSE_CREATE");
			// The talk table's own key is the autoincrement id; idx is a separate UNIQUE column,
			// and it is what updateTalk and selectTalk match on.
			db.execSQL("CREATE TABLE \""+_TALKTABLENAME+"\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT " +
					",\""+_TALKIDX+"\" DOUBLE NOT NULL UNIQUE" +
					",\""+_CHATLISTROOM+"\" TEXT NOT NULL  DEFAULT (null) ,\""+_MOBILE+"\" TEXT," +
					"\""+_MESSAGE+"\" TEXT,\""+_TYPE+"\" INTEGER,\""+_READCOUNT+"\" INTEGER," +
					"\""+_TIMESTAMP+"\" DOUBLE,\"imageid\" INTEGER DEFAULT 0,\"name\" TEXT);");

			// groupindex is the primary key here, which is why a room can have only one talklist
			// row.
			db.execSQL("CREATE TABLE \""+_TALKLISTTABLENAME+"\" (\""+_CHATLISTROOM+"\" TEXT PRIMARY KEY  NOT NULL  DEFAULT (null) ," +
					"\""+_LASTMESSAGE+"\" TEXT,\""+_LASTNAME+"\" TEXT,\""+_LASTMOBILE+"\" TEXT," +
					"\""+_COUNT+"\" INTEGER DEFAULT (null) ,\""+_TITLE+"\" TEXT,\""+_MYTITLE+"\" TEXT," +
					"\""+_TIMESTAMP_CV+"\" DOUBLE,\""+_UNREADCOUNT+"\" INTEGER,\""+_LASTTYPE+"\" INTEGER,\""+_LASTIDX+"\" DOUBLE);");

			// The key column must stay quoted because index is an SQL keyword; groupindex and
			// mobile carry no constraint, so duplicate members are blocked only by insertTalkUser.
			db.execSQL("CREATE TABLE \""+_TALKUSERTABLENAME+"\" (\"index\" INTEGER PRIMARY KEY  NOT NULL ," +
					"\""+_CHATLISTROOM+"\" TEXT DEFAULT (null) ,\""+_MOBILE+"\" TEXT," +
					"\""+_TALKUSERNAME+"\" TEXT,\""+_STARTTALK+"\" DOUBLE,\""+_LASTTALK+"\" DOUBLE);");

			// mobile is the primary key, matching the mobile=? lookups in selectUser, updateUser
			// and deleteUser.
			db.execSQL("CREATE TABLE \""+_USERTABLENAME+"\" (\""+_USERMOBILE+"\" TEXT PRIMARY KEY  NOT NULL  DEFAULT (null) ," +
					"\""+_USERNAME+"\" TEXT,\""+_USERMESSAGE+"\" TEXT,\""+"profile"+"\" TEXT," +
					"\""+"base64"+"\" TEXT,\""+_USERETC+"\" TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {// Drop tables and recreate on upgrade
			Log.d("TEST", "onUpgrade DATABSE_CREATE");
			// Drops all four tables whatever oldVersion and newVersion are, and onCreate then
			// rebuilds them empty, so no stored data survives a version change. IF EXISTS lets
			// this run even when a table is absent.
			db.execSQL("DROP TABLE IF EXISTS "+_TALKTABLENAME);
			db.execSQL("DROP TABLE IF EXISTS "+_TALKLISTTABLENAME);
			db.execSQL("DROP TABLE IF EXISTS "+_TALKUSERTABLENAME);
			db.execSQL("DROP TABLE IF EXISTS "+_USERTABLENAME);
			onCreate(db);
		}

	}
}
