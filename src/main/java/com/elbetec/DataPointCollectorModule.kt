/*
 * Forwards JavaScript's getDeviceData call to DataPointCollectorModuleImpl with the app context,
 * and leaves that object to settle the caller's promise.
 */
package com.elbetec

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * React Native module exposed to JS as "DataPointCollector"; the work is in DataPointCollectorModuleImpl.
 */
class DataPointCollectorModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = DataPointCollectorModuleImpl.NAME

    /**
     * The promise is the only parameter, so JavaScript calls this with no arguments.
     */
    @ReactMethod
    fun getDeviceData(promise: Promise) {
        DataPointCollectorModuleImpl.getDeviceData(reactApplicationContext, promise)
    }
}
