package com.talralin.iforces.utility;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The BLE unit's session key and cipher. The unit answers a login with a 128-bit key as 32 hex
 * characters; commands sent with it are AES/ECB over the text zero-padded to 16-byte blocks.
 */
public class AES {

    /** Key of the current BLE session, 32 hex characters; null when not logged in. */
    public static String UserKey;

    private static final Charset CHARSET = Charset.forName("ISO-8859-1");

    /**
     * Pads msg with '\0' up to length characters; longer text is left as it is.
     */
    public static String padZero(String msg, int length) {
        StringBuilder msgBuilder = new StringBuilder(msg);
        for (int len = length - msg.length(); len > 0; len--) {
            msgBuilder.append('\0');
        }
        return msgBuilder.toString();
    }

    /**
     * True when text is a session key: exactly 32 hex characters.
     */
    public static boolean isKey(String text) {
        return text != null && text.matches("[0-9a-fA-F]{32}");
    }

    /**
     * Encrypts plain (padded with '\0' to a multiple of 16 bytes) with the 32-hex-character key.
     */
    public static byte[] encrypt(String plain, String hexKey) throws GeneralSecurityException {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
        }
        int blocks = Math.max(1, (plain.length() + 15) / 16);
        byte[] data = padZero(plain, blocks * 16).getBytes(CHARSET);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
