/*
 * Lists one subscription row per server vehicle of the customer and pays for all rows at once.
 * onCreate builds the list, shows a zero total and starts loading the vehicles. The loaded
 * vehicles refill mProducts, which the adapter shares, and the adapter and the total are then
 * refreshed together. Paying hands the total and a JSON item list to BillingClient, then asks the
 * server to verify the payment. A verified payment reloads the vehicles, so the new expiry dates
 * show.
 */
package com.talralin.iforces.views;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talralin.iforces.R;
import com.talralin.iforces.adapter.AccountListAdapter;
import com.talralin.iforces.entities.ProductObject;
import com.talralin.iforces.manager.SettingsManager;
import com.talralin.iforces.rest.NetworkUtil;
import com.talralin.iforces.rest.model.APIResponse;
import com.talralin.iforces.rest.model.ServerVehicleResponse;
import com.talralin.iforces.utility.DateUtil;
import com.talralin.iforces.utility.DialogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import billing.BillingClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Subscriptions of the customer's server vehicles: one product per vehicle, quantity in
 * subscription periods, total, and payment through the billing service.
 */
public class AccountListActivity extends BaseActivity {
    private static final String TAG = AccountListActivity.class.getSimpleName();

    /** Price of one subscription period of one vehicle. */
    public static final double SUBSCRIPTION_PRICE = 10.00;
    /**
     * Currency code passed to the billing call together with the total.
     */
    public static final String CURRENCY = "USD";

    private SettingsManager mSettingsManager;
    private CompositeSubscription mSubscriptions;
    private BillingClient mBillingClient;

    /**
     * Shared by reference with the adapter. It is cleared and refilled in place and never
     * reassigned, so the adapter always sees the current rows.
     */
    private List<ProductObject> mProducts = new ArrayList<>();
    private AccountListAdapter mAdapter;
    private TextView mTotalText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.account_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSettingsManager = SettingsManager.getInstance(this);
        // Holds the server subscription so that onDestroy can cancel a vehicle load that is still
        // pending.
        mSubscriptions = new CompositeSubscription();
        mBillingClient = new BillingClient();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.account_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new AccountListAdapter(this, mProducts);
        recyclerView.setAdapter(mAdapter);

        mTotalText = (TextView) findViewById(R.id.account_total);
        Button payButton = (Button) findViewById(R.id.account_pay_button);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });

        // Shows 0.00 before the server answers, because mProducts is still empty.
        onDataSetChanged();
        loadVehicles();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSubscriptions.unsubscribe();
    }

    /** Called by the adapter after every quantity change or removal. */
    public void onDataSetChanged() {
        // Locale.US keeps the decimal separator a dot. For example, two periods at 10.00 show as
        // 20.00.
        mTotalText.setText(getString(R.string.account_total, String.format(Locale.US, "%.2f", getTotal())));
    }

    /**
     * Sums quantity times price over all rows. For example, three vehicles with quantities 1, 2
     * and 1 at 10.00 give 40.00. An empty list gives 0.
     */
    private double getTotal() {
        double total = 0;
        for (ProductObject product : mProducts) {
            total += product.getQty() * product.getProductPrice();
        }
        return total;
    }

    private void loadVehicles() {
        // The request runs on the io scheduler and results come back on the main thread, because
        // both handlers touch views.
        mSubscriptions.add(NetworkUtil.getRetrofit(mSettingsManager.getServerToken())
                .listVehicles(mSettingsManager.getServerCustomerId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleVehicles, this::handleVehiclesError));
    }

    private void handleVehicles(List<ServerVehicleResponse> vehicles) {
        // Each load starts from an empty list, so a reload after payment does not duplicate rows.
        // Every row starts at quantity 1.
        mProducts.clear();
        for (ServerVehicleResponse vehicle : vehicles) {
            // The server expiry is turned into local display time; text that does not parse is
            // shown as received.
            mProducts.add(new ProductObject(vehicle.getNumberPlate(), DateUtil.getFormatedDateTime(vehicle.getExpires()),
                    1, SUBSCRIPTION_PRICE, vehicle.getServerVehicleId()));
        }
        mAdapter.notifyDataSetChanged();
        onDataSetChanged();
    }

    private void handleVehiclesError(Throwable error) {
        Log.d(TAG, "error : " + error);
        DialogFactory.createGenericErrorDialog(this, getString(R.string.account_load_failed)).show();
    }

    private void pay() {
        // Each item carries the vehicle id, quantity and price, so the payment lists what is
        // bought.
        JSONArray items = new JSONArray();
        try {
            for (ProductObject product : mProducts) {
                items.put(new JSONObject()
                        .put("vehicleId", product.getVehicleId())
                        .put("quantity", product.getQty())
                        .put("price", product.getProductPrice()));
            }
        } catch (JSONException e) {
            Log.e(TAG, "items", e);
        }

        // The total is recomputed from the current rows, so it matches the item list built above.
        BillingClient.Result result = mBillingClient.pay(getTotal(), CURRENCY,
                getString(R.string.account_payment_description), items.toString());
        // An unpaid result stops here, and the server is never called.
        if (!result.isPaid()) {
            DialogFactory.createSimpleOkErrorDialog(this, getString(R.string.account_payment_title),
                    getString(R.string.account_not_paid)).show();
            return;
        }

        // Sends the payment id and client JSON from the billing result together with the customer
        // id. The server's answer decides whether the list reloads.
        NetworkUtil.getRetrofit(mSettingsManager.getServerToken())
                .verifyPayment(mSettingsManager.getServerCustomerId(), result.getPaymentId(), result.getPaymentClientJson())
                .enqueue(new Callback<APIResponse>() {
                    @Override
                    public void onResponse(Call<APIResponse> call, Response<APIResponse> response) {
                        if (response.isSuccessful()) {
                            // Fetches the vehicles again, which replaces the rows and resets every
                            // quantity to 1.
                            loadVehicles();
                        } else {
                            DialogFactory.createGenericErrorDialog(AccountListActivity.this,
                                    getString(R.string.account_verify_failed)).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<APIResponse> call, Throwable t) {
                        DialogFactory.createGenericErrorDialog(AccountListActivity.this,
                                getString(R.string.account_verify_failed)).show();
                    }
                });
    }
}
