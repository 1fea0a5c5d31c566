/*
 * Talks to a module over a TCP socket to run firmware-update commands. Either connect method opens
 * the socket, on port 550 or port 80, and caches its streams in fields. Every command method then
 * writes one binary frame and makes a single read for the reply. Frames assembled byte by byte
 * start with a command byte and two big-endian bytes; in the fixed-size commands those two bytes
 * hold the payload length, as in 0x00 0x04 before a four-byte position. numberToTwoBytes and
 * numberToFourBytes pack the numbers, assertValidSocketResponse checks the flag and external-write
 * replies, and disconnect closes the socket.
 */
package com.valrolia.mirubee;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * This class encapsulates methods to communicate with the module via socket.
 */
public class FirmwareUpdateClient {

    private static final String TAG = "FirmwareUpdateClient";
    /**
     * Bounds only the TCP connect in both connect methods. No read timeout is set on the socket in
     * this class, so each read blocks until the module sends data or the connection closes.
     */
    private static final int WIBEEE_CONNECTION_TIMEOUT_MS = 5000;
    private static final int DEFAULT_UPDATE_PORT = 550;
    private static final int AUX_UPDATE_PORT = 80;
    /**
     * Indexed by a nibble value from 0 to 15 to get its uppercase hex digit in
     * byteArrayToHexString.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    private static final byte[] CHANGE_PORT_COMMAND_INIT = new byte[]{
    };

    private static final byte[] CHANGE_PORT_COMMAND_FINAL = new byte[]{
    };


    /**
     * Shared by every command method. Either connect method sets these fields, and the commands
     * use them without null checks, so calling a command before connecting throws
     * NullPointerException. Replies are matched to requests only by call order: one write, then
     * one read.
     */
    private Socket socket;
    private OutputStream socketOutputStream;
    private InputStream socketInputStream;

    public void connect(String ip) throws IOException {
        Log.d(TAG, "connect");
        Log.d(TAG, "connect: address: " + ip + " port: " + DEFAULT_UPDATE_PORT);
        // Resolves a hostname or a literal IP. The name lookup happens before socket.connect, so
        // the 5000 ms connect timeout does not cover it.
        InetAddress address = InetAddress.getByName(ip);
        InetSocketAddress socketAddress = new InetSocketAddress(address, DEFAULT_UPDATE_PORT);

        // The field is assigned before connecting. If connect throws, socket holds an unconnected
        // socket and isConnected returns false.
        socket = new Socket();
        socket.connect(socketAddress, WIBEEE_CONNECTION_TIMEOUT_MS);

        socketOutputStream = socket.getOutputStream();
        socketInputStream = socket.getInputStream();

        Log.d(TAG, "connect: connection opened");
    }


    /**
     * Same as connect except that it uses port 80. Both methods overwrite the socket and stream
     * fields, so the command methods always use the most recent connection.
     */
    public void connectNewModule(String ip) throws IOException {
        Log.d(TAG, "connect");
        Log.d(TAG, "connect: address: " + ip + " port: " + AUX_UPDATE_PORT);
        InetAddress address = InetAddress.getByName(ip);
        InetSocketAddress socketAddress = new InetSocketAddress(address, AUX_UPDATE_PORT);

        socket = new Socket();
        socket.connect(socketAddress, WIBEEE_CONNECTION_TIMEOUT_MS);

        socketOutputStream = socket.getOutputStream();
        socketInputStream = socket.getInputStream();

        Log.d(TAG, "connect: connection opened");
    }

    /**
     * Sends the first command of the port change sequence.
     */
    public void sendCommandChangePort() throws IOException {
        Log.d(TAG, "ChangePort");

        socketOutputStream.write(CHANGE_PORT_COMMAND_INIT);

        // A single read returns whatever has arrived, up to 10 bytes. The reply is only logged,
        // not validated, and the whole 10-byte buffer is printed, including slots the read did not
        // fill.
        byte[] socketInputStreamBuffer = new byte[10];
        int readBytes = socketInputStream.read(socketInputStreamBuffer);

        if (readBytes > 0) {
            Log.d(TAG, "ChangePort INIT. Response: " + byteArrayToHexString(socketInputStreamBuffer));
        }
    }

