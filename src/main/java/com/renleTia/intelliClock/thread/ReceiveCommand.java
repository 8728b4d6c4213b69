/*
 * Runs a worker thread that joins raw chunks of bytes into complete frames and parses each frame
 * into device, alarm, music or setting records that are broadcast inside the app. Producers call
 * addDataBuffer, which rebuilds frames through dealByteBuffer using the length in bytes 2–3 of a
 * frame's first chunk, queues each finished frame and signals the condition. run takes frames from
 * the queue and hands them to commandResolve, waiting on the condition while the queue is empty.
 * The queue is guarded by its own monitor, and the lock and condition serve only to wake the
 * thread; cancel stops the loop and drops queued frames.
 */
package com.renleTia.intelliClock.thread;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renleTia.intelliClock.bean.AlarmBean;
import com.renleTia.intelliClock.bean.MusicBean;
import com.renleTia.intelliClock.bean.SettingBean;
import com.renleTia.intelliClock.common.Constant;
import com.renleTia.intelliClock.service.BleProfileService;
import com.renleTia.intelliClock.util.HexUtil;
import com.renleTia.intelliClock.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 功能描述：接收命令处理
 */
public class ReceiveCommand extends Thread {

    private static final String TAG = ReceiveCommand.class.getName();

    private Context mContext;
    /**
     * The lock exists only to own mInnerCondition; the queue itself is guarded by synchronizing on
     * mReceiveQueue.
     */
    private Lock mInnerLock;
    private Condition mInnerCondition;
    private Queue<byte[]> mReceiveQueue;

    /**
     * Volatile so that the false written by cancel on another thread is seen by the loop in run.
     */
    private volatile boolean mIsRun = true;

    // 接收数据缓冲区
    private int dataSize; // 已接收数据的大小
    private int dataMaxSize; // 数据的最大长度
    private byte[] bytes; // 总数据
    /**
     * Set once a header chunk arrives whose frame needs more bytes; while it is true, chunks are
     * appended without being read as headers.
     */
    private boolean isReceive; // 是否接收标志

    public ReceiveCommand(Context context) {
        mContext = context;
        mInnerLock = new ReentrantLock();
        mInnerCondition = mInnerLock.newCondition();
        mReceiveQueue = new LinkedList<>();
    }

    /**
     * Returns true only when the chunk completes a frame and that frame is queued; a chunk that
     * only starts or extends a frame returns false, as does null, empty or dropped input. Chunks
     * are joined in call order, with the reassembly state carried from one call to the next.
     */
    public boolean addDataBuffer(byte[] buf) {
        if (buf == null) {
            LogUtil.d("ReceiveCommand", "buffer is null");
            return false;
        }
        if (buf.length <= 0) {
            LogUtil.d("ReceiveCommand", "buffer length is null");
            return false;
        }
        // 数据处理
        byte[] b = dealByteBuffer(buf);
        if (b == null) {
            return false;
        }
        // The signal is sent after the frame is in the queue, so the woken thread finds it when it
        // polls.
        synchronized (mReceiveQueue) {
            mReceiveQueue.offer(b);
            mInnerLock.lock();
            mInnerCondition.signalAll();
            mInnerLock.unlock();
        }
        return true;
    }

