/*
 * Fields of a config fetch start: just the event name and request context.
 */
package acm.welvolia.vn.sdk.Servlet;

class DataGetConfigStartRequest {
    public String event_name;
    public DataRequest dataRequest;
}
