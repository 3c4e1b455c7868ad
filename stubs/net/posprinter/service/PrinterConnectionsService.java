// Stand-in for the vendor printer SDK (net.posprinter), which no registry serves: only what the app calls.
package net.posprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import net.posprinter.posprinterface.PrinterBinder;
import net.posprinter.posprinterface.PrinterData;
import net.posprinter.posprinterface.TaskCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service whose binder sends bytes to network printers over TCP.
 */
public class PrinterConnectionsService extends Service {

    private static final int PORT = 9100;
    private static final int CONNECT_TIMEOUT = 5000;

    private final NetPrinterBinder binder = new NetPrinterBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static class NetPrinterBinder extends Binder implements PrinterBinder {
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        private final Map<String, Socket> sockets = new HashMap<>();

        @Override
        public void connectNetPort(String address, TaskCallback callback) {
            worker.execute(() -> {
                close(sockets.remove(address));
                try {
                    int colon = address.lastIndexOf(':');
                    String host = colon < 0 ? address : address.substring(0, colon);
                    int port = colon < 0 ? PORT : Integer.parseInt(address.substring(colon + 1));
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                    sockets.put(address, socket);
                } catch (IOException | RuntimeException e) {
                    callback.OnFailed();
                    return;
                }
                callback.OnSucceed();
            });
        }

        @Override
        public void writeDataByYouself(String address, TaskCallback callback, PrinterData data) {
            worker.execute(() -> {
                Socket socket = sockets.get(address);
                try {
                    if (socket == null) {
                        throw new IOException("not connected: " + address);
                    }
                    OutputStream out = socket.getOutputStream();
                    for (byte[] bytes : data.getData()) {
                        out.write(bytes);
                    }
                    out.flush();
                } catch (IOException e) {
                    close(sockets.remove(address));
                    callback.OnFailed();
                    return;
                }
                callback.OnSucceed();
            });
        }

        @Override
        public void disconnectAll(TaskCallback callback) {
            worker.execute(() -> {
                for (Socket socket : sockets.values()) {
                    close(socket);
                }
                sockets.clear();
                callback.OnSucceed();
            });
        }

        private static void close(Socket socket) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
