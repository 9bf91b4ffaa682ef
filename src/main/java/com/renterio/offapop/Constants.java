package com.renterio.offapop;

/**
 * Process-wide mutable flags. signInScreenShown starts false, and retryDelay starts at 300 with no unit
 * given here.
 */
public class Constants {
    public static boolean signInScreenShown = false;
    public static int retryDelay = 300;
}
