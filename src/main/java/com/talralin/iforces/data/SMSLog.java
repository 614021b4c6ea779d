/*
 * Plain holder for one logged SMS reply, filled through its public fields and read back through
 * the getters.
 */
package com.talralin.iforces.data;

/**
 * One vehicle log row: an SMS reply from a vehicle, joined with the vehicle's name for display.
 */
public class SMSLog {

    public String vehicleName;
    public String simcard;
    public String command;
    public String receiveDateTime;
    /**
     * Battery, speed and position are boxed and may be null when a reply lacks them; keyOn is a
     * primitive and defaults to false.
     */
    public Double battery;
    public Integer speed;
    public Double lat;
    public Double lon;
    public boolean keyOn;

    public String getVehicleName() {
        return vehicleName;
    }

    public String getSimcard() {
        return simcard;
    }

    public String getCommand() {
        return command;
    }

    public String getReceiveDateTime() {
        return receiveDateTime;
    }

    public Double getBattery() {
        return battery;
    }

    public Integer getSpeed() {
        return speed;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public boolean getKeyOn() {
        return keyOn;
    }
}
