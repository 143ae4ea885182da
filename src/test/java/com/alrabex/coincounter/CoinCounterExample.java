package com.alrabex.coincounter;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: plays the host, starts the launcher screen under Robolectric and
 * prints what it shows. Kept out of the plain test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinCounterExample {
    @Test
    public void start() {
        CoinCounterActivity activity = Robolectric.buildActivity(CoinCounterActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.coin_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        System.out.println("Coin Counter, currency " + CurrencyCoins.getInstance().currencyCode);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            System.out.printf("%-12s count [%s]  total %s%n",
                    CurrencyCoins.getInstance().getCoins().get(i).getName(),
                    ((TextView) row.itemView.findViewById(R.id.coin_count_et)).getText(),
                    ((TextView) row.itemView.findViewById(R.id.count_value)).getText());
        }
        System.out.println("Grand total: " + ((TextView) activity.findViewById(R.id.grand_total_tv)).getText());
    }
}
