/*
 * Concrete Room database that creates, validates and clears one table, download_list.
 * createOpenHelper wraps a RoomOpenHelper delegate in the configured SQLite helper factory, so
 * table creation, the post-migration schema check and onOpen all run when the file is first
 * opened. Change tracking covers download_list alone. dbActions lazily builds one shared
 * DBInterface_Impl over this database. clearAllTables deletes every row in a transaction, then
 * checkpoints and compacts the file.
 */
package ru.syvitro.dark.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DBContext_Impl extends DBContext {
  // Volatile so that a value published inside the lock in dbActions is visible to threads that
  // read it without locking.
  private volatile DBInterface _dBInterface;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 27 is the schema version that RoomOpenHelper compares with the file's stored version. The
    // two strings that close this call are identity hashes it checks against room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(27) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // uid is the sole AUTOINCREMENT primary key, so SQLite never reuses a deleted key; _id,
        // section and isBlock are NOT NULL, and every other column accepts NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `download_list` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `_id` INTEGER NOT NULL, `section` INTEGER NOT NULL, `id` TEXT, `duration` TEXT, `title` TEXT, `artist` TEXT, `url` TEXT, `image` TEXT, `uri` TEXT, `hash` TEXT, `isBlock` INTEGER NOT NULL, `cacheFolder` TEXT, `cacheName` TEXT, `owner_id` TEXT, `action` TEXT, `playList` TEXT, `user` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"276faa7651134aa6c974b90375eea6d4\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `download_list`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and change tracking is initialised on this connection before user
        // callbacks run, so any queries they make see a ready tracker.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape of download_list: 18 columns, each with a type, a NOT NULL flag and a
        // primary-key position (1 for uid, 0 otherwise), with no foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsDownloadList = new HashMap<String, TableInfo.Column>(18);
        _columnsDownloadList.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsDownloadList.put("_id", new TableInfo.Column("_id", "INTEGER", true, 0));
        _columnsDownloadList.put("section", new TableInfo.Column("section", "INTEGER", true, 0));
        _columnsDownloadList.put("id", new TableInfo.Column("id", "TEXT", false, 0));
        _columnsDownloadList.put("duration", new TableInfo.Column("duration", "TEXT", false, 0));
        _columnsDownloadList.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsDownloadList.put("artist", new TableInfo.Column("artist", "TEXT", false, 0));
        _columnsDownloadList.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsDownloadList.put("image", new TableInfo.Column("image", "TEXT", false, 0));
        _columnsDownloadList.put("uri", new TableInfo.Column("uri", "TEXT", false, 0));
        _columnsDownloadList.put("hash", new TableInfo.Column("hash", "TEXT", false, 0));
        _columnsDownloadList.put("isBlock", new TableInfo.Column("isBlock", "INTEGER", true, 0));
        _columnsDownloadList.put("cacheFolder", new TableInfo.Column("cacheFolder", "TEXT", false, 0));
        _columnsDownloadList.put("cacheName", new TableInfo.Column("cacheName", "TEXT", false, 0));
        _columnsDownloadList.put("owner_id", new TableInfo.Column("owner_id", "TEXT", false, 0));
        _columnsDownloadList.put("action", new TableInfo.Column("action", "TEXT", false, 0));
        _columnsDownloadList.put("playList", new TableInfo.Column("playList", "TEXT", false, 0));
        _columnsDownloadList.put("user", new TableInfo.Column("user", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloadList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadList = new TableInfo("download_list", _columnsDownloadList, _foreignKeysDownloadList, _indicesDownloadList);
        final TableInfo _existingDownloadList = TableInfo.read(_db, "download_list");
        // Any difference from the table read from disk, such as a missing column or a changed NOT
        // NULL flag, stops the open and puts both shapes in the message.
        if (! _infoDownloadList.equals(_existingDownloadList)) {
          throw new IllegalStateException("Migration didn't properly handle download_list(ru.syvitro.dark.model.MusicItem).\n"
                  + " Expected:\n" + _infoDownloadList + "\n"
                  + " Found:\n" + _existingDownloadList);
        }
      }
    }, "276faa7651134aa6c974b90375eea6d4", "c4e3dc5298dcce165aa209e34ea8ebb5");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only writes to download_list notify observers.
    return new InvalidationTracker(this, "download_list");
  }

  @Override
  public void clearAllTables() {
    // Room's check against running this blocking delete and VACUUM on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `download_list`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so if a caller wraps this call in an outer
      // transaction the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DBInterface dbActions() {
    // Double-checked init: the unlocked read serves the usual case, and the second null check
    // under the lock stops two racing threads from each building an instance.
    if (_dBInterface != null) {
      return _dBInterface;
    } else {
      synchronized(this) {
        if(_dBInterface == null) {
          _dBInterface = new DBInterface_Impl(this);
        }
        return _dBInterface;
      }
    }
  }
}
