/*
 * Talks to a server that exposes USB devices over a TCP socket, using length-prefixed frames that
 * carry PTP-style command and response packets. Before a device is selected, the server's welcome
 * packet is read first. The caller can then list the server's USB devices (command 1 is open,
 * command 2 is list). Opening a device by vendor and product id marks the communicator initialized
 * and tells the listener. Each request is framed in a shared 4096-byte send buffer. Each reply is
 * read as an outer total length followed by up to two inner packets, which are handed to the
 * command. Socket failures are reported through the listener's closed callback.
 */
package com.telnonex.dashboard.lib.ptp.communicator;

import android.util.Log;

import com.telnonex.dashboard.lib.ptp.PtpBuffer;
import com.telnonex.dashboard.lib.ptp.PtpSession;
import com.telnonex.dashboard.lib.ptp.command.PtpCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * The fields mSession and mIsInitialized used below come from PtpCommunicatorBase; mIsInitialized
 * and mIsUsbDeviceSelected together decide whether the welcome handshake still has to run.
 */
public class PtpNetworkCommunicatorNew extends PtpCommunicatorBase {
    private final static String TAG = PtpNetworkCommunicatorNew.class.getSimpleName();

    private Socket mSocket;
    private PtpNetworkCommunicator.PtpNetCommunicatorListener mNetCommunicatorListener = null;
    /**
     * Scratch buffer for reading replies; it is re-wrapped around a new array for every length
     * header and packet, so it holds no data between calls.
     */
    private PtpBuffer mBuffer = new PtpBuffer();
    private int mVendorId = 0;
    private int mProductId = 0;
    /**
     * Filled only by readDeviceList and returned as is by getUsbDeviceList.
     */
    private ArrayList<OpenWrtUsbDeviceItem> mUsbItems = new ArrayList<OpenWrtUsbDeviceItem>();
    private boolean mIsUsbDeviceSelected = false;
    /**
     * Reused for every outgoing request, so a framed request must fit in 4096 bytes, the same
     * figure getWriteEpMaxPacketSize reports.
     */
    private PtpBuffer mSendBuffer = new PtpBuffer(new byte[4096]);

    public PtpNetworkCommunicatorNew(Socket client, PtpSession ptpSession) {
        mSession = ptpSession;
        mSocket = client;

        try {
            // Any read blocked for more than 5 seconds throws SocketTimeoutException, an
            // IOException that readSocketPacket catches and reports as a closed connection.
            mSocket.setSoTimeout(5000);
        } catch (SocketException e) {
            // If the timeout cannot be set, construction still finishes and reads use the socket's
            // default timeout.
            e.printStackTrace();
        }
    }

    public void setPtpNetCommunicatorListener(PtpNetworkCommunicator.PtpNetCommunicatorListener listener) {
        mNetCommunicatorListener = listener;
    }

    public boolean getIsUsbDeviceSelected() {
        return mIsUsbDeviceSelected;
    }

    public ArrayList<OpenWrtUsbDeviceItem> getUsbDeviceList() {
        return mUsbItems;
    }

    @Override
    protected void doStartCommunicator() {
        // Once connectToDevice has set both flags, starting again skips the welcome read, because
        // the server sent it only once.
        if (!mIsInitialized && !mIsUsbDeviceSelected) {
            readWelcomeMessage();
        }
    }

    public void cancelCommunicatorConnection() {
        // Only reports closure while the handshake is still pending; the socket itself is closed
        // only by doCloseCommunicator.
        if (!mIsInitialized && !mIsUsbDeviceSelected) {
            Log.d(TAG, "cancelCommunicatorConnection");
            if (mNetCommunicatorListener != null) {
                mNetCommunicatorListener.onPtpNetCommunicatorClosed(this);
            }
        }
    }

    public void connectToDevice(OpenWrtUsbDeviceItem deviceItem) {
        if (deviceItem != null) {
            // A null item is ignored without notifying the listener.
            connectToDevice(deviceItem.getVendorId(), deviceItem.getProductId());
        }
    }