    /**
     * Sends the final command of the port change sequence.
     */
    public void sendCommandChangePortFinally() throws IOException {
        Log.d(TAG, "ChangePort");

        socketOutputStream.write(CHANGE_PORT_COMMAND_FINAL);

        byte[] socketInputStreamBuffer = new byte[10];
        int readBytes = socketInputStream.read(socketInputStreamBuffer);

        if (readBytes > 0) {
            Log.d(TAG, "ChangePort FINAL. Response: " + byteArrayToHexString(socketInputStreamBuffer));
        }
    }

    public boolean isConnected() {
        // Returns false before the first connect and after a connect attempt that threw.
        return socket != null ? socket.isConnected() : false;
    }

    public String checkVersion() throws Exception {
        Log.d(TAG, "checkVersion: Retrieving device version");

        byte[] command = new byte[]{};
        socketOutputStream.write(command);

        byte[] socketInputStreamBuffer = new byte[100];
        socketInputStream.read(socketInputStreamBuffer);
        StringBuilder stringBuilder = new StringBuilder();
        // The version is the seven characters at reply offsets 3 through 9, each byte cast to a
        // char. The read count is ignored, so any of those offsets this single read did not fill
        // stay 0 and become NUL characters.
        for (int i = 3; i < 10; i++) {
            stringBuilder.append((char) socketInputStreamBuffer[i]);
        }

        Log.d(TAG, "checkVersion: current version: " + stringBuilder.toString());
        return stringBuilder.toString();
    }

    public long readBackupPosition() throws Exception {
        byte[] command = new byte[]{};
        socketOutputStream.write(command);

        byte[] socketInputStreamBuffer = new byte[10];
        int readBytes = socketInputStream.read(socketInputStreamBuffer);

        if (readBytes > 0) {
            Log.d(TAG, "readBackupPosition.Recibido: " + byteArrayToHexString(socketInputStreamBuffer));
        }

        // Big-endian position in bytes 4..7, read as unsigned bytes
        long b4 = socketInputStreamBuffer[4] & 0xFF;
        long b5 = socketInputStreamBuffer[5] & 0xFF;
        long b6 = socketInputStreamBuffer[6] & 0xFF;
        long b7 = socketInputStreamBuffer[7] & 0xFF;
        // Example: bytes 4..7 = 00 01 02 03 give 65536 + 2*256 + 3 = 66051. Masking keeps a byte
        // such as 0xFF at 255 instead of -1. This is the inverse of numberToFourBytes.
        return b7 + (b6 << 8) + (b5 << 16) + (b4 << 24);
    }

    public void reset() throws Exception {
        Log.d(TAG, "reset: Resetting device");
        byte[] command = new byte[]{};
        // Sends the frame and returns without reading any reply.
        socketOutputStream.write(command);
    }

    public void writeFlagEnabled() throws Exception {
        Log.d(TAG, "writeFlagEnabled: Changing Write Flag Boot to disabled");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The frame is command 0x02, length 0x00 0x01, then a one-byte payload. writeFlagDisabled
        // sends the same frame with a different payload byte.
        bytes.write(0x02);
        bytes.write(0x00);
        bytes.write(0x01);
        bytes.write(0x87);
        final byte[] command = bytes.toByteArray();

        socketOutputStream.write(command);

        // The reply is read into four bytes. The check runs only when the read returns at least
        // one byte, so end of stream (-1) returns without an error.
        byte[] socketInputStreamBuffer = new byte[4];
        int readBytes = socketInputStream.read(socketInputStreamBuffer);
        if (readBytes > 0) {
            assertValidSocketResponse(socketInputStreamBuffer);
        }
    }

