package amp.core;

/**
 * Keeps three storages under one id: "amp" for AmpDAO, and "session" and "history" for SessionDAO.
 */
public class PersistenceManager {

    private AmpDAO ampDAO;
    private SessionDAO sessionDAO;

    PersistenceManager(String id, StorageFactory storageFactory) {
        this.ampDAO = new AmpDAO(storageFactory.getStorageFor(id, "amp"));
        this.sessionDAO = new SessionDAO(storageFactory.getStorageFor(id, "session"),
                                         storageFactory.getStorageFor(id, "history"));
    }

    AmpDAO getAmpDAO() {
        return ampDAO;
    }

    SessionDAO getSessionDAO() {
        return sessionDAO;
    }
}
