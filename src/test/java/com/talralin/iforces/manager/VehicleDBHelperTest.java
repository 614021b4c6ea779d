/*
 * Checks VehicleDBHelper's vehicle and SMS log storage against a real database that Robolectric
 * creates. Each test resets the app with TestUtil.freshApp() and takes the helper singleton for
 * that application. It then writes rows through the helper's own methods and reads them back
 * through getVehicleDetails, getAllServerVehicles, readData or a raw query, so each check covers
 * both the write and the read path. Row ids are taken from getMaxId right after an insert, and the
 * row counts rely on the table starting empty.
 */
package com.talralin.iforces.manager;

import android.database.Cursor;

import com.talralin.iforces.TestUtil;
import com.talralin.iforces.data.SMSLog;
import com.talralin.iforces.data.Vehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VehicleDBHelperTest {

    /**
     * Taken again in setUp after the app is reset, so the counts below see only the rows each test
     * adds.
     */
    private VehicleDBHelper mDb;

    @Before
    public void setUp() {
        TestUtil.freshApp();
        mDb = VehicleDBHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addInsertsUpdateChangesItsRowAndBleIsWrittenOnlyWithNameAndMac() {
        // The first insert carries a server id and full BLE data (name plus MAC), so the later
        // edit can show which fields an update keeps and which it overwrites.
        Vehicle car = vehicle("Car", "CAR 1", "0000000001");
        car.bleDeviceName = "Unit";
        car.bleMacAddress = "AA:BB:CC:DD:EE:FF";
        car.bleRSSI = -60;
        car.bleProximity = true;
        mDb.addOrUpdateVehicle(car);
        // The row just added has the highest id, which is how the update below addresses it.
        String id = String.valueOf(mDb.getMaxId());

        Vehicle edit = vehicle("Car 2", "CAR 1", null);
        edit.bleDeviceName = "Other";  // no MAC: the stored BLE data stays
        mDb.addOrUpdateVehicle(edit, id);
        Vehicle stored = mDb.getVehicleDetails(id);
        assertEquals("Car 2", stored.vehicleName);
        assertEquals("Unit", stored.bleDeviceName);
        assertEquals(-60, (int) stored.bleRSSI);
        assertTrue(stored.bleProximity);
        assertNull("a null server id clears it", stored.serverVehicleId);

        // Without a MAC address the BLE fields stay unset on insert, so proximity reads back
        // false.
        mDb.addOrUpdateVehicle(vehicle("Bike", "BIKE 2", null));
        Vehicle bike = mDb.getVehicleDetails(String.valueOf(mDb.getMaxId()));
        assertNull(bike.bleMacAddress);
        assertFalse(bike.bleProximity);

        // Updating by an id that has no row neither inserts nor changes the count: after Car and
        // Bike the table still holds two rows.
        mDb.addOrUpdateVehicle(vehicle("Ghost", "NONE 3", null), "999");
        assertEquals("an unknown id adds nothing", 2, mDb.readData().getCount());
    }

    @Test
    public void syncUpsertsByServerIdAndServerVehiclesAreQueriedAndRemovedApart() {
        mDb.addOrUpdateVehicle(vehicle("Mine", "MINE 1", null));
        Vehicle online = vehicle("SRV 5 Online", "SRV 5", "0000000005");
        online.bleDeviceName = "Unit";
        online.bleMacAddress = "AA:BB:CC:DD:EE:FF";
        // Syncing twice with the same server id must update the one row rather than add a second.
        // The second call also drops the name and MAC, to show that empty BLE data from the server
        // is written through.
        mDb.syncAddorUpdateVehicle(online);
        online.simcard = "0123";
        online.bleDeviceName = null;
        online.bleMacAddress = null;
        mDb.syncAddorUpdateVehicle(online);

        // Two rows: the local vehicle Mine and the one synced vehicle.
        assertEquals(2, mDb.readData().getCount());
        List<Vehicle> server = mDb.getAllServerVehicles();
        assertEquals(1, server.size());
        assertEquals("0123", server.get(0).simcard);
        assertNull("the server's empty BLE data clears the local one", server.get(0).bleMacAddress);
        assertEquals("SRV 5", mDb.getVehicleDetailsByServerId("0000000005").numberPlate);

        // Only the row with a server id is removed, so the returned count is 1 and Mine survives.
        assertEquals(1, mDb.removeServerVehicles());
        assertTrue(mDb.getAllServerVehicles().isEmpty());
        assertEquals(1, mDb.readData().getCount());
    }

    @Test
    public void logsOlderThanThreeMonthsArePruned() {
        // The age string goes into both simcard and the datetime modifier, so each surviving row
        // names its own age. The -100 day row lies past three months and -70 day lies within them.
        for (String age : new String[]{"-100 day", "-70 day"}) {
            mDb.getWritableDatabase().execSQL("INSERT INTO smsLog (simcard, receiveDateTime) VALUES (?, datetime('now', ?))",
                    new Object[]{age, age});
        }
        SMSLog now = new SMSLog();
        now.simcard = "now";
        // Added through the helper, so it gets a current receive time.
        mDb.addSMSLog(now);

        mDb.deleteLogs3Months();

        List<String> left = new ArrayList<>();
        // Ordering by id keeps insertion order, so the expected list reads -70 day, then now.
        Cursor c = mDb.getReadableDatabase().rawQuery("SELECT simcard FROM smsLog ORDER BY id", null);
        while (c.moveToNext()) {
            left.add(c.getString(0));
        }
        c.close();
        assertEquals("[-70 day, now]", left.toString());
    }

    /**
     * Sets only the fields these tests compare; the BLE fields keep their defaults.
     */
    private static Vehicle vehicle(String name, String plate, String serverVehicleId) {
        Vehicle car = new Vehicle();
        car.vehicleName = name;
        car.numberPlate = plate;
        car.serverVehicleId = serverVehicleId;
        return car;
    }
}
