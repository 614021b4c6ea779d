/*
 * Holds one registration code string as an event object, read back through getRegCode.
 */
package com.talralin.iforces.data;

public class SMSRegisterEvent {

    String regCode;

    public SMSRegisterEvent(String regCode) {
        this.regCode = regCode;
    }

    public String getRegCode() {
        return regCode;
    }
}
