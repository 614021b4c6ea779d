/*
 * Gson target for the registration reply; message stays null when the JSON has no such key.
 */
package com.talralin.iforces.rest.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to the device registration: {"message": ...}.
 */
public class GCMResponse {
    @SerializedName("message")
    @Expose
    private String message;

    public String getMessage() {
        return message;
    }
}
