/*
 * Stores and reads one NAS configuration row in the nas_config table through Room. upsert writes
 * the whole row with INSERT OR REPLACE inside a transaction. updateLastSync changes only the
 * timestamp of the row with id 1. getConfig reads that row once as a suspend call. observeConfig
 * returns a Flow that re-runs the same read whenever nas_config changes. A single Converters
 * instance maps the server type and conflict strategy to strings when writing and back to enums
 * when reading, so both directions use the same mapping.
 */
package fr.brariro.synczen.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NasConfigDao_Impl implements NasConfigDao {
  private final RoomDatabase __db;

  // Holds the insert SQL and the binding of a StoredNasConfig to its ten placeholders.
  private final EntityInsertionAdapter<StoredNasConfig> __insertionAdapterOfStoredNasConfig;

  private final Converters __converters = new Converters();

  // A reusable UPDATE statement; each call must acquire it and later release it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLastSync;

  public NasConfigDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoredNasConfig = new EntityInsertionAdapter<StoredNasConfig>(__db) {
      @Override
      protected String createQuery() {
        // With OR REPLACE, a row that clashes on a unique or primary key is deleted and the new
        // row inserted. The column order here fixes the bind indexes 1 to 10 used below.
        return "INSERT OR REPLACE INTO `nas_config` (`id`,`serverType`,`address`,`usernameEncrypted`,`passwordEncrypted`,`sourceFolderUris`,`wifiSsid`,`requireCharging`,`conflictResolutionStrategy`,`lastSyncTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final StoredNasConfig entity) {
        // Bind indexes start at 1, matching the first placeholder.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, __converters.fromServerType(entity.getServerType()));
        // Address, both encrypted credentials and the folder URIs are bound without a null check,
        // unlike wifiSsid.
        statement.bindString(3, entity.getAddress());
        statement.bindString(4, entity.getUsernameEncrypted());
        statement.bindString(5, entity.getPasswordEncrypted());
        statement.bindString(6, entity.getSourceFolderUris());
        // wifiSsid is optional and is stored as SQL NULL when absent.
        if (entity.getWifiSsid() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getWifiSsid());
        }
        // The boolean is stored as an integer: true becomes 1 and false becomes 0.
        final int _tmp = entity.getRequireCharging() ? 1 : 0;
        statement.bindLong(8, _tmp);
        statement.bindString(9, __converters.fromConflictResolutionStrategy(entity.getConflictResolutionStrategy()));
        statement.bindLong(10, entity.getLastSyncTimestamp());
      }
    };
    this.__preparedStmtOfUpdateLastSync = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only the row with id 1 is touched; if no such row exists the update changes nothing.
        final String _query = "UPDATE nas_config SET lastSyncTimestamp = ? WHERE id = 1";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final StoredNasConfig config, final Continuation<? super Unit> $completion) {
    // The true argument runs the callable as a transaction. The Object result is the
    // suspend-function return: the value or a suspension marker.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Changes commit only if setTransactionSuccessful runs before endTransaction; an exception
        // from insert skips it, and the work is rolled back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfStoredNasConfig.insert(config);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateLastSync(final long timestamp, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The acquired statement is released in the outer finally, even when the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastSync.acquire();
        int _argIndex = 1;
        // The timestamp is bound to the single placeholder before the transaction starts.
        _stmt.bindLong(_argIndex, timestamp);
        try {
          __db.beginTransaction();
          try {
            // The count of affected rows is not used.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateLastSync.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getConfig(final Continuation<? super StoredNasConfig> $completion) {
    // Reads only id 1, so at most one row comes back.
    final String _sql = "SELECT * FROM nas_config WHERE id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets cancelling the coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means this read is not wrapped in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<StoredNasConfig>() {
      @Override
      public StoredNasConfig call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per run and throw if a column is missing.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerType = CursorUtil.getColumnIndexOrThrow(_cursor, "serverType");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfUsernameEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "usernameEncrypted");
          final int _cursorIndexOfPasswordEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "passwordEncrypted");
          final int _cursorIndexOfSourceFolderUris = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceFolderUris");
          final int _cursorIndexOfWifiSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiSsid");
          final int _cursorIndexOfRequireCharging = CursorUtil.getColumnIndexOrThrow(_cursor, "requireCharging");
          final int _cursorIndexOfConflictResolutionStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "conflictResolutionStrategy");
          final int _cursorIndexOfLastSyncTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncTimestamp");
          final StoredNasConfig _result;
          // An empty table, or one with no id-1 row, gives a null result instead of an exception.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final ServerType _tmpServerType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfServerType);
            // The stored string is turned back into a ServerType by the same converter used for
            // binding.
            _tmpServerType = __converters.toServerType(_tmp);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpUsernameEncrypted;
            _tmpUsernameEncrypted = _cursor.getString(_cursorIndexOfUsernameEncrypted);
            final String _tmpPasswordEncrypted;
            _tmpPasswordEncrypted = _cursor.getString(_cursorIndexOfPasswordEncrypted);
            final String _tmpSourceFolderUris;
            _tmpSourceFolderUris = _cursor.getString(_cursorIndexOfSourceFolderUris);
            final String _tmpWifiSsid;
            // The NULL check keeps an absent SSID as null rather than reading the column as a
            // string.
            if (_cursor.isNull(_cursorIndexOfWifiSsid)) {
              _tmpWifiSsid = null;
            } else {
              _tmpWifiSsid = _cursor.getString(_cursorIndexOfWifiSsid);
            }
            final boolean _tmpRequireCharging;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRequireCharging);
            // Any nonzero value counts as true; for example, 1 gives true and 0 gives false.
            _tmpRequireCharging = _tmp_1 != 0;
            final ConflictResolutionStrategy _tmpConflictResolutionStrategy;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfConflictResolutionStrategy);
            _tmpConflictResolutionStrategy = __converters.toConflictResolutionStrategy(_tmp_2);
            final long _tmpLastSyncTimestamp;
            _tmpLastSyncTimestamp = _cursor.getLong(_cursorIndexOfLastSyncTimestamp);
            _result = new StoredNasConfig(_tmpId,_tmpServerType,_tmpAddress,_tmpUsernameEncrypted,_tmpPasswordEncrypted,_tmpSourceFolderUris,_tmpWifiSsid,_tmpRequireCharging,_tmpConflictResolutionStrategy,_tmpLastSyncTimestamp);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The statement is used only once here, so it is released along with the cursor.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<StoredNasConfig> observeConfig() {
    final String _sql = "SELECT * FROM nas_config WHERE id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room re-runs the callable each time the listed nas_config table changes, emitting null while
    // no id-1 row exists.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"nas_config"}, new Callable<StoredNasConfig>() {
      @Override
      public StoredNasConfig call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerType = CursorUtil.getColumnIndexOrThrow(_cursor, "serverType");
          final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfUsernameEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "usernameEncrypted");
          final int _cursorIndexOfPasswordEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "passwordEncrypted");
          final int _cursorIndexOfSourceFolderUris = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceFolderUris");
          final int _cursorIndexOfWifiSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiSsid");
          final int _cursorIndexOfRequireCharging = CursorUtil.getColumnIndexOrThrow(_cursor, "requireCharging");
          final int _cursorIndexOfConflictResolutionStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "conflictResolutionStrategy");
          final int _cursorIndexOfLastSyncTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncTimestamp");
          final StoredNasConfig _result;
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final ServerType _tmpServerType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfServerType);
            _tmpServerType = __converters.toServerType(_tmp);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpUsernameEncrypted;
            _tmpUsernameEncrypted = _cursor.getString(_cursorIndexOfUsernameEncrypted);
            final String _tmpPasswordEncrypted;
            _tmpPasswordEncrypted = _cursor.getString(_cursorIndexOfPasswordEncrypted);
            final String _tmpSourceFolderUris;
            _tmpSourceFolderUris = _cursor.getString(_cursorIndexOfSourceFolderUris);
            final String _tmpWifiSsid;
            if (_cursor.isNull(_cursorIndexOfWifiSsid)) {
              _tmpWifiSsid = null;
            } else {
              _tmpWifiSsid = _cursor.getString(_cursorIndexOfWifiSsid);
            }
            final boolean _tmpRequireCharging;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRequireCharging);
            _tmpRequireCharging = _tmp_1 != 0;
            final ConflictResolutionStrategy _tmpConflictResolutionStrategy;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfConflictResolutionStrategy);
            _tmpConflictResolutionStrategy = __converters.toConflictResolutionStrategy(_tmp_2);
            final long _tmpLastSyncTimestamp;
            _tmpLastSyncTimestamp = _cursor.getLong(_cursorIndexOfLastSyncTimestamp);
            _result = new StoredNasConfig(_tmpId,_tmpServerType,_tmpAddress,_tmpUsernameEncrypted,_tmpPasswordEncrypted,_tmpSourceFolderUris,_tmpWifiSsid,_tmpRequireCharging,_tmpConflictResolutionStrategy,_tmpLastSyncTimestamp);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the same statement is reused on every re-run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The shared statement is released only when this callable is finalized by the garbage
        // collector.
        _statement.release();
      }
    });
  }

  // Reports that no converters need to be supplied from outside.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
