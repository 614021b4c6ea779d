/*
 * Immutable position report for one number plate, with time, speed, a key-on flag and battery
 * value.
 */
package com.talralin.iforces.data;

public class LocationEvent {

    public final String numberPlate;
    public final Double latitude;
    public final Double longitude;
    public final String time;
    public final Integer speed;
    public final Boolean keyon;
    public final Double battery;

    /**
     * keyon is taken as a primitive boolean and boxed into the field, so that field is never null,
     * while the other boxed fields may be.
     */
    public LocationEvent(String numberPlate, Double latitude, Double longitude, String time, Integer speed, boolean keyon, Double battery) {
        this.numberPlate = numberPlate;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.speed = speed;
        this.keyon = keyon;
        this.battery = battery;
    }
}
