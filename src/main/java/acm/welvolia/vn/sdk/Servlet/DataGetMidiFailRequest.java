/*
 * Midi fail event; it takes every field from the mp3 fail event.
 */
package acm.welvolia.vn.sdk.Servlet;

class DataGetMidiFailRequest extends DataGetMp3FailRequest {
}
