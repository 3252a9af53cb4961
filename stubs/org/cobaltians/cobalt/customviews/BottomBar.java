/*
 * Stand-in for the Cobalt framework's bottom bar (org.cobaltians.cobalt.customviews.BottomBar),
 * which no registry serves: a row at the bottom of the screen holding the "bottom" actions.
 */
package org.cobaltians.cobalt.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }
}
