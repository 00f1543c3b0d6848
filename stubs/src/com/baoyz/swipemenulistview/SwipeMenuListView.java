// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview), written for this app.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows show a menu when swiped. Each row holds the adapter's view followed by
 * the menu item views, and a swipe slides the row with scrollTo.
 */
public class SwipeMenuListView extends ListView {
    /**
     * Unlike the library, rows here jump open or shut with scrollTo instead of animating with a
     * scroller, there is no swipe listener and no public method to open or close a row, and only
     * DIRECTION_LEFT exists; the library's DIRECTION_RIGHT puts the menu on the left, whereas
     * MenuLayout here always places it past the right edge.
     */
    public static final int DIRECTION_LEFT = 1;

    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_SWIPE = 1;
    private static final int TOUCH_STATE_SCROLL = 2;

    private final int mTouchSlop;
    private int mDirection = DIRECTION_LEFT;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    private float mDownX;
    private float mDownY;
    private int mTouchState;
    private int mStartScrollX;
    private MenuLayout mTouchView;
    private MenuLayout mOpenView;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    public void setSwipeDirection(int direction) {
        mDirection = direction;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTouchState = TOUCH_STATE_NONE;
                View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
                mTouchView = child instanceof MenuLayout ? (MenuLayout) child : null;
                if (mOpenView != null && mOpenView != mTouchView) {
                    close(mOpenView);
                }
                if (mTouchView != null) {
                    mStartScrollX = mTouchView.getScrollX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startSwipe(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (startSwipe(ev)) {
                    int scrollX = mStartScrollX + (int) (mDirection * (mDownX - ev.getX()));
                    mTouchView.scrollTo(Math.max(0, Math.min(mTouchView.mMenuWidth, scrollX)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == TOUCH_STATE_SWIPE) {
                    mTouchState = TOUCH_STATE_NONE;
                    // The library also opens the menu on a fast fling that covers less than half
                    // the menu width; no fling is detected here, so only the distance scrolled
                    // decides.
                    if (mTouchView.getScrollX() > mTouchView.mMenuWidth / 2) {
                        mTouchView.scrollTo(mTouchView.mMenuWidth, 0);
                        mOpenView = mTouchView;
                    } else {
                        close(mTouchView);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Decides once per gesture: a horizontal move on a row with a menu swipes it, a vertical move
     * leaves the gesture to the list.
     */
    private boolean startSwipe(MotionEvent ev) {
        if (mTouchState == TOUCH_STATE_NONE && mTouchView != null && mTouchView.mMenuWidth > 0) {
            if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                mTouchState = TOUCH_STATE_SCROLL;
            } else if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                mTouchState = TOUCH_STATE_SWIPE;
                // Drops the row's pressed state and pending click.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
        }
        return mTouchState == TOUCH_STATE_SWIPE;
    }

    private void close(MenuLayout layout) {
        layout.scrollTo(0, 0);
        if (mOpenView == layout) {
            mOpenView = null;
        }
    }

    public interface OnMenuItemClickListener {

        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * One row: the adapter's view at full width, with the menu item views laid out past its right
     * edge.
     */
    private class MenuLayout extends ViewGroup {
        private final SwipeMenu mMenu;
        private View mContentView;
        private int mPosition;
        private int mMenuWidth;

        MenuLayout(SwipeMenu menu) {
            super(SwipeMenuListView.this.getContext());
            mMenu = menu;
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                // Each item is a bare ImageView, while the library builds an icon plus a title
                // TextView for it.
                ImageView view = new ImageView(getContext());
                view.setBackground(item.getBackground());
                if (item.getIcon() != 0) {
                    view.setImageResource(item.getIcon());
                }
                view.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As in the library, returning true keeps the menu open.
                        if (mOnMenuItemClickListener == null
                                || !mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index)) {
                            close(MenuLayout.this);
                        }
                    }
                });
                addView(view, new ViewGroup.LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
                mMenuWidth += item.getWidth();
            }
        }

        void bind(int position, View contentView) {
            mPosition = position;
            if (contentView != mContentView) {
                if (mContentView != null) {
                    removeView(mContentView);
                }
                mContentView = contentView;
                addView(contentView, 0);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? widthMeasureSpec
                    : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
            mContentView.measure(widthSpec, getChildMeasureSpec(heightMeasureSpec, 0, mContentView.getLayoutParams().height));
            int width = mContentView.getMeasuredWidth();
            int height = mContentView.getMeasuredHeight();
            for (int i = 1; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            mContentView.layout(0, 0, width, height);
            int x = width;
            for (int i = 1; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.layout(x, 0, x + child.getMeasuredWidth(), height);
                x += child.getMeasuredWidth();
            }
        }
    }

    /**
     * Wraps each row of the app's adapter in a MenuLayout. Rows are recycled per view type, so a
     * recycled row already holds the menu for its type and the adapter gets back its own view.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuLayout layout;
            if (convertView == null) {
                SwipeMenu menu = new SwipeMenu(mAdapter.getItemViewType(position));
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                layout = new MenuLayout(menu);
            } else {
                layout = (MenuLayout) convertView;
                close(layout);
            }
            layout.bind(position, mAdapter.getView(position, layout.mContentView, parent));
            return layout;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
