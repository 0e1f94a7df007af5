/*
 * Builds and sends one email that carries the exported records in every selected format, then
 * records the outcome in the service response. export walks the inherited formatters list three
 * times: to name the formats in the subject, to collect inline bodies, and to add attachments,
 * either one per record or one combined. Failures while composing the message throw a
 * StandardServiceException. A failed send is instead reported as an ERROR status in the response
 * document.
 */
package com.evrovio.serviceproxy.plugins.recordexports;

import com.evrovio.serviceproxy.ServiceResponse;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.serviceproxy.plugins.ExportRecordsPlugin;
import com.evrovio.serviceproxy.plugins.utils.NewSendMail;
import com.evrovio.serviceproxy.plugins.utils.Pz2Record;

import java.util.Arrays;
import java.util.List;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class SendMailHandler extends ExportActionHandler {
  
  private ExportParameters p = null;
  private List<Pz2Record> records = null;
  private ServiceResponse response = null;

  private static Logger logger = Logger.getLogger(ExportRecordsPlugin.class);


  /**
   * Only stores its arguments; nothing is checked or sent until export runs.
   */
  public SendMailHandler(ExportParameters p, List<Pz2Record> records, ServiceResponse response) 
      throws StandardServiceException {
    this.records = records;
    this.response = response;
    this.p = p;
  }
  
  @Override
  public void export() throws StandardServiceException  {
    NewSendMail mailer = new NewSendMail(p.getSmtpHostName(),p.getSmtpPort(),p.isSmtpAuth(),p.isSmtpSsl(),p.getSmtpAuthUser(),p.getSmtpAuthPwd());
    // A single recipient; the sender address also serves as reply-to.
    String recipients[] = {p.getEmailTo()};
    String from = p.getEmailFrom();
    String replyTo[] = { p.getEmailFrom() };
    try {
      mailer.setParties(recipients,from,replyTo);
    } catch (MessagingException e) {
      throw new StandardServiceException("System error: Could not set to and from addresses: "+ e.getMessage(), ErrorCode.PLUGIN_ERROR);
    }
    logger.debug("Exporting: "+formatters);
    String subject = "";
    try {
      // Example: branding "X" with RIS and Links formatters gives "X record export ( RIS Links )".
      subject = p.getBranding()+" record export ( ";
      for (RecordFormatter formatter:formatters) {
        subject = subject + formatter.getFormatName() + " "; 
      }
      subject = subject + ")";
      mailer.setSubject(subject);
    } catch (MessagingException e) {
      throw new StandardServiceException("System error: Could not set subject of email message: "+ e.getMessage(), ErrorCode.PLUGIN_ERROR);
    }

    try {
      StringBuffer inlineContent = new StringBuffer("");
      // The bodies of all inline formatters are concatenated. The content type is set for each
      // one, so the last inline formatter's type is the one that stays.
      for (RecordFormatter formatter:formatters) {
        if (formatter.isInline()) {
          inlineContent.append(formatter.format(records));
          mailer.setBodyContentType(formatter.getContentType());
        }
      }
      // Reached when no formatter is inline or all inline output was empty; e.g. 3 records give
      // the subject followed by ". 3 records attached." as plain text.
      if (inlineContent.length()==0) {
        inlineContent.append(subject + ". " + records.size() + " records attached.");
        mailer.setBodyContentType("text/plain");
      }
      mailer.setBodyText(inlineContent.toString());
    } catch (MessagingException me) {
      throw new StandardServiceException("System error: Could not set body of email message: "+ me.getMessage(), ErrorCode.PLUGIN_ERROR);
    }
      
    for (RecordFormatter formatter:formatters) {
      if (formatter.isAttachment()) {
        // The counter starts at 1, so RisFormatter output is named RIS-1, RIS-2 and so on, with
        // the extension passed separately.
        if (formatter.oneAttachmentPerRecord()) {
          int i = 0;
          for(Pz2Record rec:records) {
            i++;
            String formattedRecord = formatter.format(rec);
            try {
              mailer.addAttachment(formattedRecord, formatter.getContentType(), 
                                       formatter.getFileNamePart()+"-"+i,
                                       formatter.getFileExtension());
            } catch (MessagingException e) {
              throw new StandardServiceException("System error: Could not add attachment number ["+i+"]"+e.getMessage(), ErrorCode.PLUGIN_ERROR);
            }
          }
        } else if (formatter.oneCombinedAttachment()) {
          String formattedRecords = formatter.format(records);
          try {
            mailer.addAttachment(formattedRecords, formatter.getContentType(), 
                formatter.getFileNamePart(),
                formatter.getFileExtension());
          } catch (MessagingException e) {
            throw new StandardServiceException("System error: Could not add combined records attachment: "+ e.getMessage(), ErrorCode.PLUGIN_ERROR);
          }
        }
      }
    }
    
    // A send failure does not throw: an ERROR status with the message text is written, so the
    // caller still receives a response.
    try {
      mailer.sendIt();
      logger.debug("Successfully sent email to recipient(s) ["+Arrays.toString(recipients)+"]");
      ExportRecordsPlugin.setStatus(response.getResponseDocument(), p.getAction(),"OK","Message sent to " + Arrays.toString(recipients));
    } catch (MessagingException e) {
      ExportRecordsPlugin.setStatus(response.getResponseDocument(), p.getAction(),"ERROR","Error: Could not send email from ["+from+"] to " + Arrays.toString(recipients) + ": " + e.getMessage());
    }
  }
}
