package com.talralin.iforces.rest.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the device registration: {"registrationId": "<GCM token>"}.
 */
public class GCMRequest {
    @SerializedName("registrationId")
    @Expose
    private String registrationId;

    public GCMRequest(String registrationId) {
        this.registrationId = registrationId;
    }
}
