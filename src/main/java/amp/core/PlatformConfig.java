/*
 * Fixed platform settings: the client name and version constants, the queue file path under /tmp,
 * and a storage factory that is created in memory on first request and reused after that.
 */
package amp.core;

import java.io.File;

class PlatformConfig {

    final static String CLIENT_NAME = "java";

    final static int CURRENT_VERSION_NUMBER = 2;

    final static String CURRENT_VERSION = "1.1.0";

    private StorageFactory storageFactory;

    File fileForPersistentStorage() {
        return new File("/tmp/amp_queue_storage");
    }

    StorageFactory getStorageFactory() {
        if (storageFactory == null) {
            storageFactory = new InMemoryStorageFactory();
        }
        return storageFactory;
    }

    String getClientName() {
        return CLIENT_NAME;
    }

    String getClientVersion() {
        return CURRENT_VERSION;
    }

    int getClientVersionNumber() {
        return CURRENT_VERSION_NUMBER;
    }
}
