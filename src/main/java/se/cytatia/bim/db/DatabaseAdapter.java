/*
 * Process-wide access point to the SqlCipher ticket database: getInstance builds one adapter
 * around the shared DatabaseHelper, opens the connection on demand and, if the native libraries
 * are missing, loads them and retries. Each data method forwards to one table object with the
 * shared connection. Every method that changes ticket rows then calls notifyTicketsChanged, which
 * synchronously calls listeners held by weak references; pattern, card and report changes notify
 * nobody. Callers group writes with beginTransaction, setTransactionSuccessful and endTransaction,
 * in that order.
 */
package se.cytatia.bim.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.BimGlobalDialogActivity;
import se.cytatia.bim.R;
import se.cytatia.bim.db.tables.CardInfoTable;
import se.cytatia.bim.db.tables.DistributedTicketFetchReportTable;
import se.cytatia.bim.db.tables.Table;
import se.cytatia.bim.db.tables.TicketFetchReportTable;
import se.cytatia.bim.db.tables.TicketPatternTable;
import se.cytatia.bim.db.tables.TicketStatusReportTable;
import se.cytatia.bim.db.tables.TicketTable;
import se.cytatia.bim.db.tables.ZoneTable;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.Ticket.TicketStatus;
import se.cytatia.bim.domain.model.TicketPattern;

public class DatabaseAdapter {

    private final static String TAG = "DatabaseAdapter";
    private final static boolean DEBUG = false;
    /**
     * Also used by DatabaseHelper to locate the same file for migration, so renaming it moves
     * both.
     */
    public static final String DATABASE_NAME = "bim_ticket";

    private static DatabaseAdapter mInstance = null;
    /**
     * Static, so registrations outlive any single adapter and are shared by all callers.
     */
    private static List<WeakReference<TicketsChangedListener>> mTicketsChangedListeners = new ArrayList<WeakReference<TicketsChangedListener>>();

    private final Context context;
    /**
     * Null until the first open(), and reopened by getInstance whenever it has been closed.
     */
    private SQLiteDatabase db;

    private TicketTable mTicketTable;
    private ZoneTable mZoneTable;
    private TicketPatternTable mTicketPatternTable;
    private CardInfoTable mCardInfoTable;
    private TicketStatusReportTable mTicketStatusReportTable;
    private TicketFetchReportTable mTicketFetchReportTable;
    private DistributedTicketFetchReportTable mDistributedTicketFetchReportTable;

    private DatabaseHelper dbHelper;

    // Set once SqlCipher's native libraries have been loaded.
    private static boolean sLibrariesLoaded = false;

    //If opening the database fails with an UnsatisfiedLinkError, the native
    //libraries are loaded and the database is opened again.
    public static DatabaseAdapter getInstance(Context context) {
        if (mInstance == null) {
            // Keeps the application context, so the singleton never holds on to a short-lived
            // Activity.
            mInstance = new DatabaseAdapter(context.getApplicationContext());
        }
        try {
            // Reopens after close() or deleteDatabase(), so every caller gets an open connection.
            if (mInstance.db == null || !mInstance.db.isOpen()) {
                mInstance.open();
            }
        } catch (UnsatisfiedLinkError exception) {
            // Returns true at once when the libraries were loaded earlier, so only a real load
            // failure shows the dialog.
            if (!DatabaseAdapter.loadLibs(context.getApplicationContext())) {
                if (context instanceof Activity) {
                    // The dialog is started from this Activity just before the check below
                    // finishes it.
                    showReinstallAppDialog((Activity) context);
                }
            }
            // An Activity caller is finished only when loading the libraries failed; otherwise the
            // database is opened again below, and a second failure there propagates.
            if (context instanceof Activity && !sLibrariesLoaded) {
                ((Activity) context).finish();
            } else {
                if (mInstance.db == null || !mInstance.db.isOpen()) {
                    mInstance.open();
                }
            }
        }
        return mInstance;
    }

