/*
 * Lists a fixed set of vehicle commands, each a label with an icon, in a RecyclerView dialog and
 * reports taps to one AdapterView.OnItemClickListener. The list starts empty and is filled only
 * when setItem copies in the entries built by getCommandList. Each row holder sends its click back
 * to the adapter, which passes the row view and its adapter position to the listener, so the
 * listener identifies a command by its index in that list.
 */
package com.talralin.iforces.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talralin.iforces.R;

import java.util.ArrayList;
import java.util.List;

public class CommandListDialogAdapter extends RecyclerView.Adapter<CommandListDialogAdapter.VerticalItemHolder> {
    /**
     * Backing list read by getItemCount, onBindViewHolder and getItem; empty until setItem runs.
     */
    private ArrayList<CommandItem> mItems;
    private static final String TAG = CommandListDialogAdapter.class.getSimpleName();

    private AdapterView.OnItemClickListener mOnItemClickListener;
    private Cursor mCursor;

    public CommandListDialogAdapter() {
        mItems = new ArrayList<CommandItem>();
    }

    /**
     * Clears and refills the list, so repeated calls leave the same 24 entries rather than piling
     * up duplicates.
     */
    public void setItem() {
        mItems.clear();
        mItems.addAll(getCommandList());
        notifyDataSetChanged();
    }

    @Override
    public CommandListDialogAdapter.VerticalItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_command_item, parent, false);
        return new CommandListDialogAdapter.VerticalItemHolder(root, this);
    }

    @Override
    public void onBindViewHolder(CommandListDialogAdapter.VerticalItemHolder itemHolder, int position) {
        CommandItem item = mItems.get(position);
        itemHolder.setName(item.name);
        itemHolder.setImage(item.commandImage);
    }

    /**
     * Lets a click listener map the position it receives back to a CommandItem.
     */
    public CommandItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * The parent argument is always null here, and the position can be RecyclerView.NO_POSITION if
     * the row is tapped while the adapter is being updated; the adapter supplies no stable ids, so
     * the id is the RecyclerView default.
     */
    private void onItemHolderClick(CommandListDialogAdapter.VerticalItemHolder itemHolder) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getAdapterPosition(), itemHolder.getItemId());
        }
    }

    /**
     * Builds a new list on every call; its order gives each command its position, e.g. index 0 is
     * LOCATION NOW and index 1 is PANIC, so inserting or reordering entries shifts the index every
     * listener sees.
     */
    public List<CommandItem> getCommandList() {

        ArrayList<CommandItem> items = new ArrayList<CommandItem>();
        items.add(new CommandItem("LOCATION NOW", R.drawable.location_now));
        items.add(new CommandItem("PANIC", R.drawable.panic_button));
        items.add(new CommandItem("HIJACK MODE", R.drawable.hijack_mode));
        items.add(new CommandItem("FIND CAR", R.drawable.find_car));
        items.add(new CommandItem("AUX RELEASE", R.drawable.aux_release));
        items.add(new CommandItem("VALET MODE", R.drawable.valet_parking));
        items.add(new CommandItem("SET SPEED LIMIT", R.drawable.speed_limit_set));
        items.add(new CommandItem("CANCEL SPEED LIMIT", R.drawable.speed_limit_cancel));
        items.add(new CommandItem("ON USAGE MONITOR", R.drawable.usage_monitor_on));
        items.add(new CommandItem("OFF USAGE MONITOR", R.drawable.usage_monitor_off));
        items.add(new CommandItem("IMMOBILIZE", R.drawable.on_immobilize));
        items.add(new CommandItem("FORCE IMMOBILIZE", R.drawable.force_immobilize));
        items.add(new CommandItem("CANCEL IMMOBILIZE", R.drawable.off_immobilize));
        items.add(new CommandItem("NORMAL MODE", R.drawable.normal_mode));
        items.add(new CommandItem("MAINTENANCE MODE", R.drawable.maintenance_mode));
        items.add(new CommandItem("TRANSPORT MODE", R.drawable.transport_mode));
        items.add(new CommandItem("BYPASS SHOCK", R.drawable.bypass_shock));
        items.add(new CommandItem("BYPASS DOOR & SHOCK", R.drawable.bypass_doors_shock));
        items.add(new CommandItem("SET TEL 1", R.drawable.set_tel_1));
        items.add(new CommandItem("SET TEL 2", R.drawable.set_tel_2));
        items.add(new CommandItem("SET TEL 3", R.drawable.set_tel_3));
        items.add(new CommandItem("SET TEL 4", R.drawable.set_tel_4));
        items.add(new CommandItem("SET EMERGENCY 1", R.drawable.set_emergency_1));
        items.add(new CommandItem("SET EMERGENCY 2", R.drawable.set_emergency_2));



        return items;
    }

    /**
     * Pairs a display label with a drawable resource id for one row.
     */
    public static class CommandItem {
        public int commandImage;
        public String name;

        public CommandItem(String name, int commandImage) {
            this.name = name;
            this.commandImage = commandImage;
        }
    }

    public static class VerticalItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mName;
        private ImageView mCommandImage;
        private CommandListDialogAdapter mAdapter;

        public VerticalItemHolder(View itemView, CommandListDialogAdapter adapter) {
            super(itemView);
            // The whole row is clickable, and the holder routes the click through the adapter so
            // only the adapter's current listener is notified.
            itemView.setOnClickListener(this);
            mAdapter = adapter;
            mName = (TextView) itemView.findViewById(R.id.command);
            mCommandImage = (ImageView) itemView.findViewById(R.id.commandImage);
        }

        @Override
        public void onClick(View v) {
            mAdapter.onItemHolderClick(this);
        }

        public void setName(CharSequence name) {
            mName.setText(name);
        }

        public void setImage(int image) {
            mCommandImage.setImageResource(image);
        }

    }
}
