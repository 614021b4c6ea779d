/*
 * Converts a Vehicle to and from an Android Parcel for the Parceler library. write emits an
 * identity key, then, the first time that key appears, a null marker and every field in a fixed
 * order. read consumes the same sequence, and a key already in its map returns the instance built
 * earlier. writeToParcel and the CREATOR each start with a fresh set or map, so sharing only spans
 * one parcel operation.
 */
package com.talralin.iforces.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Vehicle$$Parcelable
    implements Parcelable, ParcelWrapper<com.talralin.iforces.data.Vehicle> {

  public static final Creator$$0 CREATOR = new Creator$$0();

  private com.talralin.iforces.data.Vehicle vehicle;

  public Vehicle$$Parcelable(com.talralin.iforces.data.Vehicle vehicle$$2) {
    vehicle = vehicle$$2;
  }

  @SuppressWarnings("unchecked")
  public static void write(com.talralin.iforces.data.Vehicle vehicle$$2, android.os.Parcel parcel$$0, int flags$$0, Set<Integer> identitySet$$0) {
    // The identity hash is written first as the object's key; a null vehicle gets key 0.
    int int$$0 = System.identityHashCode(vehicle$$2);
    parcel$$0.writeInt(int$$0);
    // A key already in the set writes nothing further, since the reader resolves it from its own
    // identity map.
    if (!identitySet$$0.contains(int$$0)) {
      identitySet$$0.add(int$$0);
      if (vehicle$$2 == null) {
        // -1 marks a null vehicle; 1 marks a present one, followed by its fields.
        parcel$$0.writeInt(-1);
      } else {
        parcel$$0.writeInt(1);
        parcel$$0.writeString(vehicle$$2.simcard);
        // Nullable Integers use a presence flag. For example, bleRSSI = -70 writes 1 and then -70,
        // while null writes only -1.
        if (vehicle$$2.bleRSSI == null) {
          parcel$$0.writeInt(-1);
        } else {
          parcel$$0.writeInt(1);
          parcel$$0.writeInt(vehicle$$2.bleRSSI);
        }
        if (vehicle$$2.bleMargin == null) {
          parcel$$0.writeInt(-1);
        } else {
          parcel$$0.writeInt(1);
          parcel$$0.writeInt(vehicle$$2.bleMargin);
        }
        parcel$$0.writeString(vehicle$$2.vehicleName);
        parcel$$0.writeString(vehicle$$2.vehicleImage);
        parcel$$0.writeString(vehicle$$2.smsPassword);
        // The boolean is stored as int 1 or 0.
        parcel$$0.writeInt(vehicle$$2.bleProximity ? 1 : 0);
        parcel$$0.writeString(vehicle$$2.blePassword);
        parcel$$0.writeString(vehicle$$2.serverVehicleId);
        parcel$$0.writeString(vehicle$$2.numberPlate);
        parcel$$0.writeString(vehicle$$2.bleMacAddress);
        parcel$$0.writeString(vehicle$$2.bleDeviceName);
      }
    }
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(android.os.Parcel parcel$$1, int flags$$1) {
    // A new HashSet per call limits identity deduplication to this one parcel.
    Vehicle$$Parcelable.write(vehicle, parcel$$1, flags$$1, new HashSet<Integer>());
  }

  public com.talralin.iforces.data.Vehicle getParcel() {
    return vehicle;
  }

  @SuppressWarnings("unchecked")
  public static com.talralin.iforces.data.Vehicle read(android.os.Parcel parcel$$2, Map<Integer, Object> identityMap$$2) {
    com.talralin.iforces.data.Vehicle vehicle$$0;
    int int$$1 = parcel$$2.readInt();
    // A key already in the map means this object was decoded earlier in the same parcel, so no
    // further data is read for it.
    if(identityMap$$2.containsKey(int$$1)) {
      vehicle$$0 = (com.talralin.iforces.data.Vehicle) identityMap$$2.get(int$$1);
      // A stored null is accepted only for key 0, the key write uses for a null vehicle. Any other
      // key mapped to null means the object is still being built, and decoding fails.
      if(vehicle$$0 == null && int$$1 != 0) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
    } else {
      {
        if (parcel$$2.readInt() == -1) { 
          identityMap$$2.put(int$$1, null);
          vehicle$$0 = null;
        } else {
          // The key is registered, first as null and then with the empty instance, before its
          // fields are read. A later reference to the same key therefore resolves to this object.
          identityMap$$2.put(int$$1, null);
          com.talralin.iforces.data.Vehicle vehicle$$1 = new com.talralin.iforces.data.Vehicle();
          identityMap$$2.put(int$$1, vehicle$$1);
          vehicle$$1.simcard = parcel$$2.readString();
          int int$$2 = parcel$$2.readInt();
          Integer integer$$0;
          // A negative flag means the Integer was written as null and no value follows.
          if (int$$2 < 0) {
            integer$$0 = null;
          } else {
            integer$$0 = parcel$$2.readInt();
          }
          vehicle$$1.bleRSSI = integer$$0;
          int int$$3 = parcel$$2.readInt();
          Integer integer$$1;
          if (int$$3 < 0) {
            integer$$1 = null;
          } else {
            integer$$1 = parcel$$2.readInt();
          }
          vehicle$$1.bleMargin = integer$$1;
          vehicle$$1.vehicleName = parcel$$2.readString();
          vehicle$$1.vehicleImage = parcel$$2.readString();
          vehicle$$1.smsPassword = parcel$$2.readString();
          // Any int other than 1 decodes as false.
          vehicle$$1.bleProximity = parcel$$2.readInt()==1;
          vehicle$$1.blePassword = parcel$$2.readString();
          vehicle$$1.serverVehicleId = parcel$$2.readString();
          vehicle$$1.numberPlate = parcel$$2.readString();
          vehicle$$1.bleMacAddress = parcel$$2.readString();
          vehicle$$1.bleDeviceName = parcel$$2.readString();
          vehicle$$0 = vehicle$$1;
        }
      }
    }
    return vehicle$$0;
  }

  public static final class Creator$$0
      implements Parcelable.Creator<Vehicle$$Parcelable> {

    @SuppressWarnings("unchecked")
    public Vehicle$$Parcelable createFromParcel(android.os.Parcel parcel$$3) {
      // Each parcel is decoded with a fresh identity map.
      return new Vehicle$$Parcelable(read(parcel$$3, new HashMap<Integer, Object>()));
    }

    public Vehicle$$Parcelable[] newArray(int size) {
      return new Vehicle$$Parcelable[size];
    }

  }

}
