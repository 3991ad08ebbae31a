/*
 * Midi success event; same fields as the mp3 success event, adding none.
 */
package acm.welvolia.vn.sdk.Servlet;

class DataGetMidiSuccessRequest extends DataGetMp3SuccessRequest {
}
