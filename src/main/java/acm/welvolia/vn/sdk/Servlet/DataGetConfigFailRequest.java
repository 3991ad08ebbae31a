/*
 * Fields of a failed config fetch: event name, reason and request context.
 */
package acm.welvolia.vn.sdk.Servlet;

class DataGetConfigFailRequest {
    public String event_name;
    public String reason;
    public DataRequest dataRequest;
}
