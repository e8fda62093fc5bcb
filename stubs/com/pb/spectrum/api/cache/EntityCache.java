// Stand-in for the host's cluster-wide entity cache: an in-memory map keyed by the value's @Id field,
// with a lock per key. It stores and hands out copies, as a remote cache would.
package com.pb.spectrum.api.cache;

import com.pb.spectrum.api.persistence.Id;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.SerializationUtils;

public class EntityCache<K, V> {
    private final Map<K, V> values = new ConcurrentHashMap<>();
    private final Map<K, ReentrantLock> locks = new ConcurrentHashMap<>();

    public V get(K key) {
        return copy(values.get(key));
    }

    public Set<K> keySet() {
        return new HashSet<>(values.keySet());
    }

    public void put(V value) {
        values.put(keyOf(value), copy(value));
    }

    public V remove(K key) {
        return values.remove(key);
    }

    public V lockAndGet(K key) {
        locks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
        return get(key);
    }

    public void putAndUnlock(V value) {
        put(value);
        unlock(keyOf(value));
    }

    /** Releases the key's lock if this thread holds it; otherwise does nothing. */
    public void unlock(K key) {
        ReentrantLock lock = locks.get(key);
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private K keyOf(V value) {
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Id.class)) {
                    try {
                        field.setAccessible(true);
                        return (K) field.get(value);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("No @Id field on " + value.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    private V copy(V value) {
        return value == null ? null : (V) SerializationUtils.clone((Serializable) value);
    }
}
