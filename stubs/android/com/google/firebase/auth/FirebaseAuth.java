// Stand-in for Firebase Auth (sign-in service): signs in with a phone credential only when its
// code is the one PhoneAuthProvider made for that verification id; otherwise the Task fails
// with FirebaseAuthInvalidCredentialsException. Tasks complete on the main looper.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /**
     * Held in memory only; real sign-ins persist.
     */
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    /**
     * Needs no FirebaseApp; the real getInstance throws when none is initialised.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        PhoneAuthProvider.Pending pending;
        synchronized (PhoneAuthProvider.PENDING) {
            pending = credential == null ? null : PhoneAuthProvider.PENDING.get(credential.verificationId);
        }
        if (pending == null || credential.getSmsCode() == null
                || !pending.code.equals(credential.getSmsCode())) {
            source.setException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        } else {
            final FirebaseUser user = new FirebaseUser("phone:" + pending.phone, pending.phone);
            currentUser = user;
            source.setResult(new AuthResult() {
                @Override
                public FirebaseUser getUser() {
                    return user;
                }
            });
        }
        return source.getTask();
    }
}
