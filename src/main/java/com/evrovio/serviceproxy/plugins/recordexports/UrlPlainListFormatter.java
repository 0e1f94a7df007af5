/*
 * Builds plain-text lines that pair each record's title and author with a link to the record. The
 * link is assembled from the protocol, domain, path, id and query settings in the export
 * parameters. format(List) joins the per-record lines with newlines. getPermaLink, getRecordQuery
 * and encode are protected so the HTML subclass can reuse them. Being inline but not an
 * attachment, its output appears only in the mail body.
 */
package com.evrovio.serviceproxy.plugins.recordexports;

import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.ExportRecordsPlugin;
import com.evrovio.serviceproxy.plugins.utils.Pz2Record;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.log4j.Logger;

public class UrlPlainListFormatter implements RecordFormatter {

  /**
   * Package-visible so the HTML subclass reads the same parameters.
   */
  ExportParameters p = null;
  private static Logger logger = Logger.getLogger(ExportRecordsPlugin.class);


  public UrlPlainListFormatter(ExportParameters p) {
    this.p = p;
  }

  /**
   * Example: title "T" and author "A" give "T, A: " followed by the permalink.
   */
  public String format(Pz2Record sourceRecord) {
    logger.debug("Format: Formatting URL for record");
    StringBuffer buf = new StringBuffer("");
    buf.append(sourceRecord.getTitle());
    buf.append(sourceRecord.getAuthor()==null ? "" : ", " + sourceRecord.getAuthor());
    buf.append(": ");
    buf.append(getPermaLink(sourceRecord));
    return buf.toString();
  }

  public String format(List<Pz2Record> sourceRecords)
      throws StandardServiceException {
    logger.debug("Format: Formatting URL list");
    StringBuffer content = new StringBuffer("");
    for (Pz2Record rec:sourceRecords) {
      content.append(format(rec)+"\n");
    }
    return content.toString();
  }

  public String getMessageText() {
    return null;
  }

  public String getContentType() {
    return "text/plain";
  }
  
  public String getFileNamePart() {
    return "index";
  }

  public String getFileExtension() {
    return ".txt";
  }

  public String getFormatName() {
    return "Links";
  }
  
  protected String getPermaLink(Pz2Record sourceRecord) {
    StringBuffer buf = new StringBuffer("");

    buf.append(p.getRecUrlProtocol() + "://");
    buf.append(p.getRecUrlDomain() + "/" + p.getRecUrlPath());
    // Only the ${recid} placeholder is filled, with the encoded id; e.g. template "id=${recid}"
    // and id "a b" give "?id=a+b".
    buf.append("?" + p.getRecUrlRecid().replace("${recid}", encode(sourceRecord.getRecId())));
    buf.append("&recordquery=");
    // A non-empty configured query template is used with ${md-title} and ${md-author} filled from
    // the record, a null title counting as empty. The filled text is then encoded as a whole.
    if (p.getRecUrlRecQry() != null && !p.getRecUrlRecQry().equals("")) {
      String title = sourceRecord.getTitle() == null ? "" : sourceRecord.getTitle();
      if (sourceRecord.getAuthor() != null) {
        buf.append(encode(p.getRecUrlRecQry()
          .replace("${md-author}", sourceRecord.getAuthor())
          .replace("${md-title}", title)));
      } else {
        buf.append(encode(p.getRecUrlRecQry().replace("${md-title}", title)));
      }
    } else {
      // Without a template the query is built from title and author; e.g. ti="X" is encoded as
      // ti%3D%22X%22.
      buf.append(encode(getRecordQuery(sourceRecord)));
    }
    return buf.toString();
  }
  
  /**
   * Example: title "X" and author "Y" give ti="X" and au="Y". Each part is added only when its
   * value is non-null; an author alone gives au="Y".
   */
  protected String getRecordQuery(Pz2Record record) {
    String recqry="";
    if (record.getTitle() != null) recqry += "ti=\""+record.getTitle()+"\""; 
    if (record.getAuthor() != null) recqry += (recqry.isEmpty() ? "" : " and ") + "au=\""+record.getAuthor()+"\"";
    return recqry;
  }


  
  /**
   * URL-encodes the string as UTF-8, returning it unchanged if the encoding is unsupported.
   * @param str
   * @return
   */
  protected String encode(String str) {
    try {
      return URLEncoder.encode(str, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return str;
    }
  }
  
  public boolean isInline() {
    return true;
  }

  public boolean isAttachment() {
    return false;
  }

  public boolean isIndex() {
    return true;
  }

  public boolean oneCombinedAttachment() {
    return true;
  }

  public boolean oneAttachmentPerRecord() {
    return !oneCombinedAttachment();
  }
  
  public String toString() {
    return getFormatName();
  }

}
