/*
 * Gson target for a day's position list, with one Position per fix; a missing positions key leaves
 * getPositions returning null rather than an empty list.
 */
package com.talralin.iforces.rest.model.detailedreport;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The day's positions, oldest first: {"positions": [{"time", "latitude", "longitude", "speed"}]}.
 * Times are UTC text in the form yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
 */
public class Report {
    @SerializedName("positions")
    @Expose
    private List<Position> positions;

    public List<Position> getPositions() {
        return positions;
    }

    /**
     * Every field is boxed and can be null, so check speed and the coordinates before unboxing
     * them; time is left as unparsed text.
     */
    public static class Position {
        @SerializedName("time")
        @Expose
        private String time;
        @SerializedName("latitude")
        @Expose
        private Double latitude;
        @SerializedName("longitude")
        @Expose
        private Double longitude;
        @SerializedName("speed")
        @Expose
        private Integer speed;

        public String getTime() {
            return time;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public Integer getSpeed() {
            return speed;
        }
    }
}
