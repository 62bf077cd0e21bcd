/*
 * Part of a small working replacement of the Epson ePOS2 SDK, which no registry serves: the result
 * codes that a ReceiveListener hears.
 */
package com.epson.epos2;

public class Epos2CallbackCode {
  public static final int CODE_SUCCESS = 0;
  public static final int CODE_ERR_TIMEOUT = 1;
  public static final int CODE_ERR_DISCONNECT = 2;
}
