/*
 * Holds the string vocabulary for a Bluetooth LE link: service and characteristic UUIDs, short
 * command codes, reply codes and state digits, plus a lookup from UUID to name. Many command codes
 * are a prefix joined to one of the state digits ON, OFF, MOMENTARY or TOGGLE. Each REPLY_ code
 * shares its second letter with a GET_ code, as with GV and TV.
 */
package com.talralin.iforces.protocols;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BluetoothProtocol {
    /**
     * Each UUID is a 16-bit value placed in the Bluetooth base UUID form. These four fields are
     * not final, so any code can reassign them at runtime.
     */
    public static String     WRITE_SERVICE             = "0000cbbb-0000-1000-8000-00805f9b34fb";
    public static String     NOTIFICATION_SERVICE      = "0000cab5-0000-1000-8000-00805f9b34fb";
    public static String     WRITE_CHARACTERISTICS     = "0000cbb1-0000-1000-8000-00805f9b34fb";
    public static String     NOTIFICATION_CHARACTERISTICS = "0000caa2-0000-1000-8000-00805f9b34fb";

    private static HashMap<String, String> attributes = new HashMap<>();

    /**
     * Holds exactly eight values: LOCK, UNLOCK, the three TRUNK_ codes and the three REMOTE_START_
     * codes. It is a public mutable list, so a contains check sees any later change to it.
     */
    public static List<String> mainCommandToast = new ArrayList<>(Arrays.asList("CL1", "CL0", "CT0", "CT1", "CT2", "CE0", "CE1", "CE3"));

    public static final String LOGIN           = "L";
    public static final String SAVE_NEW_PASS   = "SP";
    public static final String SAVE_NEW_NAME   = "SL";
    public static final String SAVE            = "S";

    /**
     * Remote-start codes are "CE" plus a state digit: ON gives "CE1", OFF gives "CE0" and TOGGLE
     * gives "CE3".
     */
    public static final String REMOTE_START_ON  = "CE1";
    public static final String REMOTE_START_OFF = "CE0";
    public static final String REMOTE_START_TOGGLE = "CE3";

    public static final String GET_ALL            = "GA";
    public static final String GET_LOCK           = "GL";
    public static final String GET_TRUNK          = "GT";
    public static final String GET_KEY_ON         = "GE";
    public static final String GET_TEMPERATURE    = "GC";
    public static final String GET_VOLTAGE        = "GV";
    public static final String GET_DOOR           = "GD";
    public static final String GET_SPEED          = "GS";

    public static final String FIND_CAR           = "CF";
    /**
     * Lock is "CL" plus ON ("CL1") and unlock is "CL" plus OFF ("CL0"). Silent lock and unlock
     * follow the same rule on "CS".
     */
    public static final String UNLOCK             = "CL0";
    public static final String LOCK               = "CL1";
    public static final String TEST_LOCK          = "C22";
    public static final String TEST_UNLOCK        = "C32";
    public static final String TRUNK_MOMENTARY    = "CT2";
    public static final String TRUNK_OPEN         = "CT1";
    public static final String TRUNK_CLOSE        = "CT0";
    public static final String SILENT_LOCK        = "CS1";
    public static final String SILENT_UNLOCK      = "CS0";
    public static final String PANIC              = "CO";
    public static final String VALET_MODE         = "CV";
    public static final String HIJACK_MODE        = "CH";
    public static final String BYPASS_SHOCK       = "CBS";
    public static final String BYPASS_SHOCK_DOOR  = "CBD";
    public static final String AUX_RELEASE_MOMENTARY = "CA2";

    public static final String PING_IN_PROXIMITY = "CP1";
    public static final String PING_OUT_PROXIMITY = "CP0";

    /**
     * UNKNOWN has the same value "-" as seven SMSProtocol constants, so equals cannot tell them
     * apart.
     */
    public static final String UNKNOWN            = "-";
    public static final String ACK                = "A";
    public static final String NACK               = "N";

    public static final String TOGGLE = "3";
    public static final String MOMENTARY = "2";
    public static final String ON = "1";
    public static final String OFF = "0";

    public static final String REPLY_ENGINE                = "TE";
    public static final String REPLY_TEMPERATURE           = "TC";
    public static final String REPLY_VOLTAGE               = "TV";
    public static final String REPLY_DOOR                  = "TD";
    public static final String REPLY_LOCK                  = "TL";
    public static final String REPLY_TRUNK                 = "TT";
    public static final String REPLY_SPEED                 = "TS";
    public static final String REPLY_ALL                   = "TA";
    /**
     * Autolock settings follow the state-digit rule on "SA": "SA1" is on and "SA0" is off.
     */
    public static final String SAVE_AUTOLOCK_ON = "SA1";
    public static final String SAVE_AUTOLOCK_OFF = "SA0";

    /**
     * Returns the name stored for uuid in attributes, or defaultName when there is no entry. A
     * null uuid also gets defaultName unless a null key was stored, since HashMap accepts null
     * keys.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
