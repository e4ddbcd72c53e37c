package com.next.pay.util;

import android.util.Base64;

public class Base64Utils {

    /**
     * Base64 with no line breaks.
     */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
