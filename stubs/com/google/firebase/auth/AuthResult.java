// Stand-in for com.google.firebase.auth.AuthResult from firebase-auth, which no registry here serves.
// Only what this app uses: the result type of FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

/** The outcome of a successful sign-in. */
public interface AuthResult {
}
