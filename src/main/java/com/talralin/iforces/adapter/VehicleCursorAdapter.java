/*
 * Shows each row of a vehicle cursor as a list item. newView inflates the row layout. bindView
 * then reads the current row's columns by name and writes them into the views that initViewHolder
 * looks up. A missing simcard shows placeholder text, and a missing image URL loads a bundled
 * drawable through Picasso.
 */
package com.talralin.iforces.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talralin.iforces.R;
import com.squareup.picasso.Picasso;

public class VehicleCursorAdapter extends CursorAdapter {

  private static final String TAG = VehicleCursorAdapter.class.getSimpleName();

  /**
   * Passes 0 to the superclass whatever flags the caller gives, so the adapter sets neither
   * auto-requery nor content-observer behaviour, and a new cursor reaches the list through
   * changeCursor or swapCursor.
   */
  public VehicleCursorAdapter(Context context, Cursor c, int flags) {
    super(context, c, 0);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // use LayoutInflater to inflate the XML layout we defined

    return LayoutInflater
        .from(context)
        .inflate(R.layout.list_item_vehicle, parent, false);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    //view was returned by previous method
    if (view != null) {
      //whenever you have mUltipe views or compound view , it's best to use VIEW HOLDER pattern
      //we want to find all these views , for each set of objects we'Re inflating
      ViewHolder innerViewHolder = initViewHolder(view);

      // Each column is looked up by name with getColumnIndexOrThrow, so a cursor lacking any of
      // these columns throws IllegalArgumentException before any view text is set.
      String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
      final String vehicle =
          cursor.getString(cursor.getColumnIndexOrThrow("vehicleName"));
      final String plate =
          cursor.getString(cursor.getColumnIndexOrThrow("numberPlate"));
      final String simcard =
          cursor.getString(cursor.getColumnIndexOrThrow("simcard"));
      final String image =
          cursor.getString(cursor.getColumnIndexOrThrow("vehicleImage"));

      innerViewHolder.vehicleNameText.setText(vehicle);
      innerViewHolder.numberPlateText.setText(plate);

      // Null and empty simcard both fall back to the placeholder text, the same test
      // Vehicle.isSimcardAvailable uses.
      if (simcard != null && !simcard.equals("")) {
        innerViewHolder.simcardText.setText(simcard);
      } else {
        innerViewHolder.simcardText.setText("No Simcard");
      }

      // A null image loads the bundled drawable directly; otherwise the string is loaded as a path
      // or URI, with the same drawable shown through error() if loading fails. fit() sizes the
      // image to the ImageView's bounds, and centerCrop fills those bounds.
      if(image == null) {
        Picasso.with(context).load(R.drawable.noimage).error(R.drawable.noimage).fit()
            .into(innerViewHolder.vehicleImage);
      } else {
        Picasso.with(context).load(image).error(R.drawable.noimage).fit().centerCrop()
            .into(innerViewHolder.vehicleImage);
      }

    }
  }

  /**
   * Runs on every bind: the holder is not stored on the view, so the four findViewById lookups
   * repeat for each row bound.
   */
  private ViewHolder initViewHolder(View view) {
    ViewHolder innerViewHolder = new ViewHolder();
    innerViewHolder.vehicleNameText = (TextView) view.findViewById(R.id.list_item_vehicle_name);
    innerViewHolder.numberPlateText = (TextView) view.findViewById(R.id.list_item_vehicle_numberplate);
    innerViewHolder.simcardText = (TextView) view.findViewById(R.id.list_item_vehicle_simcard);
    innerViewHolder.vehicleImage = (ImageView) view.findViewById(R.id.list_item_vehicle_picture);

    return innerViewHolder;
  }

  class ViewHolder {
    TextView vehicleNameText;
    TextView numberPlateText;
    TextView simcardText;
    ImageView vehicleImage;
  }
}
