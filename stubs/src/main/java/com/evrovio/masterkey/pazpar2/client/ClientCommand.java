/* Stand-in for the pazpar2 client library: a pazpar2 command, its name and its query string ("command=show&start=0"). */
package com.evrovio.masterkey.pazpar2.client;

public class ClientCommand {
  private final String command;
  private final String queryString;

  public ClientCommand(String command, String queryString) {
    this.command = command;
    this.queryString = queryString;
  }

  public String getCommand() {
    return command;
  }

  public String getQueryString() {
    return queryString;
  }
}
