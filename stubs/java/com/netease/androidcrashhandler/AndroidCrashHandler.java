/*
 * Stand-in for the Java face of the crash handler's native library and of the app-hardening
 * layer, which cannot be had here. captureStackBackTrace reads the stack of a live Java thread
 * instead of unwinding natively, and dumpUnisecDecodeFile does nothing.
 */
package com.netease.androidcrashhandler;

import com.netease.androidcrashhandler.util.CUtil;

import java.io.File;
import java.util.Map;

public class AndroidCrashHandler {
    private static final AndroidCrashHandler sInstance = new AndroidCrashHandler();

    private AndroidCrashHandler() {

    }

    public static AndroidCrashHandler getInstance() {
        return sInstance;
    }

    /**
     * Writes the name of the live Java thread whose getId() is tid, then at most frameMax of its
     * frames, one per line, to path. Returns false when there is no such thread or the write fails.
     */
    public boolean captureStackBackTrace(String path, long tid, int frameMax) {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey().getId() != tid) {
                continue;
            }
            StringBuilder text = new StringBuilder(entry.getKey().getName()).append('\n');
            StackTraceElement[] frames = entry.getValue();
            for (int i = 0; i < frames.length && i < frameMax; i++) {
                text.append(frames[i]).append('\n');
            }
            File file = new File(path);
            return CUtil.str2File(text.toString(), file.getParent(), file.getName());
        }
        return false;
    }

    /**
     * Plain stand-in: the hardening layer's decode dump is not available, so nothing is written.
     */
    public void dumpUnisecDecodeFile(String dir) {
    }
}
