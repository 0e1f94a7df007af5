package com.evrovio.serviceproxy.plugins.ace;

import com.evrovio.serviceproxy.PluginCacheMgr;
import com.evrovio.serviceproxy.exception.ServiceException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * This class represents an implementation of the AceStrategy interface used
 * Stand-alone inline ACE 
 */
public class AceStandAlone implements AceStrategy {
  private static Logger logger = Logger.getLogger(AceStandAlone.class);

  @Override
  public void doAce(StrategyContext ctx) {
    Document aceRecordResponse = null;

    try {
      // Stand-alone mode uses a fixed wait time of 1000 ms between ACE and Record:
      Pz2AceRecordSession aceClient = ctx.getPlugin().getClientWithAceRecords(ctx.getRequest(), null, 1000, ctx.cfg.clientLifeTime);
      // If not ready, no response document is set and the chain continues with what it already
      // had.
      if (aceClient.aceReadyForRecordRequest()) {
        // fetch record from ourselves:
        aceRecordResponse = aceClient.makeRecordRequest(ctx.cfg.recordTimeOut);
        // Cache this response:
        logger.debug("Caching ACE record response.");
        PluginCacheMgr.push("ACE_RESPONSE", aceRecordResponse, ctx.getPlugin(), ctx.getRequest());
        // push response to sense chain:
        ctx.setResponseDocument(aceRecordResponse);
      }
      else {
        logger.debug("ACE results not yet ready for record request.");
      }
    } catch (ServiceException e) {
      logger.error("**************");
      logger.error("Error executing stand-alone ACE and Record commands: " + e.getMessage());
      logger.error("**************");
      ctx.getPlugin().setErrorInfoOnRecord(ctx.getResponseDoc(), e.getMessage());
    }
  }
}
