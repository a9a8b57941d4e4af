/*
 * Keeps one shared list of ZoopCancellableMutex latches so that a cancel can release the threads
 * waiting on them. Each mutex registers itself when built and removes itself when counted down or
 * when its await returns. cancelHit walks the list and calls cancelAwait on each mutex.
 * resetCancelManager drops the singleton, so a later cancelHit no longer reaches latches
 * registered with the old instance.
 */
package com.welvetix.zoopandroidsdk.commons;

import com.welvetix.zoopandroidsdk.terminal.ZoopTerminalException;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;

public class ZoopCancelManager {
    private static ZoopCancelManager instance = null;
    Boolean cancelled = Boolean.valueOf(false);
    private Vector<ZoopCancellableMutex> vectorMutexToReleaseInCaseOfCancel = new Vector<>();

    public static void resetCancelManager() {
        instance = null;
    }

    public static ZoopCancelManager getInstance() {
        if (instance == null) {
            instance = new ZoopCancelManager();
        }
        return instance;
    }

    public boolean isCancelled() {
        synchronized (cancelled) {
            return cancelled.booleanValue();
        }
    }

    public void addCancellableMutex(ZoopCancellableMutex c) {
        vectorMutexToReleaseInCaseOfCancel.add(c);
    }

    public boolean cancelHit() throws ZoopTerminalException {
        boolean rc = false;
        try {
            int cMutex = vectorMutexToReleaseInCaseOfCancel.size();
            // The loop runs backwards because cancelAwait reaches countDown, which removes the
            // mutex from this vector. With three entries, removing index 2 leaves indexes 1 and 0
            // still valid.
            for (int i = cMutex - 1; i >= 0; i--) {
                vectorMutexToReleaseInCaseOfCancel.get(i).cancelAwait();
            }
            rc = true;
        } catch (Exception e) {
            // A failure is logged as 677436 and the method returns false.
            ZLog.exception(677436, e);
        }
        return rc;
    }

    private ZoopCancelManager() {
    }

    public void removeCancellableMutex(CountDownLatch mutex) {
        // Vector.remove drops the first element equal to the argument. A mutex that is not in the
        // list is ignored.
        vectorMutexToReleaseInCaseOfCancel.remove(mutex);
    }
}
