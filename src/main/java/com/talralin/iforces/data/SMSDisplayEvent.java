/*
 * Holds one SMS message text as an event object, returned unchanged by getSmsMessage.
 */
package com.talralin.iforces.data;

public class SMSDisplayEvent {

    String smsMessage;

    public SMSDisplayEvent(String smsMessage) {
        this.smsMessage = smsMessage;
    }

    public String getSmsMessage() {
        return smsMessage;
    }
}
