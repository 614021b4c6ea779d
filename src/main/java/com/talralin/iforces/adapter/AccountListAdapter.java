/*
 * Shows a list of ProductObject entries as editable cart rows and edits that list in place. Each
 * row shows the quantity, the product name and a shortened expiry. Its remove, up and down buttons
 * change the shared list directly, then call onDataSetChanged on the hosting AccountListActivity
 * so it can react. The list is the caller's own reference, so the caller sees every removal and
 * quantity change.
 */
package com.talralin.iforces.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talralin.iforces.R;
import com.talralin.iforces.entities.ProductObject;
import com.talralin.iforces.views.AccountListActivity;

import java.util.List;

public class AccountListAdapter extends RecyclerView.Adapter<AccountListViewHolder> {

    private List<ProductObject> mProductObject;
    private Context context;

    /**
     * The context must be an AccountListActivity, because every click handler casts it to one.
     */
    public AccountListAdapter(Context context, List<ProductObject> mProductObject) {
        this.context = context;
        this.mProductObject = mProductObject;
    }

    @Override
    public AccountListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.check_layout, parent, false);
        AccountListViewHolder productHolder = new AccountListViewHolder(layoutView);
        return productHolder;
    }

    @Override
    public void onBindViewHolder(final AccountListViewHolder holder, final int position) {

        holder.quantity.setText(mProductObject.get(position).getQty() + "");
        holder.productName.setText(mProductObject.get(position).getProductName());
        try {
            // Keeps the first ten characters of the expiry, so a longer timestamp string shows
            // only its leading ten; shorter or null values throw and fall to the catch, which
            // shows the value as it is.
            holder.expires.setText(mProductObject.get(position).getExpires().substring(0, 10));
        } catch (Exception e) {
            holder.expires.setText(mProductObject.get(position).getExpires());
        }

        holder.removeProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes by the position captured at bind time, then refreshes every row so the
                // visible rows are rebound to their new positions.
                mProductObject.remove(position);
                notifyDataSetChanged();
                ((AccountListActivity)context).onDataSetChanged();
            }
        });

        holder.upQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int qty = mProductObject.get(position).getQty() + 1;
                if(qty != 0) {
                    mProductObject.get(position).setQty(qty);
                    holder.quantity.setText(qty + "");

                }
                ((AccountListActivity)context).onDataSetChanged();
            }
        });

        holder.downQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int qty = mProductObject.get(position).getQty()-1;
                // A decrement that would reach zero is ignored, so from 1 the quantity stays 1;
                // the activity is notified either way.
                if(qty != 0){
                    mProductObject.get(position).setQty(qty);
                    holder.quantity.setText(qty + "");
                }
                ((AccountListActivity)context).onDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        return mProductObject.size();
    }
}
