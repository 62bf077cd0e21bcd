/*
 * Lists the native modules that the React Native host loads for this app (VelreTro, PrinterModule
 * and DataPointCollectorModule), each built on the same context, and gives no view managers.
 */
package com.mirivo.deliveryproviderapp;

import com.VelreTro.VelreTro;
import com.elbetec.DataPointCollectorModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.reactlibrary.PrinterModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules, as the React Native host asks for them.
 */
public class DeliveryProviderPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // The tests and StartExample find each module here by getName, not by its position in the
    // list.
    return Arrays.asList(
        new VelreTro(reactContext),
        new PrinterModule(reactContext),
        new DataPointCollectorModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
