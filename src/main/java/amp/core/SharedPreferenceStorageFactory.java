/*
 * Builds SharedPreferences-backed storage for a customer and storage type, using the one Context
 * given at construction.
 */
package amp.core;

import android.content.Context;

/**
 * Factory for creating {@link SharedPreferencesStorage} objects
 */
public class SharedPreferenceStorageFactory implements StorageFactory {
    private Context context;

    SharedPreferenceStorageFactory(Context context) {
        this.context = context;
    }

    @Override
    public Storage getStorageFor(String customerId, String type) {
        // Each call creates a new wrapper, but equal customerId and type resolve to the same
        // preferences file.
        return new SharedPreferencesStorage(context, customerId, type);
    }
}
