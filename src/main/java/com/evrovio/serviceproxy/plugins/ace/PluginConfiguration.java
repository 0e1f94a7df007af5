/*
 * Loads the ACE plugin's settings from the plugin's config map once, when the object is built,
 * into public fields. Strategies read these fields through the context, for example
 * cfg.clientLifeTime and cfg.recordTimeOut. Each integer field starts at its default and is
 * replaced only when its config value parses as an int. A failed parse logs the default that stays
 * in force. The constructor leaves byTarget null.
 */
package com.evrovio.serviceproxy.plugins.ace;

import com.evrovio.serviceproxy.plugins.AcePlugin;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class PluginConfiguration {
  private static final String PZ2P_CLIENT_LIFETIME_MSECS_PARAM = "PZ2P_CLIENT_LIFETIME_MSECS";
  private static final String TIME_BETWEEN_ACE_AND_RECORD_MSECS_PARAM = "TIME_BETWEEN_ACE_AND_RECORD_MSECS";
  private static final String ACE_SEARCH_TIME_OUT_PARAM = "ACE_SEARCH_TIME_OUT";
  private static final String RECORD_TIME_OUT_PARAM = "RECORD_TIME_OUT";
  private static final String PER_TARGET_HITS_THRESHOLD = "PER_TARGET_HITS_THRESHOLD";
  private static final String ACE_QUERY_PATTERN = "ACE_QUERY_PATTERN";
  public boolean dumpDocs = false;
  /**
   * 55 * 1000 = 55000 ms.
   */
  public int clientLifeTime = 55 * 1000; // Default value of 55 seconds
  public int timeBetweenAceAndRecord = 0;
  public int aceSearchTimeOut = 2000;
  public int recordTimeOut = 2000;
  public Document byTarget = null;
  public int perTargetHitsThreshold = 100;
  public boolean dumpByTargetDoc = false;
  public String aceQueryPattern = "ti=\"${title}\"?{author[ and au=\"${author}\"]}";
  private static Logger logger = Logger.getLogger(PluginConfiguration.class);

  public PluginConfiguration(AcePlugin plugin) {
    // The match is case-sensitive, unlike DUMP_BYTARGET_DOC below, which ignores case.
    dumpDocs = "true".equals(plugin.getConfig().get("DUMP_RECORDS_TO_CONSOLE"));
    // Integer.parseInt(null) throws NumberFormatException, so a missing key also falls back to the
    // default. Negative or zero values are accepted as given.
    try {
      clientLifeTime = Integer.parseInt(plugin.getConfig().get(PZ2P_CLIENT_LIFETIME_MSECS_PARAM));
    } catch (NumberFormatException e) {
      logger.info("Could not get " + PZ2P_CLIENT_LIFETIME_MSECS_PARAM + " param. Will use " + clientLifeTime);
    }
    try {
      timeBetweenAceAndRecord = Integer.parseInt(plugin.getConfig().get(TIME_BETWEEN_ACE_AND_RECORD_MSECS_PARAM));
    } catch (NumberFormatException e) {
      logger.info("Could not get " + TIME_BETWEEN_ACE_AND_RECORD_MSECS_PARAM + " param. Will use " + timeBetweenAceAndRecord);
    }    
    try {
      aceSearchTimeOut = Integer.parseInt(plugin.getConfig().get(ACE_SEARCH_TIME_OUT_PARAM));
    } catch (NumberFormatException e) {
      logger.info("Could not get " + ACE_SEARCH_TIME_OUT_PARAM + " param. Will use " + aceSearchTimeOut);
    }
    try {
      recordTimeOut = Integer.parseInt(plugin.getConfig().get(RECORD_TIME_OUT_PARAM));
    } catch (NumberFormatException e) {
      logger.info("Could not get " + RECORD_TIME_OUT_PARAM + " param. Will use " + recordTimeOut);
    }
    try {
      perTargetHitsThreshold = Integer.parseInt(plugin.getConfig().get(PER_TARGET_HITS_THRESHOLD));
    } catch (NumberFormatException e) {
      logger.info("Could not get " + PER_TARGET_HITS_THRESHOLD + " param. Will use " + perTargetHitsThreshold);
    }
    // "TRUE" and "True" also count as true.
    dumpByTargetDoc = "true".equalsIgnoreCase(plugin.getConfig().get("DUMP_BYTARGET_DOC"));
    String aqp = plugin.getConfig().get(ACE_QUERY_PATTERN);
    // A null or empty config value keeps the built-in pattern; any other string replaces it
    // unchecked.
    if (aqp != null && !aqp.isEmpty()) {
      aceQueryPattern = aqp;
    }
  }
}
