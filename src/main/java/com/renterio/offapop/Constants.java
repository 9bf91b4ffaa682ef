package com.renterio.offapop;

/**
 * Process-wide mutable flags. signInScreenShown starts false, and jitNotificationId starts at 300
 * and is raised by one before each just-in-time notification that uses it.
 */
public class Constants {
    public static boolean signInScreenShown = false;
    public static int jitNotificationId = 300;
}
