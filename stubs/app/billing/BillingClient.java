package billing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the payment (billing) service the account screen pays subscriptions through. No
 * payment provider is reachable here, so every payment is answered unpaid. Only test code calls
 * setPaid(true); the answer then carries a payment id and the client JSON the server verifies:
 * {"id", "state":"approved", "amount", "currency", "description", "items"}.
 */
public class BillingClient {

    private static boolean sPaid = false;

    /** For test code only. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /**
     * @param itemsJson JSON array of the bought items, passed back in the client JSON
     */
    public Result pay(double amount, String currency, String description, String itemsJson) {
        if (!sPaid) {
            return new Result(false, null, null);
        }
        String paymentId = "PAY-" + UUID.randomUUID().toString();
        try {
            JSONObject json = new JSONObject();
            json.put("id", paymentId);
            json.put("state", "approved");
            json.put("amount", amount);
            json.put("currency", currency);
            json.put("description", description);
            json.put("items", new JSONArray(itemsJson));
            return new Result(true, paymentId, json.toString());
        } catch (JSONException e) {
            return new Result(false, null, null);
        }
    }

    public static class Result {
        private final boolean mPaid;
        private final String mPaymentId;
        private final String mPaymentClientJson;

        Result(boolean paid, String paymentId, String paymentClientJson) {
            mPaid = paid;
            mPaymentId = paymentId;
            mPaymentClientJson = paymentClientJson;
        }

        public boolean isPaid() {
            return mPaid;
        }

        public String getPaymentId() {
            return mPaymentId;
        }

        public String getPaymentClientJson() {
            return mPaymentClientJson;
        }
    }
}
