package com.evrovio.serviceproxy.plugins;

import com.evrovio.serviceproxy.ServiceRequest;

/**
 * Relays record commands like Pazpar2RelayPlugin, and tells the requests for a single location's
 * record apart.
 */
public class RecordRelayPlugin extends Pazpar2RelayPlugin {

    /**
     * A record command with an offset or a checksum asks for one location's own record (a base
     * record), not for the merged record.
     */
    public static boolean isOffsetRequest(ServiceRequest req) {
        return "record".equals(req.getParameter("command"))
                && (req.getParameter("offset") != null || req.getParameter("checksum") != null);
    }
}
