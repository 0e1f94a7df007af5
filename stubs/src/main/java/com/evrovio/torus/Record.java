/* Stand-in for the Torus client library: one <record> of a Torus, its layers typed by element name. */
package com.evrovio.torus;

import com.evrovio.torus.layer.CategoryTypeLayer;
import com.evrovio.torus.layer.IdentityTypeLayer;
import com.evrovio.torus.layer.SearchableTypeLayer;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

@XmlAccessorType(XmlAccessType.FIELD)
public class Record {
  @XmlElements({ @XmlElement(name = "identity", type = IdentityTypeLayer.class),
      @XmlElement(name = "category", type = CategoryTypeLayer.class),
      @XmlElement(name = "searchable", type = SearchableTypeLayer.class) })
  private List<Object> layers;

  public List<Object> getLayers() {
    return layers;
  }
}
