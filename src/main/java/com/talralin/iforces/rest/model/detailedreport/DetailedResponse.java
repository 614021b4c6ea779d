/*
 * Carries a detailed report reply that Gson fills from the JSON keys "report" and "stopIdle"; a
 * key missing from the JSON leaves its field null.
 */
package com.talralin.iforces.rest.model.detailedreport;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DetailedResponse {
    @SerializedName("report")
    @Expose
    private Report report;
    @SerializedName("stopIdle")
    @Expose
    private StopIdle stopIdle;

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public StopIdle getStopIdle() {
        return stopIdle;
    }

    public void setStopIdle(StopIdle stopIdle) {
        this.stopIdle = stopIdle;
    }
}
