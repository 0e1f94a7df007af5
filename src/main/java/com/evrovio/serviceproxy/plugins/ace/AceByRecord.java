package com.evrovio.serviceproxy.plugins.ace;

import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2ErrorException;
import com.evrovio.serviceproxy.PluginCacheMgr;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.plugins.RecordRelayPlugin;
import com.evrovio.utils.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents an implementation of the AceStrategy interface used
 * ByRecord inline ACE 
 */
public class AceByRecord implements AceStrategy {
  private static Logger logger = Logger.getLogger(AceByRecord.class);

  /**
   * Offset requests are handed to the plugin unchanged. Otherwise this acts only when there is a
   * response document. It steers polling by rewriting its "activeclients" value: "0" tells the
   * client to stop polling, "1" tells it to keep polling.
   */
  @Override
  public void doAce(StrategyContext ctx) {
    logger.debug("Doing ACE by record. Request is in document mode: [" + ctx.isDocumentMode() + "].");            

    try {
      if (RecordRelayPlugin.isOffsetRequest(ctx.getRequest())){
        ctx.getPlugin().doRecordOffsetRequest(ctx);
      }
      else {
        if (ctx.getResponseDoc() != null) {
          Document recordDoc = ctx.getResponseDoc(); // the response we got for this record
          // Requires an "activeclients" element whose text is an integer. The value is only logged
          // here.
          int activeclients = Integer.parseInt(recordDoc.getElementsByTagName("activeclients").item(0).getTextContent());
          logger.debug("Active clients on record used for setting up the ACE query: " + activeclients);        
          Document aceRecordResponse = null;
          // Get the client, or make one:
          Pz2AceRecordSession aceClient = ctx.getPlugin().getClientWithAceRecords(ctx.getRequest(), recordDoc, ctx.cfg.timeBetweenAceAndRecord, ctx.cfg.clientLifeTime);
          logger.debug("Current record in ACE (before checking if ACE is done): " + getXmlString(aceClient.getRecord()));
          
          
          // A finished ACE process is answered from the saved record, without a new record
          // request.
          if (aceClient.isAceDone()) {
            if (aceClient.aceRecordPrefered()){
             logger.debug("ACE process marked done. Record was improved (or taken for granted as it was filtered or ACE is always on for one or more targets). Will skip rest of ACE processing and return cached response to client.");
             aceRecordResponse = aceClient.getRecord(); 
             aceRecordResponse.getElementsByTagName("activeclients").item(0).setTextContent("0"); // signal to client PZ2 that no more records are coming - STOP polling for records - we got a better one and that's all we have for this recid.
             ctx.setResponseDocument(aceRecordResponse);
            }
            else {
              logger.debug("ACE did not improve the record, keeping main record for the chain");              
            }
          } 
          else {
            // ace not done
            logger.debug("ACE is in process (not done)");
            // First call for this record: forward the plain record and keep the client polling
            // until the ACE result can be asked for.
            if (aceClient.isNewClient()){
              // aceClient created and first hits loaded (or not hits found).
              // AceRecord is now either in initial state OR UNprefered record has been pushed to ProxyChain EventSpecic cache.
              // the client forwards the original (preserved in the first record cached/preserved when the client was created) record to the caller:
              logger.debug("Newly initiated ACE process. Will forward simple record for now.");
              recordDoc.getElementsByTagName("activeclients").item(0).setTextContent("1"); // signal to client PZ2 to keep polling for more records, as we have something better just around the corner
            }
            else {     
              // Reentry, ask if we can forward new ace on this record yet:
              logger.debug("Re-entry into ACE process, re-using proxy client.");
              //  if we used stats, it might be the case that perTargetTotalfor the current target was not yet above the threshold. If so, we will skip.
              if (aceClient.aceReadyForRecordRequest()) {
                if (aceClient.hitsFound()){
                  // fetch record from ourselves ([0] means use same hit as before):
                  aceRecordResponse = aceClient.makeRecordRequest(0); // search timeout if any is configured in this call and translated internaly to sleeps=N
                  // Checked again because the record request just made can move ACE into the done
                  // state.
                  if (aceClient.isAceDone()){
                    if (aceClient.aceRecordPrefered()) {
                      // Copies prevrecid/nextrecid from the plain record so the ACE record keeps
                      // the same navigation links before it is cached and forwarded.
                      setPrevNextRecids(recordDoc, aceRecordResponse);                      
                      // This is a marked improvement. Cache this response:
                      logger.debug("Caching ACE record response.");
                      PluginCacheMgr.push("ACE_RESPONSE", aceRecordResponse, ctx.getPlugin(), ctx.getRequest());                      
                      aceClient.saveAceRecord(aceRecordResponse);
                      // push response to sense chain:
                      ctx.setResponseDocument(aceRecordResponse);
                    }
                    else{
                      // too bad, maybe next record will be better.
                      // AND, do not cache.
                      // AND, make sure the record we were going to forward initially now got cached, so it can be returned in case ACE fails
                      // by forwarding the non prefered record.
                      logger.warn("ACE record was non-prefered - pushing plain record to client and document cache");                      
                      // The plain record is cached under the same ACE_RESPONSE key and saved on
                      // the client. It then stands in for the ACE result, and the client is told
                      // to keep polling.
                      recordDoc.getElementsByTagName("activeclients").item(0).setTextContent("1");
                      PluginCacheMgr.push("ACE_RESPONSE", recordDoc, ctx.getPlugin(), ctx.getRequest());                      
                      aceClient.saveAceRecord(recordDoc);
                    }
                  }
                  else { // ACE NOT done
                    logger.debug("ACE not done. Forwarding original record");                                     
                    // Force continued polling: Polling stops if and only if all targets are done AND all recids have been queried by record
                    // and in this case, we have a 1:1 of course: 
                    recordDoc.getElementsByTagName("activeclients").item(0).setTextContent("1"); // signal to client PZ2 to keep polling for more records, as we have something better just around the corner
                  }
                }
                else { // hitsFound returned false:
                  // No hits: the plain record is cached and saved as the ACE record, and ACE is
                  // then forced done. This makes the next request for this record take the done
                  // branch.
                  logger.warn("ACE search did not find any records. Marking ACE done and forwarding original record");                                     
                  // Marking ACE done:
                  recordDoc.getElementsByTagName("activeclients").item(0).setTextContent("1"); // signal to client PZ2 to keep polling for more records, as we have something better just around the corner (although somethings up with this one so we will do the same fallback in case the client doesn't support records 404, even if all others do.)
                  PluginCacheMgr.push("ACE_RESPONSE", recordDoc, ctx.getPlugin(), ctx.getRequest());                      
                  aceClient.saveAceRecord(recordDoc);
                  // Set after saving, so the done branch never finds an ACE client without a saved
                  // record.
                  aceClient.aceDone(true); 
                }
              }
              else {
                logger.debug("ACE results not yet ready for record request.");
                recordDoc.getElementsByTagName("activeclients").item(0).setTextContent("1"); // signal to client PZ2 to keep polling for more records, as we have something better (until it is a better on this end, not just ready)
                // Do nothing. The client will get this record later, the API driver will ask for it once more  
              }
            }
          }
        }
      }
    } catch (ServiceException e) {
      logger.error("**************");
      logger.error("Error executing embedded ACE and Record commands:" + e.getMessage());
      logger.error("**************");
      // Only service errors are written onto the response. Pazpar2 and IO errors are printed and
      // leave the response document as it was.
      ctx.getPlugin().setErrorInfoOnRecord(ctx.getResponseDoc(), e.getMessage());
    } 
    catch (Pazpar2ErrorException e) {
      e.printStackTrace();
    } 
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies the first prevrecid and nextrecid of fromRecord into toRecord. If toRecord lacks the
   * element, a copy is appended under its root. Otherwise the text of its first one is
   * overwritten. A source without the element leaves toRecord unchanged.
   */
  private void setPrevNextRecids(Document fromRecord, Document toRecord) {
  
    NodeList prevRecidList = fromRecord.getElementsByTagName("prevrecid");
    NodeList nextRecidList = fromRecord.getElementsByTagName("nextrecid");
    
    if (prevRecidList != null && prevRecidList.getLength() > 0) {
      logger.debug("prevrecid: " + prevRecidList.item(0).getTextContent());          
      Node prevRecId = prevRecidList.item(0);
      if (prevRecId != null) {
        if (toRecord.getElementsByTagName("prevrecid").getLength() == 0) {
          logger.debug("prevrecid: Creating node in target document");                              
          // The node belongs to another Document, so it must be imported before appending. DOM
          // rejects foreign nodes with WRONG_DOCUMENT_ERR.
          toRecord.getDocumentElement().appendChild(toRecord.importNode( prevRecId, true));
        }
        else {
          logger.debug("prevrecid: Overwriting node in target document");                              
          toRecord.getElementsByTagName("prevrecid").item(0).setTextContent(prevRecId.getTextContent());
        }
      }
    }
    else {
      logger.debug("no prevrecid in record");
    }
    if (nextRecidList != null && nextRecidList.getLength() > 0) {
      logger.debug("nextrecid: " + nextRecidList.item(0).getTextContent());          
      Node nextRecId = nextRecidList.item(0);
      if (nextRecId != null) {
        if (toRecord.getElementsByTagName("nextrecid").getLength() == 0) {
          logger.debug("nextrecid: Creating node in target document");                              
          toRecord.getDocumentElement().appendChild(toRecord.importNode(nextRecId, true));
        }
        else {
          logger.debug("nextrecid: Overwriting node in target document");                              
          toRecord.getElementsByTagName("nextrecid").item(0).setTextContent(nextRecId.getTextContent());                          
        }
      }
    }
    else {
      logger.debug("no nextrecid in record");
    }
  }
  
   /**
    * Serializes the document as UTF-8 text for logging. Errors are only logged, so the result may
    * be partial or the empty string.
    */
   public String getXmlString(Document dom) {
    String xmlString = "";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    
    try {
      XmlUtils.serialize(dom, out);      
    } 
    catch (TransformerException te){
      logger.error("Tranformer error when transforming Document to String: "+te.getMessage());
    }

    try {
      xmlString = out.toString("UTF-8");
    } 
    catch(UnsupportedEncodingException uee) {
      logger.error("Encoding error when transforming Document to String: "+uee.getMessage());
    }
    return xmlString;   
  }
}
