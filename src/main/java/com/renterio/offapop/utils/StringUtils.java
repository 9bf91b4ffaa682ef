/*
 * Text helpers for offer data: capitalising an offer model, trimming an offer message and
 * Base64-encoding a message for a request.
 */
package com.renterio.offapop.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Locale;

public class StringUtils {

    /**
     * The campaign's offer model as shown after the amount ("cashback" gives "Cashback", "rs"
     * gives "Rs"); "%" and "Rs" stay as they are. Null gives "".
     */
    public static String formatMode(String mode) {
        if (mode == null) {
            return "";
        }
        String trimmed = mode.trim();
        if (trimmed.isEmpty()) {
            // A value of only spaces trims to empty and is returned here, before substring(0, 1)
            // could fail on it.
            return trimmed;
        }
        // Only the first character changes: " cashback " trims to "cashback" and gives "Cashback".
        // Locale.ENGLISH keeps the result the same whatever the device language.
        return trimmed.substring(0, 1).toUpperCase(Locale.ENGLISH) + trimmed.substring(1);
    }

    /**
     * An offer text as uploaded to the server: without surrounding white space, the same form
     * the offer lists show and later send back (Base64) when deleting. Null gives "".
     */
    public static String cleanMessage(String message) {
        return message == null ? "" : message.trim();
    }

    /**
     * An offer text for the request field offer_details_B64: its UTF-8 bytes in Base64, on one
     * line.
     */
    public static String prepareForRequest(String message) {
        // A null message is encoded as empty text. UTF-8 keeps non-ASCII characters intact, and
        // NO_WRAP leaves out the line breaks Base64 would otherwise add.
        return Base64.encodeToString((message == null ? "" : message).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
