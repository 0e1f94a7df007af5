/* Stand-in for the pazpar2 client library: the client's settings from a module configuration (PAZPAR2_URL). */
package com.evrovio.masterkey.pazpar2.client;

import com.evrovio.masterkey.config.ModuleConfiguration;

public class Pazpar2ClientConfiguration {
  private final String pazpar2Url;

  public Pazpar2ClientConfiguration(ModuleConfiguration config) {
    pazpar2Url = config.get("PAZPAR2_URL");
  }

  public String getPazpar2Url() {
    return pazpar2Url;
  }
}
