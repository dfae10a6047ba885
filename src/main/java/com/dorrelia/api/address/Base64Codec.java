package com.dorrelia.api.address;

import android.util.Base64;

/**
 * Base64 without line breaks, so the text never holds the ',' or line separators of the stored
 * forms it is put into.
 */
public final class Base64Codec {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
