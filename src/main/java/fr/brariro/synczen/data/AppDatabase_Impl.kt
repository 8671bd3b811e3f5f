/*
 * Implements AppDatabase's schema lifecycle for the three tables nas_config, sync_log and
 * sync_file: creating, dropping, opening and validating them, building the SQLite open helper, and
 * handing out DAOs. RoomOpenHelper calls the delegate's hooks as the file is created, migrated,
 * validated and opened, and each hook relays lifecycle events to any callbacks registered on the
 * builder. The identity hash written to room_master_table is the same one given to RoomOpenHelper,
 * so a stored schema with another hash is treated as different. The DAOs are created lazily and
 * all work through this database.
 */
package fr.brariro.synczen.data

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is made on first request, and the same instance is returned afterwards.
   */
  private val _nasConfigDao: Lazy<NasConfigDao> = lazy {
    NasConfigDao_Impl(this)
  }

  private val _syncFileDao: Lazy<SyncFileDao> = lazy {
    SyncFileDao_Impl(this)
  }

  private val _syncLogDao: Lazy<SyncLogDao> = lazy {
    SyncLogDao_Impl(this)
  }

  protected override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // The first hash string passed after the delegate equals the one that createAllTables writes
    // to room_master_table, and the 4 matches the declared schema version.
    val _openCallback: RoomOpenHelper = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(4)
        {
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        // nas_config has a plain INTEGER key with no autoincrement, while sync_log ids
        // autoincrement and sync_file is keyed by the pair destinationId and pathKey.
        db.execSQL("CREATE TABLE IF NOT EXISTS `nas_config` (`id` INTEGER NOT NULL, `serverType` TEXT NOT NULL, `address` TEXT NOT NULL, `usernameEncrypted` TEXT NOT NULL, `passwordEncrypted` TEXT NOT NULL, `sourceFolderUris` TEXT NOT NULL, `wifiSsid` TEXT, `requireCharging` INTEGER NOT NULL, `conflictResolutionStrategy` TEXT NOT NULL, `lastSyncTimestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `status` TEXT NOT NULL, `message` TEXT NOT NULL, `fileCount` INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_file` (`destinationId` TEXT NOT NULL, `pathKey` TEXT NOT NULL, `remotePath` TEXT NOT NULL, `sha256` TEXT NOT NULL, `size` INTEGER NOT NULL, `published` INTEGER NOT NULL, PRIMARY KEY(`destinationId`, `pathKey`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with a fixed row id keeps a single row, so running this again only
        // rewrites the stored identity hash.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '153940a847f9caed5e73e6cbeceb8909')")
      }

      // Dropping the tables loses all stored settings and records, and each registered callback is
      // told through onDestructiveMigration.
      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `nas_config`")
        db.execSQL("DROP TABLE IF EXISTS `sync_log`")
        db.execSQL("DROP TABLE IF EXISTS `sync_file`")
        // Skipped when mCallbacks is null.
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback? in _callbacks) {
            _callback!!.onDestructiveMigration(db)
          }
        }
      }

      public override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback? in _callbacks) {
            _callback!!.onCreate(db)
          }
        }
      }

      public override fun onOpen(db: SupportSQLiteDatabase) {
        // The database reference and invalidation tracking are set up before the callbacks run, so
        // the callbacks see them in place.
        mDatabase = db
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback? in _callbacks) {
            _callback!!.onOpen(db)
          }
        }
      }

      public override fun onPreMigrate(db: SupportSQLiteDatabase) {
        // Full-text-search sync triggers are dropped before migrations run; this schema declares
        // no FTS tables.
        dropFtsSyncTriggers(db)
      }

      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      // Builds the expected shape of each table and compares it with what TableInfo.read finds.
      // The first mismatch returns false with both shapes in the message, and the result is valid
      // only when all three tables match.
      public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        val _columnsNasConfig: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(10)
        // Column arguments are name, SQL type, not-null, primary-key position (0 for non-key
        // columns), default value and origin; here id is the first and only key column.
        _columnsNasConfig.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNasConfig.put("serverType", TableInfo.Column("serverType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNasConfig.put("address", TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNasConfig.put("usernameEncrypted", TableInfo.Column("usernameEncrypted", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNasConfig.put("passwordEncrypted", TableInfo.Column("passwordEncrypted", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNasConfig.put("sourceFolderUris", TableInfo.Column("sourceFolderUris", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // wifiSsid is the one nas_config column allowed to be null, matching the nullable column
        // in createAllTables.
        _columnsNasConfig.put("wifiSsid", TableInfo.Column("wifiSsid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNasConfig.put("requireCharging", TableInfo.Column("requireCharging", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNasConfig.put("conflictResolutionStrategy", TableInfo.Column("conflictResolutionStrategy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNasConfig.put("lastSyncTimestamp", TableInfo.Column("lastSyncTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNasConfig: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesNasConfig: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoNasConfig: TableInfo = TableInfo("nas_config", _columnsNasConfig, _foreignKeysNasConfig, _indicesNasConfig)
        val _existingNasConfig: TableInfo = TableInfo.read(db, "nas_config")
        // A difference in any column's type, nullability or key position, or in foreign keys or
        // indices, fails the check.
        if (!_infoNasConfig.equals(_existingNasConfig)) {
          return RoomOpenHelper.ValidationResult(false, """
              nas_config(fr.brariro.synczen.data.StoredNasConfig).
               Expected:
              """.trimIndent() + "\n" + _infoNasConfig + "\n" + """
               Found:
              """.trimIndent() + "\n" + _existingNasConfig)
        }
        val _columnsSyncLog: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(5)
        _columnsSyncLog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncLog.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncLog.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncLog.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncLog.put("fileCount", TableInfo.Column("fileCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncLog: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesSyncLog: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoSyncLog: TableInfo = TableInfo("sync_log", _columnsSyncLog, _foreignKeysSyncLog, _indicesSyncLog)
        val _existingSyncLog: TableInfo = TableInfo.read(db, "sync_log")
        if (!_infoSyncLog.equals(_existingSyncLog)) {
          return RoomOpenHelper.ValidationResult(false, """
              sync_log(fr.brariro.synczen.data.SyncLogEntry).
               Expected:
              """.trimIndent() + "\n" + _infoSyncLog + "\n" + """
               Found:
              """.trimIndent() + "\n" + _existingSyncLog)
        }
        val _columnsSyncFile: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(6)
        // Positions 1 and 2 record the composite key order, destinationId then pathKey, as in
        // PRIMARY KEY(destinationId, pathKey).
        _columnsSyncFile.put("destinationId", TableInfo.Column("destinationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFile.put("pathKey", TableInfo.Column("pathKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFile.put("remotePath", TableInfo.Column("remotePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFile.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFile.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFile.put("published", TableInfo.Column("published", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncFile: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesSyncFile: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoSyncFile: TableInfo = TableInfo("sync_file", _columnsSyncFile, _foreignKeysSyncFile, _indicesSyncFile)
        val _existingSyncFile: TableInfo = TableInfo.read(db, "sync_file")
        if (!_infoSyncFile.equals(_existingSyncFile)) {
          return RoomOpenHelper.ValidationResult(false, """
              sync_file(fr.brariro.synczen.data.SyncFileRecord).
               Expected:
              """.trimIndent() + "\n" + _infoSyncFile + "\n" + """
               Found:
              """.trimIndent() + "\n" + _existingSyncFile)
        }
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "153940a847f9caed5e73e6cbeceb8909", "42768f7456554a7cae44c1c38c47c0c0")
    // The open helper is created by the configured factory, using this database's file name and
    // the callback built above.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build()
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    // Writes to these three tables notify observers; there are no shadow or view tables to map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "nas_config", "sync_log",
        "sync_file")
  }

  public override fun clearAllTables() {
    // Fails when called on the main thread, because the deletes and VACUUM block.
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      // All three deletes run in one transaction, so a failure leaves every table as it was.
      super.beginTransaction()
      _db.execSQL("DELETE FROM `nas_config`")
      _db.execSQL("DELETE FROM `sync_log`")
      _db.execSQL("DELETE FROM `sync_file`")
      super.setTransactionSuccessful()
    } finally {
      super.endTransaction()
      // Runs in finally, so even after a failed delete the WAL is checkpointed into the main file
      // before any VACUUM.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // VACUUM cannot run inside a transaction, so it is skipped when a caller's outer transaction
      // is still open after endTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  protected override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap<Class<*>,
        List<Class<*>>>()
    // Maps each DAO interface to the type converter classes its implementation asks for.
    _typeConvertersMap.put(NasConfigDao::class.java, NasConfigDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncLogDao::class.java, SyncLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncFileDao::class.java, SyncFileDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    // No auto-migrations are declared, so both this set and the list below stay empty, and only
    // the builder's manual migrations apply.
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: ArrayList<Migration> = ArrayList<Migration>()
    return _autoMigrations
  }

  public override fun nasConfigDao(): NasConfigDao = _nasConfigDao.value

  public override fun syncFileDao(): SyncFileDao = _syncFileDao.value

  public override fun syncLogDao(): SyncLogDao = _syncLogDao.value
}
