/*
 * Shows live vehicle status from StatusEvent objects posted on the default EventBus: speed,
 * voltage, temperature, and the door, trunk, lock, key and alarm states. The fragment subscribes
 * in onCreate, unsubscribes in onDestroy and binds its views in onViewCreated. onStatusEvent
 * writes each event into those views and remembers it. onResume replays the remembered event so
 * the latest state shows after returning, and reset restores placeholders and forgets the event.
 */
package com.talralin.iforces.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talralin.iforces.R;
import com.talralin.iforces.data.StatusEvent;
import com.google.firebase.crash.FirebaseCrash;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StatusFragment extends Fragment {
    private static final String TAG = StatusFragment.class.getSimpleName();

    private TextView speedText;
    private TextView voltageText;
    private TextView temperatureText;
    private ImageView keyOnImage;
    private ImageView alarmTriggerImage;
    private ImageView carImage;
    private ImageView lockImage;
    private ImageView trunkImage;
    private ImageView doorImage;
    private TextView dataText;

    /**
     * Holds the last event received. It is null until the first event arrives and again after
     * reset; while it is null, onResume has nothing to replay.
     */
    private StatusEvent mLastStatusEvent;

    public StatusFragment() {
        Log.d(TAG,"StatusFragment");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so the subscription lasts for the whole fragment
        // lifetime, not just while its view exists.
        EventBus.getDefault().register(this);

        Log.d(TAG,"onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_status, container, false);

        Log.d(TAG,"onCreateView");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton backButton = view.findViewById(R.id.backButton);

        speedText = view.findViewById(R.id.speedTextView);
        voltageText = view.findViewById(R.id.voltageTextView);
        temperatureText = view.findViewById(R.id.temperatureTextView);
        keyOnImage = view.findViewById(R.id.keyOnImage);
        carImage = view.findViewById(R.id.carImage);
        lockImage = view.findViewById(R.id.lockImage);
        doorImage = view.findViewById(R.id.doorImage);
        trunkImage = view.findViewById(R.id.trunkImage);
        alarmTriggerImage = view.findViewById(R.id.alarmTrigger);

        backButton.setOnClickListener(onClickListener);
    }

    @Override
    public void onResume(){
        Log.d(TAG,"Status Fragment onResume");
        super.onResume();
        // Re-apply the last known status to the views
        if(mLastStatusEvent != null) {
            onStatusEvent(mLastStatusEvent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Log.d(TAG,"Status Fragment onDestroy");
    }

    /**
     * Called by EventBus for each posted StatusEvent and also directly from onResume. It writes to
     * the view fields bound in onViewCreated.
     */
    @Subscribe
    public void onStatusEvent(StatusEvent event){
        mLastStatusEvent = event;

        Log.d(TAG,"onStatusEvent" + event.getTemperature());

        // Each value is shown as it is, with a unit suffix. For example, temperature 25, voltage
        // 12.6 and speed 40 read "25℃", "12.6V" and "40 km/h".
        temperatureText.setText(event.getTemperature()+ "\u2103");
        voltageText.setText(event.getVoltage() + "V");
        speedText.setText(event.getSpeed() + " km/h");

        if(event.getAlarm()){
            alarmTriggerImage.setVisibility(View.VISIBLE);
        }else{
            alarmTriggerImage.setVisibility(View.INVISIBLE);
        }

        // The combined case must be tested first, because with door and trunk both open each
        // single-opening branch would also match. The glow image shows only when neither is open.
        if(event.getDoor() && event.getTrunk()){
            carImage.setImageResource(R.drawable.car_trunk_door_open);
        }
        else if(event.getDoor() ){
            carImage.setImageResource(R.drawable.car_door_open);
        }
        else if(event.getTrunk() ){
            carImage.setImageResource(R.drawable.car_trunk_open);
        }else{
            carImage.setImageResource(R.drawable.car_blue_glow);
        }

        if(event.getKeyon()){
            keyOnImage.setImageResource(R.drawable.key_on);
        }else{
            keyOnImage.setImageResource(R.drawable.key_off);
        }

        if(event.getDoor()){
            doorImage.setImageResource(R.drawable.door_open_icon_red);
        }else{
            doorImage.setImageResource(R.drawable.door_open_icon);
        }

        // The mapping is reversed here: locked shows locked_icon and unlocked shows the _red
        // variant, whereas the door and trunk icons switch to _red when open.
        if(event.getLock()){
            lockImage.setImageResource(R.drawable.locked_icon);
        }else{
            lockImage.setImageResource(R.drawable.locked_icon_red);
        }

        if(event.getTrunk()){
            trunkImage.setImageResource(R.drawable.trunk_open_icon_red);
        }else{
            trunkImage.setImageResource(R.drawable.trunk_open_icon);
        }

    }

    /**
     * These view getters return null until onViewCreated has bound the views.
     */
    public TextView getSpeedText(){
        return speedText;
    }

    public TextView getTemperatureText(){
        return temperatureText;
    }

    public  TextView getVoltageText(){
        return voltageText;
    }

    public ImageView getKeyOnImage(){
        return keyOnImage;
    }

    public ImageView getCarImage(){
        return carImage;
    }

    public ImageView getLockImage(){
        return lockImage;
    }

    public ImageView getDoorImage(){
        return doorImage;
    }

    public ImageView getTrunkImage(){
        return trunkImage;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.backButton:
                    ((MainActivity)getActivity()).getViewPager().setCurrentItem(1);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Restores placeholder text and the _normal icon variants for lock, door and trunk; the alarm
     * image's visibility is left as it was.
     */
    public void reset(){
        try {
            speedText.setText("- km/h");
            voltageText.setText("--.-V");
            temperatureText.setText("-- \u2103");
            keyOnImage.setImageResource(R.drawable.key_off);
            carImage.setImageResource(R.drawable.car_blue_glow);
            lockImage.setImageResource(R.drawable.locked_icon_normal);
            doorImage.setImageResource(R.drawable.door_open_icon_normal);
            trunkImage.setImageResource(R.drawable.trunk_open_icon_normal);
        } catch (Exception e) {
            // Any exception while updating, for example a NullPointerException when the views are
            // not yet bound, is reported to Firebase Crash and not rethrown.
            FirebaseCrash.report(new Exception("statusFrag Reset Ex : " + e));
        }
        // Cleared even after an exception, so onResume cannot replay the state from before the
        // reset.
        mLastStatusEvent = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
