/* Stand-in for the Torus client library: the <records> list that a Torus query answers. */
package com.evrovio.torus;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "records")
@XmlAccessorType(XmlAccessType.FIELD)
public class Records {
  @XmlElement(name = "record")
  private List<Record> records;

  public List<Record> getRecords() {
    return records;
  }
}
