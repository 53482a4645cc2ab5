// Stand-in for the Helpshift SDK (not served), see Helpshift.
package com.helpshift;

public enum HelpshiftAuthenticationFailureReason {
    AUTH_TOKEN_NOT_PROVIDED,
    INVALID_AUTH_TOKEN
}
