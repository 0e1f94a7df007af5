package com.evrovio.serviceproxy.unstable.auth;

import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.serviceproxy.ServiceRequest;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.torus.Record;
import com.evrovio.torus.Records;
import com.evrovio.torus.layer.IdentityTypeLayer;
import com.evrovio.utils.IpRangeSet;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Tries to authenticate the remote IP against the identity torus.
 * 
 */
public class IpAuth extends Authenticator {

  String ip = "";
  Records records = null;
  /** The addresses of the proxies (TRUSTED_PROXIES) whose X-Forwarded-For header is believed. */
  List<String> trustedProxies;

  /**
   * Constructs the IpAuth class and extracts the remote IP address for later
   * authentication.
   * 
   * @param config
   *          Configuration object.
   * @param request
   *          Request object.
   * @throws StandardServiceException
   *           In case of an error.
   */
  public IpAuth(ModuleConfiguration config, ServiceRequest request)
      throws StandardServiceException {
    super(config, request);
    this.trustedProxies = Arrays.asList(config.get("TRUSTED_PROXIES", "").trim().split("[,\\s]+"));
    this.ip = getRemoteIP(request);
    setTorusQuery("ipRanges encloses/net.ipAddress \"" + escapeQueryTerm(ip) + "\"");
  }

  /**
   * Queries the torus.
   * 
   * @return true if the IP address was successfully authenticated.
   * @throws StandardServiceException
   *           In case of an error.
   */
  @Override
  public boolean authenticate() throws StandardServiceException {
    boolean success = false;
    Records records = getIdentityRecords();
    Record record = null;
    if (records != null && records.getRecords() != null
        && !records.getRecords().isEmpty()) {
      if (records.getRecords().size() > 1) {
        logger.debug("Multiple candidate accounts for IP authentication. Finding the account with the innermost IP range");
        record = getRecordWithInnermostIpRange(records);
      } else {
        record = records.getRecords().iterator().next();
      }

      logger.debug("The client has been IP authenticated for IP [" + ip + "]");
      IdentityTypeLayer identity = (IdentityTypeLayer) record.getLayers().get(0);
      AuthUtils.forget(request.getSession());
      setIdentityOnSession(identity);
      success = true;
    } else {
      logger.debug("Credentials return empty identity list.");
    }
    return success;
  }

  @Override
  public AuthUtils.AuthType getAuthType() {
    return AuthUtils.AuthType.IP;
  }

  private Record getRecordWithInnermostIpRange(Records records) {
    Record innermost = null;
    IpRangeSet prevIpRangeSet = null;
    for (Iterator<Record> iter = records.getRecords().iterator(); iter
        .hasNext();) {
      Record currentRec = iter.next();
      IdentityTypeLayer itl = (IdentityTypeLayer) currentRec.getLayers().get(0);
      logger.debug("Checking if " + itl.getIpRanges()
          + " is the innermost range.");
      if (itl.getIpRanges() != null && !itl.getIpRanges().isEmpty()) {
        IpRangeSet currentIpRangeSet = new IpRangeSet(itl.getIpRanges());
        if (prevIpRangeSet == null) {
          logger.debug(itl.getIpRanges() + " the innermost range so far.");
          innermost = currentRec;
          prevIpRangeSet = new IpRangeSet(itl.getIpRanges());
        } else if (prevIpRangeSet.encloses(currentIpRangeSet)) {
          logger.debug(itl.getIpRanges() + " the innermost range so far.");
          innermost = currentRec;
          prevIpRangeSet = new IpRangeSet(itl.getIpRanges());
        }
      }
    }

    return innermost;

  }

  /**
   * The address of the client: the remote address, or, when that is a trusted proxy, the
   * rightmost address of X-Forwarded-For that is no trusted proxy.
   */
  private String getRemoteIP(final ServiceRequest request) {
    String ip = request.getRequest().getRemoteAddr().split(", ")[0];
    String forwardedFor = request.getRequest().getHeader("X-Forwarded-For");
    if (forwardedFor != null) {
      String[] hops = forwardedFor.split(",");
      for (int i = hops.length - 1; i >= 0 && trustedProxies.contains(ip); i--) {
        ip = hops[i].trim();
      }
    }
    logger.debug("Remote IP: " + ip);
    return ip;
  }

}
