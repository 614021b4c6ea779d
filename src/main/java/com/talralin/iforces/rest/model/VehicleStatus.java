/*
 * Gson target for a vehicle's status, which GCMVehicleStatus extends for pushed statuses. Every
 * field is boxed, so each must be null-checked before it is unboxed or compared as a primitive.
 */
package com.talralin.iforces.rest.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A vehicle's last known state on the server. Times are UTC text in the form
 * yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. A key missing from the JSON leaves its field null.
 */
public class VehicleStatus {
    /**
     * The boolean flags have three states: true, false, or null when the server left the key out.
     */
    @SerializedName("online")
    @Expose
    private Boolean online;
    /**
     * A missing voltage or inTemp key gives null, not 0.
     */
    @SerializedName("voltage")
    @Expose
    private Double voltage;
    @SerializedName("inTemp")
    @Expose
    private Integer inTemp;
    @SerializedName("keyOn")
    @Expose
    private Boolean keyOn;
    @SerializedName("trunkOpen")
    @Expose
    private Boolean trunkOpen;
    @SerializedName("arm")
    @Expose
    private Boolean arm;
    @SerializedName("doorOpen")
    @Expose
    private Boolean doorOpen;
    @SerializedName("alarm")
    @Expose
    private Boolean alarm;
    /**
     * Speed, latitude and longitude of the last fix are separate keys, and any one of them can be
     * null on its own.
     */
    @SerializedName("lastPosSpeed")
    @Expose
    private Integer lastPosSpeed;
    @SerializedName("lastPosLatitude")
    @Expose
    private Double lastPosLatitude;
    @SerializedName("lastPosLongitude")
    @Expose
    private Double lastPosLongitude;
    /**
     * Kept as the raw string; nothing here parses or checks it.
     */
    @SerializedName("lastPosDateTime")
    @Expose
    private String lastPosDateTime;

    public Boolean getOnline() {
        return online;
    }

    public Double getVoltage() {
        return voltage;
    }

    public Integer getInTemp() {
        return inTemp;
    }

    public Boolean getKeyOn() {
        return keyOn;
    }

    public Boolean getTrunkOpen() {
        return trunkOpen;
    }

    public Boolean getArm() {
        return arm;
    }

    public Boolean getDoorOpen() {
        return doorOpen;
    }

    public Boolean getAlarm() {
        return alarm;
    }

    public Integer getLastPosSpeed() {
        return lastPosSpeed;
    }

    public Double getLastPosLatitude() {
        return lastPosLatitude;
    }

    public Double getLastPosLongitude() {
        return lastPosLongitude;
    }

    public String getLastPosDateTime() {
        return lastPosDateTime;
    }
}
