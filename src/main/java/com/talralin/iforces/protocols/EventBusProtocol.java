/*
 * Defines 30 distinct string keys, one for each action, mode or setting. Most values equal their
 * field name. A few drop the underscores, which changes whether they match GPRSProtocol's strings.
 */
package com.talralin.iforces.protocols;

public class EventBusProtocol {
    public static final String STOP_SCAN           = "STOP_SCAN";
    public static final String FIND_CAR            = "FIND_CAR";
    /**
     * LOCK, UNLOCK, PANIC and LOCATION hold the same strings as the same-named GPRSProtocol
     * constants, so the two sets compare equal under equals.
     */
    public static final String LOCK                = "LOCK";
    public static final String UNLOCK              = "UNLOCK";
    public static final String COMMAND             = "COMMAND";
    public static final String LOCATION            = "LOCATION";
    public static final String SPEED_LIMIT         = "SPEED_LIMIT";
    public static final String CANCEL_SPEED_LIMIT  = "CANCEL_SPEED_LIMIT";
    public static final String PANIC               = "PANIC";
    /**
     * AUX_RELEASE and FIND_CAR keep the underscore, so they do not equal GPRSProtocol's
     * "AUXRELEASE" and "FINDCAR".
     */
    public static final String AUX_RELEASE         = "AUX_RELEASE";
    public static final String REMOTE_START        = "REMOTE_START";
    /**
     * TRUNK_OPEN, CANCEL_IMMOBILIZE and FORCE_IMMOBILIZE drop the underscore in their values,
     * which makes them equal GPRSProtocol's TRUNKOPEN, CANCELIMMOBILIZE and FORCEIMMOBILIZE.
     */
    public static final String TRUNK_OPEN          = "TRUNKOPEN";
    public static final String IMMOBILIZE          = "IMMOBILIZE";
    public static final String CANCEL_IMMOBILIZE   = "CANCELIMMOBILIZE";
    public static final String FORCE_IMMOBILIZE    = "FORCEIMMOBILIZE";
    public static final String OFF_USAGE_MONITOR   = "OFF_USAGE_MONITOR";
    public static final String ON_USAGE_MONITOR    = "ON_USAGE_MONITOR";
    public static final String VALET_MODE          = "VALET_MODE";
    public static final String HIJACK_MODE         = "HIJACK_MODE";
    public static final String NORMAL_MODE         = "NORMAL_MODE";
    public static final String MAINTENANCE_MODE    = "MAINTENANCE_MODE";
    public static final String TRANSPORT_MODE      = "TRANSPORT_MODE";
    /**
     * The four SET_TEL_ keys and the two SET_EMERGENCY_ keys are numbered in the same way as
     * SMSProtocol's TEL1= to TEL4= and EMERGENCY1= to EMERGENCY2= prefixes.
     */
    public static final String SET_TEL_1           = "SET_TEL_1";
    public static final String SET_TEL_2           = "SET_TEL_2";
    public static final String SET_TEL_3           = "SET_TEL_3";
    public static final String SET_TEL_4           = "SET_TEL_4";
    public static final String SET_EMERGENCY_1     = "SET_EMERGENCY_1";
    public static final String SET_EMERGENCY_2     = "SET_EMERGENCY_2";
    public static final String BYPASS_SHOCK        = "BYPASS_SHOCK";
    public static final String BYPASS_SHOCK_DOOR   = "BYPASS_SHOCK_DOOR";
}