    public void connectToDevice(int vendorId, int productId) {
        // Once a device is open, later calls do nothing, so only one device is opened per
        // connection.
        if (!mIsUsbDeviceSelected) {
            // command 1: open the USB device on the server
            PtpCommand cmd = new PtpCommand(1).addParam(vendorId).addParam(productId);
            if (sendAndReceiveCommand(cmd, 1)) {
                if (cmd.hasResponse() && cmd.isResponseOk()) {
                    // With a zero vendor or product id, the server picks the device and sends its
                    // ids back as two U16 values in the data phase. For example, a request of (0,
                    // 0) stores whatever ids the reply holds. Otherwise the requested ids are
                    // kept.
                    if (vendorId == 0 || productId == 0) {
                        if (cmd.incomingData() != null) {
                            cmd.incomingData().dumpPtpData(TAG, cmd.incomingData().length());
                            cmd.incomingData().parse();
                            mVendorId = cmd.incomingData().nextU16();
                            mProductId = cmd.incomingData().nextU16();
                            Log.d(TAG, "vendorId: " + mVendorId + " productId: " + mProductId);
                        }
                    } else {
                        mVendorId = vendorId;
                        mProductId = productId;
                    }

                    // In the zero-id branch, a reply with no data still selects the device, and
                    // mVendorId and mProductId keep their earlier values, which are 0 on a fresh
                    // instance.
                    mIsUsbDeviceSelected = true;
                    mIsInitialized = true;

                    if (mNetCommunicatorListener != null) {
                        mNetCommunicatorListener.onPtpNetCommunicatorInitialized();
                    }
                } else {
                    // An answer that is not OK ends the connection. If sending or reading failed,
                    // nothing is reported here, although readSocketPacket or sendBuffer may
                    // already have reported closure.
                    if (mNetCommunicatorListener != null) {
                        mNetCommunicatorListener.onPtpNetCommunicatorClosed(this);
                    }
                }
            }
        }
    }

    public void readOpenwrtDeviceList(ArrayList<OpenWrtUsbDeviceItem> items) {
        // The welcome packet is read here as well, so this expects a fresh connection whose
        // welcome was not already consumed by doStartCommunicator.
        if (readWelcomeMessage()) {
            readWrtDeviceList(items);
        }
    }

    private void readWrtDeviceList(ArrayList<OpenWrtUsbDeviceItem> items) {
        // command 2: get the USB device list from the server
        PtpCommand cmd = new PtpCommand(2);
        if (sendAndReceiveCommand(cmd, 1)) {
            if (cmd.hasResponse() && cmd.isResponseOk()) {
                PtpBuffer buf = cmd.incomingData();
                if (buf != null) {
                    buf.parse();
                    // Reply layout: a U16 count, then for each device a U16 vendor id, a U16
                    // product id and two null-terminated names of at most 255 bytes each. Items
                    // are appended to the caller's list, which is not cleared, and each is tagged
                    // with the socket's peer address.
                    int count = buf.nextU16();
                    for (int i = 0; i < count; i++) {
                        int vendorId = buf.nextU16();
                        int productId = buf.nextU16();
                        String vendorName = buf.nextStringNullTerminated(255);
                        String productName = buf.nextStringNullTerminated(255);

                        Log.d(TAG, "vendor: " + vendorId + " product: " + productId + " vName: " + vendorName + " pNameL " + productName);
                        Log.d(TAG, "ip: " + mSocket.getInetAddress().getHostAddress());
                        items.add(new OpenWrtUsbDeviceItem(vendorId, productId, vendorName, productName, mSocket.getInetAddress().getHostAddress()));
                    }
                }
            }
        }
    }


