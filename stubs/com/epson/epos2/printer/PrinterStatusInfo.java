/*
 * Part of a small working replacement of the Epson ePOS2 SDK, which no registry serves: whether the
 * printer is connected and online, each Printer.TRUE or Printer.FALSE.
 */
package com.epson.epos2.printer;

/**
 * Holds only connection and online, unlike the SDK's, which also reports paper, cover and more.
 */
public class PrinterStatusInfo {
  private final int connection;
  private final int online;

  PrinterStatusInfo(int connection, int online) {
    this.connection = connection;
    this.online = online;
  }

  public int getConnection() {
    return connection;
  }

  public int getOnline() {
    return online;
  }
}
