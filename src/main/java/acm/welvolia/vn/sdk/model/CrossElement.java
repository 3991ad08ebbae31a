package acm.welvolia.vn.sdk.model;

import java.util.ArrayList;

/**
 * One song in the config with its files; field names are the JSON names.
 */
public class CrossElement {
    private String song_id = "";
    private String song_name = "";
    private ArrayList<ContentElement> content_link = new ArrayList<>();

    public String getSong_id() {
        return song_id;
    }

    public String getSong_name() {
        return song_name;
    }

    public ArrayList<ContentElement> getContent_link() {
        return content_link;
    }
}
