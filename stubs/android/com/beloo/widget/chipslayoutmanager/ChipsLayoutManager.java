// Stand-in for ChipsLayoutManager (flow layout library): a RecyclerView.LayoutManager that flows
// its children into rows, left to right, starting a new row when the next child does not fit
// the width; vertical scrolling when enabled. All items are laid out (meant for short lists).
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.List;

public class ChipsLayoutManager extends RecyclerView.LayoutManager {

    private int childGravity = Gravity.TOP;
    private boolean scrollingEnabled = true;
    private IChildGravityResolver gravityResolver;
    private int scrollOffset = 0;
    private int contentHeight = 0;

    ChipsLayoutManager() {}

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private final ChipsLayoutManager manager = new ChipsLayoutManager();

        public Builder setChildGravity(int gravity) {
            manager.childGravity = gravity;
            return this;
        }

        public Builder setScrollingEnabled(boolean enabled) {
            manager.scrollingEnabled = enabled;
            return this;
        }

        public Builder setGravityResolver(IChildGravityResolver resolver) {
            manager.gravityResolver = resolver;
            return this;
        }

        public ChipsLayoutManager build() {
            return manager;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every pass detaches all views, then attaches and lays out every item, visible or not.
        // ChipsLayoutManager itself lays out only the rows in view and recycles the rest, so a
        // long list costs far more here.
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            contentHeight = 0;
            scrollOffset = 0;
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() > 0 ? getWidth() - getPaddingRight() : Integer.MAX_VALUE;
        int y = getPaddingTop();
        int x = left;
        List<View> row = new ArrayList<>();
        List<Integer> rowPositions = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = childWidth(child);
            if (!row.isEmpty() && x + w > right) {
                y += layoutRow(row, rowPositions, left, y);
                row.clear();
                rowPositions.clear();
                x = left;
            }
            row.add(child);
            rowPositions.add(i);
            x += w;
        }
        if (!row.isEmpty()) {
            y += layoutRow(row, rowPositions, left, y);
        }
        contentHeight = y + getPaddingBottom();
        int maxScroll = Math.max(0, contentHeight - getHeight());
        if (getHeight() == 0) maxScroll = 0;
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset != 0) offsetChildrenVertical(-scrollOffset);
    }

    private int childWidth(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
    }

    private int childHeight(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
    }

    /** Lays out one row at top y; returns the row height. */
    private int layoutRow(List<View> row, List<Integer> positions, int left, int top) {
        int rowHeight = 0;
        for (View v : row) rowHeight = Math.max(rowHeight, childHeight(v));
        int x = left;
        for (int i = 0; i < row.size(); i++) {
            View v = row.get(i);
            int w = childWidth(v);
            int h = childHeight(v);
            int gravity = gravityResolver != null
                    ? gravityResolver.getItemGravity(positions.get(i)) : childGravity;
            int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int t = top;
            if (vertical == Gravity.CENTER_VERTICAL) {
                t = top + (rowHeight - h) / 2;
            } else if (vertical == Gravity.BOTTOM) {
                t = top + rowHeight - h;
            }
            layoutDecoratedWithMargins(v, x, t, x + w, t + h);
            x += w;
        }
        return rowHeight;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxScroll = Math.max(0, contentHeight - getHeight());
        int target = Math.max(0, Math.min(maxScroll, scrollOffset + dy));
        int delta = target - scrollOffset;
        if (delta != 0) {
            offsetChildrenVertical(-delta);
            scrollOffset = target;
        }
        return delta;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollOffset;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return contentHeight;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }
}
