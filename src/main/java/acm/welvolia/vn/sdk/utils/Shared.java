/*
 * Keeps process-wide values in static fields: the Android context, the current activity, a bundle
 * id, product name and version, several URLs, a country, an advertising id and one CrossElement.
 * Other classes read them through static getters; FileUtils, for one, needs the context to find
 * its cache folder. Each value lives until it is replaced, and nothing here synchronizes access.
 * The instance from gI carries no state of its own, because every field is static.
 */
package acm.welvolia.vn.sdk.utils;

import acm.welvolia.vn.sdk.model.CrossElement;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

public class Shared {
    public static Shared ins;

    public static Shared gI(){
        if(ins==null){
            ins = new Shared();
        }
        return ins;
    }

    private static String version_apk = "";
    /**
     * Must be set before FileUtils builds any cache path, because it calls getCacheDir on this
     * context.
     */
    private static Context context;
    private static String bundleId = "";
    private static String productName = "";
    private static String url = "";
    private static String country = "";
    private static String serverLink = "";
    private static String url_api = "";
    private static CrossElement songdataApi;
    /**
     * The activity stays referenced here until a new one is set.
     */
    private static AppCompatActivity activity;
    private static String device_advertising_id = "";

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        Shared.context = context;
    }

    /**
     * An empty id is replaced by the text "null" and stored, so later calls also return "null"; a
     * null value set through setBundleId makes this throw NullPointerException, because isEmpty is
     * called on it.
     */
    public static String getBundleId() {
        if (bundleId.isEmpty()) {
            bundleId = "null";
        }
        return bundleId;
    }

    public static void setBundleId(String bundleId) {
        Shared.bundleId = bundleId;
    }

    public static String getVersion_apk() {
        return version_apk;
    }

    public static void setVersion_apk(String version_apk) {
        Shared.version_apk = version_apk;
    }

    public static String getProductName() {
        // Follows the same rule as getBundleId: an empty name becomes the stored text "null", and
        // a null name throws here.
        if (productName.isEmpty()) {
            productName = "null";
        }
        return productName;
    }

    public static void setProductName(String productName) {
        Shared.productName = productName;
    }

    public static AppCompatActivity getActivity() {
        return activity;
    }

    public static void setActivity(AppCompatActivity activity) {
        Shared.activity = activity;
    }

    /**
     * This getter and the URL, country and server link getters below pass the stored value through
     * Utils.safeGet, while getVersion_apk and getDevice_advertising_id return the field as stored.
     */
    public static String getUrl() {
        return Utils.safeGet(url);
    }

    public static void setUrl(String url) {
        Shared.url = url;
    }

    public static String getCountry() {
        return Utils.safeGet(country);
    }

    public static void setCountry(String country) {
        Shared.country = country;
    }

    public static String getServerLink() {
        return Utils.safeGet(serverLink);
    }

    public static void setServerLink(String serverLink) {
        Shared.serverLink = serverLink;
    }

    public static String getUrl_api() {
        return Utils.safeGet(url_api);
    }

    public static void setUrl_api(String url_api) {
        Shared.url_api = url_api;
    }

    public static CrossElement getSongdataApi() {
        return songdataApi;
    }


    public static void setSongdataApi(CrossElement songdataApi) {
        Shared.songdataApi = songdataApi;
    }


    public static void setDevice_advertising_id(String device_advertising_id) {
        Shared.device_advertising_id = device_advertising_id;
    }

    public static String getDevice_advertising_id() {
        return device_advertising_id;
    }
}
