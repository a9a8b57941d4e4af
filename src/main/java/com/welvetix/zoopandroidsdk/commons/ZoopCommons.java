package com.welvetix.zoopandroidsdk.commons;

import android.content.Context;

/**
 * Start-up of the shared services of this package. ZoopAPI calls it right after it has stored the
 * application context, and before it opens the database and seeds the parameters.
 */
public final class ZoopCommons {

    private ZoopCommons() {
    }

    /**
     * Prepares the logger, the formatting helpers and the cancel manager. It may be called more
     * than once (every initialize of ZoopAPI does): nothing already running is reset, so mutexes
     * of a charge in progress stay reachable by a cancel.
     *
     * @throws Exception when no context is given.
     */
    public static void initialize(Context applicationContext) throws Exception {
        if (applicationContext == null) {
            throw new Exception("initialize: no application context");
        }
        ZLog.initialize();
        Extras.getInstance();
        ZoopCancelManager.getInstance();
    }
}
