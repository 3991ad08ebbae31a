/*
 * Holds a snapshot of app and device details that is attached to every analytics event. The
 * constructor copies the country, app version, bundle id, product name and advertising id from
 * Shared and queries DeviceUtils, so each instance holds the values current when it is created.
 */
package acm.welvolia.vn.sdk.Servlet;

import acm.welvolia.vn.sdk.utils.DeviceUtils;
import acm.welvolia.vn.sdk.utils.Shared;

class DataRequest {

    public String country_name = "";
    public String version_apk = "";
    public String version_sdk = "";
    public String product_id = "";
    public String product_name = "";
    public String platform = "";
    public String device_language = "";
    public String device_ip = "";
    public String device_info = "";
    public String device_advertising_id = "";


    public DataRequest() {
        country_name = Shared.gI().getCountry();
        version_apk = Shared.gI().getVersion_apk();
        product_id = Shared.gI().getBundleId();
        product_name = Shared.gI().getProductName();
        // The SDK version and platform are fixed literals, not values read from the device.
        version_sdk = "1.0.3";
        platform = "android";
        device_language = DeviceUtils.deviceLanguage();
        device_ip = DeviceUtils.ip();
        device_info = DeviceUtils.modelName()+" "+DeviceUtils.OSVersion();
        device_advertising_id = Shared.gI().getDevice_advertising_id();
    }
}
