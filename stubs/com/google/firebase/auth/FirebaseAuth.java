// Stand-in for com.google.firebase.auth.FirebaseAuth from firebase-auth, which no registry here serves.
// A plain sign-in: signInWithCredential succeeds only for the code PhoneAuthProvider.verifyPhoneNumber made
// for that verification id, through a real play-services Task. Only the members this app calls.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;


public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Verification messages would go out in the device's language; the code here goes to the log. */
    public void useAppLanguage() {
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        // The returned task is already complete, and no user stays signed in; firebase-auth
        // completes later and keeps the user.
        if (PhoneAuthProvider.matches(credential)) {
            source.setResult(new AuthResult() {
            });
        } else {
            source.setException(new FirebaseException("The sms verification code is invalid."));
        }
        return source.getTask();
    }
}
