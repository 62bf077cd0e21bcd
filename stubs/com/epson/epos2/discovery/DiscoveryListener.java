/*
 * Part of a small working replacement of the Epson ePOS2 SDK, which no registry serves: told of
 * each printer that discovery finds.
 */
package com.epson.epos2.discovery;

public interface DiscoveryListener {
  void onDiscovery(DeviceInfo deviceInfo);
}
