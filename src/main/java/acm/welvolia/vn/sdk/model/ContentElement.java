package acm.welvolia.vn.sdk.model;

/**
 * One file of a song in the config; field names are the JSON names.
 */
public class ContentElement {
    private String id = "";
    private String file_type = "";
    private String content_link = "";

    public String getId() {
        return id;
    }

    public String getFile_type() {
        return file_type;
    }

    public String getContent_link() {
        return content_link;
    }
}
