package com.talralin.iforces;

import android.content.Context;

/**
 * A line between list rows (the theme's list divider); orientation 1 is vertical.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
