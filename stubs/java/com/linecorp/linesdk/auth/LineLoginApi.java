/*
 * Stand-in for the LINE SDK's login API (sign-in is not rebuilt here). getLoginIntent gives the
 * intent that starts a login; the login's result intent carries its outcome as extras
 * ("response_code": a LineApiResponseCode name, "access_token", "display_name", "user_id",
 * "error_message"), which getLoginResultFromIntent reads. A missing intent is an error.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiResponseCode;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";

    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent(ACTION_LOGIN).setPackage(context.getPackageName()).putExtra("channel_id", channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null || intent.getStringExtra("response_code") == null) {
            return new LineLoginResult(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, null, null, null, "no login result");
        }
        return new LineLoginResult(LineApiResponseCode.valueOf(intent.getStringExtra("response_code")),
                intent.getStringExtra("access_token"), intent.getStringExtra("display_name"),
                intent.getStringExtra("user_id"), intent.getStringExtra("error_message"));
    }
}
