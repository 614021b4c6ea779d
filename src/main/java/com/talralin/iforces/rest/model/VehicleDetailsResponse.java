/*
 * Gson target for the details reply; getStatus returns null when the JSON has no status object, so
 * callers check it before use.
 */
package com.talralin.iforces.rest.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to the vehicle details request: {"status": {...}}.
 */
public class VehicleDetailsResponse {
    @SerializedName("status")
    @Expose
    private VehicleStatus status;

    public VehicleStatus getStatus() {
        return status;
    }
}
