/*
 * Small helper that turns a null list into an empty one.
 */
package com.renterio.offapop.utils;

import java.util.Collections;
import java.util.List;

public class CollectionUtils {

    /**
     * A list missing from a server response is treated as empty, so for-each loops over it run
     * zero times instead of throwing.
     */
    public static <T> List<T> emptyIfNull(List<T> list) {
        // The empty list returned is immutable: callers may iterate it but not add to it.
        return list == null ? Collections.<T>emptyList() : list;
    }
}
