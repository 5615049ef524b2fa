/*
 * Stand-in for the LINE SDK's login result (sign-in is not rebuilt here).
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;

public class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final String accessToken;
    private final String displayName;
    private final String userId;
    private final String errorMessage;

    LineLoginResult(LineApiResponseCode responseCode, String accessToken, String displayName, String userId, String errorMessage) {
        this.responseCode = responseCode;
        this.accessToken = accessToken;
        this.displayName = displayName;
        this.userId = userId;
        this.errorMessage = errorMessage;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    public Credential getLineCredential() {
        return new Credential();
    }

    public Profile getLineProfile() {
        return new Profile();
    }

    /**
     * Unlike the LINE SDK, where this returns a LineApiError, this stub returns a String, which is
     * "null" when no message was set.
     */
    public String getErrorData() {
        return String.valueOf(errorMessage);
    }

    public class Credential {
        public AccessToken getAccessToken() {
            return new AccessToken();
        }
    }

    public class AccessToken {
        public String getAccessToken() {
            return accessToken;
        }
    }

    public class Profile {
        public String getDisplayName() {
            return displayName;
        }

        public String getUserId() {
            return userId;
        }
    }
}
