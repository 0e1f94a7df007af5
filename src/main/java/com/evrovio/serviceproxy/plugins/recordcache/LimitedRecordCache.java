package com.evrovio.serviceproxy.plugins.recordcache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sub-class of java.util.LinkedHashMap&lt;record id [String], CachedRecord&gt;
 * for caching a given number of CachedRecords in memory.
 *
 */
public class LimitedRecordCache extends LinkedHashMap<String, CachedRecord> {
  private static final long serialVersionUID = 5565222794152750771L;
  private int maxSize = 10;

  /**
   * Creates the cache with a given maximum size.
   * 
   * @param capacity the max number of records the cache can hold when full
   */
  public LimitedRecordCache(int capacity) {
    // A negative capacity makes this call throw IllegalArgumentException.
    super(capacity * 2);
    this.maxSize = capacity;
    // The LinkedHashMap is instantiated with a sizing
    // twice as big as 'capacity'.
    // The load factor is left to the default (0.75)
    // and the order is insertion order
  }

  /**
   * LinkedHashMap calls this after each put. Returning true drops the oldest inserted entry, so
   * the map never holds more than maxSize records. With capacity 0, every put is evicted at once.
   */
  @Override
  protected boolean removeEldestEntry(Map.Entry<String, CachedRecord> eldest) {    
    return size() > maxSize;
  }
  
}
