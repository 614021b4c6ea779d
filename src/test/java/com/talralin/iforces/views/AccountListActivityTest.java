/*
 * Exercises AccountListActivity against a simulated iForces server and a simulated billing client.
 * setUp creates a customer with one vehicle that expires in ten days and stores a logged-in
 * session in SettingsManager, so the activity can fetch its list by itself. The test works the
 * quantity buttons and checks the total. It then pays once while billing reports unpaid and once
 * while it reports paid, comparing the row's expiry with the server's each time. The static paid
 * flag is reset after each test.
 */
package com.talralin.iforces.views;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.talralin.iforces.R;
import com.talralin.iforces.TestUtil;
import com.talralin.iforces.adapter.AccountListViewHolder;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.utility.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import billing.BillingClient;
import standin.IForcesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Subscriptions of the server vehicles, quantities, total and payment. */
@RunWith(RobolectricTestRunner.class)
public class AccountListActivityTest {
    /**
     * The vehicle's server id, also used to read its expiry back from the server.
     */
    private static final String VEHICLE_ID = "1234567890";

    private IForcesServer mServer;
    private AccountListActivity mActivity;
    private RecyclerView mList;

    @Before
    public void setUp() throws Exception {
        mServer = TestUtil.host();
        String customerId = mServer.addCustomer("account@example.com", "secret");
        // Ten days ahead: 10 × 24 × 3600 × 1000 = 864,000,000 ms, made long by the L suffix before
        // it is added.
        mServer.addVehicle(customerId, VEHICLE_ID, "ABC123", true, System.currentTimeMillis() + 10 * 24 * 3600 * 1000L);

        SettingsManager settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        // Clearing first keeps settings left by another test out of the session set up here.
        settings.clearSettings();
        settings.setServerIsLoggedIn(true);
        settings.setServerCustomerId(customerId);
        settings.setServerToken(mServer.issueToken(customerId));
    }

    @After
    public void tearDown() {
        // BillingClient's paid flag is static and would otherwise carry into later tests.
        BillingClient.setPaid(false);
    }

    private AccountListViewHolder row() {
        // The list holds one vehicle, so position 0 is its holder. It can be null while the row
        // rebinds, which the payment wait allows for.
        return (AccountListViewHolder) mList.findViewHolderForAdapterPosition(0);
    }

    private String total() {
        return ((TextView) mActivity.findViewById(R.id.account_total)).getText().toString();
    }

    private String serverExpiryDate() {
        // Formats the server's current expiry the same way the row does and keeps the first ten
        // characters, the part the row shows.
        return DateUtil.getFormatedDateTime(mServer.vehicle(VEHICLE_ID).get("expires").getAsString()).substring(0, 10);
    }

    @Test
    public void listsServerVehiclesAndPaysOnlyWhenTheBillingServiceSaysPaid() throws Exception {
        mActivity = Robolectric.setupActivity(AccountListActivity.class);
        mList = (RecyclerView) mActivity.findViewById(R.id.account_list);
        // The list is loaded from the server asynchronously, so the test waits until it holds one
        // item.
        TestUtil.waitFor("list", () -> mList.getAdapter().getItemCount() == 1);

        String expiry = serverExpiryDate();
        assertEquals("ABC123", row().productName.getText().toString());
        assertEquals(expiry, row().expires.getText().toString());
        // One unit costs 10.00 and the total follows the quantity: quantity 2 gives 20.00.
        assertEquals(mActivity.getString(R.string.account_total, "10.00"), total());

        row().upQuantity.performClick();
        assertEquals("2", row().quantity.getText().toString());
        assertEquals(mActivity.getString(R.string.account_total, "20.00"), total());
        // Down stops at 1
        row().downQuantity.performClick();
        // Two presses from 2 reach 1 and stop there, and the total returns to 10.00.
        row().downQuantity.performClick();
        assertEquals("1", row().quantity.getText().toString());
        assertEquals(mActivity.getString(R.string.account_total, "10.00"), total());
        // Back to quantity 2 before paying.
        row().upQuantity.performClick();

        // The billing stand-in answers unpaid: nothing is sent to the server.
        mActivity.findViewById(R.id.account_pay_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.account_not_paid),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // An unpaid answer leaves the server's expiry unchanged.
        assertEquals(expiry, serverExpiryDate());

        // Paid (test only): the payment is verified and the list shows the extended expiry.
        BillingClient.setPaid(true);
        mActivity.findViewById(R.id.account_pay_button).performClick();
        // Waits until the reloaded list shows an expiry different from the old one.
        TestUtil.waitFor("payment", () -> row() != null && !row().expires.getText().toString().equals(expiry));
        assertNotEquals(expiry, serverExpiryDate());
        assertEquals(serverExpiryDate(), row().expires.getText().toString());
        // After payment the reloaded row starts again at quantity 1.
        assertEquals("1", row().quantity.getText().toString());

        row().removeProduct.performClick();
        // Removing the only product brings the total to 0.00.
        assertEquals(mActivity.getString(R.string.account_total, "0.00"), total());
    }
}
