/*
 * Starts MainActivity under Robolectric and checks its three tabs, the vehicle-select dialog, the
 * automatic re-pick of the last chosen vehicle on a later start, and the Car Status values of an
 * online server vehicle. Vehicles are written straight into VehicleDBHelper. The logged-in test
 * also seeds the test server and stores the customer id, token and login flag in SettingsManager
 * before the activity starts. Every controller made by start() is kept in mStarted, so tearDown
 * destroys all activities a test opened, including the second one in the re-pick test.
 */
package com.talralin.iforces.views;

import android.app.Application;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.talralin.iforces.R;
import com.talralin.iforces.TestUtil;
import com.talralin.iforces.adapter.SectionsPagerAdapter;
import com.talralin.iforces.adapter.SelectVehicleDialogAdapter;
import com.talralin.iforces.data.Vehicle;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.manager.VehicleDBHelper;
import com.talralin.iforces.views.customView.SelectVehicleDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.IForcesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Launch, vehicle pick, car status of an online vehicle. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application mApp;
    private IForcesServer mServer;
    private VehicleDBHelper mDb;
    /**
     * One entry per start() call; tearDown walks all of them.
     */
    private final List<ActivityController<MainActivity>> mStarted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = TestUtil.host();
        mApp = RuntimeEnvironment.getApplication();
        mDb = VehicleDBHelper.getInstance(mApp);
    }

    @Test
    public void launchShowsThreeTabsWithRemoteShown() {
        MainActivity main = start();

        PagerAdapter tabs = main.getViewPager().getAdapter();
        assertEquals(3, tabs.getCount());
        assertEquals("Maps", tabs.getPageTitle(0));
        assertEquals("Remote", tabs.getPageTitle(1));
        assertEquals("Car Status", tabs.getPageTitle(2));
        // The pager opens on index 1, the Remote tab, rather than on Maps at index 0.
        assertEquals(1, main.getViewPager().getCurrentItem());
        assertTrue(((SectionsPagerAdapter) tabs).getPrimaryItem() instanceof RemoteFragment);
        assertTrue(main.findViewById(R.id.lockButton).isShown());
    }

    @Test
    public void selectDialogListsVehiclesAndTheLastPickIsReselectedAtStart() {
        addVehicle("Red Car", "RED 1", null);
        addVehicle("Blue Car", "BLUE 2", null);
        MainActivity main = start();

        main.findViewById(R.id.selectVehicleButton).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = openList(main);
        SelectVehicleDialogAdapter items = (SelectVehicleDialogAdapter) list.getAdapter();
        // The two stored vehicles come first, followed by the two fixed NOVEHICLE and ADDVEHICLE
        // entries, giving 4 items.
        assertEquals(4, items.getItemCount());
        assertEquals("Red Car", ((SelectVehicleDialogAdapter.VehicleItem) items.getItem(0)).name);
        assertEquals("Blue Car", ((SelectVehicleDialogAdapter.VehicleItem) items.getItem(1)).name);
        assertEquals("NOVEHICLE", ((SelectVehicleDialogAdapter.AddVehicleItem) items.getItem(2)).id);
        assertEquals("ADDVEHICLE", ((SelectVehicleDialogAdapter.AddVehicleItem) items.getItem(3)).id);

        // Position 1 is Blue Car. Clicking it renames the select button and stores the pick in
        // SettingsManager.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Blue Car", ((Button) main.findViewById(R.id.selectVehicleButton)).getText().toString());
        assertEquals(1, SettingsManager.getInstance(mApp).getLastSelectedVehicle());

        // Started again, the app picks the last vehicle by itself a second later
        MainActivity again = start();
        // The re-pick on start is delayed, so the looper is advanced one second before the button
        // is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Blue Car", ((Button) again.findViewById(R.id.selectVehicleButton)).getText().toString());
    }

    @Test
    public void pickingAnOnlineVehicleShowsVehicleOnlineAndItsStatus() throws Exception {
        String customer = mServer.addCustomer("status@example.com", "secret7");
        // The expiry is one day ahead in milliseconds, keeping the vehicle active.
        mServer.addVehicle(customer, "0000000007", "STAT 7", true, System.currentTimeMillis() + 86400000L);
        mServer.status("0000000007").addProperty("online", true);
        mServer.status("0000000007").addProperty("voltage", 12.4);
        mServer.status("0000000007").addProperty("inTemp", 31);
        // The position gives the speed of 42 and a current timestamp, which the Car Status tab
        // shows.
        mServer.addPosition("0000000007", 3.139, 101.686, 42, true, IForcesServer.iso(System.currentTimeMillis()));
        SettingsManager settings = SettingsManager.getInstance(mApp);
        settings.setServerCustomerId(customer);
        settings.setServerToken(mServer.issueToken(customer));
        settings.setServerIsLoggedIn(true);
        // Its plate and server id match the seeded server vehicle, which links the local entry to
        // the server data; it is expected at list position 0.
        addVehicle("Office Car", "STAT 7", "0000000007");
        MainActivity main = start();

        main.findViewById(R.id.selectVehicleButton).performClick();
        ShadowLooper.idleMainLooper();
        openList(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The details arrive off the main thread, so this polls for the toast.
        TestUtil.waitFor("Vehicle Online", () -> "Vehicle Online".equals(ShadowToast.getTextOfLatestToast()));

        // Index 2 is Car Status, whose views hold the speed, voltage and temperature.
        main.getViewPager().setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("42 km/h", text(main, R.id.speedTextView));
        assertEquals("12.4V", text(main, R.id.voltageTextView));
        assertEquals("31\u2103", text(main, R.id.temperatureTextView));
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> main : mStarted) {
            main.pause().stop().destroy();
        }
    }

    private MainActivity start() {
        mStarted.add(Robolectric.buildActivity(MainActivity.class).setup());
        return mStarted.get(mStarted.size() - 1).get();
    }

    private void addVehicle(String name, String plate, String serverVehicleId) {
        Vehicle car = new Vehicle();
        car.vehicleName = name;
        car.numberPlate = plate;
        car.serverVehicleId = serverVehicleId;
        mDb.addOrUpdateVehicle(car);
    }

    private static RecyclerView openList(MainActivity main) {
        // The dialog is found by its fragment tag. Its view holds the RecyclerView that the clicks
        // use.
        SelectVehicleDialog dialog = (SelectVehicleDialog) main.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        return (RecyclerView) dialog.getView().findViewById(R.id.section_list);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
