/*
 * Immutable snapshot of a status reading: voltage, temperature, speed and on/off flags for key,
 * trunk, lock, door and alarm. Every field is a boxed type, exposed both as a public final field
 * and through a getter. Any value may be null, so callers must check before unboxing.
 */
package com.talralin.iforces.data;

public class StatusEvent {

    public final Double voltage;
    public final Integer temperature;
    public final Boolean keyon;
    public final Integer speed;
    public final Boolean trunk;
    public final Boolean lock;
    public final Boolean door;
    public final Boolean alarm;


    /**
     * Four Boolean parameters sit side by side, so swapping trunk, lock, door or alarm arguments
     * compiles without any error.
     */
    public StatusEvent(Double voltage, Integer temperature, Boolean keyon, Integer speed, Boolean trunk, Boolean lock, Boolean door, Boolean alarm) {
        this.voltage = voltage;
        this.temperature = temperature;
        this.keyon = keyon;
        this.speed =  speed;
        this.trunk = trunk;
        this.lock = lock;
        this.door = door;
        this.alarm = alarm;
    }

    public Double getVoltage() {
        return voltage;
    }

    public Integer getTemperature() {
        return temperature;
    }

    public Boolean getKeyon() {
        return keyon;
    }

    public Integer getSpeed() {
        return speed;
    }

    public Boolean getTrunk() {
        return trunk;
    }

    public Boolean getLock() {
        return lock;
    }

    public Boolean getDoor() {
        return door;
    }

    public Boolean getAlarm() {
        return alarm;
    }
}
