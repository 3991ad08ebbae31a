/*
 * Midi start event; it has the same fields as the mp3 start event.
 */
package acm.welvolia.vn.sdk.Servlet;

class DataGetMidiStartRequest extends DataGetMp3StartRequest {
}
