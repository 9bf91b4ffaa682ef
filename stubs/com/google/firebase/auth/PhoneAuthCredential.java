// Stand-in for com.google.firebase.auth.PhoneAuthCredential from firebase-auth, which no registry here serves.
// Only what this app uses: made by PhoneAuthProvider.getCredential, passed to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

import android.text.TextUtils;

/** A verification id together with the SMS code the user typed for it. */
public class PhoneAuthCredential {

    final String verificationId;
    /**
     * Read directly within the package; firebase-auth exposes the code through getSmsCode instead.
     */
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        // As in firebase-auth: a credential needs both the session (verification id) and the code.
        if (TextUtils.isEmpty(verificationId) || TextUtils.isEmpty(smsCode)) {
            throw new IllegalArgumentException("Cannot create PhoneAuthCredential without both verificationId and smsCode");
        }
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
