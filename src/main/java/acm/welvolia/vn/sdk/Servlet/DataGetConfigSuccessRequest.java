/*
 * Fields of a successful config fetch, with response time and retry count.
 */
package acm.welvolia.vn.sdk.Servlet;

class DataGetConfigSuccessRequest {
    public String event_name;
    public int response_time;
    public int retry_time;
    public DataRequest dataRequest;
}
