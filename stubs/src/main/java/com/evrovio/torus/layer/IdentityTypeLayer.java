/*
 * Stand-in for the Torus client library: the identity layer of a Torus record. The elements it does
 * not name (password, proxyUrl, realm attributes ...) are kept as DOM elements.
 */
package com.evrovio.torus.layer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;

import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
public class IdentityTypeLayer {
  private String identityId;
  private String displayName;
  private String userName;
  private String ipRanges;
  private String referer;
  private String ilsConnector;
  private String iconUrl;
  private String proxyPattern;
  private String categoriesRealm;
  @XmlAnyElement
  private List<Object> otherElements = new ArrayList<Object>();

  public String getIdentityId() {
    return identityId;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getUserName() {
    return userName;
  }

  public String getIpRanges() {
    return ipRanges;
  }

  public String getReferer() {
    return referer;
  }

  public String getIlsConnector() {
    return ilsConnector;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public String getProxyPattern() {
    return proxyPattern;
  }

  public String getCategoriesRealm() {
    return categoriesRealm;
  }

  public List<Object> getOtherElements() {
    return otherElements;
  }

  /** The other elements as name and text. */
  public List<KeyValue> getDynamicElements() {
    List<KeyValue> list = new ArrayList<KeyValue>();
    for (Object o : otherElements)
      list.add(new KeyValue(((Element) o).getTagName(), ((Element) o).getTextContent()));
    return list;
  }
}
