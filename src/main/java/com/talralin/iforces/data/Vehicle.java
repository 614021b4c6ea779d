/*
 * Plain data holder for one vehicle: server id, display fields, SMS details and Bluetooth
 * settings. The @Parcel annotation hands it to Parceler. Vehicle$$Parcelable creates it through
 * the no-argument constructor and reads and writes the public fields directly, so it bypasses the
 * getters and setters.
 */
package com.talralin.iforces.data;

import org.parceler.Parcel;

@Parcel
public class Vehicle {

  public String serverVehicleId;

  /**
   * bleMargin and bleRSSI are the two boxed Integer fields, so null means unset; both are
   * parcelled with a presence flag.
   */
  public Integer bleMargin;

  public String vehicleName;

  public String vehicleImage;

  public String numberPlate;

  public String simcard;

  public String smsPassword;

  public String bleDeviceName;

  public String bleMacAddress;

  /**
   * A primitive field, so it is false until set and cannot be null.
   */
  public boolean bleProximity;

  public Integer bleRSSI;

  public String blePassword;

  /**
   * Vehicle$$Parcelable.read creates instances here before assigning each field.
   */
  public Vehicle() {

  }

  public String getServerVehicleId() {
    return serverVehicleId;
  }

  public void setServerVehicleId(String serverVehicleId) {
    this.serverVehicleId = serverVehicleId;
  }

  public Integer getBleMargin() {
    return bleMargin;
  }

  public void setBleMargin(Integer bleMargin) {
    this.bleMargin = bleMargin;
  }

  public String getVehicleImage() {
    return vehicleImage;
  }

  public void setVehicleImage(String vehicleImage) {
    this.vehicleImage = vehicleImage;
  }

  public String getBleDeviceName() {
    return bleDeviceName;
  }

  public void setBleDeviceName(String bleDeviceName) {
    this.bleDeviceName = bleDeviceName;
  }

  public String getBleMacAddress() {
    return bleMacAddress;
  }

  public void setBleMacAddress(String bleMacAddress) {
    this.bleMacAddress = bleMacAddress;
  }

  public String getBlePassword() {
    return blePassword;
  }

  public void setBlePassword(String blePassword) {
    this.blePassword = blePassword;
  }

  public Integer getBleRSSI() {
    return bleRSSI;
  }

  public void setBleRSSI(Integer bleRSSI) {
    this.bleRSSI = bleRSSI;
  }

  public boolean isBleProximity() {
    return bleProximity;
  }

  public void setBleProximity(boolean bleProximity) {
    this.bleProximity = bleProximity;
  }

  public String getSmsPassword() {
    return smsPassword;
  }


  public void setSmsPassword(String smsPassword) {
    this.smsPassword = smsPassword;
  }

  public String getVehicleName() {
    return vehicleName;
  }

  public void setVehicleName(String vehicleName) {
    this.vehicleName = vehicleName;
  }

  public String getNumberPlate() {
    return numberPlate;
  }

  public void setNumberPlate(String numberPlate) {
    this.numberPlate = numberPlate;
  }

  public String getSimcard() {
    return simcard;
  }

  public void setSimcard(String simcard) {
    this.simcard = simcard;
  }

  /**
   * True only for a non-null, non-empty simcard; a string of spaces still counts as available.
   */
  public boolean isSimcardAvailable() {
    return simcard != null && !simcard.equals("");
  }
}