    /**
     * A failed load leaves the flag false, so a later call tries again; any Throwable, not only
     * UnsatisfiedLinkError, becomes false.
     */
    public static boolean loadLibs(Context context) {
        if (!sLibrariesLoaded) {
            try {
                SQLiteDatabase.loadLibs(context);
                sLibrariesLoaded = true;
                return true;
            } catch(Throwable throwable) {
                return false;
            }
        }
        return true;
    }


    /**
     * The table list order is the order in which DatabaseHelper creates and upgrades tables.
     * DatabaseHelper.getInstance keeps its first instance, so this list only counts on the first
     * call.
     */
    private DatabaseAdapter(Context context) {
        this.context = context;
        mTicketTable = new TicketTable();
        mZoneTable = new ZoneTable();
        mTicketPatternTable = new TicketPatternTable();
        mCardInfoTable = new CardInfoTable();
        mTicketStatusReportTable = new TicketStatusReportTable();
        mTicketFetchReportTable = new TicketFetchReportTable();
        mDistributedTicketFetchReportTable = new DistributedTicketFetchReportTable();
        ArrayList<Table> tables = new ArrayList<Table>();
        tables.add(mTicketTable);
        tables.add(mZoneTable);
        tables.add(mTicketPatternTable);
        tables.add(mCardInfoTable);
        tables.add(mTicketStatusReportTable);
        tables.add(mTicketFetchReportTable);
        tables.add(mDistributedTicketFetchReportTable);
        dbHelper = DatabaseHelper.getInstance(context, DATABASE_NAME, tables);
    }

    /**
     * Listeners run synchronously on the writing thread, even inside an uncommitted transaction.
     * Cleared references are pruned after the loop, because removing inside the for-each would
     * throw ConcurrentModificationException; for the same reason a listener must not register or
     * unregister from within onTicketsChanged.
     */
    private static void notifyTicketsChanged() {
        boolean shouldRemoveDeadListeners = false;
        if (mTicketsChangedListeners != null && mTicketsChangedListeners.size() > 0) {
            for (WeakReference<TicketsChangedListener> weakRef : mTicketsChangedListeners) {
                TicketsChangedListener listener = weakRef.get();
                if (listener != null) {
                    listener.onTicketsChanged();
                } else {
                    shouldRemoveDeadListeners = true;
                }
            }
            if (shouldRemoveDeadListeners) {
                removeDeadListeners();
            }
        }
    }

    private void open() {
        // getWritableDatabase creates the file and calls the helper's onCreate or onUpgrade on
        // first open.
        db = dbHelper.getWritableDatabase("DATABASE_KEY_PLACEHOLDER");
    }

    /**
     * Duplicates are detected by identity and ignored. Only a weak reference is kept, so a
     * listener nobody else references stops being called once collected; callers must keep their
     * own strong reference.
     */
    public static void registerTicketsChangedListener(TicketsChangedListener listener) {
        if (mTicketsChangedListeners != null) {
            boolean alreadyRegistered = false;
            for (WeakReference<TicketsChangedListener> weakRef : mTicketsChangedListeners) {
                if (weakRef.get() == listener) {
                    alreadyRegistered = true;
                    break;
                }
            }
            if (!alreadyRegistered) {
                mTicketsChangedListeners.add(new WeakReference<TicketsChangedListener>(listener));
            }
        }
        // Pruning on each registration keeps collected listeners from accumulating.
        removeDeadListeners();
    }

    private static void removeDeadListeners() {
        if (mTicketsChangedListeners != null && mTicketsChangedListeners.size() > 0) {
            // Collected first and removed afterwards, since removing during iteration would break
            // the loop.
            List<WeakReference<TicketsChangedListener>> toBeRemoved = new ArrayList<WeakReference<TicketsChangedListener>>();
            for (WeakReference<TicketsChangedListener> weakRef : mTicketsChangedListeners) {
                if (weakRef.get() == null) {
                    toBeRemoved.add(weakRef);
                }
            }
            if (toBeRemoved.size() > 0) {
                mTicketsChangedListeners.removeAll(toBeRemoved);
            }
        }
    }

