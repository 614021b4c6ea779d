/*
 * Checks that the generated Vehicle$$Parcelable wrapper writes and reads back every Vehicle field
 * unchanged. It also checks that unset fields come back null, or false for the boolean, and that a
 * null Vehicle comes back as null.
 */
package com.talralin.iforces.data;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VehicleParcelableTest {

    @Test
    public void everyFieldSurvivesTheParcelAndNullsStayNull() {
        Vehicle car = new Vehicle();
        car.serverVehicleId = "0000000001";
        car.vehicleName = "Family Car";
        car.vehicleImage = "file:///sdcard/vehicle1.jpg";
        car.numberPlate = "WXY 123";
        car.simcard = "0123456789";
        car.smsPassword = "1234";
        car.bleDeviceName = "Unit";
        car.bleMacAddress = "AA:BB:CC:DD:EE:FF";
        car.blePassword = "pw";
        car.bleRSSI = -61;
        car.bleMargin = 12;
        car.bleProximity = true;

        Vehicle back = roundTrip(car);
        assertEquals("0000000001", back.serverVehicleId);
        assertEquals("Family Car", back.vehicleName);
        assertEquals("file:///sdcard/vehicle1.jpg", back.vehicleImage);
        assertEquals("WXY 123", back.numberPlate);
        assertEquals("0123456789", back.simcard);
        assertEquals("1234", back.smsPassword);
        assertEquals("Unit", back.bleDeviceName);
        assertEquals("AA:BB:CC:DD:EE:FF", back.bleMacAddress);
        assertEquals("pw", back.blePassword);
        // bleRSSI and bleMargin are boxed, as the null checks below show; the int cast makes
        // assertEquals compare numbers rather than an Integer object with an int.
        assertEquals(-61, (int) back.bleRSSI);
        assertEquals(12, (int) back.bleMargin);
        assertTrue(back.bleProximity);

        // A default-built Vehicle shows that null strings and null boxed numbers are written and
        // read as null, not as empty or zero.
        Vehicle empty = roundTrip(new Vehicle());
        assertNull(empty.bleRSSI);
        assertNull(empty.bleMargin);
        assertNull(empty.numberPlate);
        assertFalse(empty.bleProximity);

        // Null as the whole object must survive the round trip as well.
        assertNull(roundTrip(null));
    }

    private static Vehicle roundTrip(Vehicle car) {
        Parcel parcel = Parcel.obtain();
        new Vehicle$$Parcelable(car).writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; without rewinding to 0 the read
        // would start there.
        parcel.setDataPosition(0);
        Vehicle back = Vehicle$$Parcelable.CREATOR.createFromParcel(parcel).getParcel();
        // The parcel is recycled only after the read is complete.
        parcel.recycle();
        return back;
    }
}
