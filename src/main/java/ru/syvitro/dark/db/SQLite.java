/*
 * Stores music items, playlists and friends in a local SQLite database and reads them back as
 * model objects. One shared SQLite object, made through getInstance, owns a private
 * SQLiteOpenHelper that creates eight tables: four audio tables for single sections, two audio
 * tables whose rows are linked to a playlist id or a friend id, a playlist table and a friend
 * table. Insert, delete and lookup calls choose the audio table from the item's section code. The
 * read calls rebuild MusicItem, PlayList and User objects column by column. Each call gets its
 * database handle from the helper, so no call has to run before another. clearCacheDb, or a rise
 * in the schema version, empties every table by dropping it and creating it again.
 */
package ru.syvitro.dark.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.dark.R;
import ru.syvitro.dark.cons.Constant;
import ru.syvitro.dark.model.MusicItem;
import ru.syvitro.dark.model.PlayList;
import ru.syvitro.dark.model.User;

@SuppressWarnings("WeakerAccess, unused")
public final class SQLite {

    /**
     * Context kept from the first getInstance call; checkItemExists uses it to read the string
     * resource it writes into a matched item.
     */
    private Context context;
    /**
     * Helper that opens, creates and upgrades the database file; every public method gets its
     * database handle from it.
     */
    private SQLiteHelper sqLiteHelper;
    /**
     * Single shared instance, created on the first getInstance call and returned unchanged after
     * that.
     */
    public static SQLite instance;

    /**
     * Private, so instances come only from getInstance; the helper is built here, but
     * SQLiteOpenHelper does not open the file until a method asks for a database.
     */
    private SQLite(Context context) {
        this.context = context;
        this.sqLiteHelper = new SQLiteHelper(context);
    }

    /**
     * Returns the shared instance and builds it on first use; the context passed on later calls is
     * ignored, so the first caller's context is the one kept.
     */
    public static SQLite getInstance(Context context) {
        if(instance == null) instance = new SQLite(context);
        return instance;
    }

    /**
     * Holds the schema as SQL strings and lets SQLiteOpenHelper create the tables on first open
     * and rebuild them when the version rises.
     */
    private class SQLiteHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes the helper call onUpgrade on an existing file, and onUpgrade
         * drops and recreates every table, so all cached rows are lost.
         */
        private static final int DATABASE_VERSION = 3;
        /**
         * File name of the database inside the app's database directory.
         */
        private static final String SQLITE_DB_NAME = "frogo_vk_cache";

        /**
         * The four section tables share one layout; the playlist and friend audio tables add one
         * link column each; the last two tables hold the playlists and friends themselves.
         */
        private static final String TABLE_FIND_AUDIOS = "find_audios_list",
                TABLE_SEARCH_AUDIOS = "search_audios_list",
                TABLE_RECOM_AUDIOS = "recom_audios_list",
                TABLE_MY_MUSIC_AUDIOS = "my_music_audios_list",

                TABLE_MY_PLAYLIST = "my_playlist_list",
                TABLE_MY_PLAYLIST_AUDIOS = "my_playlist_audios_list",

                TABLE_MY_FRIENDLIST = "my_friendlist_list",
                TABLE_MY_FRIENDLIST_AUDIOS = "my_friendlist_audios_list";

        /**
         * Column names shared by all tables; the Java constant and the stored name differ for
         * COLUMN_USER_ID, so raw SQL must use friendlist_id.
         */
        private static final String  COLUMN_UID = "uid",
                                        COLUMN_ID = "id",
                                        COLUMN_USER_ID = "friendlist_id",
                                        COLUMN_PLAYLIST_ID = "playlist_id",
                                        COLUMN_OWNER_ID = "owner_id",
                                        COLUMN_LINE = "line",
                                        COLUMN_ACTION = "action_",
                                        COLUMN_SECTION = "section",
                                        COLUMN_CACHE_FOLDER = "cache_folder",
                                        COLUMN_CACHE_NAME = "cache_name",
                                        COLUMN_HASH = "hash",
                                        COLUMN_URI = "uri",
                                        COLUMN_URL = "url",
                                        COLUMN_COVER = "cover",
                                        COLUMN_ARTIST = "artist",
                                        COLUMN_TITLE = "title",
                                        COLUMN_DURATION = "duration",

                                        COLUMN_NAME = "name",
                                        COLUMN_SURNAME = "surname",
                                        COLUMN_ACCESS_HASH = "access_hash",
                                        COLUMN_BYTE_COVER = "byte_cover";

        /**
         * uid is an autoincrement key, so the same track can be stored more than once; id and
         * owner_id, which checkItemExists matches on, are plain text columns with no unique
         * constraint, and line holds the item's _id as an integer.
         */
        private static final String
                CREATE_TABLE_FIND_AUDIOS = "create table " +
                        TABLE_FIND_AUDIOS + "(" + COLUMN_UID + " " +
                        "integer primary key autoincrement, " +
                        COLUMN_ID + " varchar(255), " +
                        COLUMN_OWNER_ID + " varchar(255), " +
                        COLUMN_LINE + " integer, " +
                        COLUMN_ACTION + " varchar(255), " +
                        COLUMN_SECTION + " varchar(255), " +
                        COLUMN_CACHE_FOLDER + " varchar(255), " +
                        COLUMN_CACHE_NAME + " varchar(255), " +
                        COLUMN_HASH + " varchar(255), " +
                        COLUMN_URI + " varchar(255), " +
                        COLUMN_URL + " varchar(255), " +
                        COLUMN_COVER + " varchar(255), " +
                        COLUMN_ARTIST + " varchar(255), " +
                        COLUMN_TITLE + " varchar(255), " +
                        COLUMN_DURATION + " varchar(255)" + ")";

