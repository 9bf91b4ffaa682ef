// Stand-in for com.google.firebase.auth.PhoneAuthProvider from firebase-auth, which no registry here serves.
// A plain sign-in: verifyPhoneNumber makes a fresh code per request, writes it to the Android log (instead of
// sending an SMS) and reports onCodeSent; FirebaseAuth.signInWithCredential accepts only that code.
// Only the members this app calls.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final String TAG = "PhoneAuthProvider";
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** verification id -> the code made for it */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();

    /** Callbacks of one verification request. */
    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    /** Token handed to onCodeSent, for asking to send the code again. */
    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The timeout, unit and activity are ignored and every number is accepted, so
     * onVerificationFailed and onVerificationCompleted are never called; firebase-auth rejects
     * malformed numbers and may complete by auto-retrieval.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        // Codes are never removed, so they stay valid for the life of the process, unlike
        // firebase-auth's expiring sessions.
        CODES.put(verificationId, code);
        Log.i(TAG, "Verification code for " + phoneNumber + ": " + code);
        // Reported later on the main thread, as the library does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** True when the code is the one made for this verification id. */
    static boolean matches(PhoneAuthCredential credential) {
        String code = CODES.get(credential.verificationId);
        return code != null && code.equals(credential.smsCode);
    }
}
