/*
 * Fields of a failed mp3 fetch: song, reason and request context; midi reuses them.
 */
package acm.welvolia.vn.sdk.Servlet;

class DataGetMp3FailRequest {
    public String event_name;
    public String song_id;
    public String song_name;
    public String reason;
    public DataRequest dataRequest;
}
