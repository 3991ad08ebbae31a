package acm.welvolia.vn.sdk.Servlet;

import java.util.ArrayList;

class DataSongFailRequest {
    public String event_name;
    public String song_name;
    public String song_id;
    public int level;
    public String unlock;
    public ArrayList<String> content_id;
    public int progress;
    public int score;
    public int playtime;
    public int currency;
    public String challenge;
    public String obstacle;
    public DataRequest dataRequest;
}
