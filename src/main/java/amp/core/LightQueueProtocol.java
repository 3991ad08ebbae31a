/*
 * Minimal queue contract: enqueue, dequeue and peek items, plus size, emptiness and clear.
 */
package amp.core;

interface LightQueueProtocol<E> {
    void enqueue(E item);

    E dequeue();

    E peek();

    int size();

    boolean isEmpty();

    void clear();
}