    /**
     * Reads a fixed-width device list. Each record is a skipped U32, a U16 vendor id, a U16
     * product id and two 255-byte name fields, so each record is 518 bytes.
     */
    private void readDeviceList() {
        byte[] buf = new byte[4];
        PtpBuffer ptpBuf = new PtpBuffer(buf);
        try {
            InputStream is = mSocket.getInputStream();
            int readBytes;

            // A single read is used here rather than readSocketPacket, so the body is parsed only
            // when one read returns all of it; a shorter read leaves mUsbItems unchanged.
            readBytes = is.read(buf, 0, 4);

            if (readBytes != -1) {
                int pSize = ptpBuf.getU32(0, false);
                // The length counts its own 4 header bytes, so a value below 4 would give a
                // negative body size.
                if (pSize < 4) {
                    Log.e(TAG, "Invalid device list packet size: " + pSize);
                    return;
                }
                buf = new byte[pSize - 4];
                readBytes = is.read(buf, 0, pSize - 4);
                if (readBytes == pSize - 4) {
                    ptpBuf.wrap(buf);
                    while (ptpBuf.offset() < pSize - 4) {
                        ptpBuf.nextU32();
                        int vendorId = ptpBuf.nextU16();
                        int productId = ptpBuf.nextU16();

                        // The end of the name field is computed before reading, so each name
                        // always takes 255 bytes, wherever its terminator falls.
                        int offset = ptpBuf.offset() + 255;
                        String vendorName = ptpBuf.nextStringNullTerminated(255);

                        ptpBuf.setOffset(offset);
                        String productName = ptpBuf.nextStringNullTerminated(255);
                        ptpBuf.setOffset(offset + 255);

                        mUsbItems.add(new OpenWrtUsbDeviceItem(vendorId, productId, vendorName, productName));
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean readWelcomeMessage() {
        boolean result = false;

        Log.d(TAG, "readWelcomeMessage");
        try {
            InputStream iStream = mSocket.getInputStream();
            result = readServerWelcomeMessage(iStream);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The welcome payload is a U16 major version, a U16 minor version and a null-terminated text
     * of at most 256 bytes. Any well-framed packet counts as success, and the versions are only
     * logged.
     */
    private boolean readServerWelcomeMessage(InputStream iStream) {
        boolean result = false;

        Log.d(TAG, "readServerWelcomeMessage");

        PtpBuffer buf = readWrtPacket(iStream);
        if (buf != null) {
            buf.setOffset(0);
            int major = buf.nextU16();
            int minor = buf.nextU16();
            String msg = buf.nextStringNullTerminated(256);

            Log.d(TAG, "Msg: " + msg + " major: " + major + " minor: " + minor);
            result = true;

        }

        return result;
    }

    /**
     * Reads one frame: a 4-byte length that includes itself, then length minus 4 payload bytes.
     * For example, a length of 12 reads 8 payload bytes. A length of exactly 4 asks
     * readSocketPacket for 0 bytes, which fails, so null is returned. The same PtpBuffer first
     * wraps the header and then the payload.
     */
    private PtpBuffer readWrtPacket(InputStream iStream) {
        Log.d(TAG, "readWrtPacket");

        byte[] lenBuf = new byte[4];
        PtpBuffer buf = new PtpBuffer();

        if (readSocketPacket(iStream, lenBuf, 0, 4)) {
            buf.wrap(lenBuf);
            int totalPacketSize = buf.getU32(0, false);
            Log.d(TAG, "total packet size: " + totalPacketSize);

            if (totalPacketSize < 4) {
                Log.e(TAG, "Invalid total packet size: " + totalPacketSize);
                return null;
            }

            byte[] data = new byte[totalPacketSize - 4];
            if (readSocketPacket(iStream, data, 0, totalPacketSize - 4)) {
                buf.wrap(data);
                return buf;
            }
        }

        return null;
    }


    /**
     * Loops because InputStream.read may return fewer bytes than asked. For example, length 4 read
     * as 3 bytes and then 1 moves readOffset to 3 and then 4, and returns true. It returns true
     * only once every byte has arrived. With length 0 the first read returns 0, so the result is
     * false.
     */
    private boolean readSocketPacket(InputStream iStream, byte[] buffer, int offset, int length) {
        int readBytes = 0;
        boolean result = false;
        int readOffset = offset;
        int readLength = length;

        try {
            do {
                readBytes = iStream.read(buffer, readOffset, readLength);
                // End of stream means the server closed the connection, so the listener is told; a
                // zero-byte read only stops the loop.
                if (readBytes == -1) {
                    Log.e(TAG, "Error reading total packet size");
                    if (mNetCommunicatorListener != null) {
                        mNetCommunicatorListener.onPtpNetCommunicatorClosed(this);
                    }
                    break;
                } else {
                    if (readBytes <= 0) {
                        Log.e(TAG, "Error reading total packet size, readByes==0");
                        break;
                    } else {
                        readOffset += readBytes;
                        readLength -= readBytes;
                        if (readLength <= 0) {
                            result = true;
                            break;
                        }
                    }
                }

            } while (readLength > 0);

        } catch (IOException e) {
            Log.e(TAG, "readSocketPacket exception: " + e.getMessage());
            if (mNetCommunicatorListener != null) {
                mNetCommunicatorListener.onPtpNetCommunicatorClosed(this);
            }
        }

        return result;
    }

    /**
     * A reply is an outer U32 total length, then at most two inner packets. Each inner packet
     * starts with its own U32 length, which counts those 4 bytes and must be at least 12. After
     * each packet, cmd.newNetworkPacket decides whether the exchange is complete. If the second
     * packet does not complete it, the result stays false.
     */
    private boolean readPacketFromSocket(PtpCommand cmd, int transactionId) {
        boolean result = false;

        int packetSize = 0;
        int packetSize1 = 0;
        int packetSize2 = 0;

        byte[] lenBuf = new byte[4];

        try {

            InputStream is = mSocket.getInputStream();
            if (readSocketPacket(is, lenBuf, 0, 4)) {
                mBuffer.wrap(lenBuf);
                int totalPacketSize = mBuffer.getU32(0, false);

                int counter=0;
                do {
                    counter++;

                    if (readSocketPacket(is, lenBuf, 0, 4)) {
                        mBuffer.wrap(lenBuf);
                        packetSize = mBuffer.getU32(0, false);
                        if (counter == 1) {
                            packetSize1 = packetSize;
                        } else {
                            packetSize2 = packetSize;
                        }

                        // No inner packet may claim more bytes than the outer total.
                        if (packetSize > totalPacketSize) {
                            Log.e(TAG, String.format("Packet size bigger then total packet size %d  %d %d  counter: %d", totalPacketSize, packetSize1, packetSize2, counter));
                            break;
                        } else if (packetSize < 12) {
                            Log.e(TAG, String.format("Invalid packet size %d %d %d  counter: %d", totalPacketSize, packetSize1, packetSize2, counter));
                            break;
                        } else {
                            // A fresh array per packet, because the command receives the array
                            // itself.
                            byte[] incomingPacket = new byte[packetSize];
                            mBuffer.wrap(incomingPacket);
                            // Writes the already-consumed length back into the first 4 bytes, so
                            // the command sees the whole packet, header included.
                            mBuffer.put32(packetSize);

                            int offset = 4;

                            if (readSocketPacket(is, incomingPacket, offset, packetSize - offset)) {
                                if (cmd.newNetworkPacket(incomingPacket, packetSize)) {
                                    result = true;
                                    break;
                                }
                            } else {
                                Log.e(TAG, String.format("Error reading PTP packet offset: %d  length: %d", offset, packetSize - offset));
                                break;
                            }

                        }
                    } else {
                        Log.e(TAG, "Error reading PTP packet size");
                        break;
                    }

                } while (counter < 2);

            } else {
                Log.e(TAG, "Error reading total packet size");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Nothing is read when sending fails, so a failed send never consumes a reply meant for
     * another request.
     */
    private boolean sendAndReceiveCommand(PtpCommand cmd, int transactionId) {
        boolean result = false;

        if (sendCommand(cmd, transactionId)) {
            result = readPacketFromSocket(cmd, transactionId);
        }

        return result;
    }

    private boolean sendCommand(PtpCommand cmd, int transactionId) {
        return doSendPtpCommand(cmd, transactionId);
    }


    /**
     * Appends a packet at the buffer's current offset, then overwrites bytes 8 to 11 of that
     * packet with transactionId. It leaves the offset at the packet's end so the next packet
     * follows directly.
     */
    private void addByteArrayWithTransactionId(PtpBuffer buf, byte[] data, int transactionId) {
        int offsetStart = buf.offset();
        System.arraycopy(data, 0, buf.data(), offsetStart, data.length);

        buf.putArray(data);

        int offsetEnd = offsetStart + data.length;

        buf.setOffset(offsetStart + 8);
        buf.put32(transactionId);

        buf.setOffset(offsetEnd);
    }

    private boolean doSendPtpCommand(PtpCommand cmd, int transactionId) {
        boolean result = false;

        if (cmd != null) {
            // The outer frame length is the command packet length plus the data packet length plus
            // 4 for the length field itself. For example, a 12-byte command with no data gives 16.
            int len = cmd.getCommandPacketLength() + cmd.getDataPacketLength();

            // A command that reports zero length is not sent, and false is returned.
            if (len > 0) {
                len += 4;

                mSendBuffer.setOffset(0);
                mSendBuffer.put32(len);

                addByteArrayWithTransactionId(mSendBuffer, cmd.getCommandPacket(transactionId), transactionId);

                if (cmd.getHasSendData()) {
                    addByteArrayWithTransactionId(mSendBuffer, cmd.getCommandDataPacket(), transactionId);
                }

                // Only the first len bytes of the shared buffer go out; bytes beyond them are left
                // from earlier requests.
                result = sendBuffer(mSendBuffer.data(), 0, len);
            }
        }

        return result;
    }

    /**
     * Returns false without telling the listener when the socket or data is missing or empty. Any
     * exception from getting the stream or writing counts as closure.
     */
    private boolean sendBuffer(byte[] data, int offset, int length) {
        boolean result = false;
        if (mSocket != null && data != null && data.length > 0) {
            try {
                OutputStream os=mSocket.getOutputStream();

                // These state checks only log; the write is attempted regardless of them.
                if (mSocket.isClosed()) {
                    Log.d(TAG, "Socket closed");
                }

                if (!mSocket.isConnected()) {
                    Log.d(TAG, "Socket not connected ");
                }

                if (mSocket.isOutputShutdown()) {
                    Log.d(TAG, "Output shutdown");
                }

                if (mSocket.isInputShutdown()) {
                    Log.d(TAG, "Input shutdown");
                }

                if (os != null) {
                    os.write(data, offset, length);
                    os.flush();
                    result = true;
                } else {
                    if (mNetCommunicatorListener != null) {
                        mNetCommunicatorListener.onPtpNetCommunicatorClosed(this);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "sendBuffer exception: " + e.getMessage());
                if (mNetCommunicatorListener != null) {
                    mNetCommunicatorListener.onPtpNetCommunicatorClosed(this);
                }
            }
        }

        return result;
    }

    @Override
    public boolean getIsNetworkCommunicator() {
        return true;
    }

    @Override
    public int getWriteEpMaxPacketSize() {
        // Matches the capacity of mSendBuffer.
        return 4096;
    }

    @Override
    protected void doCloseCommunicator() {
        try {
            // A close failure is only logged; the listener is not told from here.
            mSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Error closing socket: " + e.getMessage());
        }
    }

    @Override
    public int getVendorId() {
        return mVendorId;
    }

    @Override
    public int getProductId() {
        return mProductId;
    }

    @Override
    public boolean executeCommand(PtpCommand cmd) {
        // One transaction id is drawn per command and reused on every repeated round.
        int transactionId = mSession.getNextTransactionId();
        boolean result = false;

        while (true) {
            result = sendAndReceiveCommand(cmd, transactionId);
            // A command that needs another round is sent again after a 2 ms pause. The loop ends
            // on the first failed round, and that round's result is returned.
            if (result && cmd.needsAnotherRound()) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // Thread.sleep clears the interrupt status when it throws, so the interrupt is
                    // only logged and the rounds continue.
                    e.printStackTrace();
                }
                continue;
            } else {
                break;
            }
        }

        return result;
    }
}
