package com.zenrelor.el.jaylani.sonlikaer;

import android.os.Environment;

/**
 * Static checks on external storage; the private constructor keeps it from being instantiated.
 */
final class ExternalStorage {

    private ExternalStorage() {
    }

    // Readable and writable: read-only or missing storage does not count.
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // The cache goes to external storage whenever that storage can take it.
    static boolean isPreferred() {
        return isAvailable();
    }
}
