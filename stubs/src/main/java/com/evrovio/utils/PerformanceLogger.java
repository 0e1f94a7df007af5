/* Stand-in for the outside utility library com.evrovio.utils: logs how long a step took. */
package com.evrovio.utils;

import org.apache.log4j.Logger;

public class PerformanceLogger {
  private static final Logger logger = Logger.getLogger(PerformanceLogger.class);

  public static long start(String step, String message) {
    logger.debug(step + " " + message);
    return System.currentTimeMillis();
  }

  public static void finish(String step, String message, long startTime) {
    logger.debug(step + " " + message + " (" + (System.currentTimeMillis() - startTime) + " ms)");
  }
}
