/*
 * Binds MapFragment's playback controls from an inflated view tree and sends clicks on five of
 * them to the fragment's one onClick method. The constructor finds each view by id, stores it in
 * the fragment's field, and keeps its own reference to each clickable view so that unbind can
 * detach its listener later. Construct once, then unbind at most once: a second unbind throws
 * because target is already null.
 */
package com.talralin.iforces.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talralin.iforces.R;

public class MapFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind. It doubles as the flag that tells unbind whether the
   * bindings are still live.
   */
  private MapFragment target;

  /**
   * These five view references exist only so unbind can remove the click listeners. The fragment's
   * own fields are nulled separately.
   */
  private View pickDateView;

  private View nowView;

  private View rewindView;

  private View playPauseView;

  private View fastForwardView;

  @UiThread
  public MapFragment_ViewBinding(final MapFragment target, View source) {
    this.target = target;

    // ButterKnife throws if the id is absent or the view has another type, and puts the
    // description string in the error message.
    target.mPlaybackLayout = Utils.findRequiredViewAsType(source, R.id.playbacklayout, "field 'mPlaybackLayout'", LinearLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.pick_date, "field 'mPickDate' and method 'onClick'");
    target.mPickDate = Utils.castView(view, R.id.pick_date, "field 'mPickDate'", Button.class);
    pickDateView = view;
    // ButterKnife's debouncing listener drops a click that arrives before the previous click's
    // reset has run on the main thread. This applies across all such listeners, so two fast taps
    // on different buttons yield one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // All five buttons forward to the same onClick, so the fragment must tell them apart by
        // the clicked view's id.
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.now_btn, "field 'mNow' and method 'onClick'");
    target.mNow = Utils.castView(view, R.id.now_btn, "field 'mNow'", Button.class);
    nowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    // The seek bar and the time text get no listener, so unbind only nulls their fields and keeps
    // no extra reference for them.
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.seekBar1, "field 'mSeekBar'", SeekBar.class);
    target.mTimeTextView = Utils.findRequiredViewAsType(source, R.id.time_tv, "field 'mTimeTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rewind, "field 'mRewindButton' and method 'onClick'");
    target.mRewindButton = Utils.castView(view, R.id.rewind, "field 'mRewindButton'", ImageButton.class);
    rewindView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.playpause, "field 'mPlayPauseButton' and method 'onClick'");
    target.mPlayPauseButton = Utils.castView(view, R.id.playpause, "field 'mPlayPauseButton'", ImageButton.class);
    playPauseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.fast_forward, "field 'mFastForward' and method 'onClick'");
    target.mFastForward = Utils.castView(view, R.id.fast_forward, "field 'mFastForward'", ImageButton.class);
    fastForwardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The field is copied to a local and cleared before any other work, so a repeated call fails
    // fast at the check above.
    MapFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlaybackLayout = null;
    target.mPickDate = null;
    target.mNow = null;
    target.mSeekBar = null;
    target.mTimeTextView = null;
    target.mRewindButton = null;
    target.mPlayPauseButton = null;
    target.mFastForward = null;

    // Removing the listeners drops the anonymous classes that capture target, so a view that
    // outlives this binding no longer holds the fragment.
    pickDateView.setOnClickListener(null);
    pickDateView = null;
    nowView.setOnClickListener(null);
    nowView = null;
    rewindView.setOnClickListener(null);
    rewindView = null;
    playPauseView.setOnClickListener(null);
    playPauseView = null;
    fastForwardView.setOnClickListener(null);
    fastForwardView = null;
  }
}
