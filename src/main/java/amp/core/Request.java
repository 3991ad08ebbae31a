/*
 * Models one queued server call: a request kind plus an optional JSON body. The live body is
 * transient, so writeObject copies it into serializedBody as text before default serialization,
 * and getBody parses that text back on first use after deserialization. Callers should read the
 * body through getBody rather than the field. The type decides whether the request is persisted,
 * whether it must wait for a policyType, and which event names it reports.
 */
package amp.core;

import amp.shaded.json.JSONObject;
import amp.utils.Utils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

class Request implements Serializable {
    private static final long serialVersionUID = 475918891428093041L;
    private transient JSONObject body;
    private String serializedBody;
    RequestType type;

    /**
     * Lazily rebuilds the transient body from its text form after deserialization. It returns null
     * only when both are null, as for a config request built with no body.
     */
    JSONObject getBody() {
        if (this.body == null && this.serializedBody != null) {
            this.body = new JSONObject(this.serializedBody);
        }
        return this.body;
    }

    /**
     * Silently does nothing when there is no body, so parameters cannot be added to a bodiless
     * config request.
     */
    void addParam(String key, Object value) {
        if (getBody() != null) {
            getBody().put(key, value);
        }
    }

    /**
     * Copies every key from params into the body, overwriting any key already present.
     */
    void addParams(JSONObject params) {
        if (getBody() != null) {
            for (String key : params.keySet()) {
                getBody().put(key, params.get(key));
            }
        }
    }

    void setBody(JSONObject body) {
        this.body = body;
    }

    Request(RequestType type, JSONObject body) {
        this.type = type;
        setBody(body);
    }

    /**
     * Config and error requests return false here, so RequestQueue keeps them in memory only and
     * they are lost on restart.
     */
    boolean shouldPersist() {
        boolean ret = true;
        if (type == RequestType.config) {
            ret = false;
        }

        if (type == RequestType.error) {
            ret = false;
        }

        return ret;
    }

    /**
     * Only decide and observe requests must carry a policyType in their body; every other kind may
     * run at once.
     */
    boolean canExecuteNow() {
        return !policyTypeRequired() || hasPolicyType();
    }

    private boolean hasPolicyType() {
        String policyType = null;
        if (getBody() != null) {
            // The null default makes a missing key count as having no policy type.
            policyType = getBody().optString("policyType", null);
        }

        return policyType != null;
    }

    private boolean policyTypeRequired() {
        return type == RequestType.decide || type == RequestType.observe;
    }

    String getName() {
        return type.toString().toLowerCase();
    }

    /**
     * Expects a non-null body, because requestBody calls toString on it.
     */
    RequestBody getRequestBody() {
        JSONObject body = getBody();
        return requestBody(body);
    }

    String getSuccessName() {
        return getName() + ":success";
    }

    /**
     * For example, a decide request yields "decide:fail".
     */
    String getFailName() {
        return getName() + ":fail";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Request)) return false;
        Request request = (Request) o;
        // Compares the serialized text rather than the live JSON object, so this matches hashCode
        // below.
        return type == request.type &&
            Utils.objEquals(this.serializedBody, request.serializedBody);
    }

    @Override
    public int hashCode() {
        return this.serializedBody != null ? this.serializedBody.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "< " + type + ", " + body + " , " + serializedBody + " >";
    }

    /**
     * serializedBody must be refreshed before defaultWriteObject runs. Otherwise the stream would
     * carry stale text or null, and changes made with addParam would be lost.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (this.body != null) {
            this.serializedBody = this.body.toString();
        }
        out.defaultWriteObject();
    }

    private static RequestBody requestBody(JSONObject body) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        return RequestBody.create(JSON, body.toString());
    }

    static Request configRequest() {
        return new Request(RequestType.config, null);
    }

    static Request observeRequest(JSONObject params) {
        return new Request(RequestType.observe, params);
    }

    static Request decideRequest(JSONObject params) {
        return new Request(RequestType.decide, params);
    }

    static Request logRequest(JSONObject params) {
        return new Request(RequestType.log, params);
    }

    static Request errorRequest(JSONObject params) {
        return new Request(RequestType.error, params);
    }
}
