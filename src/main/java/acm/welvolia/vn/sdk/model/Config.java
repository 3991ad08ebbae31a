/*
 * Holds one mutable set of settings: a secret key, a bundle id, a timestamp, an API URL, a second
 * URL for a country lookup, and a list of CrossElement entries. Every string field starts as an
 * empty string and the list starts empty, so a fresh object holds no null until a setter passes
 * one. The bundle id, timestamp and API URL getters pass their value through Utils.safeGet, while
 * the secret key and country URL getters return the field as stored.
 */
package acm.welvolia.vn.sdk.model;

import acm.welvolia.vn.sdk.utils.Utils;

import java.util.ArrayList;

public class Config {
    private String secret_key = "";
    private String bundle_id = "";
    private String timestamp = "";
    private String url_api = "";
    private String url_getCountry = "";
    private ArrayList<CrossElement> data = new ArrayList<>();

    public void setSecret_key(String secret_key) {
        this.secret_key = secret_key;
    }

    public void setBundleId(String bundle_id) {
        this.bundle_id = bundle_id;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setUrlApi(String url_api) {
        this.url_api = url_api;
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to that list show
     * through getData.
     */
    public void setData(ArrayList<CrossElement> data) {
        this.data = data;
    }

    public void setUrl_getCountry(String url_getCountry) {
        this.url_getCountry = url_getCountry;
    }

    public String getSecret_key() {
        return secret_key;
    }

    public String getBundleId() {
        return Utils.safeGet(bundle_id);
    }

    public String getTimestamp() {
        return Utils.safeGet(timestamp);
    }

    public String getUrlApi() {
        return Utils.safeGet(url_api);
    }

    public ArrayList<CrossElement> getData() {
        return data;
    }

    public String getUrl_getCountry() {
        return url_getCountry;
    }
}