    public void writeFlagDisabled() throws Exception {
        Log.d(TAG, "writeFlagDisabled: Changing Write Flag Boot to disabled");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(0x02);
        bytes.write(0x00);
        bytes.write(0x01);
        bytes.write(0x65);
        final byte[] command = bytes.toByteArray();

        socketOutputStream.write(command);

        byte[] socketInputStreamBuffer = new byte[4];
        int readBytes = socketInputStream.read(socketInputStreamBuffer);
        if (readBytes > 0) {
            assertValidSocketResponse(socketInputStreamBuffer);
        }
    }

    public void writeExternal(int numberOfBytes, long writePosition, byte[] blockLength, byte[] block) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Command byte 0x06, then numberOfBytes in two big-endian bytes (only its low 16 bits
        // survive), then the write position in four bytes. blockLength and block follow, copied
        // unchanged.
        bytes.write(0x06);
        bytes.write(numberToTwoBytes(numberOfBytes));
        bytes.write(numberToFourBytes(writePosition));
        bytes.write(blockLength);
        bytes.write(block);
        final byte[] command = bytes.toByteArray();
        socketOutputStream.write(command);

        byte[] socketInputStreamBuffer = new byte[4];
        int readBytes = socketInputStream.read(socketInputStreamBuffer);
        if (readBytes > 0) {
            assertValidSocketResponse(socketInputStreamBuffer);
        }
    }

    /**
     * @param bytes Received byte array on a socket
     * @throws Exception if byte array is not a valid commad
     */
    private void assertValidSocketResponse(byte[] bytes) throws Exception {
        // Callers pass a fresh 4-byte buffer, so this length test passes for them. A short read
        // that fills fewer than four bytes leaves index 3 at 0, which then fails the 0x25 test
        // below.
        if (bytes == null || bytes.length < 4) {
            throw new Exception("Received frame not valid: " + byteArrayToHexString(bytes));
        }

        Log.d(TAG, "assertValidSocketResponse.Recibido: " + byteArrayToHexString(bytes));
        byte responseDirection = bytes[3];

        Log.d(TAG, "assertValidSocketResponse: confirmation " + responseDirection);
        if (responseDirection != 0x25) {
            throw new Exception("Received frame not valid: " + byteArrayToHexString(bytes));
        }
    }

    public void writeNewFWPosition(long startPositionFirmware) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The frame is 08 00 04 followed by the start position. For example, position 66051 is
        // sent as 08 00 04 00 01 02 03.
        bytes.write(0x08);
        bytes.write(0x00);
        bytes.write(0x04);
        bytes.write(numberToFourBytes(startPositionFirmware));
        final byte[] command = bytes.toByteArray();

        Log.d(TAG, "writeNewFWPosition.send: " + byteArrayToHexString(bytes.toByteArray()));

        socketOutputStream.write(command);

        byte[] socketInputStreamBuffer = new byte[10];
        int readBytes = socketInputStream.read(socketInputStreamBuffer);

