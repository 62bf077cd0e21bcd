/*
 * Part of a small working replacement of the Epson ePOS2 SDK, which no registry serves: told, from
 * another thread, of the result of each sendData.
 */
package com.epson.epos2.printer;

public interface ReceiveListener {
  void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
