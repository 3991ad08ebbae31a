/*
 * Android settings for the client. The persistent queue file sits under the app's files directory,
 * and key-value storage comes from a factory built on the same Context. The client name, version
 * and a fixed latency callback delay are returned as constants.
 */
package amp.core;

import android.content.Context;

import java.io.File;

class AndroidPlatformConfig extends PlatformConfig {
    static final String CURRENT_VERSION = "1.1.0";
    private static final String QUEUE_STORAGE_NAME = "amp_queue_storage";
    private static final String CLIENT_NAME = "android";
    private static final int DEFAULT_LATENCY_CALLBACK_DELAY = 5;

    /**
     * Used both for the files directory and for the storage factory, so every call needs a live
     * Context.
     */
    private final Context context;

    AndroidPlatformConfig(Context context) {
        this.context = context;
    }

    @Override
    File fileForPersistentStorage() {
        return new File(context.getFilesDir(), QUEUE_STORAGE_NAME);
    }

    @Override
    StorageFactory getStorageFactory() {
        return new SharedPreferenceStorageFactory(context);
    }

    @Override
    String getClientName() {
        return CLIENT_NAME;
    }

    @Override
    String getClientVersion() {
        return CURRENT_VERSION;
    }

    int getLatencyCallbackDelay() {
        return DEFAULT_LATENCY_CALLBACK_DELAY;
    }
}
