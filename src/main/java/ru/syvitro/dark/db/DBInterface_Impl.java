/*
 * Implements the download list operations against a RoomDatabase, with one SQL statement per
 * method. Writes go through Room transactions: inserts use an EntityInsertionAdapter that binds
 * each MusicItem field to a column, and deletes reuse one pooled SharedSQLiteStatement. Each read
 * acquires a pooled RoomSQLiteQuery and binds its arguments before running it. A finally block
 * then closes the cursor and releases the query. The two list queries map each row back to a
 * MusicItem in uid order, filling most fields through its constructor and the rest through
 * setters.
 */
package ru.syvitro.dark.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import ru.syvitro.dark.model.MusicItem;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DBInterface_Impl extends DBInterface {
  // Supplies transactions, queries and compiled statements for every method here.
  private final RoomDatabase __db;

  // Holds the insert statement for MusicItem rows; it is created once in the constructor and
  // reused by each addDownloadAudio call.
  private final EntityInsertionAdapter __insertionAdapterOfMusicItem;

  // Compiled DELETE by id and owner_id, acquired and released around each removeDownloadAudio
  // call.
  private final SharedSQLiteStatement __preparedStmtOfRemoveDownloadAudio;

  public DBInterface_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMusicItem = new EntityInsertionAdapter<MusicItem>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL so that SQLite assigns the next AUTOINCREMENT
        // key. For example, an item with uid 0 gets a fresh key, while uid 5 is stored as 5. OR
        // ABORT makes a clash on an existing uid throw and undoes this statement.
        return "INSERT OR ABORT INTO `download_list`(`uid`,`_id`,`section`,`id`,`duration`,`title`,`artist`,`url`,`image`,`uri`,`hash`,`isBlock`,`cacheFolder`,`cacheName`,`owner_id`,`action`,`playList`,`user`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MusicItem value) {
        // Positions 1 to 18 follow the column list in createQuery, so adding or reordering a
        // column means changing both together.
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.get_id());
        stmt.bindLong(3, value.getSection());
        // bindString is never given null; an absent field is stored as SQL NULL instead.
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getId());
        }
        if (value.getDuration() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDuration());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTitle());
        }
        if (value.getArtist() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getArtist());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUrl());
        }
        if (value.getImage() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getImage());
        }
        if (value.getUri() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUri());
        }
        if (value.getHash() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getHash());
        }
        final int _tmp;
        // SQLite has no boolean type, so isBlock is stored as 1 for true and 0 for false. The
        // readers below turn any non-zero value back into true.
        _tmp = value.isBlock() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        if (value.getCacheFolder() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getCacheFolder());
        }
        if (value.getCacheName() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getCacheName());
        }
        if (value.getOwner_id() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getOwner_id());
        }
        if (value.getAction() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getAction());
        }
        if (value.getPlayList() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getPlayList());
        }
        if (value.getUser() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getUser());
        }
      }
    };
    // The query text is compiled once and shared; acquire hands out the same compiled statement
    // whenever it is free.
    this.__preparedStmtOfRemoveDownloadAudio = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from download_list where id = ? and owner_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void addDownloadAudio(MusicItem item) {
    // The insert runs inside a transaction, so a failed insert such as a uid clash skips
    // setTransactionSuccessful and endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMusicItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeDownloadAudio(String idTrack, String ownerIdTrack) {
    // The statement is released in finally, after endTransaction, so it returns to the shared pool
    // even when binding or the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveDownloadAudio.acquire();
    __db.beginTransaction();
    try {
      // A null id binds SQL NULL, and id = NULL is never true in SQL, so passing null removes no
      // rows. The same holds for a null owner.
      if (idTrack == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, idTrack);
      }
      if (ownerIdTrack == null) {
        _stmt.bindNull(2);
      } else {
        _stmt.bindString(2, ownerIdTrack);
      }
      // Removes every row that matches both values, so duplicate rows for the same track and owner
      // are all deleted. The affected-row count is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveDownloadAudio.release(_stmt);
    }
  }

  @Override
  public String getId(String idTrack, String ownerIdTrack, String actionTrack) {
    // A row counts only if it matches all three of id, owner_id and action. A null argument binds
    // NULL, which equals nothing, so such a call returns null.
    final String _sql = "select id from download_list where id = ? and owner_id = ? and `action` = ?";
    // 3 is the number of ? placeholders. The pooled query is handed back by release in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (idTrack == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, idTrack);
    }
    _argIndex = 2;
    if (ownerIdTrack == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerIdTrack);
    }
    _argIndex = 3;
    if (actionTrack == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, actionTrack);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      // Only the first matching row is read. Since that row matched id = idTrack, a non-null
      // result equals idTrack, and no match gives null.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getDownloadAudioListCount() {
    // uid is NOT NULL, so count(uid) counts every row. An empty table still yields one row holding
    // 0.
    final String _sql = "select count(`uid`) from download_list";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // An aggregate query returns one row, so the 0 fallback applies only if the cursor yields
      // none.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MusicItem> getTotalAudioList() {
    // Rows come back in ascending uid, which follows insertion order for rows whose uid SQLite
    // assigned.
    final String _sql = "select * from download_list order by `uid` asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // IllegalArgumentException if a column is absent.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfId_ = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfSection = _cursor.getColumnIndexOrThrow("section");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfArtist = _cursor.getColumnIndexOrThrow("artist");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfIsBlock = _cursor.getColumnIndexOrThrow("isBlock");
      final int _cursorIndexOfCacheFolder = _cursor.getColumnIndexOrThrow("cacheFolder");
      final int _cursorIndexOfCacheName = _cursor.getColumnIndexOrThrow("cacheName");
      final int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("owner_id");
      final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
      final int _cursorIndexOfPlayList = _cursor.getColumnIndexOrThrow("playList");
      final int _cursorIndexOfUser = _cursor.getColumnIndexOrThrow("user");
      // Presized to the cursor's row count; an empty table yields an empty list, never null.
      final List<MusicItem> _result = new ArrayList<MusicItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MusicItem _item;
        final int __id;
        // Values are read into locals first because MusicItem takes 14 of them through its
        // constructor, in an order that differs from the table's column order.
        __id = _cursor.getInt(_cursorIndexOfId_);
        final int _tmpSection;
        _tmpSection = _cursor.getInt(_cursorIndexOfSection);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDuration;
        _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpArtist;
        _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        final boolean _tmpIsBlock;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBlock);
        // Any non-zero isBlock reads back as true, matching the 1 or 0 written by bind.
        _tmpIsBlock = _tmp != 0;
        final String _tmpCacheFolder;
        _tmpCacheFolder = _cursor.getString(_cursorIndexOfCacheFolder);
        final String _tmpOwner_id;
        _tmpOwner_id = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpAction;
        _tmpAction = _cursor.getString(_cursorIndexOfAction);
        // Arguments go in as isBlock, action, cacheFolder, id, owner_id, artist, title, duration,
        // image, url, uri, hash, _id, section. Most are Strings, so swapping two would still
        // compile but put values in the wrong fields.
        _item = new MusicItem(_tmpIsBlock,_tmpAction,_tmpCacheFolder,_tmpId,_tmpOwner_id,_tmpArtist,_tmpTitle,_tmpDuration,_tmpImage,_tmpUrl,_tmpUri,_tmpHash,__id,_tmpSection);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        // uid, cacheName, playList and user are not constructor arguments, so they are set after
        // the item is built.
        _item.setUid(_tmpUid);
        final String _tmpCacheName;
        _tmpCacheName = _cursor.getString(_cursorIndexOfCacheName);
        _item.setCacheName(_tmpCacheName);
        final String _tmpPlayList;
        _tmpPlayList = _cursor.getString(_cursorIndexOfPlayList);
        _item.setPlayList(_tmpPlayList);
        final String _tmpUser;
        _tmpUser = _cursor.getString(_cursorIndexOfUser);
        _item.setUser(_tmpUser);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MusicItem> getTotalAudioListByAction(String actionList) {
    // Same mapping as getTotalAudioList, limited to rows whose action equals the argument. A null
    // argument matches nothing and returns an empty list.
    final String _sql = "select * from download_list where `action` =? order by `uid` asc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (actionList == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, actionList);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // The index lookups and the row loop mirror getTotalAudioList, so a column change must be
      // made in both methods.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfId_ = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfSection = _cursor.getColumnIndexOrThrow("section");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfArtist = _cursor.getColumnIndexOrThrow("artist");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("uri");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfIsBlock = _cursor.getColumnIndexOrThrow("isBlock");
      final int _cursorIndexOfCacheFolder = _cursor.getColumnIndexOrThrow("cacheFolder");
      final int _cursorIndexOfCacheName = _cursor.getColumnIndexOrThrow("cacheName");
      final int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("owner_id");
      final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
      final int _cursorIndexOfPlayList = _cursor.getColumnIndexOrThrow("playList");
      final int _cursorIndexOfUser = _cursor.getColumnIndexOrThrow("user");
      final List<MusicItem> _result = new ArrayList<MusicItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MusicItem _item;
        final int __id;
        __id = _cursor.getInt(_cursorIndexOfId_);
        final int _tmpSection;
        _tmpSection = _cursor.getInt(_cursorIndexOfSection);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDuration;
        _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpArtist;
        _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        final boolean _tmpIsBlock;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsBlock);
        _tmpIsBlock = _tmp != 0;
        final String _tmpCacheFolder;
        _tmpCacheFolder = _cursor.getString(_cursorIndexOfCacheFolder);
        final String _tmpOwner_id;
        _tmpOwner_id = _cursor.getString(_cursorIndexOfOwnerId);
        final String _tmpAction;
        _tmpAction = _cursor.getString(_cursorIndexOfAction);
        // Same constructor argument order as in getTotalAudioList.
        _item = new MusicItem(_tmpIsBlock,_tmpAction,_tmpCacheFolder,_tmpId,_tmpOwner_id,_tmpArtist,_tmpTitle,_tmpDuration,_tmpImage,_tmpUrl,_tmpUri,_tmpHash,__id,_tmpSection);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final String _tmpCacheName;
        _tmpCacheName = _cursor.getString(_cursorIndexOfCacheName);
        _item.setCacheName(_tmpCacheName);
        final String _tmpPlayList;
        _tmpPlayList = _cursor.getString(_cursorIndexOfPlayList);
        _item.setPlayList(_tmpPlayList);
        final String _tmpUser;
        _tmpUser = _cursor.getString(_cursorIndexOfUser);
        _item.setUser(_tmpUser);
        _result.add(_item);
      }
      // The list is returned before finally runs, and the cursor and pooled query are released on
      // both normal return and exception.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
