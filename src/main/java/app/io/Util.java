package app.io;

import java.util.ArrayDeque;
import java.util.Queue;

public abstract class Util {

    /**
     * An empty queue with room for size elements before it grows. Not synchronized: callers lock
     * around it.
     */
    public static <T> Queue<T> createQueue(int size) {
        return new ArrayDeque<>(size);
    }
}
