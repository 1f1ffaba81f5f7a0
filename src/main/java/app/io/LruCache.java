/*
 * A size-bounded cache that evicts the least recently accessed entries first. The LinkedHashMap is
 * kept in access order, so get and put move a key to the tail, and trimToSize removes entries from
 * the head until currentSize fits. Each entry's weight comes from sizeOf, which is 1 by default;
 * subclasses may override sizeOf and onItemEvicted.
 */
package app.io;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache {
    private final Map map;
    private final long initialMaxSize;
    private long maxSize;
    private long currentSize;

    public LruCache(long size) {
        map = new LinkedHashMap(100, 0.75f, true/* 按访问顺序 */);
        this.initialMaxSize = size;
        this.maxSize = size;
    }

    public void clearAll() {
        // Trimming to 0 evicts every entry, calling onItemEvicted for each one.
        trimToSize(0);
    }

    public synchronized Object get(Object key) {
        Entry entry = (Entry) map.get(key);
        return entry != null ? entry.value : null;
    }

    public synchronized long getMaxSize() {
        return maxSize;
    }

    private void evictToMaxSize() {
        trimToSize(maxSize);
    }

    protected int sizeOf(Object o) {
        return 1;
    }

    protected void onItemEvicted(Object k, Object v) {
        // no-op by default
    }

    public synchronized Object put(Object key, Object value) {
        int entrySize = sizeOf(value);
        // An entry whose size is at least maxSize is reported evicted and not stored, so with the
        // default size of 1 and a maxSize of 1 nothing is kept. Any existing mapping for the key
        // stays as it was.
        if (entrySize >= maxSize) {
            // the entry is too large to be stored
            onItemEvicted(key, value);
            return null;
        }
        if (value != null) { // only increase current size if we have non-null value
            currentSize += entrySize;
        }
        Entry old = (Entry) map.put(key, value == null ? null : new Entry(value, entrySize));
        // On replacement the old weight is subtracted; onItemEvicted fires only when the old value
        // differs from the new one.
        if (old != null) {
            currentSize -= old.size;
            if (!old.value.equals(value)) {
                onItemEvicted(key, old.value);
            }
        }
        evictToMaxSize();

        return old != null ? old.value : null;
    }

    public synchronized Object remove(Object key) {
        Entry entry = (Entry) map.remove(key);

        if (entry == null) {
            return null;
        }

        currentSize -= entry.size;
        return entry.value;
    }

    protected synchronized void trimToSize(long maxSize) {
        // Each pass removes the head, which is the least recently accessed entry. For example,
        // with maxSize 3 and three entries of size 1, putting a fourth gives currentSize 4, and
        // one pass evicts the oldest entry to bring it back to 3.
        while (currentSize > maxSize) {
            Iterator iterator = map.entrySet().iterator();
            Map.Entry toRemove = (Map.Entry) iterator.next();
            Entry entry = (Entry) toRemove.getValue();

            currentSize -= entry.size;

            Object key = toRemove.getKey();
            iterator.remove();
            onItemEvicted(key, entry.value);
        }
    }

    static final class Entry {
        final Object value;
        final int size;

        Entry(Object value, int size) {
            this.value = value;
            this.size = size;
        }
    }
}