        /**
         * Same layout as the find table, used for the SECTION_SEARCH rows.
         */
        private static final String
                CREATE_TABLE_SEARCH_AUDIOS = "create table " +
                        TABLE_SEARCH_AUDIOS + "(" + COLUMN_UID + " " +
                        "integer primary key autoincrement, " +
                        COLUMN_ID + " varchar(255), " +
                        COLUMN_OWNER_ID + " varchar(255), " +
                        COLUMN_LINE + " integer, " +
                        COLUMN_ACTION + " varchar(255), " +
                        COLUMN_SECTION + " varchar(255), " +
                        COLUMN_CACHE_FOLDER + " varchar(255), " +
                        COLUMN_CACHE_NAME + " varchar(255), " +
                        COLUMN_HASH + " varchar(255), " +
                        COLUMN_URI + " varchar(255), " +
                        COLUMN_URL + " varchar(255), " +
                        COLUMN_COVER + " varchar(255), " +
                        COLUMN_ARTIST + " varchar(255), " +
                        COLUMN_TITLE + " varchar(255), " +
                        COLUMN_DURATION + " varchar(255)" + ")";

        /**
         * Same columns again for the SECTION_RECOM rows; like the other tables, each row repeats
         * its section code in the section column.
         */
        private static final String
                CREATE_TABLE_RECOM_AUDIOS = "create table " +
                        TABLE_RECOM_AUDIOS + "(" + COLUMN_UID + " " +
                        "integer primary key autoincrement, " +
                        COLUMN_ID + " varchar(255), " +
                        COLUMN_OWNER_ID + " varchar(255), " +
                        COLUMN_LINE + " integer, " +
                        COLUMN_ACTION + " varchar(255), " +
                        COLUMN_SECTION + " varchar(255), " +
                        COLUMN_CACHE_FOLDER + " varchar(255), " +
                        COLUMN_CACHE_NAME + " varchar(255), " +
                        COLUMN_HASH + " varchar(255), " +
                        COLUMN_URI + " varchar(255), " +
                        COLUMN_URL + " varcahr(255), " +
                        COLUMN_COVER + " varchar(255), " +
                        COLUMN_ARTIST + " varchar(255), " +
                        COLUMN_TITLE + " varchar(255), " +
                        COLUMN_DURATION + " varchar(255)" + ")";

        /**
         * Table for SECTION_MY_MUSIC rows, which getCacheItemList reads whole.
         */
        private static final String
                CREATE_TABLE_MY_MUSIC_AUDIOS = "create table " +
                        TABLE_MY_MUSIC_AUDIOS + "(" + COLUMN_UID + " " +
                        "integer primary key autoincrement, " +
                        COLUMN_ID + " varchar(255), " +
                        COLUMN_OWNER_ID + " varchar(255), " +
                        COLUMN_LINE + " integer, " +
                        COLUMN_ACTION + " varchar(255), " +
                        COLUMN_SECTION + " varchar(255), " +
                        COLUMN_CACHE_FOLDER + " varchar(255), " +
                        COLUMN_CACHE_NAME + " varchar(255), " +
                        COLUMN_HASH + " varchar(255), " +
                        COLUMN_URI + " varchar(255), " +
                        COLUMN_URL + " varchar(255), " +
                        COLUMN_COVER + " varchar(255), " +
                        COLUMN_ARTIST + " varchar(255), " +
                        COLUMN_TITLE + " varchar(255), " +
                        COLUMN_DURATION + " varchar(255)" + ")";

        /**
         * Each row also carries the playlist_id it belongs to; SQLite accepts a reference to a
         * table that does not exist yet, so onCreate can build this table before the playlist
         * table.
         */
        private static final String
                CREATE_TABLE_MY_PLAYLIST_AUDIOS = "create table " +
                        TABLE_MY_PLAYLIST_AUDIOS + "(" + COLUMN_UID + " " +
                        "integer primary key autoincrement, " +
                        COLUMN_ID + " varchar(255), " +
                        COLUMN_PLAYLIST_ID + " varchar(255), " +
                        COLUMN_OWNER_ID + " varchar(255), " +
                        COLUMN_LINE + " integer, " +
                        COLUMN_ACTION + " varchar(255), " +
                        COLUMN_SECTION + " varchar(255), " +
                        COLUMN_CACHE_FOLDER + " varchar(255), " +
                        COLUMN_CACHE_NAME + " varchar(255), " +
                        COLUMN_HASH + " varchar(255), " +
                        COLUMN_URI + " varchar(255), " +
                        COLUMN_URL + " varcahr(255), " +
                        COLUMN_COVER + " varchar(255), " +
                        COLUMN_ARTIST + " varchar(255), " +
                        COLUMN_TITLE + " varchar(255), " +
                        COLUMN_DURATION + " varchar(255), " +
                        "foreign key " + "(" + COLUMN_PLAYLIST_ID + ")" +
                        " references " +
                        TABLE_MY_PLAYLIST + "(" + COLUMN_PLAYLIST_ID + ")" + ")";

