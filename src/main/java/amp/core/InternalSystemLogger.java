/*
 * Sends an error report to the server. The payload is a snapshot from the delegate, or an empty
 * object, plus the message, a timestamp and a fixed level, and it is sent once without retry. The
 * work runs under GlobalLock, and a flag drops any log call made while another is being handled.
 */
package amp.core;

import amp.shaded.json.JSONObject;

class InternalSystemLogger {

    private static String MESSAGE_KEY = "errorMessage";
    private static String LOG_LEVEL_KEY = "level";
    private static String LOG_LEVEL_VALUE = "fishy";

    private NetworkManager networkManager;
    /**
     * Java monitors are re-entrant, so a log call made on the same thread during snapshot or send
     * gets past the synchronized block; only this flag stops it.
     */
    private boolean isHandlingLog = false;
    private SnapshotDelegate snapshotDelegate;

    InternalSystemLogger(NetworkManager networkManager, SnapshotDelegate snapshotDelegate) {
        this.networkManager = networkManager;
        this.snapshotDelegate = snapshotDelegate;
    }

    void log(String message) {
        synchronized (GlobalLock.INSTANCE) {
            if (isHandlingLog) {
                // Skip logging if it's parsing the last error. This skips any error generated during
                // log or snapshot creation, to avoid a loop of many errors.
                return;
            }

            isHandlingLog = true;
            try {
                JSONObject payload = snapshotDelegate != null
                        ? snapshotDelegate.createSnapshot()
                        : new JSONObject();

                payload.put(MESSAGE_KEY, message);
                payload.put("ts", System.currentTimeMillis());
                payload.put(LOG_LEVEL_KEY, LOG_LEVEL_VALUE);
                networkManager.sendWithoutRetry(Request.errorRequest(payload));
            } finally {
                // Reset in finally so an exception from the snapshot or the send does not block
                // all later logs.
                isHandlingLog = false;
            }
        }
    }
}
