/*
 * Handles a record request with ACE switched off. The cached ACE client for this plugin and
 * request is cleared first, before any other check. After that, only offset requests get further
 * work: they are run through the plugin's record offset request.
 */
package com.evrovio.serviceproxy.plugins.ace;

import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2ErrorException;
import com.evrovio.serviceproxy.PluginCacheMgr;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.RecordRelayPlugin;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * ACE strategy that skips ACE and clears the cached ACE client
 */
public class AceClear implements AceStrategy {
  private static Logger logger = Logger.getLogger(AceClear.class);
  
  @Override
  public void doAce(StrategyContext ctx) {
    logger.info("Skipping ACE. Clearing ACE client.");
    // Pushes null under the ACE client key for this plugin and request, which overwrites whatever
    // client was stored there.
    PluginCacheMgr.push("PZ2_ACE_CLIENT", null, ctx.getPlugin(), ctx.getRequest());
    // Offset requests are still served. Their failures are logged and added to the response
    // document as an aceerror element.
    if (RecordRelayPlugin.isOffsetRequest(ctx.getRequest())){
      try {
        ctx.getPlugin().doRecordOffsetRequest(ctx);
      } 
      catch (StandardServiceException e) {
        logger.error("ACE failed to run record offset request: "+e.getMessage());
        ctx.getPlugin().setErrorInfoOnRecord(ctx.getResponseDoc(), e.getMessage());
      } 
      catch (IOException e) {
        logger.error("ACE failed to run record offset request due to IO error: "+e.getMessage());
        ctx.getPlugin().setErrorInfoOnRecord(ctx.getResponseDoc(), e.getMessage());
      } 
      catch (Pazpar2ErrorException e) {
        logger.error("ACE failed to run record offset request due to Pazpar2 exception: "+e.getMessage());
        ctx.getPlugin().setErrorInfoOnRecord(ctx.getResponseDoc(), e.getMessage());
      }
    }
  }
}
