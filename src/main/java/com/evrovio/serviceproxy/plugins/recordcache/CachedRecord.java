package com.evrovio.serviceproxy.plugins.recordcache;

import com.evrovio.serviceproxy.plugins.utils.Pz2Record;

/**
 * Instances of this class contains a Pazpar2 record document plus
 * a selection state (true/false)
 *
 */
public class CachedRecord {

  private Pz2Record pz2record = null;
  /**
   * Starts unselected. RecordCacheDao.create selects basket records right away, so only
   * viewed-section records stay false.
   */
  private boolean selected = false;

  /**
   * Creates a CachedRecord instance and unselects the record (sets status to 'unselected')
   * 
   * @param record a valid Pz2Record instance
   */
  public CachedRecord(Pz2Record record) {
    this.pz2record = record;
  }

  /**
   * Sets the selection status of the record to 'selected'.
   */
  protected void select() {
    // Protected, so only this package and subclasses can change the selection state.
    selected = true;
  }
  
  /**
   * Sets the selection status of the record to 'unselected'.
   */
  protected void unSelect() {
    selected = false;
  }

  /**
   * Is the record selected?
   * 
   * @return true if selected, false is unselected
   */
  public boolean isSelected() {
    return selected;
  }
  
  /**
   * Returns the record.
   * 
   * @return record instance
   */
  public Pz2Record getPz2Record() {
    return pz2record;
  }
}
