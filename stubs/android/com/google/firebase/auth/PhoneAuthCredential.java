// Stand-in for Firebase Auth (sign-in service): a verification id with the code the user typed.
package com.google.firebase.auth;

/**
 * Extends nothing here; in Firebase it is an AuthCredential.
 */
public class PhoneAuthCredential {
    final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }

    @Override
    public String toString() {
        return "PhoneAuthCredential(" + verificationId + ")";
    }
}
