/* Stand-in for the LINE SDK, a sign-in service that is not served here. */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.api.LineApiClient;

/**
 * The login screen is LINE's own app, reached by ACTION_LOGIN. It answers with EXTRA_RESPONSE_CODE
 * (a LineApiResponseCode name) and, on SUCCESS, EXTRA_USER_ID and EXTRA_ACCESS_TOKEN, or
 * EXTRA_ERROR on failure; a failure always has error data, the code's name when the screen sent no
 * text. No result at all counts as CANCEL.
 */
public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
    public static final String EXTRA_RESPONSE_CODE = "response_code";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent(ACTION_LOGIN)
                .putExtra("channel_id", channelId)
                .putExtra("scopes", params.scopes.toString());
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null || intent.getStringExtra(EXTRA_RESPONSE_CODE) == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, null);
        }
        LineApiResponseCode code = LineApiResponseCode.valueOf(intent.getStringExtra(EXTRA_RESPONSE_CODE));
        if (code != LineApiResponseCode.SUCCESS) {
            String error = intent.getStringExtra(EXTRA_ERROR);
            return new LineLoginResult(code, null, null, error != null ? error : code.name());
        }
        LineCredential credential = new LineCredential(new LineAccessToken(intent.getStringExtra(EXTRA_ACCESS_TOKEN)));
        LineProfile profile = new LineProfile(intent.getStringExtra(EXTRA_USER_ID));
        LineApiClient.keepLogin(credential, profile);
        return new LineLoginResult(code, credential, profile, null);
    }
}
