/*
 * Room's implementation of SyncLogDao. insert appends a SyncLogEntry to the sync_log table and
 * returns its row id, and observeRecent offers the newest 50 entries as a flow. The status goes
 * through a Converters instance both ways: to a string on write and back on read. Writes run
 * inside a transaction, and the observed query runs again after each change to sync_log.
 */
package fr.brariro.synczen.data;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncLogDao_Impl implements SyncLogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SyncLogEntry> __insertionAdapterOfSyncLogEntry;

  // Shared by the insertion adapter and the flow's reader, so the status is written and read
  // through the same instance.
  private final Converters __converters = new Converters();

  public SyncLogDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncLogEntry = new EntityInsertionAdapter<SyncLogEntry>(__db) {
      @Override
      protected String createQuery() {
        // A plain INSERT: the id column is AUTOINCREMENT, so id 0 lets SQLite choose it.
        return "INSERT OR ABORT INTO `sync_log` (`id`,`timestamp`,`status`,`message`,`fileCount`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final SyncLogEntry entity) {
        // An entry with id 0 gets a new id; any other id is written as given, and an id already in
        // use fails under OR ABORT.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTimestamp());
        statement.bindString(3, __converters.fromSyncStatus(entity.getStatus()));
        statement.bindString(4, entity.getMessage());
        statement.bindLong(5, entity.getFileCount());
      }
    };
  }

  @Override
  public Object insert(final SyncLogEntry entry, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // The new row's id, which becomes the Long result of the suspending call.
          final Long _result = __insertionAdapterOfSyncLogEntry.insertAndReturnId(entry);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<SyncLogEntry>> observeRecent() {
    // Newest first by timestamp, and rows past the fiftieth are not read; entries sharing a
    // timestamp come in no set order.
    final String _sql = "SELECT * FROM sync_log ORDER BY timestamp DESC LIMIT 50";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs whenever sync_log changes.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"sync_log"}, new Callable<List<SyncLogEntry>>() {
      @Override
      public List<SyncLogEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfFileCount = CursorUtil.getColumnIndexOrThrow(_cursor, "fileCount");
          // Sized to the row count; with no rows the result is an empty list, not null.
          final List<SyncLogEntry> _result = new ArrayList<SyncLogEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SyncLogEntry _item = new SyncLogEntry(
                _cursor.getLong(_cursorIndexOfId),
                _cursor.getLong(_cursorIndexOfTimestamp),
                __converters.toSyncStatus(_cursor.getString(_cursorIndexOfStatus)),
                _cursor.getString(_cursorIndexOfMessage),
                _cursor.getInt(_cursorIndexOfFileCount));
            _result.add(_item);
          }
          return _result;
        } finally {
          // The statement is not released here because every re-run of the flow reuses it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back to the pool only when the garbage collector finalizes
        // this callable.
        _statement.release();
      }
    });
  }

  // Empty even though Converters is used, because this class creates its own instance above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
