/*
 * Song fail event: the result event's fields plus challenge and obstacle strings.
 */
package acm.welvolia.vn.sdk.Servlet;

class DataSongFailRequest extends DataSongResultRequest {
    public String challenge;
    public String obstacle;
}
