/*
 * Sends requests to the server through a Retrofit service and reports the results as named events.
 * send hands requests that cannot run yet, or that fail with an IOException, to the QueueManager
 * for a later attempt. A received response fires the request's success or fail event on the
 * EventHandler while holding GlobalLock. sendWithoutRetry only prints the outcome, and getCall
 * picks the endpoint by request type, passing the key with each call.
 */
package amp.core;

import amp.shaded.json.JSONObject;
import amp.utils.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

class NetworkManager {

    private static final String TAG = NetworkManager.class.getName();

    private final Service service;
    private final String key;

    QueueManager queueManager;

    EventHandler eventHandler;

    /**
     * Builds the Retrofit service from the base URL and timeout, then delegates; the other
     * constructor accepts a ready-made service.
     */
    NetworkManager(String baseUrl, int requestTimeoutMilliseconds, String key, EventHandler eventHandler, PlatformConfig platformConfig) {
        this(key, eventHandler, initService(baseUrl, requestTimeoutMilliseconds), platformConfig);
    }

    NetworkManager(String key, EventHandler eventHandler, Service service, PlatformConfig platformConfig) {
        this.key = key;
        this.service = service;
        this.queueManager = new QueueManager(this, platformConfig);
        this.eventHandler = eventHandler;
    }

    private static Service initService(String baseUrl, int requestTimeoutMilliseconds) {
        // Retrofit rejects a base URL without a trailing slash, so "host/api" becomes "host/api/".
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        // The same timeout applies separately to connecting, writing and reading.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(requestTimeoutMilliseconds, TimeUnit.MILLISECONDS)
                .writeTimeout(requestTimeoutMilliseconds, TimeUnit.MILLISECONDS)
                .readTimeout(requestTimeoutMilliseconds, TimeUnit.MILLISECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(Executors.newSingleThreadExecutor())
                .client(httpClient)
                .build();

        return retrofit.create(Service.class);
    }

    void configAvailable(String sessionId, String policyType, String policyId, Integer configVersion) {
        queueManager.configAvailable(sessionId, policyType, policyId, configVersion);
    }

    void send(final Request request) {

        Log.debug(TAG, "Send request: " + request);
        // A request that cannot run now fires its fail event and is also queued. Listeners
        // therefore see a failure even though a later attempt is pending.
        if (!request.canExecuteNow()) {
            Log.debug(TAG, "The request can't execute now.");
            eventHandler.trigger(request.getFailName(), "The request can't execute now.");
            this.queueManager.sendLater(request);
            return;
        }

        Call<ResponseBody> call = getCall(request);
        // getCall returns null for a request type with no case; then nothing is sent and no event
        // fires.
        if (call != null) {
            call.enqueue(new InternalRequestHandler(request));
        }
    }

    void sendWithoutRetry(final Request request) {
        Call<ResponseBody> call = getCall(request);
        if (call != null) {
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    System.out.println(TAG + "Response: " + response + " for request: " + request);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable e) {
                    System.out.println(TAG + "Network failure during call execution: " + request + "\nerror: " + e);
                }
            });
        }
    }

    private Call<ResponseBody> getCall(final Request request) {
        Call<ResponseBody> call = null;

        switch (request.type) {
            case decide:
                call = service.decide(key, request.getRequestBody());
                break;
            case observe:
                call = service.observe(key, request.getRequestBody());
                break;
            case config:
                call = service.configuration(key);
                break;
            case error:
                call = service.error(key, request.getRequestBody());
                break;
        }

        return call;
    }

    private class InternalRequestHandler implements Callback<ResponseBody> {

        private Request request;

        InternalRequestHandler(Request request) {
            this.request = request;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                // A missing response or a non-2xx status becomes a failure whose message carries
                // the status code and the error body text.
                if (response == null || !response.isSuccessful()) {
                    String error = response == null ? "Empty response from server"
                            : "Status: " + response.code() + ", error: " + (response.errorBody() != null ? response.errorBody().string() : "");
                    callFailure(new Exception(error));
                    return;
                }
                // A body whose length is 0 maps to an empty map. Otherwise the body is parsed as
                // JSON, and a body that is not a JSON object throws and is reported as a failure.
                final Map<String, Object> map = Utils.jsonToMap(response.body().contentLength() != 0 ? new JSONObject(response.body().string()) : new JSONObject());
                callSuccess(map);
            } catch (Exception e) {
                callFailure(e);
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            // An IOException means the call did not complete, for example on a timeout or with no
            // connection. Such a request is queued for retry instead of reported; any other
            // throwable fires the fail event.
            if (t instanceof IOException) {
                Log.debug(TAG, "Network failure during call execution: " + request + "\nerror: " + t);
                queueManager.sendLater(request);
            } else {
                callFailure(t);
            }
        }

        private void callSuccess(Map<String, Object> response) {
            Log.debug(TAG, "Request sent: " + request + ", response: " + response);
            // Event triggering is serialized with the other code that locks GlobalLock, such as
            // InternalSystemLogger.
            synchronized (GlobalLock.INSTANCE) {
                eventHandler.trigger(request.getSuccessName(), response);
            }
        }

        private void callFailure(Throwable throwable) {
            Log.debug(TAG, "Request failed: " + request + " with error: " + throwable);
            synchronized (GlobalLock.INSTANCE) {
                eventHandler.trigger(request.getFailName(), throwable);
            }
        }
    }
}
