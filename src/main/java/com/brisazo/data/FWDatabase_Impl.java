/*
 * Defines, creates, checks and opens a six-table SQLite database through Room, and hands out
 * lazily built DAO objects for it. Room's open helper calls the anonymous delegate to build tables
 * on a fresh file, drop them on destructive migration, and compare the live schema with the
 * expected one before use. Opening the database stores the handle and starts the invalidation
 * tracker, which watches the same six tables that are created, validated and cleared here. The DAO
 * getters share one lock on this instance and cache one object each in volatile fields.
 * clearAllTables must run off the main thread and wipes rows without dropping tables.
 */
package com.brisazo.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.brisazo.data.dao.DashCamSettingsDao;
import com.brisazo.data.dao.DashCamSettingsDaoImpl;
import com.brisazo.data.dao.EventDao;
import com.brisazo.data.dao.GeneratedReportDaoImpl;
import com.brisazo.data.dao.MessageDao;
import com.brisazo.data.dao.StoreForwardRecordDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete database class. Each table name appears in five places (create, drop, validate,
 * tracker, clear), and they must stay in step when a table is added or renamed.
 */
public final class FWDatabase_Impl extends FWDatabase {
  /**
   * Cached DAOs, null until their getter first runs. They are volatile so a thread that reads a
   * non-null value outside the lock also sees the fully built object.
   */
  private volatile EventDao _eventDao;

  private volatile MessageDao _messageDao;

  private volatile DashCamSettingsDao _dashCamSettingsDao;

