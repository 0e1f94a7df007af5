/* Stand-in for the service proxy host: the base class of every plugin of a chain. */
package com.evrovio.serviceproxy;

import com.evrovio.masterkey.config.ModuleConfiguration;
import com.evrovio.serviceproxy.exception.ErrorCode;
import com.evrovio.serviceproxy.exception.ServiceException;
import com.evrovio.serviceproxy.exception.StandardServiceException;
import com.evrovio.utils.XmlUtils;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public abstract class AbstractPlugin {
  private ModuleConfiguration config;

  public ModuleConfiguration getConfig() {
    return config;
  }

  public void setConfig(ModuleConfiguration config) {
    this.config = config;
  }

  public abstract void serve(ServiceRequest request, ServiceResponse response, ChainControl chain)
      throws ServiceException, IOException;

  public NodeList getNodeList(Object context, String xpath) throws StandardServiceException {
    try {
      return XmlUtils.getNodeList(context, xpath);
    } catch (XPathExpressionException e) {
      throw new StandardServiceException("Bad XPath expression " + xpath, e, ErrorCode.PLUGIN_ERROR);
    }
  }

  public String getXmlString(Document document) {
    StringWriter writer = new StringWriter();
    try {
      XmlUtils.serialize(document, writer);
    } catch (TransformerException e) {
      return e.getMessage();
    }
    return writer.toString();
  }
}
