/*
 * Told about crash-hunter events, such as an ANR, with the event id and a JSON info string.
 */
package com.netease.androidcrashhandler.callback;

public interface NTEventOccurCallBack {
    void onNTEventOccurCallBack(int eventId, String info);
}