    private static void showReinstallAppDialog(Activity activity) {
        final Intent intent = new Intent(activity, BimGlobalDialogActivity.class);
        intent.setAction("se.cytatia.bim.BimGlobalDialogActivity.ACTION_SHOW_DIALOG");
        intent.putExtra("title", activity.getString(R.string.error_dialog_reinstall_title));
        intent.putExtra("message", activity.getString(R.string.error_dialog_reinstall_body));
        activity.startActivity(intent);
    }

    /**
     * Removes only the first entry with this listener by identity; returning right after remove
     * avoids continuing to iterate a modified list.
     */
    public static void unregisterTicketsChangedListener(TicketsChangedListener listener) {
        if (mTicketsChangedListeners != null && mTicketsChangedListeners.size() > 0) {
            for (WeakReference<TicketsChangedListener> weakRef : mTicketsChangedListeners) {
                if (weakRef.get() == listener) {
                    mTicketsChangedListeners.remove(weakRef);
                    return;
                }
            }
        }
    }


    // -------------------------------
    // Tickets
    // -------------------------------

    public ArrayList<Ticket> getTickets() {
        // Passing the zone table lets each returned ticket carry its zone list.
        return mTicketTable.getAllTickets(mZoneTable, db);
    }

    public ArrayList<Ticket> getActiveTicketsMostRecentlyActivatedFirst() {
        return mTicketTable.getTicketsByStatus(TicketStatus.ACTIVE, mZoneTable, TicketTable.SortOrder.ACTIVATION_TIME_DESCENDING, db);
    }

    /**
     * Uses TicketTable's default order, unlike the method below, which sorts by activation time,
     * newest first.
     */
    public ArrayList<Ticket> getTicketsByStatus(TicketStatus status) {
        return mTicketTable.getTicketsByStatus(status, mZoneTable, db);
    }

    public ArrayList<Ticket> getTicketsSortByStatusOrderedByActivationTime(TicketStatus status) {
        return mTicketTable.getTicketsByStatus(status, mZoneTable, TicketTable.SortOrder.ACTIVATION_TIME_DESCENDING, db);
    }

    public long addTicket(Ticket ticket) {
        // The ticket row goes in first because its returned row id keys the zone rows written
        // next.
        long id = mTicketTable.addTicket(ticket, db);
        ArrayList<String> zones = ticket.getZoneList();
        mZoneTable.setZonesForTicket(id, zones, db);
        // Listeners are told only after both the ticket and its zones are stored.
        notifyTicketsChanged();
        return id;
    }

    public void deleteTicket(long rowId) {
        mTicketTable.deleteTicket(rowId, db);
        // Zones are keyed by the same row id, so they are removed alongside the ticket.
        mZoneTable.deleteZonesForTicket(rowId, db);
        notifyTicketsChanged();
    }

    public void deleteTicketByTicketId(String id) {
        // Keyed by the ticket id string; only TicketTable is called here, unlike deleteTicket.
        mTicketTable.deleteTicketByTicketId(id, db);
        notifyTicketsChanged();
    }

    public void uppdateTicketStatus(long rowId, TicketStatus status) {
        mTicketTable.setTicketStatus(rowId, status, db);
        notifyTicketsChanged();
    }

    public void uppdateTicketStatusWithStartEndValidTime(long rowId, TicketStatus status, long activationTime) {
        mTicketTable.setTicketStatusAndActivationTime(rowId, status, activationTime, db);
        notifyTicketsChanged();
    }

    public void updateTicketAztec(String ticketId, byte[] aztecBytes, Long activationTimeInMillis) {
        // Matched by ticket id string rather than row id.
        mTicketTable.setTicketAztec(ticketId, aztecBytes, activationTimeInMillis, db);
        notifyTicketsChanged();
    }

