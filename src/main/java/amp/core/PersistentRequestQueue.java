/*
 * Keeps Request objects in a file-backed tape2 queue, writing each one with Java object
 * serialization, and uses an in-memory queue instead when there is no platform config or the file
 * cannot be opened. The constructor checks the file size, opens the file, or deletes it, before
 * any call reaches the queue. peek and dequeue both go through the null-skipping loop in peek.
 * Every I/O failure is logged and swallowed, so callers get null, an unchanged queue or a dropped
 * enqueue rather than an exception.
 */
package amp.core;

import amp.squareup.tape2.ObjectQueue;
import amp.squareup.tape2.QueueFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

class PersistentRequestQueue implements LightQueueProtocol<Request> {
    private static final String TAG = PersistentRequestQueue.class.getName();

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; a larger file is deleted before opening, which drops
     * every request stored in it.
     */
    private static final int MAX_FILE_SIZE_IN_BYTES = 2 * 1024 * 1024;
    private ObjectQueue<Request> persistentRequests;

    PersistentRequestQueue(PlatformConfig platformConfig) {
        if (platformConfig != null) {
            final File queueFile = platformConfig.fileForPersistentStorage();
            // Integer division, used only in the log lines: a 1,536-byte file reports 1 KB.
            final long fileSizeInKb = queueFile.length() / 1024;
            Log.debug(TAG, "Size of the queue: " + fileSizeInKb + " KB.");
            if (queueFile.length() > MAX_FILE_SIZE_IN_BYTES) {
                Log.warning(TAG, "Queue is big: " + fileSizeInKb + " KB.");
                queueFile.delete();
            }
            try {
                final QueueFile file = new QueueFile.Builder(queueFile).build();
                persistentRequests = ObjectQueue.create(file, new RequestConverter());
            } catch (IOException e) {
                Log.warning(TAG, "Failed to initialize queue", e);
                // The file could not be opened as a queue, so it is treated as corrupt
                queueFile.delete();
            }
        }
        // Reached with a null config or after a failed open; requests then last only as long as
        // this object.
        if (persistentRequests == null) {
            // Fallback to the in-memory version of the queue.
            persistentRequests = ObjectQueue.createInMemory();
        }
    }

    public Request peek() {
        Request result = null;
        try {
            result = persistentRequests.peek();
            // A stored request that can't be read back, e.g. after an app update, is dropped so
            // that the requests behind it are still sent.
            while (result == null && !persistentRequests.isEmpty()) {
                persistentRequests.remove();
                result = persistentRequests.peek();
            }
        } catch (IOException e) {
            Log.warning(TAG, "Failed to peek data from db", e);
        }
        return result;
    }

    /**
     * Removes only when peek returned a request, and peek has already cleared unreadable entries
     * off the head, so the remove takes the request being returned.
     */
    public Request dequeue() {
        Request result = null;
        try {
            result = peek();
            if (result != null) {
                persistentRequests.remove();
            }
        } catch (IOException e) {
            Log.warning(TAG, "Failed to dequeue data from db", e);
        }
        return result;
    }

    /**
     * If the write fails the request is not stored and only a warning is logged.
     */
    public void enqueue(Request request) {
        try {
            persistentRequests.add(request);
        } catch (IOException e) {
            Log.warning(TAG, "Failed to enqueue data to db", e);
        }
    }

    public int size() {
        return persistentRequests.size();
    }

    public void clear() {
        try {
            persistentRequests.clear();
        } catch (IOException e) {
            Log.warning(TAG, "Failed to clear data from db", e);
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Reads entries back with ObjectInputStream; if the stored class can no longer be loaded, the
     * stack trace is printed and null is returned instead of throwing.
     */
    static class RequestConverter implements ObjectQueue.Converter<Request> {
        public Request from(byte[] source) throws IOException {
            Request request = null;
            ObjectInputStream is;
            try {
                is = new ObjectInputStream(new BufferedInputStream(new ByteArrayInputStream(source)));
                try {
                    request = (Request)is.readObject();
                } finally {
                    is.close();
                }
            }  catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return request;
        }

        public void toStream(Request value, OutputStream sink) throws IOException {
            ObjectOutputStream os = new ObjectOutputStream(sink);
            os.writeObject(value);
            // Closing the object stream also closes the sink it wraps.
            os.close();
        }
    }
}
