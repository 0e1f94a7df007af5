/* Stand-in for the Torus client library: a name and value of a layer's extra element. */
package com.evrovio.torus.layer;

public class KeyValue {
  private final String name;
  private final String value;

  public KeyValue(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
