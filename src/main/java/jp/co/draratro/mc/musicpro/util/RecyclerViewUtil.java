/*
 * Helpers for RecyclerView: one rebinds the rows currently laid out without any adapter notify
 * call, the other forwards every kind of adapter data change to a single callback.
 * DataChangedListener is the callback type taken by registerDataObserver.
 */
package jp.co.draratro.mc.musicpro.util;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Utility class for RecyclerView
 */
public class RecyclerViewUtil {

    /**
     * Update visible items.
     */
    public static void refreshVisibleItems(RecyclerView recyclerView) {
        // A missing view, adapter or layout manager makes the call a no-op.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        // Only attached children are visited, so off-screen items get their data through normal
        // binding when they scroll in.
        int itemCount = layoutManager.getChildCount();
        // Each child is rebound at its holder's adapter position.
        for (int position = 0; position < itemCount; position++) {
            View childAt = layoutManager.getChildAt(position);
            if (childAt == null) {
                continue;
            }
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(childAt);
            if (holder == null) {
                continue;
            }
            // Holders without an adapter position, such as ones being removed, are skipped because
            // binding needs a valid index.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                continue;
            }
            // Calling onBindViewHolder directly updates row content in place without a notify
            // call, so no change animation is triggered.
            adapter.onBindViewHolder(holder, adapterPosition);
        }
    }

    /**
     * Register Observer to {@link RecyclerView.Adapter} for detecting data changed.
     */
    public static void registerDataObserver(RecyclerView.Adapter adapter, DataChangedListener dataChangedListener) {
        // A null listener registers nothing; the observer is not unregistered in this class, so it
        // stays registered on the adapter.
        if (dataChangedListener == null) {
            return;
        }

        // Every callback, whatever its range or payload, collapses to one onDataChanged call, so
        // the listener cannot tell which items changed.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                dataChangedListener.onDataChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                dataChangedListener.onDataChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                dataChangedListener.onDataChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                dataChangedListener.onDataChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                dataChangedListener.onDataChanged();
            }

            @Override
            public void onItemRangeRemoved(int fromPosition, int toPosition) {
                super.onItemRangeRemoved(fromPosition, toPosition);
                dataChangedListener.onDataChanged();
            }
        });
    }

    /**
     * Interface of listener for detecting data changed.
     */
    public interface DataChangedListener {
        void onDataChanged();
    }
}