        /**
         * Friend audio rows are linked to a friend row by friendlist_id, just as playlist audio
         * rows are linked to playlists by playlist_id.
         */
        private static final String
                CREATE_TABLE_MY_FRIENDLIST_AUDIOS = "create table " +
                        TABLE_MY_FRIENDLIST_AUDIOS + "(" + COLUMN_UID + " " +
                        "integer primary key autoincrement, " +
                        COLUMN_ID + " varchar(255), " +
                        COLUMN_USER_ID + " varchar(255), " +
                        COLUMN_OWNER_ID + " varchar(255), " +
                        COLUMN_LINE + " integer, " +
                        COLUMN_ACTION + " varchar(255), " +
                        COLUMN_SECTION + " varchar(255), " +
                        COLUMN_CACHE_FOLDER + " varchar(255), " +
                        COLUMN_CACHE_NAME + " varchar(255), " +
                        COLUMN_HASH + " varchar(255), " +
                        COLUMN_URI + " varchar(255), " +
                        COLUMN_URL + " varcahr(255), " +
                        COLUMN_COVER + " varchar(255), " +
                        COLUMN_ARTIST + " varchar(255), " +
                        COLUMN_TITLE + " varchar(255), " +
                        COLUMN_DURATION + " varchar(255), " +
                        "foreign key " + "(" + COLUMN_USER_ID + ")" +
                        " references " +
                        TABLE_MY_FRIENDLIST + "(" + COLUMN_USER_ID + ")" + ")";

        /**
         * One row per playlist, keyed by playlist_id as text; insertCachePlaylist relies on this
         * key to skip a playlist that is already stored.
         */
        private static final String
                CREATE_TABLE_MY_PLAYLIST = "create table " +
                        TABLE_MY_PLAYLIST + "(" + COLUMN_PLAYLIST_ID + " " +
                        "varchar(255) primary key, " +
                        COLUMN_OWNER_ID + " varhcar(255), " +
                        COLUMN_TITLE + " varchar(255), " +
                        COLUMN_COVER + " varchar(255), " +
                        COLUMN_ACCESS_HASH + " varchar(255)" + ")";

        /**
         * One row per friend, keyed by friendlist_id; on insert the display title is split into
         * name and surname, and on read the two are joined again.
         */
        private static final String
                CREATE_TABLE_MY_FRIENDLIST = "create table " +
                        TABLE_MY_FRIENDLIST + "(" + COLUMN_USER_ID + " " +
                        "varchar(255) primary key, " +
                        COLUMN_NAME + " varchar(255), " +
                        COLUMN_SURNAME + " varchar(255), " +
                        COLUMN_COVER + " varchar(255)" + ")";

        /**
         * Each drop uses if exists, so it does not fail on a file that lacks the table; onUpgrade
         * and clearCacheDb both run all eight.
         */
        private static final String
                DROP_TABLE_FIND_AUDIOS = "drop table if exists " + TABLE_FIND_AUDIOS,
                DROP_TABLE_SEARCH_AUDIOS = "drop table if exists " + TABLE_SEARCH_AUDIOS,
                DROP_TABLE_RECOM_AUDIOS = "drop table if exists " + TABLE_RECOM_AUDIOS,
                DROP_TABLE_MY_MUSIC_AUDIOS = "drop table if exists " + TABLE_MY_MUSIC_AUDIOS,
                    DROP_TABLE_MY_PLAYLIST_AUDIOS = "drop table if exists " + TABLE_MY_PLAYLIST_AUDIOS,
                DROP_TABLE_MY_FRIENDLIST_AUDIOS = "drop table if exists " + TABLE_MY_FRIENDLIST_AUDIOS,
                           DROP_TABLE_MY_PLAYLIST = "drop table if exists " + TABLE_MY_PLAYLIST,
                DROP_TABLE_MY_FRIENDLIST = "drop table if exists " + TABLE_MY_FRIENDLIST;
        private final Context context;

