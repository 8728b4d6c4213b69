package com.renleTia.intelliClock.thread;

import com.renleTia.ble.ClockProfile;
import com.renleTia.intelliClock.util.LogUtil;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 功能描述：发送命令处理
 */
public class SendCommand extends Thread {

    private static final String TAG = SendCommand.class.getName();

    // 每次写入的最大长度（默认 MTU 23 减去 3 字节的 ATT 头）
    private static final int MAX_PACKET_SIZE = 20;
    // 等待写入结果的最长时间，丢失的结果不会让队列一直卡住
    private static final long WRITE_TIMEOUT_MS = 1000;

    private ClockProfile mClockProfile;
    private Lock mInnerLock;
    private Condition mInnerCondition;
    private Queue<byte[]> mSendQueue;
    // One permit per write result. A permit given before the writer waits is kept, so a result
    // that arrives before writeCharacteristic returns is not lost.
    private Semaphore mWriteSemaphore;

    private volatile boolean mIsRun = true;

    public SendCommand(ClockProfile clockProfile) {
        mClockProfile = clockProfile;
        mInnerLock = new ReentrantLock();
        mInnerCondition = mInnerLock.newCondition();
        mSendQueue = new LinkedList<>();
        mWriteSemaphore = new Semaphore(0);
    }

    /**
     * Queues one frame; run() writes it after the frames queued before it.
     */
    public boolean addCommand(byte[] cmd) {
        if (cmd == null || cmd.length <= 0) {
            LogUtil.d("SendCommand", "command is null");
            return false;
        }
        synchronized (mSendQueue) {
            mSendQueue.offer(cmd);
        }
        // Signalled after the queue's monitor is let go: run() takes the two the other way round.
        mInnerLock.lock();
        mInnerCondition.signalAll();
        mInnerLock.unlock();
        return true;
    }

    @Override
    public void run() {
        while (mIsRun) {
            byte[] cmd = getCommandFromQueue();
            if (cmd != null) {
                writeCommand(cmd);
            } else {
                mInnerLock.lock();
                try {
                    // Checked again under the lock, so a command added since is not slept through.
                    if (mIsRun && isQueueEmpty()) {
                        LogUtil.d("SendCommand", "waiting the Command.");
                        mInnerCondition.await();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    LogUtil.d("SendCommand", "await() is fails.");
                } finally {
                    mInnerLock.unlock();
                }
            }
        }
    }

    /**
     * Writes one frame in pieces of at most MAX_PACKET_SIZE bytes, one write outstanding at a
     * time: after an accepted write it waits for onWriteResult() before the next piece. A refused write
     * has no result to wait for; the rest of that frame is dropped.
     */
    private void writeCommand(byte[] cmd) {
        for (int offset = 0; offset < cmd.length && mIsRun; offset += MAX_PACKET_SIZE) {
            int length = Math.min(MAX_PACKET_SIZE, cmd.length - offset);
            byte[] packet = new byte[length];
            System.arraycopy(cmd, offset, packet, 0, length);
            // A late result of an earlier write that timed out must not end this wait.
            mWriteSemaphore.drainPermits();
            if (!mClockProfile.writeCharacteristic(packet)) {
                LogUtil.e("error: write refused, frame dropped");
                return;
            }
            try {
                if (!mWriteSemaphore.tryAcquire(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    LogUtil.e("error: no write result, going on");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                LogUtil.d("SendCommand", "tryAcquire() is fails.");
            }
        }
    }

    private byte[] getCommandFromQueue() {
        synchronized (mSendQueue) {
            return mSendQueue.poll();
        }
    }

    private boolean isQueueEmpty() {
        synchronized (mSendQueue) {
            return mSendQueue.isEmpty();
        }
    }

    /**
     * 写入完成，结束当前写入的等待（BleProfileService 在 onCharacteristicWrite 中调用）
     */
    public void onWriteResult() {
        mWriteSemaphore.release();
    }

    /**
     * 接口关闭，释放资源
     */
    public void cancel() {
        // mIsRun is cleared before the wake-up, so the woken thread sees it and ends.
        mIsRun = false;
        synchronized (mSendQueue) {
            mSendQueue.clear();
        }
        mInnerLock.lock();
        mInnerCondition.signalAll();
        mInnerLock.unlock();
        // Ends a wait for a write result as well.
        mWriteSemaphore.release();
    }
}
