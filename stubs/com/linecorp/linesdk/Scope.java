/* Stand-in for the LINE SDK, a sign-in service that is not served here. */
package com.linecorp.linesdk;

public enum Scope {
    PROFILE
}
