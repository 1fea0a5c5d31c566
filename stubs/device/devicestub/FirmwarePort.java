package devicestub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the meter's firmware-update port: the raw TCP port 550 on the meter's address that
 * the app's FirmwareUpdateClient talks to. It is not the meter's firmware and rebuilds none of it.
 *
 * It reads the frames the client writes, [command:1][length:2][payload:length], and answers those
 * whose bytes the client spells out, in the form the client reads back:
 * <ul>
 * <li>0x06 (write a data block at a flash position), 0x02 (write the boot flag), 0x08 (new
 * firmware position) and 0x0E (backup position): an ack of 4 bytes, [command 00 01 25], since the
 * client takes byte 3 == 0x25 as the ack. 0x06 keeps the block in a 2 MiB flash image.</li>
 * <li>0x0B (CRC of start, length): [0B 00 03 25 crcLow crcHigh], the client reading the CRC
 * little-endian from bytes 4-5. The CRC is the one the app computes over its file: big-endian
 * 16-bit words summed, folded twice, complemented.</li>
 * </ul>
 * Any other command is read and left unanswered. The requests the client sends empty (version,
 * backup position read, reset, port change) put no byte on the wire, so nothing arrives here for
 * them and nothing is answered: this stand-in knows no bytes for them.
 */
public final class FirmwarePort {
    public static final int PORT = 550;
    private static final int FLASH_SIZE = 0x200000;

    private final ServerSocket server;
    private final List<Socket> sockets = new ArrayList<>();
    private final List<Integer> commands = new ArrayList<>();
    private final byte[] flash = new byte[FLASH_SIZE];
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

    /** The command bytes of the frames received, in order. */
    public synchronized List<Integer> commands() {
        return new ArrayList<>(commands);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                synchronized (this) {
                    sockets.add(s);
                    connections++;
                }
                Thread t = new Thread(() -> serve(s), "firmware-port-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int command = in.readUnsignedByte();
                int length = in.readUnsignedShort();
                byte[] payload = new byte[length];
                in.readFully(payload);
                synchronized (this) {
                    commands.add(command);
                    bytesReceived += 3 + length;
                }
                byte[] answer = answer(command, payload);
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            // closed by stop()
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private byte[] answer(int command, byte[] p) {
        switch (command) {
            case 0x06: {
                long position = number(p, 0);
                int n = (int) number(p, 4);
                synchronized (this) {
                    System.arraycopy(p, 8, flash, (int) position, n);
                }
                return ack(command);
            }
            case 0x02:
            case 0x08:
            case 0x0E:
                return ack(command);
            case 0x0B: {
                int crc = crc(number(p, 0), number(p, 4));
                return new byte[]{0x0B, 0x00, 0x03, 0x25, (byte) crc, (byte) (crc >> 8)};
            }
            default:
                return null;
        }
    }

    private synchronized int crc(long start, long length) {
        long sum = 0;
        for (long i = 0; i < length / 2; i++) {
            int at = (int) (start + 2 * i);
            sum += ((flash[at] & 0xFF) << 8) | (flash[at + 1] & 0xFF);
        }
        sum = (sum >> 16) + (sum & 0xFFFF);
        return (int) (~((sum >> 16) + (sum & 0xFFFF)) & 0xFFFF);
    }

    private static byte[] ack(int command) {
        return new byte[]{(byte) command, 0x00, 0x01, 0x25};
    }

    private static long number(byte[] b, int at) {
        return ((long) (b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }
}
