/*
 * A transport that binds to an external printer service and talks to it through the
 * IPrinterService binder interface. connect sends an explicit bind intent and reports onFound or
 * onUnfound at once. onConnect arrives later, when the service connection delivers the binder. The
 * port counts as connected while that proxy is held. Remote failures in write2 and read2 become
 * PrinterException.
 */
package com.sunmi.externalprinterlibrary.port;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;
import com.sunmi.extprinterservice.IPrinterService;

public class ServicePort extends BasePort {

    private IPrinterService printerService;

    @Override
    public int write2(byte[] src) throws PrinterException {
        if (printerService == null) {
            throw new PrinterException("port has disconnected!");
        }
        try {
            printerService.write(src);
            return src.length;
        } catch (RemoteException e) {
            throw new PrinterException(e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return printerService != null;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printerService = IPrinterService.Stub.asInterface(service);
            // onServiceConnected runs later than connect, so onFound always comes before
            // onConnect.
            if (callback != null) {
                callback.onConnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            printerService = null;
            if (callback != null) {
                callback.onDisconnect();
            }
        }
    };

    @Override
    public void connect(Context context, final ConnectCallback callback) {
        this.callback = callback;
        Intent intent = new Intent();
        intent.setPackage("com.sunmi.extprinterservice");
        intent.setAction("com.sunmi.extprinterservice.PrinterService");
        // bindService only reports whether binding could start, and the service itself arrives
        // later in onServiceConnected.
        boolean bindSuc = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bindSuc) {
            callback.onUnfound();
        } else {
            callback.onFound();
        }
    }

    @Override
    public void disconnect(Context context) {
        // The callback is cleared before unbinding, so no disconnect notification reaches the
        // caller on this path.
        callback = null;
        context.unbindService(serviceConnection);
        printerService = null;
    }

    @Override
    public int read2(byte[] buffer) throws PrinterException {
        if (printerService == null) {
            throw new PrinterException("port has disconnected!");
        }
        try {
            // The buffer argument is not filled; the value comes only from the service's read().
            return printerService.read();
        } catch (RemoteException e) {
            throw new PrinterException(e.getMessage());
        }
    }
}
