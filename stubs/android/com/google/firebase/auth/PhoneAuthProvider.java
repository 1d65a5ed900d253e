// Stand-in for Firebase Auth phone verification (sign-in service): no SMS is sent; each
// verifyPhoneNumber makes a 6-digit code itself, keeps it under a new verification id and posts
// onCodeSent on the main looper (a malformed number gets onVerificationFailed instead).
// Stand-in only: lastCode / lastPhoneNumber / lastVerificationId let a test read what was "sent".
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    /** Stand-in only: the code made by the latest verifyPhoneNumber, or null. */
    public static volatile String lastCode;
    /** Stand-in only: the phone number of the latest verifyPhoneNumber, or null. */
    public static volatile String lastPhoneNumber;
    /** Stand-in only: the verification id of the latest verifyPhoneNumber, or null. */
    public static volatile String lastVerificationId;

    static final class Pending {
        final String code;
        final String phone;

        Pending(String code, String phone) {
            this.code = code;
            this.phone = phone;
        }
    }

    static final Map<String, Pending> PENDING = new HashMap<>();

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class ForceResendingToken {
        ForceResendingToken() {}
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {}
    }

    private PhoneAuthProvider() {}

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * Here timeout, unit, activity and the resend token are ignored; Firebase uses the timeout for
     * auto-retrieval and the token to force a resend.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks,
                                  ForceResendingToken token) {
        Handler main = new Handler(Looper.getMainLooper());
        String normalized = phoneNumber == null ? "" : phoneNumber.replaceAll("[\\s\\-()]", "");
        if (!normalized.matches("\\+[0-9]{7,15}")) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                            "ERROR_INVALID_PHONE_NUMBER",
                            "The format of the phone number provided is incorrect."));
                }
            });
            return;
        }
        // onVerificationCompleted is never called here; Firebase may call it on instant
        // verification.
        final String code = String.format("%06d", RANDOM.nextInt(1000000));
        final String verificationId = UUID.randomUUID().toString();
        synchronized (PENDING) {
            PENDING.put(verificationId, new Pending(code, normalized));
        }
        lastCode = code;
        lastPhoneNumber = normalized;
        lastVerificationId = verificationId;
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }
}
