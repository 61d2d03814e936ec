// Stands in for the outside JS bridge library: routes the page's calls to handlers and events to the page.
package com.netease.cloudmusic.core.jsbridge;

import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class JSBridgeDispatcher implements Dispatcher {

    public interface Handler {
        void handle(JSONObject params);
    }

    /** Both become null on release, after which every call does nothing. */
    private Map<String, Handler> handlers = new HashMap<>();
    private WebView webView;

    public JSBridgeDispatcher(WebView webView) {
        this.webView = webView;
    }

    public void registerHandler(String method, Handler handler) {
        if (handlers != null) {
            handlers.put(method, handler);
        }
    }

    /**
     * Takes one JSON object {"method":"name","params":{...}}; a null or malformed message or an
     * unknown method is ignored.
     */
    public void handleMessage(String message) {
        if (message == null || handlers == null) {
            return;
        }
        Handler handler;
        JSONObject params;
        try {
            JSONObject call = new JSONObject(message);
            handler = handlers.get(call.optString("method"));
            params = call.optJSONObject("params");
        } catch (JSONException e) {
            return;
        }
        if (handler != null) {
            handler.handle(params != null ? params : new JSONObject());
        }
    }

    @Override
    public void dispatchEvent(String name, String data) {
        if (webView != null) {
            webView.loadUrl("javascript:window.jsBridge&&window.jsBridge.onEvent("
                    + JSONObject.quote(name) + "," + JSONObject.quote(data) + ")");
        }
    }

    public void release() {
        handlers = null;
        webView = null;
    }
}
