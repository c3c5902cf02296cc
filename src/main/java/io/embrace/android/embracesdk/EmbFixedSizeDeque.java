package io.embrace.android.embracesdk;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * This class extends a {@link LinkedBlockingDeque} to add both a maximum capacity and drop-oldest overflow behavior
 * @param <T> List element type
 */
class EmbFixedSizeDeque<T> extends LinkedBlockingDeque<T> {

    /**
     * Creates a new list with the given max capacity
     * @param capacity max list capacity
     */
    EmbFixedSizeDeque(int capacity) {
        super(capacity);
    }

    /**
     * Inserts specified element into queue, making use of the {@link LinkedBlockingDeque#pop()} method to remove the oldest
     * element from the {@link EmbFixedSizeDeque} if it overflows
     * @param t element to be inserted
     * @throws InterruptedException
     */
    synchronized public void forcePutLast(T t) throws InterruptedException {
        if(t != null) {
            // When full, the head (the oldest element) is removed first. As long as every writer
            // goes through this method, putLast never waits for space. Null elements are skipped
            // silently rather than rejected.
            if (remainingCapacity() == 0) {
                pop();
            }

            putLast(t);
        }
    }

    /**
     * Inserts all the elements of the Collection into the {@link EmbFixedSizeDeque}, making use of the {@link LinkedBlockingDeque#pop()} method to remove the oldest
     * element from the {@link EmbFixedSizeDeque} if it overflows
     * @param c collection to be inserted
     * @throws InterruptedException
     */
    synchronized public void forcePutAll(Collection<T> c) throws InterruptedException {
        // Each element goes through forcePutLast, so a collection larger than the capacity leaves
        // only its last capacity elements.
        for(T t : c) {
            forcePutLast(t);
        }
    }
}
