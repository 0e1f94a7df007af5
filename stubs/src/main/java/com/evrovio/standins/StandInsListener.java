/* Part of the example webapp (stubs/): starts the stand-in servers with the webapp, so that one command runs both. */
package com.evrovio.standins;

import java.io.IOException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class StandInsListener implements ServletContextListener {

  @Override
  public void contextInitialized(ServletContextEvent event) {
    try {
      StandIns.start();
    } catch (IOException e) {
      throw new IllegalStateException("Cannot start the stand-in servers", e);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
  }
}
