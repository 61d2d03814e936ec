/*
 * Main-thread watchdog. startPlugin starts one daemon thread that posts a ping to the main looper
 * and checks every CHECK_INTERVAL_MS whether it ran. A ping left unanswered for TIMEOUT_MS while
 * not suspended is reported once as an ANR, through the user callback and a backtrace snapshot of
 * the main thread, and the next ping is only posted after that one ran. Time is measured with
 * System.nanoTime, so a looper that only runs when a test idles it is still timed in real time.
 */
package com.netease.androidcrashhandler.GameThreadHeartBeat;

import android.os.Handler;
import android.os.Looper;

import com.netease.androidcrashhandler.CrashHunterCore;
import com.netease.androidcrashhandler.util.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class GameThreadHeartBeatManager {
    public static final int EVENT_ID_ANR = 1;
    private static final String TAG = "GameThreadHeartBeat";
    private static final long TIMEOUT_MS = 2000;
    private static final long CHECK_INTERVAL_MS = 200;
    private static final GameThreadHeartBeatManager sInstance = new GameThreadHeartBeatManager();
    /**
     * The running watchdog thread, or null; a thread that no longer finds itself here stops.
     */
    private volatile Thread mThread;
    private volatile boolean mSuspended = false;

    private GameThreadHeartBeatManager() {

    }

    public static GameThreadHeartBeatManager getInstance() {
        return sInstance;
    }

    public synchronized void startPlugin() {
        if (mThread != null) {
            return;
        }
        mThread = new Thread(this::watch, "CrashHunter-HeartBeat");
        mThread.setDaemon(true);
        mThread.start();
    }

    public synchronized void disablePlugin() {
        Thread thread = mThread;
        mThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void suspendOrResumeGameThreadHeartBeat(boolean suspend) {
        mSuspended = suspend;
    }

    private void watch() {
        Thread self = Thread.currentThread();
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable ping = null;
        try {
            while (mThread == self) {
                final AtomicBoolean answered = new AtomicBoolean(false);
                ping = () -> answered.set(true);
                handler.post(ping);
                long start = System.nanoTime();
                // Time spent suspended does not count towards the timeout.
                long countFrom = start;
                boolean reported = false;
                while (!answered.get()) {
                    Thread.sleep(CHECK_INTERVAL_MS);
                    if (mThread != self) {
                        return;
                    }
                    long now = System.nanoTime();
                    if (mSuspended) {
                        countFrom = now;
                    } else if (!reported && now - countFrom >= TIMEOUT_MS * 1000000L) {
                        reported = true;
                        report((now - start) / 1000000L);
                    }
                }
                ping = null;
                Thread.sleep(CHECK_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // disablePlugin woke the thread up to stop it
        } finally {
            if (ping != null) {
                handler.removeCallbacks(ping);
            }
        }
    }

    private void report(long blockedMs) {
        try {
            StringBuilder stack = new StringBuilder();
            for (StackTraceElement frame : Looper.getMainLooper().getThread().getStackTrace()) {
                stack.append(frame).append('\n');
            }
            JSONObject info = new JSONObject();
            info.put("type", "anr");
            info.put("blockedMs", blockedMs);
            LogUtils.i(TAG, "main thread blocked for " + blockedMs + " ms");
            CrashHunterCore.getInstance().callbackToUser(EVENT_ID_ANR, info);
            CrashHunterCore.getInstance().sendThreadBackTrace(stack.toString());
        } catch (Throwable e) {
            LogUtils.i(TAG, "report fail: " + e);
        }
    }
}
