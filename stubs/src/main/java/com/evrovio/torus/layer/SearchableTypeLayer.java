/* Stand-in for the Torus client library: the searchable (target) layer of a Torus record. */
package com.evrovio.torus.layer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class SearchableTypeLayer {
  /** The category ids of the target, separated by commas. */
  private String categories;

  public String getCategories() {
    return categories;
  }
}
