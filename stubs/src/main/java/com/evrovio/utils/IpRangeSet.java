/*
 * Stand-in for the outside utility library com.evrovio.utils: a set of IPv4 ranges, written
 * "a.b.c.d", "a.b.c.d-e.f.g.h" or "a.b.c.d/n", separated by commas, semicolons or spaces.
 */
package com.evrovio.utils;

import java.util.ArrayList;
import java.util.List;

public class IpRangeSet {
  private final List<long[]> ranges = new ArrayList<long[]>();

  public IpRangeSet(String spec) {
    for (String range : spec.trim().split("[,;\\s]+")) {
      if (range.isEmpty())
        continue;
      if (range.contains("/")) {
        String[] parts = range.split("/");
        int bits = Integer.parseInt(parts[1]);
        long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
        long base = toLong(parts[0]) & mask;
        ranges.add(new long[] { base, base | (~mask & 0xFFFFFFFFL) });
      } else if (range.contains("-")) {
        String[] parts = range.split("-");
        ranges.add(new long[] { toLong(parts[0]), toLong(parts[1]) });
      } else {
        ranges.add(new long[] { toLong(range), toLong(range) });
      }
    }
  }

  private static long toLong(String ip) {
    long value = 0;
    for (String octet : ip.trim().split("\\."))
      value = value * 256 + Integer.parseInt(octet);
    return value;
  }

  public boolean contains(String ip) {
    long value = toLong(ip);
    for (long[] range : ranges)
      if (range[0] <= value && value <= range[1])
        return true;
    return false;
  }

  /** True when every range of the other set lies within one of this set's ranges. */
  public boolean encloses(IpRangeSet other) {
    for (long[] inner : other.ranges) {
      boolean enclosed = false;
      for (long[] outer : ranges)
        enclosed |= outer[0] <= inner[0] && inner[1] <= outer[1];
      if (!enclosed)
        return false;
    }
    return true;
  }
}
