/*
 * Keeps process-wide crash-hunter settings in one eager singleton and builds backtrace snapshot
 * packages for upload. Both snapshot paths follow the same steps. They make a directory under
 * InitProxy.sUploadFilePath stamped with the current time, copy the device info file and the param
 * file into it, and add a backtrace.stack file, either captured natively through
 * AndroidCrashHandler or written from given text. When hardened they also dump decode data, then
 * hand the directory to ZipProxy to zip and upload. extendFuncHandler sends JSON commands by
 * methodId to the custom tags, the limited thread capture or the heartbeat plugin.
 */
package com.netease.androidcrashhandler;

import android.os.Build;

import com.netease.androidcrashhandler.GameThreadHeartBeat.GameThreadHeartBeatManager;
import com.netease.androidcrashhandler.callback.NTEventOccurCallBack;
import com.netease.androidcrashhandler.config.ConfigCore;
import com.netease.androidcrashhandler.entity.di.DiInfo;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.androidcrashhandler.zip.ZipProxy;

import java.io.File;

import org.json.JSONObject;

public class CrashHunterCore {
    /**
     * Most successful captures allowed through captureThreadBackTraceLimit; at the default 0,
     * every limited request is turned away until setCaptureThreadBackTraceLimit raises it.
     */
    private long captureThreadBackTraceLimit = 0;
    /**
     * Counts only successful limited captures and is never reset here, so the limit holds for the
     * whole life of the singleton.
     */
    private long captureThreadCount = 0;
    private boolean isChildProcess = false;
    private boolean mBlueStackEnable = false;
    private boolean mMuMuEnable = false;
    private boolean mEnableLibLog = true;
    /**
     * Built when the class loads, so getInstance never returns null and needs no lazy setup.
     */
    private static CrashHunterCore sCrashHunterCore = new CrashHunterCore();

    private CrashHunterCore() {

    }

    public static CrashHunterCore getInstance() {
        return sCrashHunterCore;
    }

    /**
     * Does nothing when no callback is registered in NTCrashHunterKit; any Throwable from the
     * callback, or from a null extraInfo, is printed and swallowed so it never reaches the caller.
     */
    public void callbackToUser(int eventId, JSONObject extraInfo) {
        NTEventOccurCallBack callback = NTCrashHunterKit.sharedKit().getNTEventOccurCallBack();
        if (callback != null) {
            try {
                callback.onNTEventOccurCallBack(eventId, extraInfo.toString());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the native capture succeeded, which is what
     * captureThreadBackTraceLimit counts.
     */
    public boolean captureThreadBackTrace(long tid) {
        LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] start");
        // API level 21 and below return false before any directory or file is made.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] not support");
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // The millisecond timestamp keeps each snapshot directory apart; two calls in the same
        // millisecond would share one.
        String destDir = "BACKTRACE_SNAPSHOT_" + currentTime;

        File freezeFile = new File(InitProxy.sUploadFilePath, destDir);
        if (!freezeFile.exists()) {
            freezeFile.mkdirs();
        }

        // copy the device info file into the snapshot directory
        CUtil.copyFile(InitProxy.sUploadFilePath + "/" + DiInfo.sCurFileName, freezeFile.getAbsolutePath() + "/" + DiInfo.sCurFileName);
        // copy the param file into the snapshot directory
        CUtil.copyParamFile(freezeFile.getAbsolutePath());

        File freezeStack = new File(freezeFile.getAbsoluteFile(), "backtrace.stack");
        String stackPath = freezeStack.getAbsolutePath();

        // The frame count is capped by ConfigCore's thread snapshot frame maximum; the stack file
        // goes into the snapshot directory.
        boolean result = AndroidCrashHandler.getInstance().captureStackBackTrace(stackPath, tid, ConfigCore.getInstance().getThreadSnapshotFrameMax());

        // A failed capture removes the directory and skips the upload below.
        if (!result) {
            LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] capture fail");
            CUtil.deleteFile(freezeFile);
        }

        // This runs whether or not the capture worked.
        if (InitProxy.getInstance().isIsHardened()) {
            AndroidCrashHandler.getInstance().dumpUnisecDecodeFile(freezeFile.getAbsolutePath());
        }

        // zip the snapshot directory and upload it
        if (result) {
            // The "BACKTRACE_SNAPSHOT" type tag is the same one sendThreadBackTrace uses, so both
            // kinds of snapshot are packaged alike.
            ZipProxy.getInstance().zipAndUploadTypeFile("BACKTRACE_SNAPSHOT", freezeFile.getAbsolutePath(), InitProxy.sUploadFilePath);
        }

        return result;
    }

    public void captureThreadBackTraceLimit(long tid) {
        LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] start");
        // Example: with the limit at 2, two successful captures use it up; a failed capture does
        // not count, so after one success and one failure a third request still runs.
        if (captureThreadCount >= this.captureThreadBackTraceLimit) {
            LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] thread snapshot count is over limit");
            return;
        }

