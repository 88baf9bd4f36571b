/*
 * Keeps one process-wide DataStore whose count comes from an UploadCounter built on the
 * application's content resolver. Callers use Companion.getInstance(context), which builds the
 * instance from the application context on the first call and stores it in the static field. Later
 * calls return that same object, and setInstance can replace or clear it.
 */
package com.lanralor.mobile.data;

import android.content.ContentResolver;
import android.content.Context;

import com.lanralor.mobile.db.RowCounter;
import com.lanralor.mobile.db.UploadCounter;

/*
    Purpose: Lazily created, application-wide holder of a row counter that
             queries through the content resolver.
 */

public final class DataStore {
    /**
     * Set once in the constructor; every getCount call is passed straight to it.
     */
    private final RowCounter store;

    private static DataStore instance = null;

    private DataStore(Context context) {
        ContentResolver resolver = context.getContentResolver();
        this.store = new UploadCounter(resolver);
    }

    public int getCount() {
        return this.store.count();
    }

    public static DataStore getInstance() {
        return DataStore.instance;
    }

    public static void setInstance(DataStore instance) {
        DataStore.instance = instance;
    }

    public final static Companion Companion = new Companion();

    public final static class Companion {
        public final DataStore getInstance(Context context) {
            // Creates only when the static field is empty, so after setInstance(null) the next
            // call builds a fresh instance.
            if(DataStore.getInstance() == null) {
                Context applicationContext = context.getApplicationContext();
                DataStore.setInstance(new DataStore(applicationContext));
            }

            DataStore instance = DataStore.getInstance();

            if(instance == null) {
                Context applicationContext = context.getApplicationContext();
                instance = new DataStore(applicationContext);
            }

            return instance;
        }

        private Companion() {
        }
    }
}
