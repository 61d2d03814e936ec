/*
 * Public entry point that holds the host's event callback.
 */
package com.netease.androidcrashhandler;

import com.netease.androidcrashhandler.callback.NTEventOccurCallBack;

public class NTCrashHunterKit {
    private static final NTCrashHunterKit sInstance = new NTCrashHunterKit();
    /**
     * volatile makes a callback set on one thread visible to any thread that later reads it; it is
     * null until set, and setting null clears it.
     */
    private volatile NTEventOccurCallBack mNTEventOccurCallBack;

    private NTCrashHunterKit() {

    }

    /**
     * Returns the single instance created when the class loads.
     */
    public static NTCrashHunterKit sharedKit() {
        return sInstance;
    }

    public NTEventOccurCallBack getNTEventOccurCallBack() {
        return mNTEventOccurCallBack;
    }

    public void setNTEventOccurCallBack(NTEventOccurCallBack callBack) {
        mNTEventOccurCallBack = callBack;
    }
}
