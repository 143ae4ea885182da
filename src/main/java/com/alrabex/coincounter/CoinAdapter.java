/*
 * Shows one card per coin held by the CurrencyCoins singleton and keeps each coin's counts in step
 * with what the user enters. A CoinViewHolder binds one Coin at a time. Its TextWatcher turns the
 * count field's text into the coin's count array, refreshes the total and the reset button, and
 * notifies the OnCountsChangedListener. Rows with icon id -1 or -2 take typed decimals. Other rows
 * open a CoinEditorDialog that writes its result back into the same field, so dialog edits also
 * pass through the watcher. The scan buttons of all rows share one click listener supplied by the
 * caller.
 */
package com.alrabex.coincounter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class CoinAdapter extends RecyclerView.Adapter {
    /**
     * Handed to each holder's bind call.
     */
    private final Context context;

    /**
     * Handed to every holder this adapter creates, so all rows report changes to the same
     * listener.
     */
    private OnCountsChangedListener countListener;

    /**
     * Set on the scan button of every row; the row index stored in the button's tag lets this one
     * listener tell the rows apart.
     */
    View.OnClickListener onClickListener;

    public static class CoinViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private EditText countEditText;
        private TextView totalView;
        private ImageView resetView;
        private ImageView scanView;
        /**
         * Built once per holder and detached and reattached around each bind, so one watcher
         * serves every coin the holder shows.
         */
        private TextWatcher textWatcher;
        /**
         * Coin currently shown by this holder, read by the watcher and the click listeners; each
         * bind replaces it.
         */
        private Coin coin;
        private OnCountsChangedListener countListener;

        public CoinViewHolder(View itemView, View.OnClickListener onClickListener, OnCountsChangedListener countListener) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.coin_icon_iv);
            countEditText = (EditText) itemView.findViewById(R.id.coin_count_et);

            totalView = (TextView) itemView.findViewById(R.id.count_value);
            resetView = (ImageView) itemView.findViewById(R.id.reset_count_iv);
            scanView = (ImageView) itemView.findViewById(R.id.scan_image_view);

            // With no listener supplied, the scan buttons get no click handler.
            if (onClickListener != null) {
                scanView.setOnClickListener(onClickListener);
            }
            this.countListener = countListener;
            textWatcher =
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            if (coin != null) {
                                if (countEditText.getText().length() > 0) {
                                    // The field holds a single amount, so the array is cleared
                                    // first and ends with at most one entry, e.g. typing "12"
                                    // leaves [12.0].
                                    coin.getCountArray().clear();
                                    try {
                                        // Rows with id -2 store their amount negated, so typing
                                        // "12" there leaves [-12.0] and the sum drops by 12.
                                        if( coin.getCoinIconResId() == -2){
                                            coin.addCount(-Double.parseDouble(countEditText.getText().toString()));
                                        }
                                        else {
                                            coin.addCount(Double.parseDouble(countEditText.getText().toString()));
                                        }
                                    } catch (NumberFormatException e) {
                                        // A decimal still being typed, such as ".", counts as nothing yet.
                                    }
                                } else {
                                    // An emptied field clears the counts, so the total below
                                    // becomes zero and the reset button is hidden.
                                    coin.getCountArray().clear();
                                }
                            }
                            double total = coin.getTotal();
                            totalView.setText(String.format("%.2f", total));
                            // The reset button shows only while the total is nonzero, so a typed 0
                            // hides it.
                            if (total != 0) {
                                resetView.setVisibility(View.VISIBLE);
                            } else {
                                resetView.setVisibility(View.GONE);
                            }
                            // Runs on every text change, including the clear that the reset button
                            // causes.
                            if (CoinViewHolder.this.countListener != null) {
                                CoinViewHolder.this.countListener.onCountsChanged();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    };

            // Clearing the text triggers the watcher, which empties the coin's counts and hides
            // this button.
            resetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    countEditText.setText("");
                }
            });
        }

        /**
         * Used on the icon of the -1 and -2 rows to show the coin's name as a toast.
         */
        View.OnClickListener nameClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(v.getContext(), coin.getName(), Toast.LENGTH_SHORT).show();
                    }
                };

        /**
         * Passing false stops touch focus and hides the cursor, so no keyboard opens; bind then
         * sets a click listener that handles taps.
         */
        private void setEditable(boolean editable) {
            countEditText.setClickable(editable);
            countEditText.setFocusableInTouchMode(editable);
            countEditText.setCursorVisible(editable);
        }

        /**
         * Opens the editor dialog for this row's field and coin; the dialog's OK button writes
         * back into countEditText, which fires the watcher.
         */
        View.OnClickListener editClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (coin.getCoinIconResId() != -2 || coin.getCoinIconResId() != -1) {
                            countEditText.requestFocus();
                            CoinEditorDialog dialog =
                                    new CoinEditorDialog(countEditText.getContext(), countEditText, coin);
                            dialog.show();
                        }
                    }
                };

        /**
         * The watcher is removed first so that the setText calls below only restore the display
         * and do not clear or rewrite the coin's counts; it is added back at the end.
         */
        public void bind(Context context, Coin coinToBind, int index) {
            countEditText.removeTextChangedListener(textWatcher);
            coin = coinToBind;
            // Id -1 marks the plus row, which accepts typed decimals.
            if (coin.getCoinIconResId() == -1) {
                // plus coin
                iconView.setImageResource(R.drawable.plus_50_black);
                countEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                setEditable(true);

                iconView.setOnClickListener(nameClickListener);
                countEditText.setOnClickListener(null);
            } else if (coin.getCoinIconResId() == -2) {
                // minus coin
                iconView.setImageResource(R.drawable.minus_50_black);
                countEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                setEditable(true);

                countEditText.setOnClickListener(null);
                iconView.setOnClickListener(nameClickListener);
            } else {
                // normal coin
                iconView.setImageResource(coin.getCoinIconResId());
                // Other ids are drawable resources; these rows take whole numbers only and are
                // edited through the dialog.
                countEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                setEditable(false);

                iconView.setOnClickListener(editClickListener);
                countEditText.setOnClickListener(editClickListener);
            }

            // Restores the field from the stored sum, e.g. a plus row with [2.5] shows "2.5", a
            // minus row with [-12.0] shows "12.0", and a normal row with 7.0 shows "7".
            if (coin.getCountArray().size() > 0) {
                if (coin.getCoinIconResId() == -1) {
                    // if plus, keep as is
                    countEditText.setText("" + coin.getQuantitySum());
                } else if (coin.getCoinIconResId() == -2) {
                    // if -, switch from negative to positive
                    countEditText.setText("" + Math.abs(coin.getQuantitySum()));
                } else {
                    countEditText.setText("" + (int) coin.getQuantitySum());
                }
                // Any stored entry shows the reset button, even one whose sum is zero.
                resetView.setVisibility(View.VISIBLE);
            } else {
                countEditText.setText("");
                resetView.setVisibility(View.GONE);
            }

            totalView.setText(String.format("%.2f", coin.getTotal()));

            // The scan button appears only for coins whose isCoin() is true.
            if (coin.isCoin()) {
                scanView.setVisibility(View.VISIBLE);
            } else {
                scanView.setVisibility(View.GONE);
            }
            // Tags hold the position at bind time, so the shared scan listener can find the row
            // that was tapped.
            resetView.setTag(index);
            scanView.setTag(index);

            countEditText.addTextChangedListener(textWatcher);
        }
    }

    public CoinAdapter(Context context, View.OnClickListener onClickListener, OnCountsChangedListener countListener) {
        this.context = context;
        this.onClickListener = onClickListener;
        this.countListener = countListener;
    }

    @Override
    public int getItemCount() {
        // Reports no rows while no CurrencyCoins instance exists.
        return CurrencyCoins.getInstance() != null ? CurrencyCoins.getInstance().getCoins().size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCoinViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createCoinViewHolder is the only source of holders here.
        bindCoinViewHolder((CoinAdapter.CoinViewHolder) holder, position);
    }

    public void bindCoinViewHolder(CoinAdapter.CoinViewHolder holder, int position) {
        // Assumes a CurrencyCoins instance exists, which holds whenever getItemCount() reported rows.
        Coin coin = CurrencyCoins.getInstance().getCoins().get(position);
        holder.bind(context, coin, position);
    }

    public CoinAdapter.CoinViewHolder createCoinViewHolder(
            ViewGroup parent, int itemType) {
        // Inflated without attaching to parent, since RecyclerView attaches item views itself.
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.coin_card, parent, false);
        return new CoinViewHolder(view, onClickListener, countListener);
    }
}
