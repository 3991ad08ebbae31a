/*
 * First-in first-out request queue held in a LinkedList, so queued requests last only as long as
 * the process.
 */
package amp.core;

import java.util.LinkedList;

/**
 * FIFO queue in memory; peek and dequeue return null when it is empty.
 */
class InMemoryRequestQueue implements LightQueueProtocol<Request> {
    private LinkedList<Request> requests = new LinkedList<>();

    @Override
    public void enqueue(Request item) {
        requests.add(item);
    }

    @Override
    public Request dequeue() {
        // poll rather than remove, so an empty queue gives null instead of throwing.
        return requests.poll();
    }

    @Override
    public Request peek() {
        return requests.peek();
    }

    @Override
    public int size() {
        return requests.size();
    }

    @Override
    public boolean isEmpty() {
        return requests.isEmpty();
    }

    @Override
    public void clear() {
        requests.clear();
    }
}
