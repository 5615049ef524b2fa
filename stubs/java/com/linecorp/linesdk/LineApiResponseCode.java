/*
 * Stand-in for the LINE SDK (sign-in is not rebuilt here): how a login ended.
 */
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS, CANCEL, AUTHENTICATION_AGENT_ERROR
}
