package com.talralin.iforces.rest.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The server's common reply, {"message": ..., "token": ...}. After login the message carries the
 * customer id; errors carry only a message.
 */
public class APIResponse {
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("token")
    @Expose
    private String token;

    public String getMessage() {
        return message;
    }

    public String getToken() {
        return token;
    }
}
