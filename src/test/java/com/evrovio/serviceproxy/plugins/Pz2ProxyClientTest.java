package com.evrovio.serviceproxy.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovio.rest.client.ResourceConnector;
import com.evrovio.serviceproxy.unstable.auth.AuthUtils;
import com.evrovio.standins.WebApp;
import com.evrovio.torus.Records;
import com.evrovio.torus.layer.IdentityTypeLayer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.w3c.dom.Document;

/** The embedded client, made from a request to /ils whose session holds the demo identity. */
public class Pz2ProxyClientTest {

  @SuppressWarnings("unchecked")
  private static <T> T fake(Class<T> type, InvocationHandler handler) {
    // Every interface call goes to the handler; a null return where a primitive is expected throws
    // NullPointerException.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
  }

  @Test
  public void logsInAndSearchesOnIls() throws Exception {
    String ils = WebApp.base() + "/ils/";
    IdentityTypeLayer demo = (IdentityTypeLayer) new ResourceConnector<Records>(
        new URL("http://localhost:9005/torus/identity/records/?query=userName%3D%22demo%22"),
        "com.evrovio.torus.layer:com.evrovio.torus").get().getRecords().get(0).getLayers().get(0);
    HttpSession session = fake(HttpSession.class,
        (p, m, a) -> m.getName().equals("getAttribute") && AuthUtils.AUTHENTICATED_IDENTITY.equals(a[0]) ? demo : null);
    HttpServletRequest request = fake(HttpServletRequest.class,
        (p, m, a) -> m.getName().equals("getSession") ? session : m.getName().equals("getRequestURL") ? new StringBuffer(ils) : null);

    Pz2ProxyClient client = new Pz2ProxyClient(request);
    // the login (the identity's username and password; /ils's ILSPlugin refuses it for want of creds,
    // after the identity is stored) holds on the client's proxy session
    assertTrue(client.sendRequestForXml("command=auth&action=check", 5000).contains("<realm>demo</realm>"));
    Document search = client.sendRequestForDocument("command=search&query=war", 5000);
    assertEquals("OK", search.getDocumentElement().getElementsByTagName("status").item(0).getTextContent());
    // The record request is sent only after aceReadyForRecordRequest reports true.
    assertTrue(client.aceReadyForRecordRequest());
    Document record = client.sendRequestForDocument("command=record&id=title+the+art+of+war+author+sun+tzu", 5000);
    assertEquals(3, record.getElementsByTagName("location").getLength());
  }
}
