/*
 * A Bluetooth transport for a device found by address. connect looks up the device and socket
 * through BluetoothUtils, keeps the socket's streams and reports onConnect or onUnfound. write2
 * and read2 then pass bytes straight through those streams. disconnect closes the streams and the
 * socket and notifies the callback.
 */
package com.sunmi.externalprinterlibrary.port;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;
import com.sunmi.externalprinterlibrary.utils.BluetoothUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothPort extends BasePort {

    private BluetoothSocket socket;

    private final String address;

    private OutputStream outputStream;

    private InputStream inputStream;

    public BluetoothPort(String address) {
        super();
        this.address = address;
    }

    @Override
    public boolean isConnected() {
        // Connection state depends only on the socket, not on whether its streams were obtained.
        return socket != null && socket.isConnected();
    }

    @Override
    public int write2(byte[] data) throws PrinterException {
        if (!isConnected()) {
            throw new PrinterException("port has disconnected!");
        }
        try {
            outputStream.write(data, 0, data.length);
            // OutputStream.write either writes every byte or throws, so the full length is
            // returned.
            return data.length;
        } catch (IOException e) {
            // Every IOException is reported with this same message, whatever its cause.
            throw new PrinterException("operation time out!");
        }
    }

    @Override
    public void connect(Context context, final ConnectCallback listener) {
        this.callback = listener;
        BluetoothDevice device = BluetoothUtils.getDevice(context, address);
        if (device != null) {
            socket = BluetoothUtils.createSocket(device);
            if (socket != null) {
                try {
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // onConnect is reported once a socket exists, even if getting its streams failed
                // above.
                listener.onConnect();
            } else {
                listener.onUnfound();
            }
        } else {
            listener.onUnfound();
        }
    }

    @Override
    public void disconnect(Context context) {
        if (isConnected()) {
            try {
                outputStream.close();
                inputStream.close();
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (callback != null) {
                    callback.onDisconnect();
                }
            }
        }
        // Cleared even when not connected, so later events reach no caller.
        callback = null;
    }

    @Override
    public int read2(byte[] buffer) throws PrinterException {
        if (!isConnected()) {
            throw new PrinterException("port has disconnected!");
        }
        try {
            // Returns the count read, or -1 at end of stream, as InputStream.read defines.
            return inputStream.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            throw new PrinterException("operation time out!");
        }
    }
}
