package amp.core;

import amp.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the policy info selected from the fetched config and updates queued requests
 * with policy type (which is decided based on sessionId) and config version.
 */
public class SessionPolicyInfoHelper {
    /**
     * Created on first use in getExecutor; one thread runs every update pass in submission order.
     */
    private ExecutorService executorService;

    private SessionPolicyTypeInfo latestSessionConfigInfo;
    /**
     * Caps how many requests are moved per hold of GlobalLock, so other threads get the lock
     * between batches.
     */
    private final int MAX_BATCH_SIZE = 10;
    private SessionPolicyTypeInfo defaultConfigInfo = new SessionPolicyTypeInfo();

    /**
     * Update in-memory session properties data
     * and update the queued requests that are missing these properties.
     */
    void updateWithConfig(String sessionId, String policyType, String defaultPolicyId, Integer configVersion, final LightQueueProtocol<Request> queue) {
        policyTypeSelected(sessionId, policyType, defaultPolicyId, configVersion);
        updateRequestsMissingProperties(queue);
    }

    /**
     * Update the policy type info
     * Should be run when amp gets the config
     * @param sessionId
     * @param policyType
     * @param defaultPolicyId
     * @param configVersion
     */
    private void policyTypeSelected(String sessionId, String policyType, String defaultPolicyId, Integer configVersion) {
        this.latestSessionConfigInfo = new SessionPolicyTypeInfo();
        this.latestSessionConfigInfo.sessionId = sessionId;
        this.latestSessionConfigInfo.policyType = policyType;
        this.latestSessionConfigInfo.defaultPolicyId = defaultPolicyId;
        this.latestSessionConfigInfo.configVersion = configVersion;
    }

    /**
     * Adds policy info to the request if the config was already fetched.
     * If sessionId from latest config doesn't match the one of the request, the default info is used.
     * @param request
     * @return whether or not we were able to update the request
     */
    boolean updateIfPossible(Request request) {
        // Before any config has been seen, requests are left untouched.
        if(latestSessionConfigInfo == null) {
            return false;
        }

        // requests for sessions other than the one of the latest config get the default info
        SessionPolicyTypeInfo configInfo = sessionPolicyTypeInfo(request.getBody().getString("sessionId"));
        request.addParam("policyType", configInfo.policyType);

        if(request.type == RequestType.decide) {
            request.addParam("policyId", configInfo.defaultPolicyId);
        }

        if(configInfo.configVersion != null) {
            request.addParam("configVersion", configInfo.configVersion);
        }

        return true;
    }

    private SessionPolicyTypeInfo sessionPolicyTypeInfo(String sessionId) {
        // Only a request for exactly the latest config's session gets its info; all others get the
        // unassigned defaults.
        if(Utils.objEquals(latestSessionConfigInfo.sessionId, sessionId)) {
            return latestSessionConfigInfo;
        }

        return defaultConfigInfo;
    }

    private void updateRequestsMissingProperties(final LightQueueProtocol<Request> queue) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int size, batchStartIndex = 0;

                synchronized (GlobalLock.INSTANCE) {
                    // Size is read once, so requests queued after this point are not visited by
                    // this pass. Example: 23 requests give batches of 10, 10 and 3.
                    size = queue.size();
                }

                while (batchStartIndex < size) {
                    int batchSize = Math.min(MAX_BATCH_SIZE, (size - batchStartIndex));

                    synchronized (GlobalLock.INSTANCE) {
                        // A true result ends the whole pass, not just this batch.
                        if(updateBatchIfNeed(queue, batchSize)) {
                            break;
                        }
                    }

                    batchStartIndex += batchSize;
                }
            }
        });
    }

    /**
     * Moves up to batchLength requests from the head of the queue to its end, updating those that
     * can't execute yet.
     * @return true if the queue is empty
     */
    private boolean updateBatchIfNeed(LightQueueProtocol<Request> queue, int batchLength) {
        Request dequeuedReq;
        for(int i = 0; i < batchLength; i++) {
            dequeuedReq = queue.peek();

            if(dequeuedReq == null) {
                return true;
            }

            // Moving each request from head to tail keeps the queue order once every request has
            // been moved once. A request that can already run is moved unchanged.
            dequeuedReq = queue.dequeue();
            if(!dequeuedReq.canExecuteNow()) {
                updateIfPossible(dequeuedReq);
            }
            queue.enqueue(dequeuedReq);
        }

        return false;
    }

    ExecutorService getExecutor() {
        if(this.executorService == null) {
            this.executorService = Executors.newSingleThreadExecutor();
        }
        return this.executorService;
    }
}
