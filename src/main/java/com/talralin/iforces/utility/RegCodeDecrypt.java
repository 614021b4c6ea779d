package com.talralin.iforces.utility;

/**
 * Reads the server vehicle id out of a unit's 14-digit registration code. The code is the
 * 10-digit id followed by 4 check digits: the sum of each id digit times its position (1..10),
 * zero-padded. E.g. id 0000000001 gives check 0010, so the code is 00000000010010.
 */
public class RegCodeDecrypt {

    private final String mCode;

    public RegCodeDecrypt(String code) {
        mCode = code;
    }

    /**
     * @return the 10-digit server vehicle id, or null when the code is not 14 digits or its
     * check digits do not match
     */
    public String decrypt() {
        if (mCode == null || !mCode.matches("[0-9]{14}")) {
            return null;
        }
        String id = mCode.substring(0, 10);
        int sum = 0;
        for (int i = 0; i < id.length(); i++) {
            sum += (i + 1) * (id.charAt(i) - '0');
        }
        return String.format("%04d", sum).equals(mCode.substring(10)) ? id : null;
    }
}
