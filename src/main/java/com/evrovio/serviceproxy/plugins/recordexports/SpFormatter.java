/*
 * Exports each record as its own XML attachment by serializing the record's document as it stands,
 * with no field mapping. format(List) is not reached through the mail handler, which calls it only
 * for inline or combined formatters, and this one is neither.
 */
package com.evrovio.serviceproxy.plugins.recordexports;

import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.ExportRecordsPlugin;
import com.evrovio.serviceproxy.plugins.utils.Pz2Record;
import com.evrovio.utils.XmlUtils;

import java.io.StringWriter;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;

public class SpFormatter implements RecordFormatter {

  private static Logger logger = Logger.getLogger(ExportRecordsPlugin.class);

  public String format(Pz2Record sourceRecord) {
    logger.debug("Format: Writing records in internal SP format");
    StringWriter dest = new StringWriter();
    try {
      // On a TransformerException the stack trace is printed and whatever the writer holds is
      // returned, so the caller gets no exception.
      XmlUtils.serialize(sourceRecord.getDocument(), dest);
    } catch (TransformerException e) {
      e.printStackTrace();
    }
    return dest.toString();
  }

  public String format(List<Pz2Record> sourceRecords)
      throws StandardServiceException {
    return null;
  }

  public String getMessageText() {
    return "Attachments containing records in internal MasterKey format";
  }

  public String getContentType() {
    return "text/xml;charset=UTF-8";
  }
  
  public String getFileNamePart() {
    return "SYSTEM";
  }

  public String getFileExtension() {
    return ".xml";
  }

  public String getFormatName() {
    return "SP XML format";
  }

  public boolean isInline() {
    return false;
  }
  
  public boolean isIndex() {
    return false;
  }


  public boolean isAttachment() {
    return true;
  }
  
  public boolean oneCombinedAttachment() {
    return false;
  }

  public boolean oneAttachmentPerRecord() {
    return !oneCombinedAttachment();
  }

  public String toString() {
    return getFormatName();
  }

}
