/*
 * Looks up the views of one check_layout row once, so AccountListAdapter can fill its texts and
 * attach the remove, up and down click listeners.
 */
package com.talralin.iforces.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talralin.iforces.R;

public class AccountListViewHolder extends RecyclerView.ViewHolder {
    public TextView productName;
    public TextView quantity;
    public TextView expires;
    public ImageView removeProduct;
    public ImageView upQuantity;
    public ImageView downQuantity;

    public AccountListViewHolder(View itemView) {
        // Each field is only usable if the inflated layout has the matching id; otherwise it stays
        // null.
        super(itemView);
        this.quantity = (TextView) itemView.findViewById(R.id.quantity);
        this.productName = (TextView) itemView.findViewById(R.id.product_name);
        this.expires = (TextView) itemView.findViewById(R.id.subscription_expires);
        this.removeProduct = (ImageView) itemView.findViewById(R.id.remove_from_cart);
        this.upQuantity = (ImageView) itemView.findViewById(R.id.up);
        this.downQuantity = (ImageView) itemView.findViewById(R.id.down);
    }
}
