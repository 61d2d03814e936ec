/*
 * Stand-in for the outside sign-in client, which can't be had. callApi() starts the authorizing
 * app's activity with the request's values when one is installed; that app answers through the
 * schema URL, which reaches CloudMusicAuthLoginManager.parseCodeByUrl. When none is installed it
 * reports status 0 through the result callback. It grants nothing by itself.
 */
package com.netease.cloudmusic.opensdk.commonv2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CloudMusicApiClient {

    /** The intent action that an authorizing app answers. */
    public static final String ACTION_AUTHORIZE = "com.netease.cloudmusic.opensdk.action.AUTHORIZE";

    public static class Result {
        private final int status;
        private final String code;

        public Result(int status, String code) {
            this.status = status;
            this.code = code;
        }

        public int getStatus() {
            return status;
        }

        public String getCode() {
            return code;
        }
    }

    public interface ResultCallback {
        void onResult(Result result);
    }

    private final Context context;
    private final Intent request = new Intent(ACTION_AUTHORIZE);
    private ResultCallback resultCallback;

    public CloudMusicApiClient(Context context, String appId, Bundle extras) {
        this.context = context;
        request.putExtra("appId", appId);
        if (extras != null) {
            request.putExtras(extras);
        }
    }

    public void setState(String state) {
        request.putExtra("state", state);
    }

    public void setClientType(String clientType) {
        request.putExtra("clientType", clientType);
    }

    public void setBrand(String brand) {
        request.putExtra("brand", brand);
    }

    public void setOs(String os) {
        request.putExtra("os", os);
    }

    public void setChannel(String channel) {
        request.putExtra("channel", channel);
    }

    public void setRedirectUrl(String redirectUrl) {
        request.putExtra("redirectUrl", redirectUrl);
    }

    public void setSchemaUrl(String schemaUrl) {
        request.putExtra("schemaUrl", schemaUrl);
    }

    public void registerResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }

    public void unregisterResultCallback() {
        resultCallback = null;
    }

    public void callApi() {
        if (request.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(new Intent(request).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (resultCallback != null) {
            resultCallback.onResult(new Result(0, null));
        }
    }
}
