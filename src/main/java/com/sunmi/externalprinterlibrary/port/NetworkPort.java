/*
 * A TCP transport for a printer at host and port, 9100 by default. connect checks the target and
 * runs run() on a new thread. run opens a socket with a 2000 ms read timeout, sends a probe and
 * reports onFound then onConnect when exactly one byte comes back. Otherwise it reports onUnfound.
 * write2 and read2 use the socket's streams and turn failures into PrinterException. A separate
 * byte buffer and an enabled flag are kept for callers through their getters and setters.
 */
package com.sunmi.externalprinterlibrary.port;

import android.content.Context;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;
import com.sunmi.externalprinterlibrary.utils.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class NetworkPort extends BasePort implements Runnable {

    private final String host;
    private final int port;
    private Socket socket;
    private byte[] buffer;
    private boolean enabled;

    public NetworkPort(String host) {
        // With no port given, 9100 is used.
        this(host, 9100);
    }

    public NetworkPort(String host, int port) {
        super();
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    public int write2(byte[] src) throws PrinterException {
        if (!isConnected()) {
            throw new PrinterException("port has disconnected!");
        }
        try {
            socket.getOutputStream().write(src);
            return src.length;
        } catch (NetworkOnMainThreadException e) {
            // Android throws NetworkOnMainThreadException for network I/O on the main thread, so
            // callers must use a worker thread.
            throw new PrinterException("Api can't run on MainThread!");
        } catch (IOException e) {
            throw new PrinterException(e.getMessage());
        }
    }

    @Override
    public void connect(Context context, ConnectCallback callback) throws PrinterException {
        this.callback = callback;
        // An empty host or a negative port throws at once; port 0 passes this check.
        if (!TextUtils.isEmpty(host) && this.port >= 0) {
            // The socket is opened on a background thread, and the result arrives only through the
            // callback.
            new Thread(this).start();
        } else {
            throw new PrinterException("printer not specified!");
        }
    }

    @Override
    public void disconnect(Context context) {
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (callback != null) {
                    callback.onDisconnect();
                }
            }
        }
        callback = null;
        // Dropped even when not connected, so the next run() opens a fresh socket.
        socket = null;
    }

    @Override
    public int read2(byte[] buffer) throws PrinterException {
        if (!isConnected()) {
            throw new PrinterException("port has disconnected!");
        }
        try {
            // With the 2000 ms read timeout, a read that waits longer throws
            // SocketTimeoutException, which is an IOException, so it surfaces as a
            // PrinterException with that message.
            return socket.getInputStream().read(buffer);
        } catch (NetworkOnMainThreadException e) {
            throw new PrinterException("Api can't run on MainThread!");
        } catch (IOException e) {
            throw new PrinterException(e.getMessage());
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void clearBuffer() {
        this.buffer = null;
    }

    public void appendBuffer(byte[] append) {
        if (this.buffer == null) {
            // The first appended array is stored as given, and later ones are joined onto it with
            // ByteUtils.concat.
            this.buffer = append;
        } else {
            this.buffer = ByteUtils.concat(this.buffer, append);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    @Override
    public void run() {
        try {
            if (socket == null || socket.isClosed()) {
                // An existing open socket is reused, and a new one is made only when none exists
                // or it is closed.
                socket = new Socket(host, port);
                socket.setSoTimeout(2000);
            }
            if (socket.isConnected()) {
                // Probe the printer and expect a one-byte reply
                OutputStream outputStream = this.socket.getOutputStream();
                byte[] sdp = new byte[]{29, '(', 'T', 1, 0, 1};
                outputStream.write(sdp);

                InputStream inputStream = this.socket.getInputStream();
                byte[] bytes = new byte[16];
                // A reply of zero bytes or more than one byte, or -1 at end of stream, counts as
                // not found.
                if (inputStream.read(bytes) == 1) {
                    if (callback != null) {
                        callback.onFound();
                        callback.onConnect();
                    }
                } else {
                    if (callback != null)
                        callback.onUnfound();
                }
            }
        } catch (IOException e) {
            // Connection failures and a reply that takes longer than 2000 ms both end here as
            // onUnfound.
            if (callback != null)
                callback.onUnfound();
        }
    }
}
