// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview), written for this app.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The Context is ignored; the library keeps it to load resources.
 */
public class SwipeMenuItem {
    private Drawable mBackground;
    private int mWidth;
    private int mIcon;

    public SwipeMenuItem(Context context) {
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setIcon(int resId) {
        mIcon = resId;
    }

    Drawable getBackground() {
        return mBackground;
    }

    int getWidth() {
        return mWidth;
    }

    int getIcon() {
        return mIcon;
    }
}
