/*
 * Holds the local SQLite schema as string constants: table names, column names and the CREATE
 * TABLE statement for each of the user, talk, talklist and talkuser tables. Every table and column
 * name is wrapped in double quotes in the generated SQL. The groupindex text column ties talk,
 * talklist and talkuser rows to one chat group, with no foreign key declared.
 */
package kr.belritia.wisesns;

import android.provider.BaseColumns;

public class DataBases {

    /**
     * Implementing BaseColumns adds its _ID and _COUNT name constants to this class.
     */
    public static final class CreateDB implements BaseColumns {
        public static final String _USER_MOBILE = "mobile";
        public static final String _USER_NAME = "name";
        public static final String _USER_MESSAGE = "message";
        public static final String _USER_PROFILE = "profile";
        public static final String _USER_BASE64 = "base64";
        public static final String _USER_ETC="etc";
        public static final String _USERDB = "user";
        /**
         * One row per mobile number, which is the primary key, so a second insert with the same
         * mobile fails. The string expands to CREATE TABLE "user" ("mobile" TEXT PRIMARY KEY  NOT
         * NULL  DEFAULT (null) ,"name" TEXT, and so on up to "etc" TEXT);
         */
        public static final String _CREATE_USER =
                "CREATE TABLE \""+_USERDB+"\" ("
                        +"\""+_USER_MOBILE+ "\" TEXT PRIMARY KEY  NOT NULL  DEFAULT (null) ,"
                        + "\""+_USER_NAME+"\" TEXT,"
                        + "\""+_USER_MESSAGE+"\" TEXT,"
                        + "\""+_USER_PROFILE+"\" TEXT,"
                        +"\""+_USER_BASE64 + "\" TEXT,"
                        +"\""+_USER_ETC + "\" TEXT"
                    +");";


        /**
         * These talk columns reuse names such as mobile and name that the user table also has, so
         * a join across both needs table-qualified column names.
         */
        public static final String _TALK_ID="id";
        public static final String _TALK_TYPE="type";
        public static final String _TALK_IDX="idx";
        public static final String _TALK_GROUPINDEX="groupindex";
        public static final String _TALK_MOBILE ="mobile";
        public static final String _TALK_READCOUNT="readcount";
        public static final String _TALK_TIMESTAMP="timestamp";
        public static final String _TALK_MESSAGE="message";
        public static final String _TALK_IMAGEID="imageid";
        public static final String _TALK_NAME="name";
        public static final String _TALKDB = "talk";
        /**
         * id is an autoincrementing integer key, while idx holds the message index as a DOUBLE
         * that must be present and unique across all groups, not only within one. groupindex must
         * be non-null and imageid is 0 when an insert omits it. The DOUBLE columns get SQLite REAL
         * affinity.
         */
        public static final String _CREATE_TALK =
                "CREATE TABLE \""+_TALKDB+"\" ("
                        +"\""+_TALK_ID+ "\" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                        +"\""+_TALK_IDX+ "\" DOUBLE NOT NULL UNIQUE,"           /* index */
                        +"\""+_TALK_GROUPINDEX+"\" TEXT NOT NULL  DEFAULT (null) ,"
                        +"\""+_TALK_MOBILE+"\" TEXT,"	                    /* 모바일 */
                        +"\""+_TALK_MESSAGE+"\" TEXT,"
                        +"\""+_TALK_TYPE+"\" INTEGER,"                  /* 타입 */
                        +"\""+_TALK_READCOUNT+"\" INTEGER,"              /* readcount*/
                        +"\""+_TALK_TIMESTAMP+"\" DOUBLE,"                  /*  timestamp->double */
                        +"\""+_TALK_IMAGEID+"\" INTEGER DEFAULT 0,"                  /* imageid */
                        +"\""+_TALK_NAME+"\" TEXT"                  /*  name*/
                        +");";
        public static final String _TALKLIST_GROUPINDEX="groupindex";
        public static final String _TALKLIST_UNREADCOUNT="unreadcount";
        public static final String _TALKLIST_TITLE="title";
        public static final String _TALKLIST_TIMESTAMP="timestamp";
        public static final String _TALKLIST_COUNT ="count";
        public static final String _TALKLIST_MYTITLE="mytitle";
        public static final String _TALKLIST_LASTMESSAGE="lastmessage";
        public static final String _TALKLIST_LASTNAME="lastname";
        public static final String _TALKLIST_LASTMOBILE="lastmobile";
        public static final String _TALKLIST_LASTTYPE="lasttype";
        public static final String _TALKLIST_LASTIDX="lastidx";
        public static final String _TALKLISTDB = "talklist";
        /**
         * One row per chat group keyed by groupindex. mytitle holds a name the user chose, and the
         * settings screen falls back to a built title when it is empty. timestamp and lastidx are
         * REAL-affinity doubles like the talk columns.
         */
        public static final String _CREATE_TALKLIST =
                "CREATE TABLE \""+_TALKLISTDB+"\" ("
                        +"\""+_TALKLIST_GROUPINDEX+ "\" TEXT PRIMARY KEY  NOT NULL  DEFAULT (null) ,"   /* talklist 일련번호 */
                        +"\""+_TALKLIST_LASTMESSAGE+"\" TEXT,"
                        +"\""+_TALKLIST_LASTNAME+"\" TEXT,"
                        +"\""+_TALKLIST_LASTMOBILE+"\" TEXT,"
                        +"\""+_TALKLIST_COUNT + "\" INTEGER DEFAULT (null) ,"
                        +"\""+_TALKLIST_TITLE+"\" TEXT,"
                        +"\""+_TALKLIST_MYTITLE+"\" TEXT,"
                        +"\""+_TALKLIST_TIMESTAMP+"\" DOUBLE,"	                    /* double */
                        +"\""+_TALKLIST_UNREADCOUNT+"\" INTEGER,"
                        +"\""+_TALKLIST_LASTTYPE+"\" INTEGER,"
                        +"\""+_TALKLIST_LASTIDX+"\" DOUBLE"
                        +");";

        public static final String _TALKUSER_GROUPINDEX="groupindex";
        public static final String _TALKUSER_MOBILE="mobile";
        public static final String _TALKUSER_NAME="name";
        /**
         * index is an SQL keyword, so this column only works as a name because it is quoted; any
         * query naming it must quote it too.
         */
        public static final String _TALKUSER_INDEX ="index";
        public static final String _TALKUSER_STARTTALK ="starttalk";
        public static final String _TALKUSER_LASTTALK ="lasttalk";
        public static final String _TALKUSERDB = "talkuser";
        /**
         * index is an INTEGER PRIMARY KEY, so SQLite makes it the rowid and assigns a value when
         * an insert leaves it out. Nothing stops the same group and mobile pair from appearing
         * twice.
         */
        public static final String _CREATE_TALKUSER =
                "CREATE TABLE \""+_TALKUSERDB+"\" ("
                        +"\""+_TALKUSER_INDEX+ "\" INTEGER PRIMARY KEY  NOT NULL ,"
                        +"\""+_TALKUSER_GROUPINDEX+ "\" TEXT DEFAULT (null) ,"
                        +"\""+_TALKUSER_MOBILE+"\" TEXT,"           /* 모바일*/
                        +"\""+_TALKUSER_NAME+"\" TEXT,"                  /* name*/
                        +"\""+_TALKUSER_STARTTALK+"\" DOUBLE,"                  /* starttime */
                        +"\""+_TALKUSER_LASTTALK+"\" DOUBLE"                  /* lastime */
                        +");";
    }
}