        boolean ret = captureThreadBackTrace(tid);
        if (ret) {
            this.captureThreadCount++;
        }
    }

    /**
     * Unknown or missing methodIds match no case and do nothing, and malformed JSON is caught and
     * printed. With org.json's opt getters, missing fields become "", 0 or false, so a missing
     * tag_value sets a tag to 0 or "".
     */
    public void extendFuncHandler(String info) {
        try {
            JSONObject extendJsonObj = new JSONObject(info);
            String methodId = extendJsonObj.optString("methodId");
            switch (methodId) {
                case "setCustomTagNumber":
                    String key = extendJsonObj.optString("tag_key");
                    long value = extendJsonObj.optLong("tag_value");
                    CustomTagManager.getInstance().setCustomTag(key, value);
                    break;
                case "setCustomTagString":
                    String str_key = extendJsonObj.optString("tag_key");
                    String str_value = extendJsonObj.optString("tag_value");
                    CustomTagManager.getInstance().setCustomTag(str_key, str_value);
                    break;
                case "removeCustomTag":
                    String deleteKey = extendJsonObj.optString("tag_key");
                    CustomTagManager.getInstance().removeCustomTag(deleteKey);
                    break;
                // Goes through the limited path, so a JSON request counts against
                // captureThreadBackTraceLimit.
                case "captureThreadBacktrace":
                    long tid = extendJsonObj.optLong("tid");
                    CrashHunterCore.getInstance().captureThreadBackTraceLimit(tid);
                    break;
                case "suspendDetectANR":
                    boolean suspend = extendJsonObj.optBoolean("suspend");
                    GameThreadHeartBeatManager.getInstance().suspendOrResumeGameThreadHeartBeat(suspend);
                    break;
                // A missing or false "enabled" disables the plugin rather than leaving it as it
                // was.
                case "detectANR":
                    boolean enable = extendJsonObj.optBoolean("enabled");
                    if (enable) {
                        GameThreadHeartBeatManager.getInstance().startPlugin();
                    } else {
                        GameThreadHeartBeatManager.getInstance().disablePlugin();
                    }
                    break;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isChildProcess() {
        return isChildProcess;
    }

    public void setChildProcess(boolean childProcess) {
        isChildProcess = childProcess;
    }

    public void setCaptureThreadBackTraceLimit(long limit) {
        this.captureThreadBackTraceLimit = limit;
    }

    /**
     * Packages backtrace text the caller already has. Unlike captureThreadBackTrace it has no SDK
     * check, no limit and no success result, and it always uploads.
     */
    public void sendThreadBackTrace(String backTrace) {
        LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] start");

        long currentTime = System.currentTimeMillis();
        String destDir = "BACKTRACE_SNAPSHOT_" + currentTime;

        File freezeFile = new File(InitProxy.sUploadFilePath, destDir);
        if (!freezeFile.exists()) {
            freezeFile.mkdirs();
        }

        // copy the device info file into the snapshot directory
        CUtil.copyFile(InitProxy.sUploadFilePath + "/" + DiInfo.sCurFileName, freezeFile.getAbsolutePath() + "/" + DiInfo.sCurFileName);
        // copy the param file into the snapshot directory
        CUtil.copyParamFile(freezeFile.getAbsolutePath());

        // write the given backtrace text into the snapshot directory
        CUtil.str2File(backTrace, freezeFile.getAbsolutePath(), "backtrace.stack");

        // The decode dump has to land in the directory before the zip step, or it would be left
        // out of the package.
        if (InitProxy.getInstance().isIsHardened()) {
            AndroidCrashHandler.getInstance().dumpUnisecDecodeFile(freezeFile.getAbsolutePath());
        }

        // zip the snapshot directory and upload it
        ZipProxy.getInstance().zipAndUploadTypeFile("BACKTRACE_SNAPSHOT", freezeFile.getAbsolutePath(), InitProxy.sUploadFilePath);
    }

    public boolean isBlueStackEnable() {
        return mBlueStackEnable;
    }

    public void setBlueStackEnable(boolean enable) {
        mBlueStackEnable = enable;
    }

    public boolean isMuMuEnable() {
        return mMuMuEnable;
    }

    public void setMuMuEnable(boolean muMuEnable) {
        this.mMuMuEnable = muMuEnable;
    }

    public boolean isEnableLibLog() {
        return mEnableLibLog;
    }

    public void setEnableLibLog(boolean enableLibLog) {
        this.mEnableLibLog = enableLibLog;
    }
}
