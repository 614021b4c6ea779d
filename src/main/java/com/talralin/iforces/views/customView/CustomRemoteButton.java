/*
 * An image button for the remote screen that gives tap feedback and posts a command event. A tap
 * on an opaque pixel goes through the normal ImageView click path to the listener set in the
 * constructor. That listener picks "LOCK", "UNLOCK", "TRUNKOPEN" or "COMMAND" from the view's id,
 * shows the pressed drawable for a second, plays a sound and posts a SingleMessageEvent on the
 * default EventBus. Taps on fully transparent pixels of the drawing cache are swallowed before any
 * click is raised.
 */
package com.talralin.iforces.views.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.talralin.iforces.R;
import com.talralin.iforces.data.SingleMessageEvent;

import org.greenrobot.eventbus.EventBus;

public class CustomRemoteButton extends ImageView {
    private static final String TAG = CustomRemoteButton.class.getSimpleName();

    private String mButtonName;

    public CustomRemoteButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CustomRemoteButton,
                0, 0);

        try {
            // buttonTouch builds the drawable name from buttonName, e.g. "lock" gives
            // "lock_button_pressed"; if the attribute is absent the name becomes
            // "null_button_pressed".
            mButtonName = a.getString(R.styleable.CustomRemoteButton_buttonName);
        } finally {
            a.recycle();
        }

        // isPixelTransparent reads getDrawingCache, which this setting enables.
        this.setDrawingCacheEnabled(true);
        // A later call to setOnClickListener with another listener replaces this one, and the
        // events below then stop.
        setOnClickListener();
    }

    private void setIcon(Drawable buttonImage) {
        setImageDrawable(buttonImage);
    }

    private void removeIcon() {
        setImageResource(0);
        setImageDrawable(null);
    }

    public void setOnClickListener() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An id other than these four gives no feedback and no event; in each case
                // buttonTouch runs before the post.
                switch (v.getId()) {

                    case R.id.lockButton:
                        buttonTouch(mButtonName);
                        // If the lock button is pressed
                        EventBus.getDefault().post(new SingleMessageEvent("LOCK"));
                        break;

                    case R.id.unlockButton:
                        buttonTouch(mButtonName);
                        // If the unlock button is pressed
                        EventBus.getDefault().post(new SingleMessageEvent("UNLOCK"));
                        break;

                    case R.id.trunkButton:
                        buttonTouch(mButtonName);
                        // If the trunk button is pressed
                        EventBus.getDefault().post(new SingleMessageEvent("TRUNKOPEN"));
                        break;

                    case R.id.commandButton:
                        buttonTouch(mButtonName);
                        // If the command button is pressed
                        EventBus.getDefault().post(new SingleMessageEvent("COMMAND"));
                        break;
                }
            }
        });
    }

    public void buttonTouch(String buttonName) {
        String mDrawableName = buttonName + "_button_pressed";
        // getIdentifier returns 0 when no drawable has that name, and getDrawable then throws.
        Drawable buttonPressedImage = getResources().getDrawable(getResources().getIdentifier
                (mDrawableName, "drawable", getContext().getPackageName()));

        setIcon(buttonPressedImage);
        // After 1000 ms the image is cleared entirely, not reset to an unpressed drawable.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                removeIcon();
            }
        }, 1000);

        // A new player is created per tap and released once playback completes.
        MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.voice_1);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touchType = false;
        //Get the x and y location of the touch event.
        int x = (int) event.getX();
        int y = (int) event.getY();


        // Transparent touches skip super.onTouchEvent, so no click fires. The pressed state is
        // cleared now and again after 500 ms.
        if (isPixelTransparent(x, y) == true) {
            //If the pixel is transparent this call this branch
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setPressed(false);
                }
            }, 500);
            setPressed(false);
            clearFocus();

        } else {
            touchType = super.onTouchEvent(event);
        }

        // Touches on transparent pixels are not consumed.
        return touchType;

    }

    private boolean isPixelTransparent(int x, int y) {
        boolean mPixelTransparent = false;
        Bitmap bmp = Bitmap.createBitmap(this.getDrawingCache());
        int pixel = 0;
        try {
            // Coordinates outside the bitmap, for example x = -3 during a drag, throw here. pixel
            // then stays 0, which equals Color.TRANSPARENT, so the touch is treated as
            // transparent.
            pixel = bmp.getPixel(x, y);
        } catch (IllegalArgumentException e) {
            setPressed(false);
        }
        // Only an exact 0 counts: a pixel with alpha 0 but colour 0x00FF0000 is not equal to it
        // and is treated as opaque.
        if (pixel == Color.TRANSPARENT) {
            mPixelTransparent = true;
        }
        return mPixelTransparent;
    }
}
