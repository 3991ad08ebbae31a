/*
 * Builds the two DAOs for one id from a StorageFactory. AmpDAO uses the amp storage, and
 * SessionDAO uses the session and history storages. All three storages are requested with the id
 * as their namespace.
 */
package amp.core;

public class PersistenceManager {

    private AmpDAO ampDAO;
    private SessionDAO sessionDAO;

    PersistenceManager(String id, StorageFactory storageFactory) {
        this.ampDAO = new AmpDAO(storageFactory.getStorageFor(id, StorageFactory.TYPE_AMP));
        this.sessionDAO = new SessionDAO(storageFactory.getStorageFor(id, StorageFactory.TYPE_SESSION),
                                         storageFactory.getStorageFor(id, StorageFactory.TYPE_HISTORY));
    }

    AmpDAO getAmpDAO() {
        return ampDAO;
    }

    SessionDAO getSessionDAO() {
        return sessionDAO;
    }
}
