/*
 * Stand-in for the meter's firmware-update port: the raw TCP port 550 on the meter's address that
 * the app's FirmwareUpdateClient talks to. It is not the meter's firmware and rebuilds none of it.
 *
 * It accepts the client's connections and counts them and the bytes that arrive, and answers
 * nothing: the client's first request, the version request, is empty in the app's code, so no byte
 * reaches this port and the client waits there (README, "Firmware update: where it stops").
 */
package devicestub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class FirmwarePort {
    public static final int PORT = 550;

    private final ServerSocket server;
    private final List<Socket> sockets = new ArrayList<>();
    private int connections;
    private long bytesReceived;

    private FirmwarePort(ServerSocket server) {
        this.server = server;
    }

    /** Listens on ip:550 (the meter's address; loopback in tests) until stop(). */
    public static FirmwarePort start(String ip) {
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getByName(ip), PORT));
            final FirmwarePort port = new FirmwarePort(s);
            Thread t = new Thread(port::acceptLoop, "firmware-port-" + ip);
            t.setDaemon(true);
            t.start();
            return port;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on " + ip + ":" + PORT, e);
        }
    }

    /** Closes the port and every open connection, so a client blocked in read gets end of stream. */
    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public synchronized int connections() {
        return connections;
    }

    public synchronized long bytesReceived() {
        return bytesReceived;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                synchronized (this) {
                    sockets.add(s);
                    connections++;
                }
                Thread t = new Thread(() -> count(s), "firmware-port-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void count(Socket s) {
        try (InputStream in = s.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (this) {
                    bytesReceived += n;
                }
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }
}
