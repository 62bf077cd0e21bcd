/*
 * An abstract byte transport to a printer: subclasses connect, report whether they are connected,
 * write and read raw bytes, and disconnect.
 */
package com.sunmi.externalprinterlibrary.port;

import android.content.Context;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;

public abstract class BasePort {

    /**
     * Set by each subclass's connect and used to report connection events.
     */
    ConnectCallback callback;

    public abstract boolean isConnected() throws PrinterException;

    public abstract int write2(byte[] src) throws PrinterException;

    public abstract void connect(Context context, ConnectCallback callback) throws PrinterException;

    public abstract void disconnect(Context context) throws PrinterException;

    public abstract int read2(byte[] buffer) throws PrinterException;
}
