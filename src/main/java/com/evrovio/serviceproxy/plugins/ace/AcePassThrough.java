/*
 * Serves a plain record request with no ACE step. It looks up the cached Pazpar2 client for the
 * request's session and window, and only logs the command and that client's session id.
 */
package com.evrovio.serviceproxy.plugins.ace;

import com.evrovio.masterkey.pazpar2.client.Pazpar2Client;
import com.evrovio.serviceproxy.unstable.pazpar2.client.Pazpar2ClientManager;

import org.apache.log4j.Logger;

/**
 * This class represents an implementation of the AceStrategy interface used
 * for record requests without ACE
 */
public class AcePassThrough implements AceStrategy {
  private static Logger logger = Logger.getLogger(AcePassThrough.class);
  private Pazpar2Client pazpar2Client = null;

  @Override
  public void doAce(StrategyContext ctx) {
    // The client is kept in an instance field that is overwritten on every call.
    pazpar2Client = Pazpar2ClientManager.getCachedProxy(ctx.getRequest().getSession(), ctx.getRequest().getClientWindowId());
    logger.info("Base record request, no ACE, command: " + ctx.getRequest().getParameter("command") + ", pz2 session: " + pazpar2Client.getSessionId() + " window: [" + ctx.getRequest().getClientWindowId() + "]");
  }
}
