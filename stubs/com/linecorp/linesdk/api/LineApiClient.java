/* Stand-in for the LINE SDK, a sign-in service that is not served here. */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

/** Answers from the login that LineLoginApi kept, until logout clears it. */
public class LineApiClient {
    private static LineCredential keptCredential;
    private static LineProfile keptProfile;

    LineApiClient() {
    }

    public static void keepLogin(LineCredential credential, LineProfile profile) {
        keptCredential = credential;
        keptProfile = profile;
    }

    public LineApiResponse<LineCredential> verifyToken() {
        return new LineApiResponse<>(keptCredential);
    }

    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        return new LineApiResponse<>(keptCredential == null ? null : keptCredential.getAccessToken());
    }

    public LineApiResponse<LineProfile> getProfile() {
        return new LineApiResponse<>(keptProfile);
    }

    public LineApiResponse<?> logout() {
        LineApiResponse<LineCredential> loggedOut = new LineApiResponse<>(keptCredential);
        keepLogin(null, null);
        return loggedOut;
    }
}
