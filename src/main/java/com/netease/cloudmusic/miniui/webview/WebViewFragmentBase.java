/*
 * Base of the web-view fragments: holds the page's JS bridge, offers the half-visible hook, and
 * hands the back key to subclasses that implement OnBackPressCallback.
 */
package com.netease.cloudmusic.miniui.webview;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.fragment.app.Fragment;

import com.netease.cloudmusic.mini.common.OnBackPressCallback;
import com.netease.cloudmusic.miniui.WebJsBridge;

public abstract class WebViewFragmentBase extends Fragment {

    public WebJsBridge jsBridge;

    public void onHalfVisibleChanged(boolean halfVisible) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this instanceof OnBackPressCallback) {
            final OnBackPressCallback target = (OnBackPressCallback) this;
            final OnBackPressedDispatcher dispatcher = requireActivity().getOnBackPressedDispatcher();
            dispatcher.addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Disabled while the subclass runs, so a nested activity.onBackPressed() and
                    // the hand-on below reach the next callback or the activity's default
                    // instead of coming back here.
                    setEnabled(false);
                    try {
                        if (!target.onBackPressed()) {
                            dispatcher.onBackPressed();
                        }
                    } finally {
                        setEnabled(true);
                    }
                }
            });
        }
    }
}