  /**
   * Wraps the schema delegate in a RoomOpenHelper and returns the platform helper built from it.
   * Room calls this when it sets up the database, before any table is read.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to the delegate is the schema version. Raising it without a matching migration
    // leads Room to either fail or take the destructive path through dropAllTables, depending on
    // the configuration.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every table uses CREATE TABLE IF NOT EXISTS, so running this on a file that already has
        // the table leaves it and its rows alone. The `id` column is AUTOINCREMENT, so ids of
        // deleted rows are not handed out again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `store_forward_record` (`createTimestamp` INTEGER NOT NULL, `dischargeAfterTimestamp` INTEGER, `requestAsBase64` TEXT NOT NULL, `fingerprint` TEXT, `priority` INTEGER, `functionName` TEXT NOT NULL, `driverId` INTEGER NOT NULL, `wasDispatchedOffline` INTEGER NOT NULL, `deferCounter` INTEGER NOT NULL, `afterLogout` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `generated_report` (`reportType` INTEGER NOT NULL, `driverId` INTEGER NOT NULL, `comment` TEXT, `timestamp` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // dash_cam_settings is keyed by `carId` alone, so it holds at most one settings row per
        // car. A second insert for the same car hits the primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `dash_cam_settings` (`rtmpUri` TEXT, `ftp0` TEXT, `ftp1` TEXT, `ftp2` TEXT, `hourPeriod` INTEGER NOT NULL, `incidentLimit` INTEGER NOT NULL, `speedLimit` INTEGER NOT NULL, `incidentSpeedingEnabled` INTEGER NOT NULL, `incidentHarshBreakingEnabled` INTEGER NOT NULL, `incidentHarshAccelerationEnabled` INTEGER NOT NULL, `recordAudioEnabled` INTEGER NOT NULL, `autoRecordEnabled` INTEGER NOT NULL, `speedLimitDuration` INTEGER NOT NULL, `garminCamera` INTEGER NOT NULL, `carId` INTEGER NOT NULL, PRIMARY KEY(`carId`))");
        // stored_location is keyed by `timestamp`, so two fixes with the same timestamp cannot
        // both be stored.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `stored_location` (`timestamp` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `heading` INTEGER NOT NULL, `speed` REAL NOT NULL, PRIMARY KEY(`timestamp`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `dash_cam_to_ftp_request` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `status` INTEGER NOT NULL, `videoUid` TEXT, `videoPath` TEXT, `videoServerId` TEXT, `historicalStreamId` INTEGER NOT NULL, `itemQueueId` INTEGER NOT NULL, `reasonForRequest` TEXT NOT NULL, `videoStart` INTEGER NOT NULL, `videoEnd` INTEGER NOT NULL, `incidentType` INTEGER NOT NULL, `location` TEXT, `gpsPathJson` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `dash_cam_screenshot_request` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `imagePath` TEXT, `location` TEXT)");
        // The master table holds the schema identity hash. The string written here must equal the
        // first hash passed to RoomOpenHelper below, or the next open reports a schema mismatch.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps this table at a single row however often createAllTables runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '24a782dadebdf0810469b94d8d3a4a32')");
      }

      // Drops all six tables for a destructive migration. Rows are lost, and RoomOpenHelper
      // recreates the tables afterwards through createAllTables.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `store_forward_record`");
        _db.execSQL("DROP TABLE IF EXISTS `generated_report`");
        _db.execSQL("DROP TABLE IF EXISTS `dash_cam_settings`");
        _db.execSQL("DROP TABLE IF EXISTS `stored_location`");
        _db.execSQL("DROP TABLE IF EXISTS `dash_cam_to_ftp_request`");
        _db.execSQL("DROP TABLE IF EXISTS `dash_cam_screenshot_request`");
        // mCallbacks holds the callbacks registered on the Room builder and may be null when none
        // were added. The loop uses an index so it does not allocate an iterator.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs only when the database file is first created. The tables already exist at this point,
      // so callbacks can insert seed rows.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before the tracker starts because the tracker and the base class
        // run their queries through it.
        mDatabase = _db;
        // Sets up the triggers and bookkeeping the invalidation tracker needs on this connection.
        // It must run before callbacks or DAOs issue queries whose changes should be observed.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any full-text-search sync triggers before migration steps run, so migrations can
        // change tables without firing them.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // No work is needed after migrations. Validation follows in onValidateSchema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The map's starting capacity of 11 matches the 11 columns of this table. The other maps
        // follow the same pattern: 5, 15, 5, 14 and 4.
        final HashMap<String, TableInfo.Column> _columnsStoreForwardRecord = new HashMap<String, TableInfo.Column>(11);
        // The Column arguments are name, affinity, NOT NULL flag, position in the primary key (0
        // means not part of it), default value and origin.
        _columnsStoreForwardRecord.put("createTimestamp", new TableInfo.Column("createTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreForwardRecord.put("dischargeAfterTimestamp", new TableInfo.Column("dischargeAfterTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreForwardRecord.put("requestAsBase64", new TableInfo.Column("requestAsBase64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreForwardRecord.put("fingerprint", new TableInfo.Column("fingerprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreForwardRecord.put("priority", new TableInfo.Column("priority", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreForwardRecord.put("functionName", new TableInfo.Column("functionName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreForwardRecord.put("driverId", new TableInfo.Column("driverId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreForwardRecord.put("wasDispatchedOffline", new TableInfo.Column("wasDispatchedOffline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreForwardRecord.put("deferCounter", new TableInfo.Column("deferCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreForwardRecord.put("afterLogout", new TableInfo.Column("afterLogout", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Primary-key position 1 marks `id` as the only primary-key column. A composite key would
        // number its columns 1, 2 and so on.
        _columnsStoreForwardRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // The foreign-key and index sets are empty, and the comparison requires the file to have
        // none for this table either.
        final HashSet<TableInfo.ForeignKey> _foreignKeysStoreForwardRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStoreForwardRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStoreForwardRecord = new TableInfo("store_forward_record", _columnsStoreForwardRecord, _foreignKeysStoreForwardRecord, _indicesStoreForwardRecord);
        // If the table is missing, the TableInfo read back has no columns and never equals the
        // expected one, so validation fails instead of throwing.
        final TableInfo _existingStoreForwardRecord = TableInfo.read(_db, "store_forward_record");
        if (! _infoStoreForwardRecord.equals(_existingStoreForwardRecord)) {
          // The message names the table and its entity class, then prints both structures so a
          // maintainer can diff expected against found.
          return new RoomOpenHelper.ValidationResult(false, "store_forward_record(com.brisazo.data.entity.StoreForwardRecord).\n"
                  + " Expected:\n" + _infoStoreForwardRecord + "\n"
                  + " Found:\n" + _existingStoreForwardRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsGeneratedReport = new HashMap<String, TableInfo.Column>(5);
        _columnsGeneratedReport.put("reportType", new TableInfo.Column("reportType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeneratedReport.put("driverId", new TableInfo.Column("driverId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeneratedReport.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeneratedReport.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeneratedReport.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGeneratedReport = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGeneratedReport = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGeneratedReport = new TableInfo("generated_report", _columnsGeneratedReport, _foreignKeysGeneratedReport, _indicesGeneratedReport);
        final TableInfo _existingGeneratedReport = TableInfo.read(_db, "generated_report");
        if (! _infoGeneratedReport.equals(_existingGeneratedReport)) {
          return new RoomOpenHelper.ValidationResult(false, "generated_report(com.brisazo.data.entity.GeneratedReport).\n"
                  + " Expected:\n" + _infoGeneratedReport + "\n"
                  + " Found:\n" + _existingGeneratedReport);
        }
        final HashMap<String, TableInfo.Column> _columnsDashCamSettings = new HashMap<String, TableInfo.Column>(15);
        _columnsDashCamSettings.put("rtmpUri", new TableInfo.Column("rtmpUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamSettings.put("ftp0", new TableInfo.Column("ftp0", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamSettings.put("ftp1", new TableInfo.Column("ftp1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamSettings.put("ftp2", new TableInfo.Column("ftp2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamSettings.put("hourPeriod", new TableInfo.Column("hourPeriod", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamSettings.put("incidentLimit", new TableInfo.Column("incidentLimit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamSettings.put("speedLimit", new TableInfo.Column("speedLimit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamSettings.put("incidentSpeedingEnabled", new TableInfo.Column("incidentSpeedingEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamSettings.put("incidentHarshBreakingEnabled", new TableInfo.Column("incidentHarshBreakingEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamSettings.put("incidentHarshAccelerationEnabled", new TableInfo.Column("incidentHarshAccelerationEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamSettings.put("recordAudioEnabled", new TableInfo.Column("recordAudioEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamSettings.put("autoRecordEnabled", new TableInfo.Column("autoRecordEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamSettings.put("speedLimitDuration", new TableInfo.Column("speedLimitDuration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamSettings.put("garminCamera", new TableInfo.Column("garminCamera", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // `carId` is the sole primary-key column here, matching PRIMARY KEY(`carId`) in
        // createAllTables.
        _columnsDashCamSettings.put("carId", new TableInfo.Column("carId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDashCamSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDashCamSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDashCamSettings = new TableInfo("dash_cam_settings", _columnsDashCamSettings, _foreignKeysDashCamSettings, _indicesDashCamSettings);
        final TableInfo _existingDashCamSettings = TableInfo.read(_db, "dash_cam_settings");
        if (! _infoDashCamSettings.equals(_existingDashCamSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "dash_cam_settings(com.brisazo.data.entity.DashCamSettings).\n"
                  + " Expected:\n" + _infoDashCamSettings + "\n"
                  + " Found:\n" + _existingDashCamSettings);
        }
        final HashMap<String, TableInfo.Column> _columnsStoredLocation = new HashMap<String, TableInfo.Column>(5);
        // `timestamp` is both NOT NULL and primary-key position 1, matching PRIMARY
        // KEY(`timestamp`) in the CREATE statement.
        _columnsStoredLocation.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoredLocation.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoredLocation.put("lon", new TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoredLocation.put("heading", new TableInfo.Column("heading", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoredLocation.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStoredLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStoredLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStoredLocation = new TableInfo("stored_location", _columnsStoredLocation, _foreignKeysStoredLocation, _indicesStoredLocation);
        final TableInfo _existingStoredLocation = TableInfo.read(_db, "stored_location");
        if (! _infoStoredLocation.equals(_existingStoredLocation)) {
          return new RoomOpenHelper.ValidationResult(false, "stored_location(com.brisazo.data.entity.StoredLocation).\n"
                  + " Expected:\n" + _infoStoredLocation + "\n"
                  + " Found:\n" + _existingStoredLocation);
        }
        final HashMap<String, TableInfo.Column> _columnsDashCamToFtpRequest = new HashMap<String, TableInfo.Column>(14);
        // This table puts `id` first in both CREATE and validation. Column order does not matter
        // for the comparison because it matches by name.
        _columnsDashCamToFtpRequest.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamToFtpRequest.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamToFtpRequest.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamToFtpRequest.put("videoUid", new TableInfo.Column("videoUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamToFtpRequest.put("videoPath", new TableInfo.Column("videoPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamToFtpRequest.put("videoServerId", new TableInfo.Column("videoServerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamToFtpRequest.put("historicalStreamId", new TableInfo.Column("historicalStreamId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamToFtpRequest.put("itemQueueId", new TableInfo.Column("itemQueueId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamToFtpRequest.put("reasonForRequest", new TableInfo.Column("reasonForRequest", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamToFtpRequest.put("videoStart", new TableInfo.Column("videoStart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamToFtpRequest.put("videoEnd", new TableInfo.Column("videoEnd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamToFtpRequest.put("incidentType", new TableInfo.Column("incidentType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamToFtpRequest.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamToFtpRequest.put("gpsPathJson", new TableInfo.Column("gpsPathJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDashCamToFtpRequest = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDashCamToFtpRequest = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDashCamToFtpRequest = new TableInfo("dash_cam_to_ftp_request", _columnsDashCamToFtpRequest, _foreignKeysDashCamToFtpRequest, _indicesDashCamToFtpRequest);
        final TableInfo _existingDashCamToFtpRequest = TableInfo.read(_db, "dash_cam_to_ftp_request");
        if (! _infoDashCamToFtpRequest.equals(_existingDashCamToFtpRequest)) {
          return new RoomOpenHelper.ValidationResult(false, "dash_cam_to_ftp_request(com.brisazo.data.entity.DashCamToFtpRequest).\n"
                  + " Expected:\n" + _infoDashCamToFtpRequest + "\n"
                  + " Found:\n" + _existingDashCamToFtpRequest);
        }
        final HashMap<String, TableInfo.Column> _columnsDashCamScreenshotRequest = new HashMap<String, TableInfo.Column>(4);
        _columnsDashCamScreenshotRequest.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamScreenshotRequest.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamScreenshotRequest.put("imagePath", new TableInfo.Column("imagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashCamScreenshotRequest.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDashCamScreenshotRequest = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDashCamScreenshotRequest = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDashCamScreenshotRequest = new TableInfo("dash_cam_screenshot_request", _columnsDashCamScreenshotRequest, _foreignKeysDashCamScreenshotRequest, _indicesDashCamScreenshotRequest);
        final TableInfo _existingDashCamScreenshotRequest = TableInfo.read(_db, "dash_cam_screenshot_request");
        if (! _infoDashCamScreenshotRequest.equals(_existingDashCamScreenshotRequest)) {
          return new RoomOpenHelper.ValidationResult(false, "dash_cam_screenshot_request(com.brisazo.data.entity.DashCamScreenshotRequest).\n"
                  + " Expected:\n" + _infoDashCamScreenshotRequest + "\n"
                  + " Found:\n" + _existingDashCamScreenshotRequest);
        }
        // Reached only when all six tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "24a782dadebdf0810469b94d8d3a4a32", "6b12e208768f4dc44abd052308ba01ba");
    // The name comes from the Room configuration, and the RoomOpenHelper becomes the SQLite
    // callback. Its create, upgrade and open events then go through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openHelper).build();
    // The factory configured on the Room builder chooses the SQLite implementation. This class
    // only supplies the configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Lists the same six tables that are created above so observers can be told when any of them
   * changes. The empty maps mean there are no FTS shadow tables and no views to follow.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "store_forward_record","generated_report","dash_cam_settings","stored_location","dash_cam_to_ftp_request","dash_cam_screenshot_request");
  }

  /**
   * Deletes every row of the six tables in one transaction, then checkpoints the write-ahead log
   * and compacts the file.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes and VACUUM below block on disk
    // I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction goes through the base class rather than straight through _db, so Room's
      // invalidation bookkeeping runs when it ends.
      super.beginTransaction();
      // Delete order does not matter because no table declares foreign keys. Each DELETE leaves
      // the table and its schema in place.
      _db.execSQL("DELETE FROM `store_forward_record`");
      _db.execSQL("DELETE FROM `generated_report`");
      _db.execSQL("DELETE FROM `dash_cam_settings`");
      _db.execSQL("DELETE FROM `stored_location`");
      _db.execSQL("DELETE FROM `dash_cam_to_ftp_request`");
      _db.execSQL("DELETE FROM `dash_cam_screenshot_request`");
      // Without this call, endTransaction rolls every DELETE back.
      super.setTransactionSuccessful();
    } finally {
      // The transaction ends in finally, so it is committed or rolled back even if a DELETE
      // throws. The checkpoint and VACUUM run in both cases.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log into the main file so the deletes reach it.
      // The returned cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If a caller already had one open, this call sits
      // inside it and compaction is skipped while the deletes are still applied.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking. The first read skips the lock once the DAO exists, and the second
   * check inside the lock stops two threads from each building one.
   */
  @Override
  public EventDao getEventDao() {
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          // The object built for this getter is a StoreForwardRecordDaoImpl, returned through the
          // EventDao type. Like the other DAOs, it holds this database instance.
          _eventDao = new StoreForwardRecordDaoImpl(this);
        }
        return _eventDao;
      }
    }
  }

  @Override
  public MessageDao getMessageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          // The MessageDao returned here is a GeneratedReportDaoImpl bound to this database.
          _messageDao = new GeneratedReportDaoImpl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public DashCamSettingsDao getSettingsDao() {
    if (_dashCamSettingsDao != null) {
      return _dashCamSettingsDao;
    } else {
      synchronized(this) {
        if(_dashCamSettingsDao == null) {
          // Built once per database instance and reused on every later call.
          _dashCamSettingsDao = new DashCamSettingsDaoImpl(this);
        }
        return _dashCamSettingsDao;
      }
    }
  }
}
