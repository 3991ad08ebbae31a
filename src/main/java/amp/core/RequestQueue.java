/*
 * Splits requests between an in-memory queue for kinds that should not persist and a persistent
 * queue capped at MAX_QUEUE_SIZE, presenting both as one queue. Reads and removals use the
 * in-memory queue first. Removal takes requests only from the head while each can execute now or
 * can be completed by sessionPolicyInfoHelper. updateWithConfig hands fresh session and policy
 * data to that helper along with the persistent queue.
 */
package amp.core;

import java.util.ArrayList;
import java.util.List;

class RequestQueue implements LightQueueProtocol<Request> {
    static final int MAX_QUEUE_SIZE = 250;
    private final static String TAG = RequestQueue.class.getName();
    private SessionPolicyInfoHelper sessionPolicyInfoHelper = new SessionPolicyInfoHelper();

    RequestQueue(PlatformConfig configuration) {
        persistentQueue = new PersistentRequestQueue(configuration);
    }

    LightQueueProtocol<Request> inMemoryQueue = new InMemoryRequestQueue();
    LightQueueProtocol<Request> persistentQueue;

    @Override
    public Request peek() {
        Request request = inMemoryQueue.peek();
        if (request != null) {
            return request;
        } else {
            return persistentQueue.peek();
        }
    }

    @Override
    public Request dequeue() {
        List<Request> requestList = dequeue(1);
        return requestList.isEmpty() ? null : requestList.get(0);
    }

    /**
     * For example, asking for 5 when memory yields 2 fills the remaining 3 from the persistent
     * queue. The persistent queue is polled even if the in-memory queue stopped at a blocked
     * request.
     */
    public List<Request> dequeue(int number) {
        List<Request> requests = pollCompleteRequests(inMemoryQueue, number);
        // Calculate the filling needs
        int fill = number - requests.size();
        requests.addAll(pollCompleteRequests(persistentQueue, fill));

        return requests;
    }

    /**
     * Peeks before dequeuing so that a blocked request stays at the head, which keeps the order
     * intact. The loop stops at the first empty or blocked slot. A negative count makes the
     * ArrayList constructor throw.
     */
    private List<Request> pollCompleteRequests(LightQueueProtocol<Request> queue, int number) {
        List<Request> requests = new ArrayList<Request>(number);
        for (int i = 0; i < number; i++) {
            Request last = queue.peek();
            if (last != null) {
                if (this.canExecuteOrUpdateRequest(last)) {
                    queue.dequeue();
                    requests.add(last);
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        return requests;
    }

    /**
     * A request lacking its policyType is released only if the helper's updateIfPossible reports
     * success.
     */
    private boolean canExecuteOrUpdateRequest(Request r) {
        if (r.canExecuteNow()) {
            return true;
        } else {
            // Give it one last try to update
            return sessionPolicyInfoHelper.updateIfPossible(r);
        }
    }

    @Override
    public void enqueue(Request request) {
        if (request.shouldPersist()) {
            shrinkIfNeeded();
            persistentQueue.enqueue(request);
        } else {
            inMemoryQueue.enqueue(request);
        }
    }

    /**
     * Drops one request from the head only when the persistent queue already holds 250 or more, so
     * each enqueue keeps it at the cap rather than above it.
     */
    private void shrinkIfNeeded() {
        if (persistentQueue.size() >= MAX_QUEUE_SIZE) {
            Log.debug(TAG, "Shrink the size of the queue.");
            persistentQueue.dequeue();
        }
    }

    @Override
    public int size() {
        return inMemoryQueue.size() + persistentQueue.size();
    }

    @Override
    public void clear() {
        inMemoryQueue.clear();
        persistentQueue.clear();
    }

    @Override
    public boolean isEmpty() {
        return inMemoryQueue.isEmpty() && persistentQueue.isEmpty();
    }

    /**
     * Only the persistent queue is passed on, so in-memory requests get no policy update here.
     */
    void updateWithConfig(String sessionId, String policyType,
                          String defaultPolicyId, Integer configVersion) {
        Log.debug(TAG, "Requests in memory queue: " + inMemoryQueue.size());
        Log.debug(TAG, "Requests in persistent queue: " + persistentQueue.size());
        sessionPolicyInfoHelper.updateWithConfig(sessionId, policyType, defaultPolicyId, configVersion, persistentQueue);
    }
}
