/*
 * Song end event; it carries exactly the fields of the song start event.
 */
package acm.welvolia.vn.sdk.Servlet;

class DataSongEndRequest extends DataSongStartRequest {
}
