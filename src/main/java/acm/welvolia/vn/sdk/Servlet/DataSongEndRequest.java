package acm.welvolia.vn.sdk.Servlet;

import java.util.ArrayList;

class DataSongEndRequest {
    public String event_name;
    public String song_name;
    public String song_id;
    public int level;
    public String unlock;
    public ArrayList<String> content_id;
    public DataRequest dataRequest;
}
