/*
 * Fields of a song request event: event name, song and request context.
 */
package acm.welvolia.vn.sdk.Servlet;

class DataSongRequest {
    public String event_name;
    public String song_id;
    public String song_name;
    public DataRequest dataRequest;
}
