// Stand-in for Firebase (sign-in service): the error for an exceeded quota; the stand-in never
// reports it, the app only tests for it.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
