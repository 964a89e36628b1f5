/*
 * Generic RecyclerView adapter over a list of items. Subclasses supply holders whose populate
 * fills a row from its item, and the adapter turns row taps and long presses into one listener
 * call carrying that item. Holders are inner classes, so they reach the adapter's list and
 * listener directly.
 */
package com.branobex.adapter.api;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows fill themselves from their item and report taps on it.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter<T>.ViewHolder> {
    /**
     * Starts empty, so the list shows no rows until updateList.
     */
    private List<T> items = new ArrayList<>();
    private OnItemClickListener<T> onItemClickListener;

    public interface OnItemClickListener<T> {
        void onItemClick(View view, T item, boolean isLongClick);
    }

    public abstract class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public abstract void populate(T item);

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current index, so a tap maps to the right item
            // after inserts or moves.
            notifyItemClick(v, getAdapterPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            return notifyItemClick(v, getAdapterPosition(), true);
        }
    }

    private boolean notifyItemClick(View view, int position, boolean isLongClick) {
        // NO_POSITION arrives when the row is being removed or the data changed before layout;
        // returning false leaves the long press unconsumed.
        if (onItemClickListener == null || position == RecyclerView.NO_POSITION) {
            return false;
        }
        onItemClickListener.onItemClick(view, items.get(position), isLongClick);
        return true;
    }

    public void updateList(List<T> list) {
        // Keeps the caller's list itself; later changes to that list need another notify call.
        items = list;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        onItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.populate(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
