/*
 * Carries a reply made of a text payload and a numeric result code held as a float; only the
 * payload getter passes its value through Utils.safeGet.
 */
package acm.welvolia.vn.sdk.model;

import acm.welvolia.vn.sdk.utils.Utils;

public class CountryResponse {
    private String dataReturn;
    private float resultCode;

    public float getResultCode() {
        return resultCode;
    }

    public void setResultCode(float resultCode) {
        this.resultCode = resultCode;
    }

    public String getDataReturn() {
        return Utils.safeGet(dataReturn);
    }

    public void setDataReturn(String dataReturn) {
        this.dataReturn = dataReturn;
    }
}
