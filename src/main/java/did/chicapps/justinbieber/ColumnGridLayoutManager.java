/*
 * Grid layout manager that, on large screens, raises the requested column count so each cell stays
 * close to the width it would have if the requested count spanned the whole screen. The count
 * given to setSpanCount is kept as a base. Each time the manager is attached, or once the
 * RecyclerView has first been laid out, a count is computed from that base and applied through the
 * superclass only, so the base never drifts.
 */
package did.chicapps.justinbieber;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference does not keep a detached RecyclerView reachable. It is cleared on detach,
     * and computeSpanCount then falls back to the base count.
     */
    protected WeakReference<RecyclerView> recyclerView;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));   // need to recompute
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // Remembered as the base for later recomputations, which set their result through super.
        this.spanCount = count;
    }

    /**
     * Tries base through base+8 and stops once the gap to the target width starts growing. For
     * example, base 2 with a 1200-pixel screen gives a target of 600; on an 1800-pixel view, 2
     * gives 900 (gap 300), 3 gives 600 (gap 0) and 4 gives 450 (gap 150), so 3 is returned.
     */
    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // The view has not been laid out yet; recompute once it has been
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            final int widthPixels = recyclerView.getWidth();
            final int viewPixels = ScreenUtils.getScreenWidthPixels(context) / spanCount;
            int bestSpanCount = spanCount;
            int leastDiff = Integer.MAX_VALUE;
            int previousDiff = leastDiff;
            for (int i = 0; i < 9; i++) {
                int tempSpanCount = spanCount + i;
                int tempViewPixels = widthPixels / tempSpanCount;
                int diff = Math.abs(tempViewPixels - viewPixels);
                if (diff < leastDiff) {
                    bestSpanCount = tempSpanCount;
                    leastDiff = diff;
                } else if (diff > previousDiff) {
                    return bestSpanCount;
                }
                previousDiff = diff;
            }
            return bestSpanCount;
        }
        return spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs only once. Before Jelly Bean, only
                // the older method name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
