package com.talnoria.jpzclim.utils;

import java.util.UUID;

public class UuidUtil {

    /** A random UUID without dashes (32 hex characters). */
    public static String get32UUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
