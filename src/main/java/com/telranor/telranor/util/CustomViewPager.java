/*
 * ViewPager subclass that adds no behavior; its two constructors pass straight through to
 * ViewPager.
 */
package com.telranor.telranor.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