        /**
         * The null factory argument makes the database use the default cursor type.
         */
        public SQLiteHelper(Context context) {
            super(context, SQLITE_DB_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * SQLiteOpenHelper calls this once, when the database file does not exist yet, inside a
         * transaction that it opens itself.
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            // The four section tables are created first, then the two linked audio tables, then
            // the playlist and friend tables they refer to.
            database.execSQL(CREATE_TABLE_FIND_AUDIOS);
            database.execSQL(CREATE_TABLE_SEARCH_AUDIOS);
            database.execSQL(CREATE_TABLE_RECOM_AUDIOS);
            database.execSQL(CREATE_TABLE_MY_MUSIC_AUDIOS);
                database.execSQL(CREATE_TABLE_MY_PLAYLIST_AUDIOS);
            database.execSQL(CREATE_TABLE_MY_FRIENDLIST_AUDIOS);
                database.execSQL(CREATE_TABLE_MY_PLAYLIST);
            database.execSQL(CREATE_TABLE_MY_FRIENDLIST);
        }

        /**
         * Runs for any rise in DATABASE_VERSION and has no steps for single versions: every table
         * is dropped whatever oldVersion is, so an upgrade from 1 to 3 and one from 2 to 3 both
         * end with empty tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            database.execSQL(DROP_TABLE_FIND_AUDIOS);
            database.execSQL(DROP_TABLE_SEARCH_AUDIOS);
            database.execSQL(DROP_TABLE_RECOM_AUDIOS);
            database.execSQL(DROP_TABLE_MY_MUSIC_AUDIOS);
                database.execSQL(DROP_TABLE_MY_PLAYLIST_AUDIOS);
            database.execSQL(DROP_TABLE_MY_FRIENDLIST_AUDIOS);
                database.execSQL(DROP_TABLE_MY_PLAYLIST);
            database.execSQL(DROP_TABLE_MY_FRIENDLIST);
            // Rebuilding through onCreate gives an upgraded file the same schema as a new install.
            onCreate(database);
        }
    }


    //### функции для записи мп3 в бд
    public boolean insertCacheAudio(final MusicItem item, final String array_id) {
        // Stores one MusicItem in the audio table of its section; array_id is written only for the
        // playlist and friend sections, as the playlist id or friend id the row belongs to, and is
        // ignored for the other sections.
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Each value is put under its column name; ContentValues keeps null values, so a getter
        // that returns null stores SQL NULL.
        values.put(SQLiteHelper.COLUMN_ID, item.getId());
        values.put(SQLiteHelper.COLUMN_OWNER_ID, item.getOwner_id());
        // line receives the item's _id, the same value that checkItemExists later rewrites and
        // that the read methods restore through set_id.
        values.put(SQLiteHelper.COLUMN_LINE, item.get_id());
        values.put(SQLiteHelper.COLUMN_ACTION, item.getAction());
        // The section is stored in each row as well, so items read back keep the section code they
        // were saved under.
        values.put(SQLiteHelper.COLUMN_SECTION, item.getSection());
        values.put(SQLiteHelper.COLUMN_CACHE_FOLDER, item.getCacheFolder());
        values.put(SQLiteHelper.COLUMN_CACHE_NAME, item.getCacheName());
        values.put(SQLiteHelper.COLUMN_HASH, item.getHash());
        values.put(SQLiteHelper.COLUMN_URI, item.getUri());
        values.put(SQLiteHelper.COLUMN_URL, item.getUrl());
        values.put(SQLiteHelper.COLUMN_COVER, item.getImage());
        values.put(SQLiteHelper.COLUMN_ARTIST, item.getArtist());
        values.put(SQLiteHelper.COLUMN_TITLE, item.getTitle());
        values.put(SQLiteHelper.COLUMN_DURATION, item.getDuration());

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long result;
        // The switch compares the item's section code with the Constant values, and each case
        // writes to its own table, so reads by section never mix items.
        switch (item.getSection()) {
            case Constant.SECTION_FIND:
                result = database.insert(SQLiteHelper.TABLE_FIND_AUDIOS, null, values);
                break;
            case Constant.SECTION_SEARCH:
                result = database.insert(SQLiteHelper.TABLE_SEARCH_AUDIOS, null, values);
                break;
            case Constant.SECTION_RECOM:
                result = database.insert(SQLiteHelper.TABLE_RECOM_AUDIOS, null, values);
                break;
            case Constant.SECTION_MY_MUSIC:
                result = database.insert(SQLiteHelper.TABLE_MY_MUSIC_AUDIOS, null, values);
                break;
            // The link column is added only here and in the friend case, because the other four
            // tables have no such column and an insert that named it would fail.
            case Constant.SECTION_MY_PLAYLIST:
                values.put(SQLiteHelper.COLUMN_PLAYLIST_ID, array_id);
                result = database.insert(SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS, null, values);
                break;
            // For friends, array_id is the friend id written into friendlist_id, which
            // getCacheFriendItemList later filters on.
            case Constant.SECTION_MY_FRIENDS:
                values.put(SQLiteHelper.COLUMN_USER_ID, array_id);
                result = database.insert(SQLiteHelper.TABLE_MY_FRIENDLIST_AUDIOS, null, values);
                break;
            default:
                result = -2;
                break;
        }
        // Any real row id counts as success, even when the table already holds the same track: a
        // first insert that returns row id 1 gives true, and a failed insert that returns -1 gives
        // false.
        return result != -1;
    }

    //### функции для записи плейлиста в бд
    public boolean insertCachePlaylist(final PlayList list) {
        // Adds a playlist row unless its id is already stored; it returns false only when the
        // statement throws.
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        // insert or ignore turns a duplicate playlist_id into a silent no-op, so a second call for
        // the same playlist keeps the first title, cover and access hash.
        final String SQL_COL_PUT_PLAYLIST = "insert or ignore into " +
                SQLiteHelper.TABLE_MY_PLAYLIST + "(" +
                SQLiteHelper.COLUMN_PLAYLIST_ID + ", " +
                SQLiteHelper.COLUMN_OWNER_ID + ", " +
                SQLiteHelper.COLUMN_TITLE + ", " +
                SQLiteHelper.COLUMN_COVER + ", " +
                SQLiteHelper.COLUMN_ACCESS_HASH + ") values(?, ?, ?, ?, ?)";
        // values are bound as text, the same text that was quoted into the statement before
        final Object[] arguments = new Object[]{
                String.valueOf(list.getId()),
                String.valueOf(list.getOwnerID()),
                String.valueOf(list.getTitle()),
                String.valueOf(list.getImage()),
                String.valueOf(list.getAccessHash())};

        // execSQL binds the five arguments to the placeholders in order; String.valueOf turns a
        // null id into the text null, which is then stored as that playlist's key.
        try {
            database.execSQL(SQL_COL_PUT_PLAYLIST, arguments);
        } catch (Exception e) {
            // A failure is printed and reported as false instead of being thrown to the caller.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //### функции для записи друга в бд
    public boolean insertCacheFriend(final User user) {
        // Adds a friend row built from the user's id, title and photo; the title is split on
        // single spaces into name and surname.
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        // Worked example for the split below: "Ann Lee" is stored as name "Ann" and surname "Lee",
        // and getCacheUserList joins them back into "Ann Lee". With a third word, "Ann Mary Lee"
        // stores "Ann" and "Mary" and drops "Lee"; a one-word title "Ann" stores an empty surname.
        // A friend id already stored is left unchanged and the call still returns true.
        final String SQL_COL_PUT_USER = "insert or ignore into " +
                SQLiteHelper.TABLE_MY_FRIENDLIST + "(" +
                SQLiteHelper.COLUMN_USER_ID + ", " +
                SQLiteHelper.COLUMN_NAME + ", " +
                SQLiteHelper.COLUMN_SURNAME + ", " +
                SQLiteHelper.COLUMN_COVER + ") values(?, ?, ?, ?)";
        // the title holds "name surname"
        final String[] names = user.getTitle().split(" ");
        // With a double space, "Ann  Lee" splits into "Ann", "" and "Lee", so the stored surname
        // is empty; a title with a leading space, " Ann", stores an empty name and puts "Ann" into
        // surname.
        final Object[] arguments = new Object[]{
                String.valueOf(user.getId()),
                names[0],
                names.length > 1 ? names[1] : "",
                String.valueOf(user.getPhoto())};
        // As with playlists, an exception is printed and turned into false.
        try {
            database.execSQL(SQL_COL_PUT_USER, arguments);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //### функции для удаления mp3 из бд
    public boolean deleteCacheItem(final MusicItem item) {
        // Deletes every row in the item's section table whose id matches, whatever its owner_id
        // and whatever playlist or friend link it has.
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        final String delete_id = SQLiteHelper.COLUMN_ID + "=?";
        final String[] delete_args = new String[]{item.getId()};
        final int sel = item.getSection();
        int result;
        switch (sel) {

            case Constant.SECTION_SEARCH:
                result = database.delete(SQLiteHelper.TABLE_SEARCH_AUDIOS, delete_id, delete_args);
                break;

            case Constant.SECTION_RECOM:
                result = database.delete(SQLiteHelper.TABLE_RECOM_AUDIOS, delete_id, delete_args);
                break;

            case Constant.SECTION_MY_MUSIC:
                result = database.delete(SQLiteHelper.TABLE_MY_MUSIC_AUDIOS, delete_id, delete_args);
                break;

            case Constant.SECTION_MY_PLAYLIST:
                result = database.delete(SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS, delete_id, delete_args);
                break;

            case Constant.SECTION_MY_FRIENDS:
                result = database.delete(SQLiteHelper.TABLE_MY_FRIENDLIST_AUDIOS, delete_id, delete_args);
                break;

            // A section without a case leaves result at -2; the check below reports that as false,
            // and the database is not touched.
            default:
                result = -2;
                break;

        }
        // delete returns the number of rows removed: 0 for no match gives false, and 3 duplicate
        // rows with the same id give true.
        return result > 0;
    }

    //### функции для удаления плейлиста из бд
    public boolean deleteCachePlaylist(final PlayList list) {
        // Removes the playlist row by id; the playlist's audio rows are in another table, and this
        // call does not delete them.
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        int result = database.delete(SQLiteHelper.TABLE_MY_PLAYLIST, SQLiteHelper.COLUMN_PLAYLIST_ID + "=?", new String[]{String.valueOf(list.getId())});
        return result > 0;
    }

    //### функции для удаления друга из бд
    public boolean deleteCacheFriend(final User user) {
        // Removes the friend row by id; the friend's audio rows stay in the friend audio table.
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        int result = database.delete(SQLiteHelper.TABLE_MY_FRIENDLIST, SQLiteHelper.COLUMN_USER_ID + "=?", new String[]{String.valueOf(user.getId())});
        return result > 0;
    }

    /**
     * Looks for a cached copy of the item by id and owner_id in its section table; on a match it
     * copies the stored cache name into the item, sets the item's action to the cache text
     * resource and returns true.
     */
    public boolean checkItemExists(final MusicItem item) {
        boolean exists = false;

        // A writable handle is needed because the lookup also updates the matching rows.
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        final String[] columns = new String[] {SQLiteHelper.COLUMN_ID, SQLiteHelper.COLUMN_OWNER_ID, SQLiteHelper.COLUMN_CACHE_NAME, SQLiteHelper.COLUMN_LINE};
        // Both ids are bound as text, matching the varchar columns they are compared with.
        final String[] selection = new String[] {item.getId(), item.getOwner_id()};
        String selectionSql = SQLiteHelper.COLUMN_ID + "=? and " + SQLiteHelper.COLUMN_OWNER_ID + "=?";

        // The only column changed is line, which is set to the item's current _id.
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.COLUMN_LINE, item.get_id());

        String table = "";
        switch (item.getSection()) {
            case Constant.SECTION_FIND:
                table = SQLiteHelper.TABLE_FIND_AUDIOS;
                break;
            case Constant.SECTION_SEARCH:
                table = SQLiteHelper.TABLE_SEARCH_AUDIOS;
                break;
            case Constant.SECTION_RECOM:
                table = SQLiteHelper.TABLE_RECOM_AUDIOS;
                break;
            case Constant.SECTION_MY_MUSIC:
                table = SQLiteHelper.TABLE_MY_MUSIC_AUDIOS;
                break;
            case Constant.SECTION_MY_PLAYLIST:
                table = SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS;
                break;
            case Constant.SECTION_MY_FRIENDS:
                table = SQLiteHelper.TABLE_MY_FRIENDLIST_AUDIOS;
                break;
        }
        // refresh the stored line of the cached item before reading it back
        database.update(table, values, selectionSql, selection);
        // The query uses the same selection as the update, so it reads exactly the rows that were
        // just refreshed.
        Cursor cursor = database.query(table, columns, selectionSql, selection, null, null, null);

        // If several rows match, each one overwrites the cache name, so the item ends with the
        // name from the last row the cursor returns.
        while (cursor.moveToNext()) {
            item.setCacheName(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_CACHE_NAME)));
            // The action text comes from the app's string resources, reached through the context
            // kept at construction.
            item.setAction(context.getResources().getString(R.string.txt_cache));
            exists = true;
        }
        cursor.close();

        // When the result is false, the item itself is left as it was passed in; only the update
        // above may have run.
        return exists;
    }

    //### функции для чтения мп3 из бд
    public List<MusicItem> getCacheItemList(final int section) {
        // Sections 0 to 2 read their whole table with no order requested; any other section gives
        // an empty list. Playlist and friend audio are read by getCachePlaylistItemList and
        // getCacheFriendItemList, which filter by owner list.
        List<MusicItem> item_list = new ArrayList<>();
        // Builds a MusicItem from every row of one section table; only SECTION_SEARCH,
        // SECTION_RECOM and SECTION_MY_MUSIC open a cursor, and the other cases break without one.
        final SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        final String[] columns = new String[]{
                SQLiteHelper.COLUMN_UID,
                SQLiteHelper.COLUMN_ID,
                SQLiteHelper.COLUMN_OWNER_ID,
                SQLiteHelper.COLUMN_LINE,
                SQLiteHelper.COLUMN_ACTION,
                SQLiteHelper.COLUMN_SECTION,
                SQLiteHelper.COLUMN_CACHE_FOLDER,
                SQLiteHelper.COLUMN_CACHE_NAME,
                SQLiteHelper.COLUMN_HASH,
                SQLiteHelper.COLUMN_URI,
                SQLiteHelper.COLUMN_URL,
                SQLiteHelper.COLUMN_COVER,
                SQLiteHelper.COLUMN_ARTIST,
                SQLiteHelper.COLUMN_TITLE,
                SQLiteHelper.COLUMN_DURATION
        };

        // cursor stays null for SECTION_FIND, SECTION_MY_PLAYLIST, SECTION_MY_FRIENDS and any
        // value without a case.
        Cursor cursor = null;
        switch (section) {
            case Constant.SECTION_FIND:
                break;
            case Constant.SECTION_SEARCH:
                cursor = database.query(SQLiteHelper.TABLE_SEARCH_AUDIOS, columns, null, null, null, null, null);
                break;
            case Constant.SECTION_RECOM:
                cursor = database.query(SQLiteHelper.TABLE_RECOM_AUDIOS, columns, null, null, null, null, null);
                break;
            case Constant.SECTION_MY_MUSIC:
                cursor = database.query(SQLiteHelper.TABLE_MY_MUSIC_AUDIOS, columns, null, null, null, null, null);
                break;
            case Constant.SECTION_MY_PLAYLIST:
                break;
            case Constant.SECTION_MY_FRIENDS:
                break;
        }
        // A null cursor returns the empty list at once, so those sections never reach the loop.
        if (cursor == null) return item_list;
        while (cursor.moveToNext()) {
            MusicItem item = new MusicItem();

            // getColumnIndex finds each column by name, so the order of the columns array does not
            // matter, but every name read here must be in it.
            item.setUid(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_UID)));
            item.setAction(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ACTION)));
            item.setCacheFolder(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_CACHE_FOLDER)));
            item.setCacheName(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_CACHE_NAME)));
            item.setId(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ID)));
            item.setOwner_id(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_OWNER_ID)));
            item.setArtist(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ARTIST)));
            item.setTitle(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_TITLE)));
            item.setDuration(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_DURATION)));
            item.setImage(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_COVER)));
            item.setUrl(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_URL)));
            item.setUri(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_URI)));
            item.setHash(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_HASH)));
            // line is read back into _id, the value insertCacheAudio took from get_id.
            item.set_id(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_LINE)));
            // section was written from getSection and is read back as an int, so the item keeps
            // its stored section code.
            item.setSection(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_SECTION)));

            item_list.add(item);
        }
        // The cursor is closed once every row has been copied, before the list is returned.
        cursor.close();

        return item_list;
    }

    //### функции для чтения плейлиста из бд
    public List<MusicItem> getCachePlaylistItemList(final PlayList list) {
        // Reads only the audio rows whose playlist_id equals the playlist's id, which
        // insertCacheAudio wrote from its array_id argument for the playlist section.
        List<MusicItem> item_list = new ArrayList<>();
        final SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        final String table = SQLiteHelper.TABLE_MY_PLAYLIST_AUDIOS;
        final String[] columns = new String[]{
                SQLiteHelper.COLUMN_UID,
                SQLiteHelper.COLUMN_ID,
                SQLiteHelper.COLUMN_PLAYLIST_ID,
                SQLiteHelper.COLUMN_OWNER_ID,
                SQLiteHelper.COLUMN_LINE,
                SQLiteHelper.COLUMN_ACTION,
                SQLiteHelper.COLUMN_SECTION,
                SQLiteHelper.COLUMN_CACHE_FOLDER,
                SQLiteHelper.COLUMN_CACHE_NAME,
                SQLiteHelper.COLUMN_HASH,
                SQLiteHelper.COLUMN_URI,
                SQLiteHelper.COLUMN_URL,
                SQLiteHelper.COLUMN_COVER,
                SQLiteHelper.COLUMN_ARTIST,
                SQLiteHelper.COLUMN_TITLE,
                SQLiteHelper.COLUMN_DURATION
        };
        final String selection = SQLiteHelper.COLUMN_PLAYLIST_ID + "=?";
        final String[] arguments = new String[]{list.getId()};

        // The where clause filters out the rows of other playlists; an id with no stored rows
        // gives an empty list.
        Cursor cursor = database.query(table, columns, selection, arguments, null, null, null);
        while (cursor.moveToNext()) {
            MusicItem item = new MusicItem();
            item.setUid(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_UID)));
            item.setAction(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ACTION)));
            item.setCacheFolder(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_CACHE_FOLDER)));
            item.setCacheName(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_CACHE_NAME)));
            item.setId(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ID)));
            item.setOwner_id(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_OWNER_ID)));
            item.setArtist(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ARTIST)));
            item.setTitle(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_TITLE)));
            item.setDuration(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_DURATION)));
            item.setImage(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_COVER)));
            item.setUrl(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_URL)));
            item.setUri(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_URI)));
            item.setHash(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_HASH)));
            item.set_id(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_LINE)));
            item.setSection(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_SECTION)));
            item_list.add(item);
        }
        cursor.close();

        return item_list;
    }

    //### функции для чтения мп3 из бд
    public List<MusicItem> getCacheFriendItemList(final User user) {
        // Reads audio rows the same way as the playlist reader, but filters on friendlist_id,
        // which holds the friend id passed as array_id for the friend section.
        List<MusicItem> item_list = new ArrayList<>();
        final SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        final String table = SQLiteHelper.TABLE_MY_FRIENDLIST_AUDIOS;
        final String[] columns = new String[]{
                SQLiteHelper.COLUMN_UID,
                SQLiteHelper.COLUMN_ID,
                SQLiteHelper.COLUMN_USER_ID,
                SQLiteHelper.COLUMN_OWNER_ID,
                SQLiteHelper.COLUMN_LINE,
                SQLiteHelper.COLUMN_ACTION,
                SQLiteHelper.COLUMN_SECTION,
                SQLiteHelper.COLUMN_CACHE_FOLDER,
                SQLiteHelper.COLUMN_CACHE_NAME,
                SQLiteHelper.COLUMN_HASH,
                SQLiteHelper.COLUMN_URI,
                SQLiteHelper.COLUMN_URL,
                SQLiteHelper.COLUMN_COVER,
                SQLiteHelper.COLUMN_ARTIST,
                SQLiteHelper.COLUMN_TITLE,
                SQLiteHelper.COLUMN_DURATION
        };
        // The bound argument is the friend's id string as returned by getId.
        final String selection = SQLiteHelper.COLUMN_USER_ID + "=?";
        final String[] arguments = new String[]{user.getId()};
        // A friend id with no stored rows yields an empty list, not null.
        Cursor cursor = database.query(table, columns, selection, arguments, null, null, null);

        while (cursor.moveToNext()) {
            MusicItem item = new MusicItem();
            item.setUid(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_UID)));
            item.setAction(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ACTION)));
            item.setCacheFolder(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_CACHE_FOLDER)));
            item.setCacheName(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_CACHE_NAME)));
            item.setId(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ID)));
            item.setOwner_id(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_OWNER_ID)));
            item.setArtist(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ARTIST)));
            item.setTitle(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_TITLE)));
            item.setDuration(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_DURATION)));
            item.setImage(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_COVER)));
            item.setUrl(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_URL)));
            item.setUri(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_URI)));
            item.setHash(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_HASH)));
            item.set_id(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_LINE)));
            item.setSection(cursor.getInt(cursor.getColumnIndex(SQLiteHelper.COLUMN_SECTION)));

            item_list.add(item);
        }
        cursor.close();

        return item_list;
    }

    //### функции для чтения плейлистов из бд
    public List<PlayList> getCachePlaylistList() {
        // Reads every stored playlist into a PlayList with its id, owner, title, cover and access
        // hash; a playlist's audio is loaded separately by getCachePlaylistItemList.
        List<PlayList> list_list = new ArrayList<>();
        final SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        final String[] columns = new String[]{
                SQLiteHelper.COLUMN_PLAYLIST_ID,
                SQLiteHelper.COLUMN_OWNER_ID,
                SQLiteHelper.COLUMN_TITLE,
                SQLiteHelper.COLUMN_COVER,
                SQLiteHelper.COLUMN_ACCESS_HASH
        };

        // No selection is given, so every playlist row is returned.
        Cursor cursor = database.query(SQLiteHelper.TABLE_MY_PLAYLIST, columns, null, null, null, null, null);

        while (cursor.moveToNext()) {
            PlayList list = new PlayList();

            // A playlist stored with a null id comes back with the text null as its id, since
            // insertCachePlaylist wrote String.valueOf of it.
            list.setId(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_PLAYLIST_ID)));
            list.setOwnerID(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_OWNER_ID)));
            list.setTitle(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_TITLE)));
            list.setImage(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_COVER)));
            list.setAccessHash(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_ACCESS_HASH)));

            list_list.add(list);
        }
        cursor.close();

        return list_list;
    }

    //### функции для чтения друзей из бд
    public List<User> getCacheUserList() {
        // Rebuilds User objects from the friend table, joining name and surname back into one
        // title.
        List<User> user_list = new ArrayList<>();
        final SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        final String[] columns = new String[] {
                SQLiteHelper.COLUMN_USER_ID,
                SQLiteHelper.COLUMN_NAME,
                SQLiteHelper.COLUMN_SURNAME,
                SQLiteHelper.COLUMN_COVER };

        // All friend rows are read, with no filter.
        Cursor cursor = database.query(SQLiteHelper.TABLE_MY_FRIENDLIST, columns, null, null, null, null, null);

        while (cursor.moveToNext()) {
            User user = new User();
            user.setId(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_USER_ID)));
            // The join always puts a space between the two parts, so a friend stored with an empty
            // surname gets a title such as "Ann " with a trailing space.
            user.setTitle(
                    cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_NAME)) + " " +
                    cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_SURNAME)));
            user.setPhoto(cursor.getString(cursor.getColumnIndex(SQLiteHelper.COLUMN_COVER)));
            user_list.add(user);
        }
        cursor.close();

        return user_list;
    }

    //### функции для удаления аудиозаписей и списков
    public void clearCacheDb() {
        // Empties the cache by dropping all eight tables and creating them again from the same
        // statements onCreate uses; every section, playlist and friend row is lost.
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        // The drops run first because the create statements have no if not exists and would fail
        // on tables that still exist.
        database.execSQL(SQLiteHelper.DROP_TABLE_FIND_AUDIOS);
        database.execSQL(SQLiteHelper.DROP_TABLE_SEARCH_AUDIOS);
        database.execSQL(SQLiteHelper.DROP_TABLE_RECOM_AUDIOS);
        database.execSQL(SQLiteHelper.DROP_TABLE_MY_MUSIC_AUDIOS);
        database.execSQL(SQLiteHelper.DROP_TABLE_MY_PLAYLIST_AUDIOS);
        database.execSQL(SQLiteHelper.DROP_TABLE_MY_FRIENDLIST_AUDIOS);
        database.execSQL(SQLiteHelper.DROP_TABLE_MY_PLAYLIST);
        database.execSQL(SQLiteHelper.DROP_TABLE_MY_FRIENDLIST);

        // The creates run in the same order as in onCreate, leaving the schema the helper expects
        // at DATABASE_VERSION.
        database.execSQL(SQLiteHelper.CREATE_TABLE_FIND_AUDIOS);
        database.execSQL(SQLiteHelper.CREATE_TABLE_SEARCH_AUDIOS);
        database.execSQL(SQLiteHelper.CREATE_TABLE_RECOM_AUDIOS);
        database.execSQL(SQLiteHelper.CREATE_TABLE_MY_MUSIC_AUDIOS);
        database.execSQL(SQLiteHelper.CREATE_TABLE_MY_PLAYLIST_AUDIOS);
        database.execSQL(SQLiteHelper.CREATE_TABLE_MY_FRIENDLIST_AUDIOS);
        database.execSQL(SQLiteHelper.CREATE_TABLE_MY_PLAYLIST);
        database.execSQL(SQLiteHelper.CREATE_TABLE_MY_FRIENDLIST);
    }
}
