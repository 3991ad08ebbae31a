/*
 * Fields of a successful mp3 fetch, with the song, response time and retry count.
 */
package acm.welvolia.vn.sdk.Servlet;

class DataGetMp3SuccessRequest {
    public String event_name;
    public String song_id;
    public String song_name;
    public int response_time;
    public int retry_time;
    public DataRequest dataRequest;
}
