/*
 * Opens, creates and upgrades the single ticket database, and coordinates a one-off SqlCipher
 * format migration. shouldDatabaseBeMigrated decides from the file and a stored preference whether
 * migration is needed; migrateDatabase then runs it while holding sMigrationLock, and
 * waitForMigrationToFinish blocks other threads on that lock. getInstance keeps one helper per
 * process and warns once if it is requested before migration has been handled.
 */
package se.cytatia.bim.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import se.cytatia.bim.db.tables.Table;
import se.cytatia.bim.db.tables.TicketTable;
import se.cytatia.bim.util.PrefUtil;

/**
 * This class helps open, create, and upgrade the database file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Only DB_VERSION_7 is given to the superclass, so a file with a lower stored version goes
     * through onUpgrade.
     */
    public static final int DB_VERSION_1 = 1;
    public static final int DB_VERSION_2 = 2;
    public static final int DB_VERSION_3 = 3;
    public static final int DB_VERSION_4 = 4;
    public static final int DB_VERSION_5 = 5;
    public static final int DB_VERSION_6 = 6;
    public static final int DB_VERSION_7 = 7;
    private static final String TAG = "DatabaseHelper";
    private final static boolean DEBUG = false;
    private final ArrayList<Table> mTableList;

    /**
     * Set once migration has either run or been found unnecessary.
     */
    public static AtomicBoolean sHasHandledMigration = new AtomicBoolean(false);
    public static AtomicBoolean sIsMigrating = new AtomicBoolean(false);
    private static DatabaseHelper mInstance = null;
    /**
     * Makes the warning in getInstance appear at most once per process.
     */
    private static boolean mHasReportedOneMigrationCheckError = false;
    private static ReentrantLock sMigrationLock = new ReentrantLock();

    private DatabaseHelper(Context context, String dbName, ArrayList<Table> tableList) {
        super(context, dbName, null, DB_VERSION_7);
        mTableList = tableList;
    }

    public static DatabaseHelper getInstance(Context context, String name,
                                             ArrayList<Table> tableList) {

        // Only logs; it does not wait for migration.
        if (!sHasHandledMigration.get() && !mHasReportedOneMigrationCheckError) {
            mHasReportedOneMigrationCheckError = true;
            Log.w("me", "v1c");
        }
        // Only the first call's context, name and table list are used; later arguments are
        // ignored.
        synchronized (DatabaseHelper.class) {
            if (mInstance == null) {
                mInstance = new DatabaseHelper(context.getApplicationContext(), name, tableList);
            }
            return mInstance;
        }
    }

    public static boolean isCurrentlyMigratingDatabase() {
        return sIsMigrating.get();
    }

    /*
     * The native libraries are loaded with loadLibs() before
     * a database connection is opened.
     */
    public static void migrateDatabase(Context context) {
        sMigrationLock.lock();
        // Set after taking the lock, so a thread seeing it true that calls
        // waitForMigrationToFinish blocks until the finally block runs.
        sIsMigrating.set(true);
        try {
            SQLiteDatabase.loadLibs(context);
            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                public void preKey(SQLiteDatabase database) {

                }

                public void postKey(SQLiteDatabase database) {
                    database.rawExecSQL("PRAGMA cipher_migrate;");
                }
            };
            // Opening and closing at once is enough, since the hook migrates during open.
            SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DatabaseAdapter.DATABASE_NAME), "DATABASE_KEY_PLACEHOLDER", null, hook).close();

            // Only mark as migrated if migration was successful. If UnsatisfiedLinkError is
            // thrown, for example, the preference should not be set.
            PrefUtil.setHasMigratedToSqlCipher3(context, true);
        } catch(UnsatisfiedLinkError throwable) {

        } finally {
            // The finally block marks migration handled even when it failed; exceptions other than
            // UnsatisfiedLinkError still propagate after this runs.
            sMigrationLock.unlock();
            sIsMigrating.set(false);
            sHasHandledMigration.set(true);
        }
    }

    private static boolean databaseExists(Context context) {
        File db = context.getDatabasePath(DatabaseAdapter.DATABASE_NAME);
        return db != null && db.exists();
    }

    public static boolean shouldDatabaseBeMigrated(Context context) {
        // Example: no file gives false and records migration as done; file present with no
        // preference gives true; file present with the preference set gives false.
        boolean shouldBeMigrated = false;
        sMigrationLock.lock();
        try {
            if (!databaseExists(context)) {
                // No database exists yet, so there is nothing to migrate.
                PrefUtil.setHasMigratedToSqlCipher3(context, true);
                shouldBeMigrated = false;
            } else if (!PrefUtil.getHasMigratedToSqlCipher3(context)) {
                shouldBeMigrated = true;
            }
        } finally {
            sMigrationLock.unlock();
        }
        // Left false only when a migration is still due, which triggers the warning in
        // getInstance.
        sHasHandledMigration.set(!shouldBeMigrated);
        return shouldBeMigrated;
    }

    public static void waitForMigrationToFinish() {
        // Block until the database tables are migrated and ready.
        sMigrationLock.lock();
        sMigrationLock.unlock();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created in the order DatabaseAdapter listed them.
        for (Table table : mTableList) {
            table.create(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored versions up to 7 are upgraded by each table in list order; any higher version
        // drops only the ticket table before onCreate runs.
        if (oldVersion <= DB_VERSION_7) {
            // Each table upgrades itself from the old version.
            for (Table table : mTableList) {
                table.upgrade(oldVersion, db);
            }
        } else {
            // Otherwise drop the ticket table and recreate the tables.
            TicketTable.dropTable(db);
            onCreate(db);
        }
    }

}
