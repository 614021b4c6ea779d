/*
 * Immutable event pairing a server vehicle id with a number plate, readable through public final
 * fields or the matching getters.
 */
package com.talralin.iforces.data;

public class VehicleDataEvent {

  public final String serverVehicleId;
  public final String numberPlate;

  public VehicleDataEvent(String serverVehicleId, String numberPlate) {
    this.serverVehicleId = serverVehicleId;
    this.numberPlate = numberPlate;
  }

  public String getServerVehicleId() {
    return serverVehicleId;
  }

  public String getNumberPlate() {
    return numberPlate;
  }
}
