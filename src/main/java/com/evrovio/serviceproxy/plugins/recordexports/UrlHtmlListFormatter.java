/*
 * Renders records as HTML links to their record pages, reusing the permalink building and
 * parameters of the plain list formatter. Because both the inline and combined-attachment flags
 * are set, the mail handler puts the full list into the message body as text/html. It also
 * attaches the list once, under the inherited file name part "index" with ".html".
 */
package com.evrovio.serviceproxy.plugins.recordexports;

import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.ExportRecordsPlugin;
import com.evrovio.serviceproxy.plugins.utils.Pz2Record;

import java.util.List;

import org.apache.log4j.Logger;

public class UrlHtmlListFormatter extends UrlPlainListFormatter {

  private static Logger logger = Logger.getLogger(ExportRecordsPlugin.class);

  public UrlHtmlListFormatter(ExportParameters p) {
    super(p);
  }

  /**
   * Each record gets a "Record n: " prefix, numbered from 1 in list order, followed by the anchor
   * from format(Pz2Record). The page title and heading use the branding and the inherited format
   * name.
   */
  public String format(List<Pz2Record> sourceRecords)
      throws StandardServiceException {
    logger.debug("Format: Formatting HTML URL list");
    StringBuffer content = new StringBuffer("");
    content.append("<html><head><title>");
    content.append(p.getBranding()+" " + getFormatName());
    content.append("</title></head>");
    content.append("<h2>"+p.getBranding()+" " + getFormatName() +"</h2>");
    int recnum=1;
    for (Pz2Record rec:sourceRecords) {
      content.append("Record "+(recnum++)+": ");
      content.append(format(rec));
    }
    content.append(" </body>");
    content.append("</html>");
    return content.toString();
  }

  public String format(Pz2Record sourceRecord) {
    logger.debug("Format: Formatting URL for record");
    StringBuffer buf = new StringBuffer("");
    buf.append("<a href=\"");
    buf.append(getPermaLink(sourceRecord));
    buf.append("\">");
    buf.append(escapeHtml(sourceRecord.getTitle()));
    // Title and author are escaped because they become element text; the author part is added
    // after a comma only when it is non-null.
    buf.append(sourceRecord.getAuthor()==null ? "" : ", " + escapeHtml(sourceRecord.getAuthor()));
    buf.append("</a><br/>");
    return buf.toString();
  }

  /**
   * Example: "Tom & Jerry's" becomes "Tom &amp; Jerry&#39;s". Null input returns null.
   */
  private static String escapeHtml(String str) {
    if (str == null) return null;
    StringBuilder out = new StringBuilder(str.length());
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  public String getContentType() {
    return "text/html";
  }

  public String getFileExtension() {
    return ".html";
  }
  
  public boolean isInline() {
    return true;
  }
  
  public boolean isIndex() {
    return true;
  }

  public boolean isAttachment() {
    return true;
  }  
  
  public boolean oneCombinedAttachment() {
    return true;
  }

  public boolean oneAttachmentPerRecord() {
    return !oneCombinedAttachment();
  }


}
