// Stand-in for Firebase Auth (sign-in service): the user signed in by phone number.
package com.google.firebase.auth;

/**
 * A concrete class here; in Firebase FirebaseUser is abstract.
 */
public class FirebaseUser {
    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
