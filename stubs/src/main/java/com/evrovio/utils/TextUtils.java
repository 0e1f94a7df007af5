/* Stand-in for the outside utility library com.evrovio.utils: text helpers the plugins call. */
package com.evrovio.utils;

public class TextUtils {

  /** Joins URL or path parts with single slashes between them. */
  public static String joinPath(String[] parts) {
    StringBuilder sb = new StringBuilder();
    for (String part : parts) {
      if (sb.length() == 0) {
        sb.append(part);
        continue;
      }
      boolean slashBefore = sb.charAt(sb.length() - 1) == '/';
      boolean slashAfter = part.startsWith("/");
      if (slashBefore && slashAfter)
        sb.append(part.substring(1));
      else if (slashBefore || slashAfter)
        sb.append(part);
      else
        sb.append('/').append(part);
    }
    return sb.toString();
  }
}
