/* Stand-in for the Torus client library: the category layer of a Torus record (a realm's target category). */
package com.evrovio.torus.layer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CategoryTypeLayer {
  private String categoryId;
  private String displayName;

  public String getCategoryId() {
    return categoryId;
  }

  public String getDisplayName() {
    return displayName;
  }
}
