/* Stand-in for the service proxy host: runs the rest of a command's chain of plugins. */
package com.evrovio.serviceproxy;

import com.evrovio.serviceproxy.exception.ServiceException;

import java.io.IOException;
import java.util.List;

public class ChainControl {
  private final List<AbstractPlugin> plugins;
  private int next;

  public ChainControl(List<AbstractPlugin> plugins) {
    this.plugins = plugins;
  }

  public void follow(ServiceRequest request, ServiceResponse response) throws ServiceException, IOException {
    if (next < plugins.size())
      plugins.get(next++).serve(request, response, this);
  }
}
