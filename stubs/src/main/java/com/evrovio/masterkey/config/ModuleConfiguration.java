/* Stand-in for the service proxy host: one module's settings, the "<module>.<KEY> = value" lines of the configuration file. */
package com.evrovio.masterkey.config;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class ModuleConfiguration {
  private final Properties properties;
  private final String module;
  private final File configFile;

  public ModuleConfiguration(Properties properties, String module, File configFile) {
    this.properties = properties;
    this.module = module;
    this.configFile = configFile;
  }

  public String get(String key) {
    String value = properties.getProperty(module + "." + key);
    return value == null ? null : value.trim();
  }

  public String get(String key, String defaultValue) {
    String value = get(key);
    return value == null ? defaultValue : value;
  }

  public String getMandatory(String key) throws MissingMandatoryParameterException {
    String value = get(key);
    if (value == null)
      throw new MissingMandatoryParameterException("Missing mandatory parameter " + module + "." + key);
    return value;
  }

  public String getConfigFilePath() {
    return configFile.getAbsoluteFile().getParent();
  }

  public String getHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }
}
