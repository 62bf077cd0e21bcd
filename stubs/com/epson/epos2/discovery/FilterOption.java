/*
 * Part of a small working replacement of the Epson ePOS2 SDK, which no registry serves: what a
 * discovery looks for. This replacement finds printers on TCP only, so it keeps the values unread.
 */
package com.epson.epos2.discovery;

public class FilterOption {
  private int portType;
  private int deviceType;
  private int deviceModel;

  public void setPortType(int portType) {
    this.portType = portType;
  }

  public void setDeviceType(int deviceType) {
    this.deviceType = deviceType;
  }

  public void setDeviceModel(int deviceModel) {
    this.deviceModel = deviceModel;
  }
}
