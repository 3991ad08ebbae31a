/*
 * Song result event: the start event's fields plus progress, score, playtime and currency.
 */
package acm.welvolia.vn.sdk.Servlet;

class DataSongResultRequest extends DataSongStartRequest {
    public int progress;
    public int score;
    public int playtime;
    public int currency;
}
