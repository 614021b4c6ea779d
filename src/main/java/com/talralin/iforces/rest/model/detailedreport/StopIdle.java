package com.talralin.iforces.rest.model.detailedreport;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The day's stops, oldest first: {"stops": [{"latitude", "longitude", "startTime", "endTime"}]}.
 * A stop is a run of consecutive positions with speed 0, placed at the run's first position.
 */
public class StopIdle {
    @SerializedName("stops")
    @Expose
    private List<Stop> stops;

    public List<Stop> getStops() {
        return stops;
    }

    public static class Stop {
        @SerializedName("latitude")
        @Expose
        private Double latitude;
        @SerializedName("longitude")
        @Expose
        private Double longitude;
        @SerializedName("startTime")
        @Expose
        private String startTime;
        @SerializedName("endTime")
        @Expose
        private String endTime;

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }
    }
}