    public void deleteAllRowsTicketTable() {
        // Clears only the ticket table; ZoneTable is not called here.
        mTicketTable.clear(db);
        notifyTicketsChanged();
    }

    public Ticket getTicketByGuid(String ticketGuid) {
        return mTicketTable.getTicketByGuid(ticketGuid, mZoneTable, db);
    }


    // -------------------------------
    // TicketPatterns
    // -------------------------------

    public void bulkInsertTicketTemplate(List<TicketPattern> ticketPatterns) {
        // Pattern, card and report methods below write without notifying ticket listeners.
        mTicketPatternTable.addPatterns(ticketPatterns, db);
    }

    public List<TicketPattern> getTicketPatterns() {
        return mTicketPatternTable.getPatterns(db);
    }

    public void deleteAllRowsTicketTemplateTable() {
        mTicketPatternTable.removeAllPatterns(db);
    }

    public void deleteTemplate(long patternId) {
        mTicketPatternTable.removePattern(patternId, db);
    }


    //-------------------------------
    // CardInfos
    // -------------------------------

    public CreditCardInfo getActiveCreditCardInfo() {
        return mCardInfoTable.getActiveCard(db);
    }

    public void setActiveCreditCardInfo(CreditCardInfo creditCardInfo) {
        mCardInfoTable.setActiveCard(creditCardInfo, db);
    }

    public void deletePanHash(String hash) {
        mCardInfoTable.removeCard(hash, db);
    }

    public ArrayList<CreditCardInfo> getPanHash() {
        return mCardInfoTable.getAllCards(db);
    }

    public void deleteAllCreditCardInfoTable() {
        mCardInfoTable.removeAllCards(db);
    }

    public void addPanHash(CreditCardInfo info) {
        mCardInfoTable.addCard(info, db);
    }


    //-------------------------------
    // StatusTables
    // -------------------------------

    public long addFetchedTicketStatus(String reportId) {
        return mTicketFetchReportTable.addReport(reportId, db);
    }

    public void deleteFetchedTicket(String reportId) {
        mTicketFetchReportTable.removeReport(reportId, db);
    }

    public void addFetchedDistributedTicketsToReport(List<String[]> ticketIdTuples) {
        mDistributedTicketFetchReportTable.addReports(ticketIdTuples, db);
    }

    public void removeFetchedDistributedTicketToReport(List<String> guids) {
        mDistributedTicketFetchReportTable.removeReports(guids, db);
    }

    public ArrayList<String> getFetchedTickets() {
        return mTicketFetchReportTable.getReports(db);
    }

    public List<String[]> getFetchedDistributedTicketsToReport() {
        return mDistributedTicketFetchReportTable.getReports(db);
    }

    public void deleteAllRowsFetchedTicketTable() {
        mTicketFetchReportTable.removeAllReports(db);
    }

    public long addStatus(StatusReportType status) {
        return mTicketStatusReportTable.addReport(status, db);
    }

    public ArrayList<StatusReportType> getStatusRepports() {
        return mTicketStatusReportTable.getReports(db);
    }

    public void deleteAllRowsStatusRepportTable() {
        mTicketStatusReportTable.removeAllReports(db);
    }

    // -------------------------------
    // Database
    // -------------------------------

    public void beginTransaction() {
        // Use as begin, then setTransactionSuccessful only after all writes succeed, then
        // endTransaction in a finally block; ending without the success mark rolls the writes
        // back.
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        // The next getInstance call sees the closed connection and reopens it.
        db.close();
    }

    public void deleteDatabase() {
        // Closed first so the connection no longer uses the file when it is deleted.
        if (db.isOpen()) {
            db.close();
        }
        // db stays closed after this; the next getInstance call opens a new file through the
        // helper.
        context.deleteDatabase(DATABASE_NAME);
        notifyTicketsChanged();
    }

}
