/*
 * Room's implementation of SyncFileDao. put writes a SyncFileRecord into the sync_file table, and
 * get reads back the one for a destination and path key, or null. Both run as suspending calls
 * through CoroutinesRoom.execute: put inside a transaction, and get as a plain query that stops if
 * the calling coroutine is cancelled. The insertion adapter, built once in the constructor, holds
 * the INSERT statement and the way each record's fields bind to it.
 */
package fr.brariro.synczen.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncFileDao_Impl implements SyncFileDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SyncFileRecord> __insertionAdapterOfSyncFileRecord;

  public SyncFileDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Reused by every put; the adapter compiles the statement and binds it anew for each record.
    this.__insertionAdapterOfSyncFileRecord = new EntityInsertionAdapter<SyncFileRecord>(__db) {
      @Override
      protected String createQuery() {
        // REPLACE keeps one row per (destinationId, pathKey).
        return "INSERT OR REPLACE INTO `sync_file` (`destinationId`,`pathKey`,`remotePath`,`sha256`,`size`,`published`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final SyncFileRecord entity) {
        // Placeholders are 1-based and follow the column order of the query above.
        statement.bindString(1, entity.getDestinationId());
        statement.bindString(2, entity.getPathKey());
        statement.bindString(3, entity.getRemotePath());
        statement.bindString(4, entity.getSha256());
        statement.bindLong(5, entity.getSize());
        // The boolean is stored as 1 or 0, and get reads back any non-zero value as true.
        statement.bindLong(6, entity.getPublished() ? 1 : 0);
      }
    };
  }

  @Override
  public Object put(final SyncFileRecord record, final Continuation<? super Unit> $completion) {
    // The true flag runs the work on Room's transaction executor; the explicit begin and end make
    // the insert a single transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSyncFileRecord.insert(record);
          // Without this mark endTransaction rolls back, so an exception from insert leaves the
          // table unchanged.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String destination, final String path,
      final Continuation<? super SyncFileRecord> $completion) {
    final String _sql = "SELECT * FROM sync_file WHERE destinationId = ? AND pathKey = ?";
    // Takes a pooled query with two arguments; the finally block below returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, destination);
    _statement.bindString(2, path);
    // Passed to the query so that cancelling the coroutine can abort it.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SyncFileRecord>() {
      @Override
      public SyncFileRecord call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name, so the table's column order does not matter; a
          // missing column throws.
          final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destinationId");
          final int _cursorIndexOfPathKey = CursorUtil.getColumnIndexOrThrow(_cursor, "pathKey");
          final int _cursorIndexOfRemotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "remotePath");
          final int _cursorIndexOfSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sha256");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfPublished = CursorUtil.getColumnIndexOrThrow(_cursor, "published");
          final SyncFileRecord _result;
          // The primary key allows at most one row; with none the result is null.
          if (_cursor.moveToFirst()) {
            _result = new SyncFileRecord(
                _cursor.getString(_cursorIndexOfDestinationId),
                _cursor.getString(_cursorIndexOfPathKey),
                _cursor.getString(_cursorIndexOfRemotePath),
                _cursor.getString(_cursorIndexOfSha256),
                _cursor.getLong(_cursorIndexOfSize),
                _cursor.getInt(_cursorIndexOfPublished) != 0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Runs whether a row was found, none was, or an exception was thrown.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empty, since every column binds directly as a string, a long or a boolean.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
