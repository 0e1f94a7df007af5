/*
 * Bundles an ACE plugin, its configuration, one request and its response with an AceStrategy, and
 * runs the strategy by handing it this context. The strategy reads the request and replaces the
 * response document through the accessors, which forward to the ServiceResponse.
 */
package com.evrovio.serviceproxy.plugins.ace;

import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.plugins.AcePlugin;

import org.w3c.dom.Document;

public class StrategyContext {

  private AceStrategy strategy;
  
  private AcePlugin plugin = null;
  public PluginConfiguration cfg = null;
  
  private ServiceRequest request = null;
  private ServiceResponse response = null;
  
  public StrategyContext(AcePlugin plugin, AceStrategy strategy, ServiceRequest req, ServiceResponse resp) {
    this.plugin = plugin;
    // Copies the plugin's cfg reference at construction, so a later reassignment of plugin.cfg is
    // not seen here.
    this.cfg = plugin.cfg;
    this.request = req;
    this.response = resp;
    this.strategy = strategy;
  }
  
  public void executeAce() {
    strategy.doAce(this);
  }
  
  
  public Document getResponseDoc() {
    return response.getResponseDocument();
  }
  
  public void setResponseDocument(Document doc) {
    response.setResponseDocument(doc);
  }
  
  public ServiceRequest getRequest() {
    return request;
  }
  
  public ServiceResponse getResponse() {
    return response;
  }
  
  public boolean isDocumentMode() {
    return response.isDocumentMode();
  }
  
  public AcePlugin getPlugin() {
    return plugin;
  }
}
