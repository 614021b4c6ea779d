/*
 * Shows a vehicle picker built from a database Cursor, with one row per vehicle followed by two
 * fixed entries, a no-vehicle choice and an add-vehicle choice. setCursor must be called before
 * setItem, which reads the cursor into VehicleItem objects, appends the two AddVehicleItem entries
 * and refreshes the list. The item's class sets its view type, which in turn picks the holder and
 * how it is bound. Every holder sends taps back to the adapter for the one OnItemClickListener.
 */
package com.talralin.iforces.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talralin.iforces.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SelectVehicleDialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Must be set before setItem; getVehicleList reads it forward from its current position and
     * never rewinds it.
     */
    private Cursor mCursor;

    private static final String TAG = SelectVehicleDialogAdapter.class.getSimpleName();

    /**
     * Holds VehicleItem and AddVehicleItem objects, with the two AddVehicleItem entries last after
     * setItem.
     */
    private List<Object> mItems;
    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * Values returned by getItemViewType; onCreateViewHolder and onBindViewHolder switch on them.
     */
    public final int IMAGE_TEXT_LAYOUT = 0;
    public final int IMAGE_LAYOUT = 1;


    public SelectVehicleDialogAdapter() {
        mItems = new ArrayList<>();
    }

    public void setItem(){
        mItems.clear();
        mItems.addAll(getVehicleList());
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Both view types inflate the same layout, and AddItemHolder only uses its icon, leaving
        // the name view untouched; a type of -1 falls to the default, which builds a
        // VehicleItemHolder that onBindViewHolder then leaves unbound.
        switch (viewType) {
            case IMAGE_TEXT_LAYOUT:
                View v1 = inflater.inflate(R.layout.dialog_vehicle_select_item, viewGroup, false);
                viewHolder = new VehicleItemHolder(v1, this);
                break;
            case IMAGE_LAYOUT:
                View v2 = inflater.inflate(R.layout.dialog_vehicle_select_item, viewGroup, false);
                viewHolder = new AddItemHolder(v2, this);
                break;
            default:
                View v = inflater.inflate(R.layout.dialog_vehicle_select_item, viewGroup, false);
                viewHolder = new VehicleItemHolder(v, this);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        VehicleItemHolder vh1;
        AddItemHolder vh2;
        switch (viewHolder.getItemViewType()) {
            case IMAGE_TEXT_LAYOUT:
                vh1 = (VehicleItemHolder) viewHolder;
                configureViewHolder1(vh1, position);
                break;
            case IMAGE_LAYOUT:
                vh2 = (AddItemHolder) viewHolder;
                configureViewHolder2(vh2, position);
                break;
            default:
                break;
        }
    }

    private void configureViewHolder1(VehicleItemHolder vh1, int position) {
        VehicleItem item = (VehicleItem) mItems.get(position);
        if (item != null) {
            vh1.setIcon(item.icon);
            vh1.setName(item.name);
        }
    }

    private void configureViewHolder2(AddItemHolder vh2, int position) {
        AddVehicleItem item = (AddVehicleItem) mItems.get(position);

        // Picks the icon by id; any other id leaves whatever the view already shows.
        if (item.id.equals("ADDVEHICLE")) {
            vh2.setIcon(R.drawable.addvehicle);
        } else if (item.id.equals("NOVEHICLE")) {
            vh2.setIcon(R.drawable.none);
        }
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Subtracts the two trailing fixed entries, e.g. three cursor rows give five items and a count
     * of 3; before setItem the list is empty and this returns -2.
     */
    public int getVehicleItemCount() {
        return mItems.size() - 2;
    }

    public boolean isVehicle(int position) {
        return getItemViewType(position) == IMAGE_TEXT_LAYOUT;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Called by both holder types; the listener receives a null parent, the row view, the adapter
     * position and the default RecyclerView id, as no stable ids are supplied.
     */
    private void onItemHolderClick(RecyclerView.ViewHolder itemHolder) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getAdapterPosition(), itemHolder.getItemId());
        }
    }

    public List<Object> getVehicleList() {
        ArrayList<Object> items = new ArrayList<Object>();

        // moveToNext starts from wherever the cursor stands, so a second call on the same cursor
        // adds no vehicles once it has been read to the end.
        while (mCursor.moveToNext()) {
            String name = mCursor.getString(mCursor.getColumnIndexOrThrow("vehicleName"));
            String imagePath = mCursor.getString(mCursor.getColumnIndexOrThrow("vehicleImage"));
            String id = mCursor.getString(mCursor.getColumnIndexOrThrow("id"));
            Log.d(TAG, "path:" + imagePath);
            // A missing image path is stored as the marker "1", which VehicleItemHolder.setIcon
            // turns into the noimage placeholder.
            if (imagePath == null) {
                items.add(new VehicleItem("1", name, id));
            } else {
                items.add(new VehicleItem(imagePath, name, id));
            }
        }

        // This order puts NOVEHICLE second to last and ADDVEHICLE last.
        items.add(new AddVehicleItem("NOVEHICLE"));
        items.add(new AddVehicleItem("ADDVEHICLE"));
        return items;
    }

    public void setCursor(Cursor cursor) {
        mCursor = cursor;
    }


    @Override
    public int getItemViewType(int position) {
        // Maps each item's class to a view type: VehicleItem gives 0, AddVehicleItem gives 1, and
        // anything else, including null, gives -1.
        return mItems.get(position) instanceof VehicleItem
                ? IMAGE_TEXT_LAYOUT : mItems.get(position) instanceof AddVehicleItem
                ? IMAGE_LAYOUT : -1;
    }

    public static class AddVehicleItem {
        public String id;

        public AddVehicleItem(String id) {
            this.id = id;
        }
    }


    /**
     * One cursor row: icon is an image path or the "1" marker, name is shown in the row, and id is
     * the value of the row's id column.
     */
    public static class VehicleItem {
        public String icon;
        public String name;
        public String id;

        public VehicleItem(String icon, String name, String id) {
            this.icon = icon;
            this.name = name;
            this.id = id;
        }
    }

    public static class VehicleItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mName;
        private ImageView mIcon;
        private SelectVehicleDialogAdapter mAdapter;

        public VehicleItemHolder(View itemView, SelectVehicleDialogAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            mAdapter = adapter;
            mIcon = (ImageView) itemView.findViewById(R.id.vehicle_icon);
            mName = (TextView) itemView.findViewById(R.id.vehicle_name);
        }

        @Override
        public void onClick(View v) {
            mAdapter.onItemHolderClick(this);
        }

        public void setName(CharSequence name) {
            mName.setText(name);
        }

        public void setIcon(String icon) {
            // For items built by getVehicleList the icon is never null, so equals here does not
            // throw; any other value goes to Picasso as a path, with fit and centerCrop sizing it
            // to the view and noimage shown on failure.
            if (icon.equals("1")) {
                Picasso.with(itemView.getContext())
                        .load(R.drawable.noimage)
                        .error(R.drawable.noimage)
                        .fit().centerCrop()
                        .into(mIcon);
            } else {
                Picasso.with(itemView.getContext())
                        .load(icon)
                        .error(R.drawable.noimage)
                        .fit().centerCrop()
                        .into(mIcon);
            }

        }

    }

    public static class AddItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView mIcon;
        private SelectVehicleDialogAdapter mAdapter;

        public AddItemHolder(View itemView, SelectVehicleDialogAdapter adapter) {
            super(itemView);
            itemView.setOnClickListener(this);
            mAdapter = adapter;
            mIcon = (ImageView) itemView.findViewById(R.id.vehicle_icon);
        }

        @Override
        public void onClick(View v) {
            mAdapter.onItemHolderClick(this);
        }

        public void setIcon(int image) {

            // Uses the same drawable as the image and as its error fallback.
            Picasso.with(itemView.getContext())
                    .load(image)
                    .error(image)
                    .into(mIcon);
        }
    }
}