    @Override
    public void run() {
        while (mIsRun) {
            byte[] bytes = getMessageFromBuffer();
            if (bytes != null && bytes.length > 0) {
                // Parsing and broadcasting happen on this thread, one frame per pass.
                commandResolve(bytes);
            } else {
                mInnerLock.lock();
                try {
                    LogUtil.d("ReceiveCommand", "waiting the Command.");
                    // An interrupt is logged and the loop continues, so only mIsRun ends the
                    // thread. The queue and the flag are checked again under the lock that
                    // addDataBuffer and cancel signal under, so a signal sent since the check
                    // above is not lost.
                    if (mIsRun && mReceiveQueue.isEmpty()) {
                        mInnerCondition.await();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.d("ReceiveCommand", "await() is fails.");
                }
                mInnerLock.unlock();
            }
        }
    }

    /**
     * Returns null on an empty queue, which run takes as the cue to wait.
     */
    private byte[] getMessageFromBuffer() {
        synchronized (mReceiveQueue) {
            if (mReceiveQueue.isEmpty()) {
                return null;
            }
            return mReceiveQueue.poll();
        }
    }

    /**
     * 接口关闭，释放资源
     */
    public void cancel() {
        // The flag is cleared first, so the thread that the signal wakes sees it and ends.
        mIsRun = false;
        if (mInnerLock != null && mInnerCondition != null) {
            mInnerLock.lock();
            mInnerCondition.signalAll();
            mInnerLock.unlock();
        }
        // Frames still queued are discarded rather than parsed.
        synchronized (mReceiveQueue) {
            mReceiveQueue.clear();
        }
    }

    /**
     * 处理数据缓冲区
     *
     * @param buffer 接收数据
     * @return 返回一条完整的数据
     */
    private byte[] dealByteBuffer(byte[] buffer) {
        // When no frame is in progress, any chunk of 4 or more bytes is read as a new header and a
        // new array is allocated. A shorter chunk only extends a frame in progress.
        if (!isReceive) {
            if (buffer.length >= 4) {
                // Bytes 2 and 3 form a big-endian payload length, and 4 is added for the lead code
                // and the length field, e.g. 0x00 0x10 gives a 20-byte frame.
                int dataLength = ((((buffer[2] << 8) & 0xFF00) | (buffer[3] & 0xFF)) + 4); // 数据总长度
                dataMaxSize = dataLength;
                bytes = new byte[dataLength];
                // The test reduces to dataLength > buffer.length - 4. For a 20-byte frame, a
                // 20-byte chunk sets the flag and is finished below, a 12-byte chunk sets it and
                // waits for 8 more, and a 24-byte chunk leaves it clear and is dropped as too
                // long.
                if (dataLength - 2 > buffer.length - 4 - 2) { // 由limit和Length做出判断
                    isReceive = true;
                }
            }
        }
        // bytes is null when a chunk shorter than 4 bytes arrives with no frame in progress, so
        // such a chunk is discarded.
        if (bytes == null) {
            Log.d(TAG, "the data header is missing");
            return null;
        }
        dataSize += buffer.length;
        Log.d(TAG, "the data length = " + dataSize + " ; maxLength = " + dataMaxSize);
        // A chunk that would run past the declared frame length drops the frame, and null is
        // returned; the next chunk is read as a header.
        if (dataSize > bytes.length) {
            Log.d(TAG, "the data length is too long ");
            clearDataBuffer();
            return null;
        }
        // Guards the copy offset; this is true only when the bytes received before this chunk
        // already fill the array.
        if (dataSize - buffer.length >= bytes.length) {
            Log.d(TAG, "the data length is too long ArrayIndexOutOfBoundsException");
            return null;
        }
        try {
            System.arraycopy(buffer, 0, bytes, dataSize - buffer.length, buffer.length);
        } catch (Exception e) {
            Log.d(TAG, "ArrayIndexOutOfBoundsException");
            return null;
        }
        // A frame is handed out only when its byte count exactly matches the declared length. The
        // counters are then reset so the next chunk is read as a header, and the array is let go
        // so that no later chunk is copied into the frame handed out.
        if (dataSize == dataMaxSize) {
            isReceive = false;
            dataSize = 0;
            dataMaxSize = 0;
            byte[] frame = bytes;
            bytes = null;
            return frame;
        }
        return null;
    }

    /**
     * 清空缓冲区
     */
    private void clearDataBuffer() {
        // Also used when a chunk overflows the frame; afterwards the next chunk of 4 or more bytes
        // starts a new frame and a shorter one is dropped.
        if (bytes != null && bytes.length > 0) {
            bytes = null;
        }
        isReceive = false;
        dataSize = 0;
        dataMaxSize = 0;
    }

    /**
     * Pads a hex string to two characters: "" becomes "00", "a" becomes "0a", and longer strings
     * pass unchanged.
     */
    private String format1Byte(String s) {
        int length = s.length();
        String temp = "";
        switch (length) {
            case 0:
                temp = "00";
                break;
            case 1:
                temp = "0";
                break;
            default:
                break;
        }
        return temp + s;
    }

    /**
     * Renders the first two bytes as four lowercase hex characters, e.g. {0x01, 0xAB} gives
     * "01ab"; setting command codes are compared in this form.
     */
    private String byteArrayToString(byte[] b) {
        String temp = "";
        int i = b[0] & 0xFF; // unsigned byte
        temp += format1Byte(Integer.toHexString(i));
        i = b[1] & 0xFF; // unsigned byte
        temp += format1Byte(Integer.toHexString(i));
        return temp;
    }

    /**
     * 命令解析
     *
     * @param bytes 数据
     */
    private void commandResolve(byte[] bytes) {
        // Six bytes cover the lead code in bytes 0–1, the length in 2–3 and the command code in
        // 4–5; frames with any other lead code are ignored.
        if (bytes.length < 6) {
            LogUtil.e("error: pack length is short");
            return;
        }
        // 解析消息
        byte[] leadCode = new byte[2];
        leadCode[0] = bytes[0];
        leadCode[1] = bytes[1];
        String leadCodeStr = HexUtil.encodeHexStr(leadCode);
        byte[] cmdCode = new byte[2];
        cmdCode[0] = bytes[4];
        cmdCode[1] = bytes[5];
        /* 拿到命令码，判断 */
        String cmdStr = HexUtil.encodeHexStr(cmdCode);
        // The four command checks are separate ifs, and each parser returns or stops on a bad
        // length instead of reading past the end of the frame.
        if (leadCodeStr.equals(Constant.BLE_PACK_HEAD)) {
            /* 设备信息 */
            if (cmdStr.equals(Constant.BLE_RECV_PRODUCT_INFO)) {
                if (bytes.length < 9) {
                    LogUtil.e("error: device info length is short");
                    return;
                }
                // The product id starts at byte 8; the byte after it counts itself plus the
                // software version that follows, hence the minus one below.
                int productIdLength = bytes[7] & 254;
                if (8 + productIdLength >= bytes.length) {
                    LogUtil.e("error: device info length is short");
                    return;
                }
                byte[] productIdBytes = new byte[productIdLength];
                System.arraycopy(bytes, 8, productIdBytes, 0, productIdLength);
                String productId = new String(productIdBytes);
                int softwareVersionLength = (bytes[8 + productIdLength] & 255) - 1;
                // With a 4-byte id, for example, the version length byte sits at 12 and the
                // version starts at 13; the check keeps that range inside the frame.
                if (softwareVersionLength < 0 || 9 + productIdLength + softwareVersionLength > bytes.length) {
                    LogUtil.e("error: device info length is invalid");
                    return;
                }
                byte[] softwareVersionBytes = new byte[softwareVersionLength];
                System.arraycopy(bytes, 8 + productIdLength + 1, softwareVersionBytes, 0, softwareVersionLength);
                String softwareVersion = new String(softwareVersionBytes);
                LogUtil.i("***** productId = " + productId + ", softwareVersion = " + softwareVersion + " *****");
                Intent intent = new Intent(BleProfileService.BROADCAST_DEVICE_INFO);
                intent.putExtra(BleProfileService.EXTRA_DEVICE_ID, productId);
                intent.putExtra(BleProfileService.EXTRA_DEVICE_VERSION, softwareVersion);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
            /* 闹钟信息 */
            if (cmdStr.equals(Constant.BLE_RECV_ALARM_INFO)) {
                if (bytes.length < 7) {
                    LogUtil.e("error: alarm info length is short");
                    return;
                }
                // Byte 6 is the number of alarm entries and entries start at byte 7; each begins
                // with its own total length, read as a signed byte, so a value of 0x80 or more
                // also fails the minimum of 23.
                int alarmInfoCnt = bytes[6] & 255;
                if (alarmInfoCnt > 0) {
                    ArrayList<AlarmBean> alarmBeans = new ArrayList<>();
                    int sourcePos = 7;
                    for (int i = 0; i < alarmInfoCnt; i++) {
                        // A short or bad entry ends the loop, yet the broadcast below still goes
                        // out with the alarms parsed so far, even if there are none.
                        if (sourcePos >= bytes.length) {
                            LogUtil.e("error: alarm info length is short");
                            break;
                        }
                        byte totalLength = bytes[sourcePos];
                        if (totalLength < 23 || sourcePos + totalLength > bytes.length) {
                            LogUtil.e("error: alarm info length is invalid");
                            break;
                        }
                        byte index = bytes[sourcePos + 1];
                        byte nID = bytes[sourcePos + 2];
                        byte nType = bytes[sourcePos + 3];
                        // Entry layout from its length byte: index at +1, id at +2, type at +3,
                        // hour at +4 kept as hex, segment at +5, then type-dependent fields from
                        // +6.
                        String nHour = HexUtil.encodeHexStr(new byte[]{bytes[sourcePos + 4]});
                        byte nSegment = bytes[sourcePos + 5];
                        String nMonth = "00";
                        String nDay = "00";
                        String nWeek = "00";
                        byte nWDay = 0x00;
                        // Type 1 reads month, day and week as two ASCII bytes each from +6 to +11;
                        // types 3 to 5 read a weekday byte at +6; other types keep "00" and 0.
                        switch (nType) {
                            case 0x00:
                                break;
                            case 0x01:
                                nMonth = HexUtil.bytesToAscii(new byte[]{bytes[sourcePos + 6], bytes[sourcePos + 7]}, 0, 2);
                                nDay = HexUtil.bytesToAscii(new byte[]{bytes[sourcePos + 8], bytes[sourcePos + 9]}, 0, 2);
                                nWeek = HexUtil.bytesToAscii(new byte[]{bytes[sourcePos + 10], bytes[sourcePos + 11]}, 0, 2);
                                nWDay = 0x00;
                                break;
                            case 0x02:
                                break;
                            case 0x03:
                            case 0x04:
                            case 0x05:
                                nWDay = bytes[sourcePos + 6];
                                break;
                            default:
                                break;
                        }
                        // Year and minute are read at +12 and +14 for every type, volume at +16,
                        // six remark bytes at +17, and the name fills the rest from +23.
                        String nYear = HexUtil.bytesToAscii(new byte[]{bytes[sourcePos + 12], bytes[sourcePos + 13]}, 0, 2);
                        String nMinute = HexUtil.bytesToAscii(new byte[]{bytes[sourcePos + 14], bytes[sourcePos + 15]}, 0, 2);
                        byte nVolume = bytes[sourcePos + 16];
                        byte[] remarkBytes = new byte[6];
                        for (int j = 0; j < 6; j++) { // remark
                            remarkBytes[j] = bytes[sourcePos + 17 + j];
                        }
                        int nameLength = totalLength - 23;
                        byte[] nameBytes = new byte[nameLength];
                        for (int h = 0; h < nameLength; h++) {
                            nameBytes[h] = bytes[sourcePos + 23 + h];
                        }
                        /* Hex String */
                        String remarkStr = HexUtil.encodeHexStr(remarkBytes);
                        String nNameStr = HexUtil.encodeHexStr(nameBytes);
                        /* Unicode String */
                        String nRemark;
                        try {
                            nRemark = new String(nameBytes, "unicode");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            nRemark = "";
                        }
                        alarmBeans.add(new AlarmBean(index, nID, nType, nHour, nSegment, nMonth, nDay, nWeek,
                                nYear, nMinute, nVolume, remarkStr, nRemark, nNameStr, nWDay));
                        sourcePos += totalLength;
                    }
                    // 封装闹钟信息
                    Intent intent = new Intent(BleProfileService.BROADCAST_ALARM_CLOCK_INFO);
                    intent.putParcelableArrayListExtra(BleProfileService.EXTRA_ALARM_CLOCK, alarmBeans);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
            /* 闹钟音乐 */
            if (cmdStr.equals(Constant.BLE_RECV_DIR_INFO)) {
                ArrayList<MusicBean> musicBeans = new ArrayList<>();
                if (bytes.length < 12) {
                    LogUtil.e("error: alarm audio length is short");
                    return;
                }
                // The music count is byte 10 and byte 11 is a sequence value passed on in the
                // broadcast; bytes 6 to 9 are not read here.
                int totalCount = bytes[10] & 255; // 无符号8位
                byte seq = bytes[11];
                if (totalCount > 0) { // MUSIC
                    int sourcePos = 12;
                    for (int i = 0; i < totalCount; i++) {
                        if (sourcePos >= bytes.length) {
                            LogUtil.e("error: alarm audio length is short");
                            break;
                        }
                        // Each entry is its length (counting itself), an event id at +1, a 6-byte
                        // id at +2, then the file name from +8, so a length of 8 means an empty
                        // name.
                        byte nameTotalLength = bytes[sourcePos];
                        if (nameTotalLength < 8 || sourcePos + nameTotalLength > bytes.length) {
                            LogUtil.e("error: alarm audio length is invalid");
                            break;
                        }
                        byte eventId = bytes[sourcePos + 1];
                        byte[] idBytes = new byte[6];
                        byte[] fileNameBytes = new byte[nameTotalLength - 8];
                        for (int j = 0; j < idBytes.length; j++) {
                            idBytes[j] = bytes[sourcePos + 2 + j];
                        }
                        for (int j = 0; j < fileNameBytes.length; j++) {
                            fileNameBytes[j] = bytes[sourcePos + 8 + j];
                        }
                        /* Hex String */
                        String idStr = HexUtil.encodeHexStr(idBytes);
                        /* Unicode String */
                        String fileName;
                        try {
                            fileName = new String(fileNameBytes, "unicode");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            fileName = "";
                        }
                        musicBeans.add(new MusicBean(eventId, idStr, fileName, HexUtil.encodeHexStr(fileNameBytes)));
                        sourcePos += nameTotalLength;
                    }
                    // 封装闹钟音乐
                    if (musicBeans.size() > 0) {
                        Intent intent = new Intent(BleProfileService.BROADCAST_ALARM_AUDIO_INFO);
                        intent.putParcelableArrayListExtra(BleProfileService.EXTRA_ALARM_AUDIO, musicBeans);
                        intent.putExtra(BleProfileService.EXTRA_DIR_INFO_SEQ, seq);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }
            }
            /* 设备其他信息 */
            if (cmdStr.equals(Constant.BLE_RECV_SETTING_INFO)) {
                if (bytes.length < 7) {
                    LogUtil.e("error: device setting length is short");
                    return;
                }
                // Byte 6 counts the settings; each entry holds its length, a two-byte command code
                // and length minus 3 value bytes.
                int totalSize = bytes[6] & 255;
                if (totalSize > 0) {
                    ArrayList<SettingBean> settingBeans = new ArrayList<>();
                    int sourcePos = 7;
                    for (int i = 0; i < totalSize; i++) {
                        if (sourcePos >= bytes.length) {
                            LogUtil.e("error: device setting length is short");
                            break;
                        }
                        byte totalLength = bytes[sourcePos];
                        if (totalLength < 3 || sourcePos + totalLength > bytes.length) {
                            LogUtil.e("error: device setting length is invalid");
                            break;
                        }
                        String commandCode = byteArrayToString(new byte[]{bytes[sourcePos + 1], bytes[sourcePos + 2]});
                        String decimalValue = "";
                        String hexValue = "";
                        // Each value byte is formatted both ways: bytes 0x12 0x34 give decimal
                        // "1852" and hex "1234", and a byte of 0x80 or above prints as negative in
                        // the decimal form.
                        for (int j = 0; j < totalLength - 3; j++) {
                            decimalValue += String.format("%02d", bytes[sourcePos + 3 + j]);
                            hexValue += String.format("%02x", bytes[sourcePos + 3 + j]);
                        }
                        sourcePos += totalLength;
                        // Only the RGB color code keeps the hex form; every other code keeps the
                        // decimal string.
                        if (commandCode.equals(Constant.BLE_COLOR_RGB)) {
                            settingBeans.add(new SettingBean(commandCode, hexValue));
                        } else {
                            settingBeans.add(new SettingBean(commandCode, decimalValue));
                        }
                    }
                    // 封装其他设置
                    Intent intent = new Intent(BleProfileService.BROADCAST_DEVICE_SETTING_INFO);
                    intent.putParcelableArrayListExtra(BleProfileService.EXTRA_DEVICE_SETTING, settingBeans);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        }
    }

}
