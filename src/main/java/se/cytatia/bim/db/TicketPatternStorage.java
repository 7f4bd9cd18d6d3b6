/*
 * Keeps an in-memory list of ticket patterns that is loaded lazily from DatabaseAdapter whenever
 * it is marked dirty, then serves reads from memory. The public methods are synchronized on the
 * instance, and the database reload and background deletes share mDatabaseAccessLock.
 * removePattern updates the list at once and deletes the row on another thread, while addToCache
 * and flushTemplatesCache change only the list and never the database.
 */
package se.cytatia.bim.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import se.cytatia.bim.domain.model.TicketPattern;

public class TicketPatternStorage {

    private final static String TAG = "TicketPatternStorage";
    private final static boolean DEBUG = false;

    private DatabaseAdapter mDatabaseAdapter;
    private ThreadedRunnableDispatcher mThreadedRunnableDispatcher;

    private List<TicketPattern> mAllPatternsCache;
    /**
     * Starts dirty, so the first read loads from the database.
     */
    private boolean mCacheIsDirty = true;
    /**
     * Despite its name, this orders by get_Id ascending, not by any time field.
     */
    private static final Comparator<TicketPattern> mAscendingEndValidTimeComparator = new Comparator<TicketPattern>() {
        public int compare(TicketPattern lhs, TicketPattern rhs) {
            if (lhs.get_Id() < rhs.get_Id()) {
                return -1;
            } else if (lhs.get_Id() > rhs.get_Id()) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * A reload waits for any background delete already running, but not for one not yet started.
     */
    private ReentrantLock mDatabaseAccessLock = new ReentrantLock();

    public TicketPatternStorage(DatabaseAdapter databaseAdapter, ThreadedRunnableDispatcher threadedRunnableDispatcher) {
        mDatabaseAdapter = databaseAdapter;
        mThreadedRunnableDispatcher = threadedRunnableDispatcher;
    }

    private void updateCache() {
        mDatabaseAccessLock.lock();
        try {
            mAllPatternsCache = mDatabaseAdapter.getTicketPatterns();
            Collections.sort(mAllPatternsCache, mAscendingEndValidTimeComparator);
            mCacheIsDirty = false;
        } finally {
            mDatabaseAccessLock.unlock();
        }
    }

    public synchronized void addToCache(List<TicketPattern> ticketPatterns) {
        // Synchronized like the getters, so calling it alongside them does not race on the list.
        if(mCacheIsDirty) {
            updateCache();
        }
        mAllPatternsCache.addAll(ticketPatterns);
    }

    public synchronized void flushTemplatesCache() {
        if(mAllPatternsCache != null)
            mAllPatternsCache.clear();
        else
            mAllPatternsCache = new ArrayList<TicketPattern>();
        // Marking clean means later reads return an empty list instead of reloading; stored rows
        // remain untouched.
        mCacheIsDirty = false;
    }

    public synchronized long getLastValidTemplateTime() {
        if(mCacheIsDirty) {
            updateCache();
        }
        // Example: patterns with ids 3 and 7 return the end valid time of id 7; an empty list
        // returns 0.
        if(mAllPatternsCache == null || mAllPatternsCache.size() <= 0)
            return 0;
        TicketPattern lastTemplate = mAllPatternsCache.get(mAllPatternsCache.size() - 1);
        return lastTemplate.getValidTime().getEnd();
    }

    public synchronized List<TicketPattern> getTicketPatterns() {
        if(mCacheIsDirty) {
            updateCache();
        }
        // A copy, so callers cannot change the cache.
        return new ArrayList<TicketPattern>(mAllPatternsCache);
    }

    public synchronized void removePattern(final long patternId) {
        if(mCacheIsDirty) {
            updateCache();
        }
        // Removes only the first match; if none matches, the cache is unchanged but the delete is
        // still dispatched.
        for(int i=0; i < mAllPatternsCache.size(); ++i) {
            TicketPattern pattern = mAllPatternsCache.get(i);
            if(pattern.get_Id() == patternId) {
                mAllPatternsCache.remove(i);
                break;
            }
        }

        // The delete runs asynchronously, so it may finish after this method returns.
        mThreadedRunnableDispatcher.dispatch(new Runnable() {
            public void run() {
                mDatabaseAccessLock.lock();
                try {
                    mDatabaseAdapter.deleteTemplate(patternId);
                } finally {
                    mDatabaseAccessLock.unlock();
                }
            }
        });
    }

}