        if (readBytes > 0) {
            Log.d(TAG, "writeNewFWPosition.Recibido: " + byteArrayToHexString(socketInputStreamBuffer));
        }
    }

    public int cRCexternal(long startPositionFirmware, long endPositionFirmware) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The frame is 0B 00 08 with an eight-byte payload: the start position, then the end
        // position, each big-endian.
        bytes.write(0x0B);
        bytes.write(0x00);
        bytes.write(0x08);
        bytes.write(numberToFourBytes(startPositionFirmware));
        bytes.write(numberToFourBytes(endPositionFirmware));
        final byte[] command = bytes.toByteArray();

        socketOutputStream.write(command);

        byte[] socketInputStreamBuffer = new byte[6];
        int readBytes = socketInputStream.read(socketInputStreamBuffer);

        if (readBytes > 0) {
            Log.d(TAG, "cRCexternal.Recibido: " + byteArrayToHexString(socketInputStreamBuffer));
        }

        // The 16-bit result is little-endian, unlike the big-endian numbers sent. Byte 4 is the
        // low half and byte 5 the high half, so 34 12 gives 0x1234 = 4660. Bytes the read did not
        // fill count as 0.
        return (socketInputStreamBuffer[5] & 0xFF) << 8
                | (socketInputStreamBuffer[4] & 0xFF);
    }

    public void writeBackupPosition(long position) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Same layout as writeNewFWPosition, but with command 0x0E. The 6-byte reply is only
        // logged.
        bytes.write(0x0E);
        bytes.write(0x00);
        bytes.write(0x04);
        bytes.write(numberToFourBytes(position));
        final byte[] command = bytes.toByteArray();
        socketOutputStream.write(command);

        byte[] socketInputStreamBuffer = new byte[6];
        int readBytes = socketInputStream.read(socketInputStreamBuffer);

        if (readBytes > 0) {
            Log.d(TAG, "writeBackupPosition.Recibido: " + byteArrayToHexString(socketInputStreamBuffer));
        }
    }

    public void writeBackupPosition2(long position) throws Exception {
        Log.d(TAG, "writeBackupPosition: Writing new backup position: " + position);

        // The frame sent is always the full 7-byte backing array. putInt writes the position after
        // the header in ByteBuffer's default big-endian order, and the int cast keeps only its low
        // 32 bits.
        ByteBuffer bb = ByteBuffer.allocate(7);
        bb.put(new byte[]{
        });
        bb.putInt((int) position);
        final byte[] command = bb.array();

        socketOutputStream.write(command);

        byte[] socketInputStreamBuffer = new byte[10];
        int readBytes = socketInputStream.read(socketInputStreamBuffer);

        if (readBytes > 0) {
            Log.d(TAG, "writeBackupPosition.Recibido: " + byteArrayToHexString(socketInputStreamBuffer));
        }
    }

    private static String byteArrayToHexString(byte[] bytes) {
        // Four characters per byte: a backslash, an x and two hex digits. 0x1F becomes \x1F, so a
        // 10-byte buffer yields 40 characters.
        char[] hexChars = new char[bytes.length * 4];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 4] = '\\';
            hexChars[j * 4 + 1] = 'x';
            hexChars[j * 4 + 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 4 + 3] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    private byte[] numberToTwoBytes(long number) {
        // Big-endian low 16 bits of number. 300 becomes 01 2C, while 70000 (0x11170) loses its top
        // bits and becomes 11 70.
        byte byte1 = (byte) (number >> 8);
        byte byte2 = (byte) (number);

        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.put(byte1);
        bb.put(byte2);

        return bb.array();
    }

    public long twoBytesToNumber(byte[] byteArray) {
        // debe tener dos bytes, si no esta mal
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        // Six zero bytes plus the input fill the 8-byte buffer only when byteArray has at most two
        // bytes. A longer array makes the put below throw BufferOverflowException.
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put(byteArray);
        ((Buffer) buffer).flip();

        // The result uses byteArray[0] as the high byte and byteArray[1] as the low byte, so 01 2C
        // gives 300. An array shorter than two bytes throws ArrayIndexOutOfBoundsException.
        int b1 = byteArray[0] & 0xFF;

        int b11 = byteArray[1] & 0xFF;
        return b11 | b1 << 8;
    }

    public byte[] numberToFourBytes(long number) {
        // Big-endian low 32 bits of number: 66051 gives 00 01 02 03. Higher bits are dropped, so
        // values above 0xFFFFFFFF wrap.
        byte byte1 = (byte) (number >> 24);
        byte byte2 = (byte) (number >> 16);
        byte byte3 = (byte) (number >> 8);
        byte byte4 = (byte) (number);

        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.put(byte1);
        bb.put(byte2);
        bb.put(byte3);
        bb.put(byte4);

        return bb.array();
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");

        // Closing is skipped when no connect was attempted or the socket is already closed, so
        // repeated calls do nothing. Close errors are logged, not thrown, and the stream fields
        // keep referring to the closed streams.
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close: Error closing socket", e);
            }
        }
    }

}
