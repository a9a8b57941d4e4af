/*
 * A CountDownLatch that registers itself with ZoopCancelManager when built and unregisters once
 * counted down or once an await returns. cancelAwait sets the cancelled flag and counts down once.
 * That releases waiters only when the count is 1, and a waiter can then call wasCancelled to tell
 * a cancel from a normal release.
 */
package com.welvetix.zoopandroidsdk.commons;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ZoopCancellableMutex extends CountDownLatch {

    Boolean wasCancelled = false;
    // Identificação do mutex
    String mutexValue = null;

    public ZoopCancellableMutex(int count) {
        super(count);
        ZoopCancelManager.getInstance().addCancellableMutex(this);
        // CountDownLatch.toString appends "[Count = n]", and since it is captured here it keeps
        // the initial count.
        mutexValue = toString();
    }

    @Override
    public void await() throws InterruptedException {
        super.await();
        // If countDown already removed this mutex, the removal has no effect.
        ZoopCancelManager.getInstance().removeCancellableMutex(this);
    }

    @Override
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        boolean bResult = super.await(timeout, unit);
        ZoopCancelManager.getInstance().removeCancellableMutex(this);
        return bResult;
    }

    public void cancelAwait() {
        synchronized(wasCancelled){
            wasCancelled = true;
            countDown();
        }
    }

    @Override
    public void countDown() {
        // Every countDown unregisters the mutex, even before the count reaches zero. A latch built
        // with count 2 is therefore out of reach of cancelHit after its first countDown.
        super.countDown();
        ZoopCancelManager.getInstance().removeCancellableMutex(this);
    }

    public synchronized boolean wasCancelled() {
        return wasCancelled;
    }
}
