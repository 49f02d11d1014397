/*
 * Map whose values are held only through soft references, letting the garbage collector reclaim
 * them under memory pressure. Each value is wrapped with its key and registered on a shared queue;
 * once a value is cleared, expungeStaleEntries drains that queue and removes the matching keys,
 * and clear, put, remove and size call it first. get drops a cleared entry it meets directly.
 * entrySet throws, so AbstractMap operations built on it are unsupported.
 */
package com.veltania.core.utilities;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SoftHashMap<K, V> extends AbstractMap<K, V> {

  private final Map<K, KeyedSoftReference<V>> map = new HashMap<K, KeyedSoftReference<V>>();

  private final ReferenceQueue<KeyedSoftReference<V>> queue = new ReferenceQueue<KeyedSoftReference<V>>();

  private void expungeStaleEntries() {
    while (true) {
      KeyedSoftReference entry = (KeyedSoftReference) queue.poll();
      if (entry == null) {
        break;
      }
      Object key = entry.getKey();
      map.remove(key);
    }
  }

  @Override
  public void clear() {
    expungeStaleEntries();
    map.clear();
  }

  @Override
  public V get(Object key) {
    V returnedValue = null;
    KeyedSoftReference<V> reference = map.get(key);
    if (null != reference) {
      returnedValue = reference.get();
      if (null == returnedValue) {
        map.remove(key);
      }
    }
    return returnedValue;
  }

  @Override
  public V put(K key, V value) {
    expungeStaleEntries();
    KeyedSoftReference<V> result = map.put(key, new KeyedSoftReference<V>(value, key, queue));
    // A collected previous value returns null, the same as no previous mapping.
    return (result == null) ? null : result.get();
  }

  @Override
  public V remove(Object key) {
    expungeStaleEntries();
    KeyedSoftReference<V> result = map.remove(key);
    return (result == null) ? null : result.get();
  }

  @Override
  public int size() {
    expungeStaleEntries();
    return map.size();
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    throw new UnsupportedOperationException();
  }

  /**
   * Carries the key so a reference taken from the queue identifies which mapping to remove.
   */
  private static class KeyedSoftReference<V> extends SoftReference<V> {

    private final Object key;

    private KeyedSoftReference(V value, Object key, ReferenceQueue<KeyedSoftReference<V>> queue) {
      super(value, (ReferenceQueue<? super V>) queue);
      this.key = key;
    }

    public Object getKey() {
      return key;
    }
  }
}
