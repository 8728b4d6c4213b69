package com.renleTia.intelliClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renleTia.ble.ClockProfile;
import com.renleTia.intelliClock.bean.AlarmBean;
import com.renleTia.intelliClock.bean.SettingBean;
import com.renleTia.intelliClock.common.BleSend;
import com.renleTia.intelliClock.thread.ReceiveCommand;
import com.renleTia.intelliClock.thread.SendCommand;
import com.renleTia.intelliClock.util.HexUtil;
import com.renleTia.stubs.ClockStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ProtocolTest extends Ui {

    /** A profile that records each piece and answers like Robolectric, inside the write. */
    private static class Recorder extends ClockProfile {
        /**
         * Pieces are added on the sender's thread and read by the test thread in waitFor, hence
         * the synchronized list. Each entry is the piece in hex, two characters per byte.
         */
        final List<String> pieces = Collections.synchronizedList(new ArrayList<>());
        SendCommand sender;
        /**
         * When set, writes are still recorded but refused, and onWriteResult is not called.
         */
        boolean refuse;

        @Override
        public boolean writeCharacteristic(byte[] data) {
            pieces.add(HexUtil.encodeHexStr(data));
            if (refuse) {
                return false;
            }
            sender.onWriteResult();
            return true;
        }
    }

    /**
     * Builds a frame of the given length with every byte set to value. The value is cast, so only
     * its low 8 bits count.
     */
    private static byte[] bytes(int length, int value) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        return b;
    }

    @Test
    public void sendCommandWritesEachFrameInPiecesOfAtMostTwentyBytes() throws Exception {
        Recorder profile = new Recorder();
        profile.sender = new SendCommand(profile);
        profile.sender.start();
        profile.sender.addCommand(bytes(45, 1));
        profile.sender.addCommand(bytes(3, 2));
        waitFor(() -> profile.pieces.size() == 4);
        // The 45-byte frame goes out as 20 + 20 + 5 bytes, that is 40, 40 and 10 hex characters,
        // and the 3-byte frame goes out as one 6-character piece, so no piece mixes two frames.
        assertEquals(Arrays.asList(40, 40, 10, 6), profile.pieces.stream().map(String::length).collect(java.util.stream.Collectors.toList()));
        assertEquals("020202", profile.pieces.get(3));

        // A refused write has no result to wait for: the next frame goes out at once.
        profile.refuse = true;
        long start = System.currentTimeMillis();
        profile.sender.addCommand(bytes(3, 3));
        profile.sender.addCommand(bytes(3, 4));
        waitFor(() -> profile.pieces.size() == 6);
        // Both refused frames must be recorded well within 900 ms of queueing them.
        assertTrue(System.currentTimeMillis() - start < 900);
        // cancel must end the thread: the join waits up to 2 s, after which the thread must be
        // dead.
        profile.sender.cancel();
        profile.sender.join(2000);
        assertFalse(profile.sender.isAlive());
    }

    /**
     * Holds the intents caught by the receiver registered in receiver(). JUnit makes a new
     * instance per test, so each test starts with an empty list.
     */
    private final List<Intent> received = new ArrayList<>();

    /**
     * Registers for the three broadcasts first and only then builds the ReceiveCommand, so nothing
     * it sends after start is missed. The caller starts the thread.
     */
    private ReceiveCommand receiver() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("BleProfileService.BROADCAST_DEVICE_INFO") {{
            addAction("BleProfileService.BROADCAST_DEVICE_SETTING_INFO");
            addAction("BleProfileService.BROADCAST_ALARM_CLOCK_INFO");
        }});
        return new ReceiveCommand(RuntimeEnvironment.getApplication());
    }

    @Test
    public void receiveCommandJoinsPiecesIntoFramesAndParsesThem() {
        ReceiveCommand command = receiver();
        command.start();
        byte[] info = HexUtil.hexStringToBytes("fe010010501201064943303030310631" + "2e302e32");
        // An empty buffer is refused with false.
        assertFalse(command.addDataBuffer(new byte[0]));
        // The device info frame arrives split at byte 10, in two buffers, and must be joined back
        // into one frame.
        command.addDataBuffer(Arrays.copyOfRange(info, 0, 10));
        command.addDataBuffer(Arrays.copyOfRange(info, 10, info.length));
        // 2001 keeps its value as hex, every other code as signed decimal digits.
        command.addDataBuffer(HexUtil.hexStringToBytes("fe01000e5010020720" + "01ffffff000410020e"));
        // Two alarm records in one frame make one list.
        String alarm = "19%s01001f01000000000000%s00a100010000010041";
        command.addDataBuffer(HexUtil.hexStringToBytes("fe010035500302" + String.format(alarm, "00", "30373330")
                + String.format(alarm, "01", "30393030")));
        waitFor(() -> received.size() == 3);
        idle(100);
        assertEquals(3, received.size());

        assertEquals("IC0001", received.get(0).getStringExtra("BleProfileService.EXTRA_DEVICE_ID"));
        assertEquals("1.0.2", received.get(0).getStringExtra("BleProfileService.EXTRA_DEVICE_VERSION"));
        ArrayList<SettingBean> settings = received.get(1).getParcelableArrayListExtra("BleProfileService.EXTRA_DEVICE_SETTING");
        assertEquals("2001=ffffff00", settings.get(0).getCmd() + "=" + settings.get(0).getData());
        // The byte after code 1002 is 0e, which must read as the decimal 14.
        assertEquals("1002=14", settings.get(1).getCmd() + "=" + settings.get(1).getData());
        ArrayList<AlarmBean> alarms = received.get(2).getParcelableArrayListExtra("BleProfileService.EXTRA_ALARM_CLOCK");
        assertEquals(2, alarms.size());
        // The second record's time shows that the list kept both records in frame order.
        assertEquals("09:00", alarms.get(1).getHour() + ":" + alarms.get(1).getMinute());
        command.cancel();
    }

    @Test
    public void receiveCommandDropsFramesItCannotRead() {
        ReceiveCommand command = receiver();
        command.start();
        // Another lead code, a device info whose version runs past the frame, a frame too short
        // for a command and one longer than its length field are all dropped; the frame after
        // them still reads.
        command.addDataBuffer(HexUtil.hexStringToBytes("fe0200045012aabb"));
        command.addDataBuffer(HexUtil.hexStringToBytes("fe01000b5012010649433030303109"));
        command.addDataBuffer(HexUtil.hexStringToBytes("fe010000"));
        command.addDataBuffer(HexUtil.hexStringToBytes("fe0100025012ff"));
        // Only this last frame is valid, and its device id is checked below.
        command.addDataBuffer(HexUtil.hexStringToBytes("fe0100085012010249430231"));
        waitFor(() -> received.size() == 1);
        idle(100);
        // The idle before this check lets any broadcast from the bad frames arrive, so the count
        // of one is exact.
        assertEquals(1, received.size());
        assertEquals("IC", received.get(0).getStringExtra("BleProfileService.EXTRA_DEVICE_ID"));
        command.cancel();
    }

    @Test
    public void receiveCommandTakesAFrameQueuedJustBeforeItWaitsAndEndsWhenCancelled() throws Exception {
        ReceiveCommand command = receiver();
        // Reaches the private lock the receive thread takes, so that the test can hold it.
        Field innerLock = ReceiveCommand.class.getDeclaredField("mInnerLock");
        innerLock.setAccessible(true);
        ReentrantLock lock = (ReentrantLock) innerLock.get(command);
        // The thread finds the queue empty and is held before it waits; the frame comes then.
        lock.lock();
        command.start();
        // hasQueuedThread confirms the receive thread is blocked on this lock rather than already
        // past it.
        waitFor(() -> lock.hasQueuedThread(command));
        // The frame is queued while the test holds the lock. If addDataBuffer takes the same lock
        // it still proceeds, because a ReentrantLock held by this thread can be taken again.
        command.addDataBuffer(HexUtil.hexStringToBytes("fe0100085012010249430231"));
        lock.unlock();
        // Once unlocked, the thread must pick up this frame instead of waiting for a later one.
        waitFor(() -> received.size() == 1);
        command.cancel();
        command.join(2000);
        assertFalse(command.isAlive());
    }

    @Test
    public void bleSendFramesReachTheClockWithTheirPayloads() {
        ClockStandIn clock = new ClockStandIn("00:11:22:33:44:01", "Clock A", '0').powerOn();
        Ui.connect(clock);
        // A false flag must reach the clock as 00 under code 1001, checked below.
        BleSend.sendSettingInfo("1001", false);
        BleSend.sendSettingInfo("1002", "0a");
        // The three countdown parts are stored as one value, 00051e, under code 2002.
        BleSend.sendCountdownInfo(new String[]{"00", "05", "1e"});
        BleSend.sendPlayRing("a10001000002");
        waitFor(() -> "a10001000002".equals(clock.getPlaying()));
        BleSend.sendInterruptRing();
        // Interrupting clears what the clock is playing.
        waitFor(() -> clock.getPlaying() == null);
        assertEquals("00", clock.getSetting("1001"));
        assertEquals("0a", clock.getSetting("1002"));
        assertEquals("00051e", clock.getSetting("2002"));

        // An alarm of type 2 carries the type block too, which its length byte counts.
        BleSend.sendAlarmInfo(new AlarmBean((byte) 3, (byte) 1, (byte) 2, "00", (byte) 1, "00", "00", "00",
                "08", "15", (byte) 0, "a10001000001", "A", "0041", (byte) 0));
        waitFor(() -> clock.getAlarm(3) != null);
        // The first byte of the stored alarm must equal the alarm's total length in bytes.
        assertEquals(clock.getAlarm(3).length, clock.getAlarm(3)[0]);
        assertEquals("08:15", clock.alarmTime(3));
    }
}
