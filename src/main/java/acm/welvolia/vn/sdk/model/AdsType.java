/*
 * Names three kinds of ad: interstitial, banner and full banner.
 */
package acm.welvolia.vn.sdk.model;

public enum AdsType {
    Interstitial, Banner, FullBanner
    ;
}
