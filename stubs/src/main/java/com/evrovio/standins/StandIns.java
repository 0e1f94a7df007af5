/*
 * Starts the stand-in servers that the plugins talk to, each on its fixed localhost port: pazpar2
 * (9004), Torus (9005), CFWS (9006), the image server (9007) and GreenMail as the SMTP server (587), with the mail users that the example
 * configurations name ("*.mail.smtp.user") and those of stubs/data/mail-users.properties (users that
 * a configuration holds only encrypted). Their data lies in stubs/data (system property standins.data).
 */
package com.evrovio.standins;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Session;

public class StandIns {
  public static final File DATA = new File(System.getProperty("standins.data", "stubs/data"));
  public static final File CONFIG = new File(System.getProperty("standins.config", "stubs/src/main/webapp/WEB-INF"));
  private static GreenMail mail;

  public static synchronized void start() throws IOException {
    if (mail != null)
      return;
    ImageServer.start(9007);
    // pazpar2 stand-in (search relay)
    Pazpar2Server.start(9004);
    // Torus stand-in (identity)
    TorusServer.start(9005);
    // CFWS stand-in (ILS)
    CfwsServer.start(9006);
    // GreenMail runs in this JVM and would make the JVM-wide default mail session (port 25) on the first
    // mail it receives; it is made here first, from the system properties.
    Session.getDefaultInstance(System.getProperties());
    mail = new GreenMail(new ServerSetup(587, "localhost", ServerSetup.PROTOCOL_SMTP));
    mail.start();
    for (File file : CONFIG.listFiles((dir, name) -> name.endsWith(".properties"))) {
      Properties properties = new Properties();
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      }
      for (String key : properties.stringPropertyNames())
        if (key.endsWith(".mail.smtp.user")) {
          String user = properties.getProperty(key).trim();
          String password = properties.getProperty(key.replace(".user", ".password"), "").trim();
          mail.setUser(user, user, password);
        }
    }
    Properties users = new Properties();
    try (InputStream in = new FileInputStream(new File(DATA, "mail-users.properties"))) {
      users.load(in);
    }
    for (String user : users.stringPropertyNames())
      mail.setUser(user, user, users.getProperty(user).trim());
  }

  /** The SMTP stand-in, to read the mails it received. */
  public static GreenMail mail() {
    return mail;
  }

  public static void main(String[] args) throws IOException {
    start();
    System.out.println("Stand-in servers started");
  }
}
