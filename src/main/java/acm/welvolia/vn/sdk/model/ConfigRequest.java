package acm.welvolia.vn.sdk.model;

/**
 * Body of the config request.
 */
public class ConfigRequest {
    public String access_key;
    public String device_advertising_id;
}
