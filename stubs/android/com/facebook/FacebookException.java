// Stand-in for the Facebook SDK (sign-in service): an error from login or Graph.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
