/*
 * A React Native module that reads the first row of a content provider and resolves a JavaScript
 * promise with its enrollment flag and device identifiers. getDeviceInfo queries the provider,
 * copies the columns into a WritableMap, closes the cursor, then resolves. The promise is never
 * rejected, so a failure reaches JavaScript as a map rather than an error.
 */
package com.VelreTro;

import android.database.Cursor;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class VelreTro extends ReactContextBaseJavaModule {
    // Content provider exposed by the MDM agent and its column names
    private static final String CONTENT_AUTHORITY = "content://com.mdm.info.provider/mdm_info";
    private static final String IS_ENROLLED = "is_enrolled";
    private static final String IS_MANAGED = "is_managed";
    private static final String IMEI = "imei";
    private static final String SERIAL = "serial";
    private static final String GSM_SERIAL = "gsm_serial";
    private static final String BUILD_SERIAL = "build_serial";

    /**
     * Kept so getDeviceInfo can reach the content resolver.
     */
    ReactApplicationContext reactContext;
    public VelreTro(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void getDeviceInfo(Promise promise) {
        WritableMap data = Arguments.createMap();
        data.putInt("isEnrolled", 0);
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(CONTENT_AUTHORITY);
            cursor = reactContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int isEnrolled = cursor.getInt(cursor.getColumnIndex(IS_ENROLLED));
                data.putInt("isEnrolled", isEnrolled);
                // The other fields are copied only when the flag is exactly 1, so a value of 0 or
                // 2 yields a map holding isEnrolled alone.
                if (isEnrolled == 1) {
                  data.putInt("isManaged", cursor.getInt(cursor.getColumnIndex(IS_MANAGED)));
                  data.putString("imei", cursor.getString(cursor.getColumnIndex(IMEI)));
                  data.putString("serial", cursor.getString(cursor.getColumnIndex(SERIAL)));
                  data.putString("gsmSerial", cursor.getString(cursor.getColumnIndex(GSM_SERIAL)));
                  data.putString("buildSerial", cursor.getString(cursor.getColumnIndex(BUILD_SERIAL)));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // The cursor is still closed when a read fails.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs after both paths, so a read that throws midway still resolves, carrying whatever
        // fields were put before the failure.
        promise.resolve(data);
    }

    @Override
    public String getName() {
        // The name JavaScript uses to find this module among the native modules.
        return "VelreTro";
    }

}
