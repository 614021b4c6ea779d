/*
 * Gson target for one vehicle in the server's list; each field is filled from the JSON key named
 * in its annotation rather than from its Java name, and it is read only through getters.
 */
package com.talralin.iforces.rest.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the customer's vehicle list. The keys are the form fields the vehicle was added
 * or updated with, plus "sync" (take it into the local list) and "expires" (subscription end,
 * UTC text).
 */
public class ServerVehicleResponse {
    @SerializedName("serverVehicleId")
    @Expose
    private String serverVehicleId;
    @SerializedName("numberPlate")
    @Expose
    private String numberPlate;
    /**
     * Here the Java names differ from the keys: simNumber reads "simcard" and simPassword reads
     * "simpass".
     */
    @SerializedName("simcard")
    @Expose
    private String simNumber;
    @SerializedName("simpass")
    @Expose
    private String simPassword;
    @SerializedName("bleDeviceName")
    @Expose
    private String bleDeviceName;
    @SerializedName("bleMacAddress")
    @Expose
    private String bleMacAddress;
    @SerializedName("blePassword")
    @Expose
    private String blePassword;
    /**
     * RSSI and margin are boxed and become null when their key is missing, so unboxing them
     * without a check throws.
     */
    @SerializedName("bleRSSI")
    @Expose
    private Integer bleRSSI;
    /**
     * Primitive, so a missing bleProximity key reads as false rather than null.
     */
    @SerializedName("bleProximity")
    @Expose
    private boolean bleProximity;
    @SerializedName("bleMargin")
    @Expose
    private Integer bleMargin;
    /**
     * Boxed: a missing key gives null, and a bare if (getSync()) would then throw a
     * NullPointerException.
     */
    @SerializedName("sync")
    @Expose
    private Boolean sync;
    @SerializedName("expires")
    @Expose
    private String expires;

    public String getServerVehicleId() {
        return serverVehicleId;
    }

    public String getNumberPlate() {
        return numberPlate;
    }

    public String getSimNumber() {
        return simNumber;
    }

    public String getSimPassword() {
        return simPassword;
    }

    public String getBleDeviceName() {
        return bleDeviceName;
    }

    public String getBleMacAddress() {
        return bleMacAddress;
    }

    public String getBlePassword() {
        return blePassword;
    }

    public Integer getBleRSSI() {
        return bleRSSI;
    }

    public boolean isBleProximity() {
        return bleProximity;
    }

    public Integer getBleMargin() {
        return bleMargin;
    }

    public Boolean getSync() {
        return sync;
    }

    public String getExpires() {
        return expires;
    }
}
