/*
 * Buffers requests in a RequestQueue and sends them in batches of up to ten on one scheduled
 * thread. Enqueueing, flushing and config updates all hold GlobalLock.INSTANCE. One fixed-delay
 * flush task runs until a batch comes out short and cancels it; sendLater or configAvailable then
 * start it again.
 */
package amp.core;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class QueueManager {
    static final int BATCH_SIZE = 10;

    private static final long DEFAULT_FLUSH_INTERVAL = 60;
    private static final String TAG = QueueManager.class.getName();

    final RequestQueue requestQueue;
    ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    private volatile ScheduledFuture scheduledFuture;

    private final NetworkManager networkManager;
    private final long flushInterval;

    QueueManager(NetworkManager networkManager, PlatformConfig platformConfig) {
        this(networkManager, platformConfig, DEFAULT_FLUSH_INTERVAL);
    }

    QueueManager(NetworkManager networkManager, PlatformConfig platformConfig, long flushInterval) {
        this.networkManager = networkManager;
        this.flushInterval = flushInterval;
        // Scheduling right away lets requests already in the queue go out without waiting for a
        // new one.
        this.requestQueue = new RequestQueue(platformConfig);
        scheduleNextSend();
    }

    /**
     * The enqueue runs on the executor thread, so the caller does not wait for the queue write.
     */
    void sendLater(final Request request) {
        scheduledExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (GlobalLock.INSTANCE) {
                    Log.debug(TAG, "sendLater execute: " + request);
                    requestQueue.enqueue(request);
                    scheduleNextSend();
                }
            }
        });
    }

    boolean hasScheduledNextSend() {
        return scheduledFuture != null;
    }

    /**
     * At most one periodic task exists. The first flush comes after flushInterval / 3 seconds
     * (integer division, so 20 s for the default 60), and each later flush starts flushInterval
     * seconds after the previous one ends.
     */
    private void scheduleNextSend() {
        if (hasScheduledNextSend()) {
            return;
        }
        Log.debug(TAG, "Scheduling next sending.");
        scheduledFuture = scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, flushInterval / 3, flushInterval, TimeUnit.SECONDS);
    }

    void flush() {
        synchronized (GlobalLock.INSTANCE) {
            Log.debug(TAG, "Flushing the queue.");
            final int requestsInQueue = requestQueue.size();
            Log.debug(TAG, "Requests in queue: " + requestsInQueue);

            List<Request> requests = requestQueue.dequeue(BATCH_SIZE);
            for (Request request : requests) {
                networkManager.send(request);
            }
            // No need to wait for the next iteration if current batch is smaller than BATCH_SIZE
            if (requests.size() < BATCH_SIZE) {
                cancel();
            }
        }
    }

    /**
     * Passing false lets a flush already running finish; clearing the field lets the next
     * scheduleNextSend create a fresh task.
     */
    void cancel() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
    }

    /**
     * Passes the session and policy details to the queued requests, then restarts sending.
     */
    void configAvailable(String sessionId, String policyType, String policyId, Integer configVersion) {
        synchronized (GlobalLock.INSTANCE) {
            requestQueue.updateWithConfig(sessionId, policyType, policyId, configVersion);
            scheduleNextSend();
        }
    }
}
