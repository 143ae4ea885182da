/*
 * Lists the separate count entries of one coin, each row showing "+ n" and a remove button.
 * addCount appends an entry and scrolls to it, and removeCount deletes one. Both change the coin's
 * count array directly, notify the RecyclerView and rewrite the total view with the whole-number
 * sum. The total view, the layout manager and each holder's adapter are held through weak
 * references, so these objects do not keep one another alive.
 */
package com.alrabex.coincounter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CountAdapter extends RecyclerView.Adapter {


    public static class CountViewHolder extends RecyclerView.ViewHolder {
        private ImageView removeView;
        private TextView valueView;
        private Double value;
        /**
         * Weak, so a holder does not keep its adapter alive; the click handler checks for a
         * cleared reference.
         */
        WeakReference<CountAdapter> adapterRef;

        public CountViewHolder(View itemView, CountAdapter adapter) {
            super(itemView);
            adapterRef = new WeakReference<>(adapter);
            removeView = (ImageView) itemView.findViewById(R.id.count_value_remove_iv);
            valueView = (TextView) itemView.findViewById(R.id.count_value_tv);
            value = null;
        }

        public void bind(double count) {
            value = count;
            // Whole-number display, e.g. 2.7 is shown as "+ 2".
            valueView.setText(String.format("+ %d",(int)count));
            // Each bind replaces the previous listener, so a recycled holder never removes its old
            // entry.
            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row already being removed has no position (-1); a second tap on it does nothing.
                    if( adapterRef != null && adapterRef.get() != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // The index comes from getAdapterPosition() at click time, not from the value stored at
                        // bind.
                        adapterRef.get().removeCount(getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Holds the LayoutManager and is used only to scroll to a newly added entry.
     */
    WeakReference<RecyclerView.LayoutManager> recyclerViewRef;
    WeakReference<TextView> totalViewRef;
    /**
     * Its count array is the adapter's data, so changes made here are seen by every other holder
     * of the same Coin.
     */
    Coin coin;

    public void addCount(double count) {
        coin.getCountArray().add(count);
        // The new entry is last, e.g. a size of 3 after adding gives position 2.
        notifyItemInserted(coin.getCountArray().size() - 1);

        if( recyclerViewRef != null && recyclerViewRef.get() != null) {
            recyclerViewRef.get().scrollToPosition(coin.getCountArray().size() - 1);
        }
        if( totalViewRef != null && totalViewRef.get() != null) {
            // The total is the sum cut to a whole number, e.g. [2.0, 3.0] shows "5".
            totalViewRef.get().setText(String.format("%d", (int)coin.getQuantitySum()));
        }
    }

    public CountAdapter(Coin coin, TextView total, RecyclerView.LayoutManager recycler) {
        this.coin = coin;
        totalViewRef = new WeakReference<>(total);
        recyclerViewRef = new WeakReference<>(recycler);
        // Dereferences total right away, so the constructor needs a non-null total view.
        total.setText(String.format("%d", (int)coin.getQuantitySum()));
    }

    @Override
    public int getItemCount() {
        return coin.getCountArray().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCountViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCountViewHolder((CountAdapter.CountViewHolder) holder, position);
    }

    public void bindCountViewHolder(CountAdapter.CountViewHolder holder, int position) {
        holder.bind(coin.getCountArray().get(position));
    }

    public CountAdapter.CountViewHolder createCountViewHolder(
            ViewGroup parent, int itemType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.count_card, parent, false);
        return new CountViewHolder(view, this);
    }

    public void removeCount(int itemIndex) {
        // Removes the entry at itemIndex; notifying that same position lets later rows shift up.
        coin.getCountArray().remove(itemIndex);
        notifyItemRemoved(itemIndex);
        if( totalViewRef != null && totalViewRef.get() != null) {
            totalViewRef.get().setText(String.format("%d",(int)coin.getQuantitySum()));
        }
    }
}
