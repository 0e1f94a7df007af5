package com.evrovio.serviceproxy.plugins.recordcache;

import com.evrovio.serviceproxy.plugins.utils.Pz2Record;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * DAO class for storing and retrieving Pz2Records in/from a cache held in memory.
 * 
 */
public class RecordCacheDao  {
  
  public static String RECORD_CACHE_KEY = "record-cache-key";
  
  public static String SECTION_VIEWED = "viewed";
  public static String SECTION_BASKET = "basket";
  public static String SECTION_ALL = "all";
  
  /**
   * Holds only the viewed and basket sections. 'all' has no entry here and is built by list() as a
   * merged copy.
   */
  private Map<String, Map<String, CachedRecord>> sections = 
    new HashMap<String, Map<String, CachedRecord>>();
  
  /**
   * Creates the DAO
   * 
   * @param records_viewed the max number of records the 'records viewed' cache can hold when full
   * @param max_basket_size the max number of records the 'record basket' can hold when full
   */
  public RecordCacheDao(int records_viewed, int max_basket_size) {
    
    // Each section is wrapped in a synchronized view because one session's cache can be reached by
    // concurrent requests.
    Map<String, CachedRecord> viewed = Collections.synchronizedMap(new LimitedRecordCache(records_viewed));
    sections.put(SECTION_VIEWED, viewed);
    
    Map<String, CachedRecord> basket = Collections.synchronizedMap(new LimitedRecordCache(max_basket_size));
    sections.put(SECTION_BASKET, basket);
  }

  /**
   * Creates a record in the given section and adds the record to the 
   * section's record collection.
   * 
   * @param record a valid Pz2Record 
   * @param section the section of the cache
   */
  public void create(Pz2Record record, String section) {
    // An unknown section, including 'all', throws NullPointerException here. Re-adding an existing
    // record ID replaces its CachedRecord but keeps the key's original eviction position. The
    // section stays locked until the record is selected, so no other request removes it in between.
    synchronized (sections.get(section)) {
      sections.get(section).put(record.getRecId(), new CachedRecord(record));
      if (section.equals(SECTION_BASKET)) {
        // Basket records are always marked selected on insertion. Viewed records are left
        // unselected.
        read(record.getRecId(), SECTION_BASKET).select();
      }
    }
  }
  
  /**
   * Creates a Pz2Record based on a Pazpar2 record document (XML DOM element)
   * then adds the record to the cache in the given section.
   * Using this method is convenient when no one wants to handle the Pz2Record creation.
   * 
   * @param doc a Pazpar2 record response document as and XML DOM element
   * @param section the section the record to
   */
  public void create(Document doc, String section) {
    Pz2Record record = new Pz2Record(doc);
    create(record, section);
  }
  
  /**
   * Does the cache contain a section with the given record?
   * 
   * @param recid the record ID
   * @param section the section of the cache
   * @return true if the record is cached, false if not
   */
  public boolean contains(String recid, String section) {
    // Checks for a missing section first, so an unknown name returns false instead of throwing,
    // unlike read().
    return ((sections.get(section) != null) && sections.get(section).containsKey(recid));
  }
  
  /**
   * Returns a record from the cache.
   * 
   * @param recid the record ID
   * @param section the section the record is cached in
   * @return a CachedRecord if the record is found. null if the record isn't found
   */
  public CachedRecord read(String recid, String section) {
    // Throws NullPointerException for a section with no map, such as 'all'. Returns null for an
    // unknown record ID.
    return sections.get(section).get(recid);
  }
  
  /**
   * Removes a record from all sections in the cache.
   * 
   * @param recid the record ID
   */
  public void delete(String recid) {
    // Removes the ID from both sections, not only the basket.
    listBasket().remove(recid);
    listViewed().remove(recid);
  }
  
  /**
   * Cleans the cache of all cached records in all sections.
   */
  public void delete() {
    listBasket().clear();
    listViewed().clear();
  }
  
  /**
   * Returns a list of all records in the cache.
   * 
   * @return the complete cache
   */
  public Map<String, CachedRecord> list() {
    // A new, unsynchronized map. The basket is copied first, then viewed, so a record in both
    // sections maps to its viewed CachedRecord. Adding or removing keys here doesn't touch the
    // cache. Each section is locked while it is copied.
    Map<String, CachedRecord> all = new HashMap<String,CachedRecord>();
    synchronized (listBasket()) {
      all.putAll(listBasket());
    }
    synchronized (listViewed()) {
      all.putAll(listViewed());
    }
    return all;
  }
  
  /**
   * Returns a list of all records in a section of the cache.
   * 
   * @param section
   * @return the section in the cache
   */
  public Map<String, CachedRecord> list(String section) {
    // 'all' returns a merged copy. Any other section returns the live map, so changes to it write
    // through to the cache.
    if (section.equals(SECTION_ALL)) {
      return list();
    }
    else {
      return sections.get(section);
    }
  }
  
  /**
   * Returns the 'records basket' part of the cache.
   * 
   * @return the basket section of the cache
   */
  public Map<String, CachedRecord> listBasket() {
    return sections.get(SECTION_BASKET);
  }
  
  /**
   * Returns the 'records viewed' part of the cache.
   * 
   * @return the viewed section of the cache
   */
  public Map<String, CachedRecord> listViewed() {
    return sections.get(SECTION_VIEWED);
  }

  /**
   * Return all records in the record-basket section that have been selected 
   * 
   * @return HashMap<String, CachedRecord> with all selected records in the basket
   */
  public HashMap<String, CachedRecord> listSelected() {
    HashMap<String, CachedRecord> selected = new HashMap<String, CachedRecord>();
    // Only the basket is scanned, since create never selects viewed records. It is locked while
    // it is scanned.
    synchronized (listBasket()) {
      for( String key : listBasket().keySet() ) {
        if (listBasket().get(key).isSelected()) {
          selected.put(key, listBasket().get(key));
        }
      }
    }
    return selected;
  }
  
  /**
   * Sets the selection status of the record to 'selected'.
   * 
   * Currently not in use.
   * 
   * @param recid - the ID of the record to select
   */
  public void select(String recid) {
    // Throws NullPointerException if the ID isn't in the basket.
    listBasket().get(recid).select();
  }

  /**
   * Sets the selection status of the record to 'unselected'.
   * 
   * Currently not in use.
   * 
   * @param recid - the ID of the record to unselect
   */
  public void unSelect(String recid) {
    listBasket().get(recid).unSelect();
  }
 
}
