/*
 * Part of a small working replacement of the Epson ePOS2 SDK, which no registry serves: a printer
 * that discovery found, with the name it reports and the target that connects to it.
 */
package com.epson.epos2.discovery;

public class DeviceInfo {
  private final String deviceName;
  private final String target;

  DeviceInfo(String deviceName, String target) {
    this.deviceName = deviceName;
    this.target = target;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getTarget() {
    return target;
  }
}
