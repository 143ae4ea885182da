/*
 * Shows a modal dialog for changing the whole-number count of one coin row. It copies the row's
 * EditText into its own field; the +1, +10, -1 and -10 buttons change that copy without letting it
 * go below zero. The OK button writes a positive result back into the row's EditText, which makes
 * the row's own watcher update the coin. Cancel and a tap on the background leave the row
 * unchanged, and every exit goes through close().
 */
package com.alrabex.coincounter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Dialog for editing the count of a coin.
 */
public class CoinEditorDialog extends Dialog {

    /**
     * Stored reference to the row's field; the OK handler writes through the final source
     * parameter.
     */
    EditText sourceEditText;
    EditText countEditText;

    public CoinEditorDialog(Context context, final EditText source, Coin coin) {
        super(context, R.style.CustomDialog);
        // Window features must be requested before setContentView below, or the platform rejects
        // the request.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sourceEditText = source;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Dims the screen behind the dialog to 70 percent, which takes effect together with
        // FLAG_DIM_BEHIND.
        getWindow().getAttributes().dimAmount = 0.7f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(R.layout.coin_editor_dialog_layout);
        countEditText = (EditText) findViewById(R.id.coin_count_et);
        // An empty row field leaves the dialog's field empty, which adjustCount treats as 0.
        if (source.getText().length() > 0) {
            int scount = Integer.parseInt(source.getText().toString());
            countEditText.setText("" + scount);
        }

        // This will close the dialog when one taps the "background"
        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Gives the first focus to the container rather than the count field.
        findViewById(R.id.container).requestFocus();

        findViewById(R.id.plus_10_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustCount(10);
            }
        });
        findViewById(R.id.plus_1_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustCount(1);
            }
        });
        findViewById(R.id.minus_10_buttom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustCount(-10);
            }
        });
        findViewById(R.id.minus_1_buttom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustCount(-1);
            }
        });

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field or a value of 0 leaves the row unchanged, so OK cannot clear a
                // count.
                if (countEditText.getText().length() > 0) {
                    int count = Integer.parseInt(countEditText.getText().toString());
                    if (count > 0) {
                        source.setText("" + count);
                    }
                }
                // Closes whether or not a value was written back.
                close();
            }
        });

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        ((ImageView) findViewById(R.id.coin_icon_iv)).setImageResource(coin.getCoinIconResId());
        ((TextView) findViewById(R.id.title_tv)).setText(coin.getName());
    }

    /**
     * Reads the field, applies delta and clamps at zero, e.g. "5" with -10 gives -5, which becomes
     * 0; an empty field with +1 gives "1".
     */
    private void adjustCount(int delta) {
        int totalValue = 0;
        if (countEditText.getText().length() > 0) {
            totalValue = Integer.parseInt(countEditText.getText().toString());
        }
        totalValue += delta;

        if (totalValue < 0) {
            totalValue = 0;
        }
        countEditText.setText("");
        countEditText.append("" + totalValue);
    }

    /**
     * Drops focus from the count field before dismissing the dialog.
     */
    public void close() {
        countEditText.setFocusable(false);
        countEditText.clearFocus();
        dismiss();
    }

}
