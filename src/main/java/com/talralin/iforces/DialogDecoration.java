/*
 * Gives every RecyclerView item the same fixed margin on all four sides, so neighbours end up two
 * margins apart while the outer edges get one.
 */
package com.talralin.iforces;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing around the items of the dialogs' lists and grids.
 */
public class DialogDecoration extends RecyclerView.ItemDecoration {

    private static final int SPACE_DP = 4;

    private final int mSpace;

    public DialogDecoration(Context context) {
        // 4 dp converted to pixels once: density 2.0 gives 8 px, density 1.5 gives 6 px.
        mSpace = Math.round(SPACE_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mSpace, mSpace, mSpace, mSpace);
    }
}
