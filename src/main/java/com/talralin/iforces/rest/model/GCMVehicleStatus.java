package com.talralin.iforces.rest.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A pushed vehicle status: the status keys plus "vehicleId", the server vehicle id it belongs to.
 */
public class GCMVehicleStatus extends VehicleStatus {
    @SerializedName("vehicleId")
    @Expose
    private String vehicleId;

    public String getVehicleId() {
        return vehicleId;
    }
}
