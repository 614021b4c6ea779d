package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone network delivering an SMS to the device: builds a GSM SMS-DELIVER PDU
 * (3GPP TS 23.040: SMSC, originating address, GSM 7-bit packed text) and broadcasts it as
 * {@code android.provider.Telephony.SMS_RECEIVED} with the "pdus" and "format" extras, then runs
 * the main looper so the receivers get it.
 */
public final class SmsSender {

    public static final String SMSC = "+60120000000";

    private SmsSender() {
    }

    public static void send(Context context, String from, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new byte[][]{pdu(SMSC, from, text, System.currentTimeMillis())});
        intent.putExtra("format", "3gpp");
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One SMS-DELIVER PDU, timestamped in UTC. The text must fit one message (160 characters of
     * the GSM default alphabet).
     */
    public static byte[] pdu(String smsc, String from, String text, long timeMillis) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] smscDigits = semiOctets(smsc);
        out.write(smscDigits.length + 1);
        out.write(typeOfAddress(smsc));
        out.write(smscDigits, 0, smscDigits.length);

        // TP-MTI = SMS-DELIVER, TP-MMS = no more messages
        out.write(0x04);

        byte[] fromDigits = semiOctets(from);
        out.write(from.replace("+", "").length());
        out.write(typeOfAddress(from));
        out.write(fromDigits, 0, fromDigits.length);

        out.write(0x00); // TP-PID
        out.write(0x00); // TP-DCS: GSM 7-bit default alphabet

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(timeMillis);
        out.write(swappedBcd(c.get(Calendar.YEAR) % 100));
        out.write(swappedBcd(c.get(Calendar.MONTH) + 1));
        out.write(swappedBcd(c.get(Calendar.DAY_OF_MONTH)));
        out.write(swappedBcd(c.get(Calendar.HOUR_OF_DAY)));
        out.write(swappedBcd(c.get(Calendar.MINUTE)));
        out.write(swappedBcd(c.get(Calendar.SECOND)));
        out.write(0x00); // time zone: UTC

        int[] septets = septets(text);
        out.write(septets.length);
        byte[] packed = pack(septets);
        out.write(packed, 0, packed.length);
        return out.toByteArray();
    }

    private static int typeOfAddress(String number) {
        // international or unknown numbering, ISDN numbering plan
        return number.startsWith("+") ? 0x91 : 0x81;
    }

    /** Digits two to an octet, the first in the low nibble, padded with F. */
    private static byte[] semiOctets(String number) {
        String digits = number.replace("+", "");
        if (!digits.matches("[0-9]+")) {
            throw new IllegalArgumentException("Not a phone number: " + number);
        }
        byte[] b = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            b[i / 2] |= (i % 2 == 0) ? d : d << 4;
        }
        if (digits.length() % 2 == 1) {
            b[b.length - 1] |= 0xF0;
        }
        return b;
    }

    private static int swappedBcd(int value) {
        return ((value % 10) << 4) | (value / 10);
    }

    /** GSM default alphabet codes of the text; ASCII letters, digits and most signs keep their code. */
    private static int[] septets(String text) {
        if (text.length() > 160) {
            throw new IllegalArgumentException("Longer than one SMS");
        }
        int[] s = new int[text.length()];
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= ' ' && ch <= '?' && ch != '$')
                    || ch == '\n' || ch == '\r') {
                s[i] = ch;
            } else if (ch == '@') {
                s[i] = 0x00;
            } else if (ch == '$') {
                s[i] = 0x02;
            } else if (ch == '_') {
                s[i] = 0x11;
            } else {
                throw new IllegalArgumentException("Not in the GSM default alphabet: " + ch);
            }
        }
        return s;
    }

    /** Packs 7-bit septets into octets, least significant bits first. */
    private static byte[] pack(int[] septets) {
        byte[] out = new byte[(septets.length * 7 + 7) / 8];
        for (int i = 0; i < septets.length; i++) {
            int bit = i * 7;
            int index = bit / 8;
            int shift = bit % 8;
            out[index] |= (septets[i] << shift) & 0xFF;
            if (shift > 1) {
                out[index + 1] |= septets[i] >> (8 - shift);
            }
        }
        return out;
    }
}
