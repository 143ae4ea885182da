/*
 * Builds and keeps one shared list of denominations for a single currency, followed by two extra
 * entries labelled Plus and Sub. initialize picks the currency from the default shared
 * preferences, builds the singleton, and then loads counts saved as JSON in the activity's private
 * preferences. getInstance returns that same object, or null before initialize and after reset.
 * getCoins hands out the live list, so count changes made through it are what saveCounts writes.
 * restoreCounts pairs saved entries with current ones by position and name, so the list's order
 * and length must stay stable between a save and a restore.
 */
package com.alrabex.coincounter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class CurrencyCoins
{
    /**
     * Null until initialize builds the object, and null again after reset; initialize only builds
     * a new one while this is null.
     */
    private static CurrencyCoins instance = null;
    /**
     * Order matters: restoreCounts matches saved entries to these by index. Every table ends with
     * the same two Plus and Sub entries.
     */
    ArrayList<Coin> coins;
    /**
     * Static so initialize can set them before the constructor reads them; reset sets both to
     * null.
     */
    private static String plusLabel = "Plus", subLabel = "Sub";

    String symbol;
    String currencyCode;

    /**
     * Chooses a denomination table by a case-insensitive match on the code, so "usd" and "USD"
     * give the same list. Any code other than the eight listed gets the euro table. In each table
     * the boolean argument is true for the first group of entries and false for the rest, and
     * values ascend within each group.
     */
    private CurrencyCoins(String cur, String sym) {
        symbol = sym;
        currencyCode = cur;

        coins = new ArrayList<Coin>();
        if(cur.compareToIgnoreCase("USD")==0) {
            coins.add(new Coin( 0.01, "1 cnt", R.drawable.usd_coin_1c, true));
            coins.add(new Coin( 0.05, "5 cnts", R.drawable.usd_coin_5c, true));
            coins.add(new Coin( 0.1, "10 cnts", R.drawable.usd_coin_10c, true));
            coins.add(new Coin( 0.25, "25 cnts", R.drawable.usd_coin_25c, true));
            coins.add(new Coin( 0.5, "50 cnts", R.drawable.usd_coin_50c, true));
            coins.add(new Coin( 1.0, "1 $", R.drawable.usd_coin_1d, true));
            // Same value and name as the entry above; only the boolean and the drawable differ.
            // Because restoreCounts pairs entries by index, the two stay distinct when counts are
            // restored.
            coins.add(new Coin( 1.0, "1 $", R.drawable.usd_dollar_1, false));
            coins.add(new Coin( 2.0, "2 $", R.drawable.usd_dollar_2, false));
            coins.add(new Coin( 5.0, "5 $", R.drawable.usd_dollar_5, false));
            coins.add(new Coin( 10.0, "10 $", R.drawable.usd_dollar_10, false));
            coins.add(new Coin( 20.0, "20 $", R.drawable.usd_dollar_20, false));
            coins.add(new Coin( 50.0, "50 $", R.drawable.usd_dollar_50, false));
            coins.add(new Coin( 100.0, "100 $", R.drawable.usd_dollar_100, false));
        } else if(cur.compareToIgnoreCase("ARS")==0) {
            coins.add(new Coin( 0.01, "1 cnt", R.drawable.arg_moneda_1_centavo, true));
            coins.add(new Coin( 0.05, "5 cnts", R.drawable.arg_moneda_5_centavos, true));
            coins.add(new Coin( 0.1, "10 cnts", R.drawable.arg_moneda_10_centavos, true));
            coins.add(new Coin( 0.25, "25 cnts", R.drawable.arg_moneda_25_centavos, true));
            coins.add(new Coin( 0.5, "50 cnts", R.drawable.arg_moneda_50_centavos, true));
            coins.add(new Coin( 1.0, "1 ar$", R.drawable.arg_moneda_1_peso, true));
            coins.add(new Coin( 2.0, "2 ar$", R.drawable.arg_moneda_2_pesos, true));
            coins.add(new Coin( 2.0, "2 ar$", R.drawable.arg_billetes_2_pesos, false));
            coins.add(new Coin( 5.0, "5 ar$", R.drawable.arg_billetes_5_pesos, false));
            coins.add(new Coin( 10.0, "10 ar$", R.drawable.arg_billetes_10_pesos, false));
            coins.add(new Coin( 20.0, "20 ar$", R.drawable.arg_billetes_20_pesos, false));
            coins.add(new Coin( 50.0, "50 ar$", R.drawable.arg_billetes_50_pesos, false));
            coins.add(new Coin( 100.0, "100 ar$", R.drawable.arg_billetes_100_pesos, false));
        } else if(cur.compareToIgnoreCase("CAD")==0) {
            coins.add(new Coin( 0.01, "1 cnt", R.drawable.can_coin_1_cent, true));
            coins.add(new Coin( 0.05, "5 cnts", R.drawable.can_coin_5_cent, true));
            coins.add(new Coin( 0.1, "10 cnts", R.drawable.can_coin_10_cent, true));
            coins.add(new Coin( 0.25, "25 cnts", R.drawable.can_coin_25_cent, true));
            coins.add(new Coin( 0.5, "50 cnts", R.drawable.can_coin_50_cent, true));
            coins.add(new Coin( 1.0, "1 $", R.drawable.can_coin_1_dollar, true));
            coins.add(new Coin( 2.0, "2 $", R.drawable.can_coin_2_dollar, true));
            coins.add(new Coin( 5.0, "5 $", R.drawable.can_bill_5_dollar, false));
            coins.add(new Coin( 10.0, "10 $", R.drawable.can_bill_10_dollar, false));
            coins.add(new Coin( 20.0, "20 $", R.drawable.can_bill_20_dollar, false));
            coins.add(new Coin( 50.0, "50 $", R.drawable.can_bill_50_dollar, false));
            coins.add(new Coin( 100.0, "100 $", R.drawable.can_bill_100_dollar, false));
        } else if(cur.compareToIgnoreCase("AUD")==0) {
            coins.add(new Coin( 0.01, "1 cnt", R.drawable.aud_coin_1_cent, true));
            // This table and the GBP and fallback tables include 0.02 and 0.2 entries; the USD,
            // ARS and CAD tables do not.
            coins.add(new Coin( 0.02, "2 cnt", R.drawable.aud_coin_2_cent, true));
            coins.add(new Coin( 0.05, "5 cnts", R.drawable.aud_coin_5_cent, true));
            coins.add(new Coin( 0.1, "10 cnts", R.drawable.aud_coin_10_cent, true));
            coins.add(new Coin( 0.2, "20 cnts", R.drawable.aud_coin_20_cent, true));
            coins.add(new Coin( 0.5, "50 cnts", R.drawable.aud_coin_50_cent, true));
            coins.add(new Coin( 1.0, "1 $", R.drawable.aud_coin_1_dollar, true));
            coins.add(new Coin( 2.0, "2 $", R.drawable.aud_coin_2_dollar, true));
            coins.add(new Coin( 5.0, "5 $", R.drawable.aud_bill_5_dollar, false));
            coins.add(new Coin( 10.0, "10 $", R.drawable.aud_bill_10_dollar, false));
            coins.add(new Coin( 20.0, "20 $", R.drawable.aud_bill_20_dollar, false));
            coins.add(new Coin( 50.0, "50 $", R.drawable.aud_bill_50_dollar, false));
            coins.add(new Coin( 100.0, "100 $", R.drawable.aud_bill_100_dollar, false));
        } else if(cur.compareToIgnoreCase("GBP")==0) {
            coins.add(new Coin(0.01, "1 penny", R.drawable.pound_coin_1penny, true));
            coins.add(new Coin(0.02, "2 pence", R.drawable.pound_coin_2pence, true));
            coins.add(new Coin(0.05, "5 pence", R.drawable.pound_coin_5pence, true));
            coins.add(new Coin(0.1, "10 pence", R.drawable.pound_coin_10pence, true));
            coins.add(new Coin(0.2, "20 pence", R.drawable.pound_coin_20pence, true));
            coins.add(new Coin(0.5, "50 pence", R.drawable.pound_coin_50pence, true));
            coins.add(new Coin(1.0, "1 £", R.drawable.pound_coin_1pound, true));
            coins.add(new Coin(2.0, "2 £", R.drawable.pound_coin_2pounds, true));
            coins.add(new Coin(5.0, "5 £", R.drawable.pound_bill_5pound, false));
            coins.add(new Coin(10.0, "10 £", R.drawable.pound_bill_10pound, false));
            coins.add(new Coin(20.0, "20 £", R.drawable.pound_bill_20pound, false));
            coins.add(new Coin(50.0, "50 £", R.drawable.pound_bill_50pound, false));
        } else if(cur.compareToIgnoreCase("RUB")==0) {
            coins.add(new Coin( 0.01, "1 Kopeck", R.drawable.rub_coin_1_k, true));
            coins.add(new Coin( 0.05, "5 Kopecks", R.drawable.rub_coin_5_k, true));
            coins.add(new Coin( 0.1, "10 Kopecks", R.drawable.rub_coin_10_k, true));
            coins.add(new Coin( 0.5, "50 Kopecks", R.drawable.rub_coin_50_k, true));
            coins.add(new Coin( 1.0, "1 Ruble", R.drawable.rub_coin_1_r, true));
            coins.add(new Coin( 2.0, "2 Rubles", R.drawable.rub_coin_2_r, true));
            coins.add(new Coin( 5.0, "5 Rubles", R.drawable.rub_coin_5_r, true));
            coins.add(new Coin( 10.0, "10 Rubles", R.drawable.rub_coin_10_r, true));
            coins.add(new Coin( 5.0, "5 Rubles", R.drawable.rub_bill_5_r, false));
            coins.add(new Coin( 10.0, "10 Rubles", R.drawable.rub_bill_10_r, false));
            coins.add(new Coin( 50.0, "50 Rubles", R.drawable.rub_bill_50_r, false));
            coins.add(new Coin( 100.0, "100 Rubles", R.drawable.rub_bill_100_r, false));
            coins.add(new Coin( 500.0, "500 Rubles", R.drawable.rub_bill_500_r, false));
            coins.add(new Coin( 1000.0, "1000 Rubles", R.drawable.rub_bill_1000_r, false));
            coins.add(new Coin( 5000.0, "5000 Rubles", R.drawable.rub_bill_5000_r, false));
        } else if(cur.compareToIgnoreCase("UAH")==0) {
            coins.add(new Coin( 0.01, "1 Kopiyka", R.drawable.uah_coin_1_k, true));
            coins.add(new Coin( 0.05, "5 Kopiyka", R.drawable.uah_coin_5_k, true));
            coins.add(new Coin( 0.1, "10 Kopiyka", R.drawable.uah_coin_10_k, true));
            coins.add(new Coin( 0.5, "50 Kopiyka", R.drawable.uah_coin_50_k, true));
            coins.add(new Coin( 1.0, "1 Hryvnia", R.drawable.uah_coin_1_g, true));
            coins.add(new Coin( 1.0, "1 Hryvnia", R.drawable.uah_bill_1_g, false));
            coins.add(new Coin( 2.0, "2 Hryvnias", R.drawable.uah_bill_2_g, false));
            coins.add(new Coin( 5.0, "5 Hryvnias", R.drawable.uah_bill_5_g, false));
            coins.add(new Coin( 10.0, "10 Hryvnias", R.drawable.uah_bill_10_g, false));
            coins.add(new Coin( 20.0, "20 Hryvnias", R.drawable.uah_bill_20_g, false));
            coins.add(new Coin( 50.0, "50 Hryvnias", R.drawable.uah_bill_50_g, false));
            coins.add(new Coin( 100.0, "100 Hryvnias", R.drawable.uah_bill_100_g, false));
            coins.add(new Coin( 200.0, "200 Hryvnias", R.drawable.uah_bill_200_g, false));
            coins.add(new Coin( 500.0, "500 Hryvnias", R.drawable.uah_bill_500_g, false));
        } else if(cur.compareToIgnoreCase("INR")==0) {
            // This table starts at 0.1, so it has no 0.01 entry.
            coins.add(new Coin( 0.1, "10 Paise", R.drawable.inr_coin_10_p, true));
            coins.add(new Coin( 0.25, "25 Paise", R.drawable.inr_coin_25_p, true));
            coins.add(new Coin( 0.5, "50 Paise", R.drawable.inr_coin_50_p, true));
            coins.add(new Coin( 1.0, "1 Rupee", R.drawable.inr_coin_1_r, true));
            coins.add(new Coin( 2.0, "2 Rupees", R.drawable.inr_coin_2_r, true));
            coins.add(new Coin( 5.0, "5 Rupees", R.drawable.inr_coin_5_r, true));
            coins.add(new Coin( 5.0, "5 Rupees", R.drawable.inr_bill_5_r, false));
            coins.add(new Coin( 10.0, "10 Rupees", R.drawable.inr_bill_10_r, false));
            coins.add(new Coin( 20.0, "20 Rupees", R.drawable.inr_bill_20_r, false));
            coins.add(new Coin( 50.0, "50 Rupees", R.drawable.inr_bill_50_r, false));
            coins.add(new Coin( 100.0, "100 Rupees", R.drawable.inr_bill_100_r, false));
            coins.add(new Coin( 500.0, "500 Rupees", R.drawable.inr_bill_500_r, false));
            coins.add(new Coin( 1000.0, "1000 Rupees", R.drawable.inr_bill_1000_r, false));
        } else {
            // Fallback table, used for every code that matched none of the branches above.
            coins.add(new Coin(0.01, "1 cnt", R.drawable.common_1cent, true));
            coins.add(new Coin(0.02, "2 cnts", R.drawable.common_2cent, true));
            coins.add(new Coin(0.05, "5 cnts", R.drawable.common_5cent, true));
            coins.add(new Coin(0.1, "10 cnts", R.drawable.common_10cent, true));
            coins.add(new Coin(0.2, "20 cnts", R.drawable.common_20cent, true));
            coins.add(new Coin(0.5, "50 cnts", R.drawable.common_50cent, true));
            coins.add(new Coin(1.0, "1 €", R.drawable.common_1euro, true));
            coins.add(new Coin(2.0, "2 €", R.drawable.common_2euro, true));
            coins.add(new Coin(5.0, "5 €", R.drawable.b5, false));
            coins.add(new Coin(10.0, "10 €", R.drawable.b10, false));
            coins.add(new Coin(20.0, "20 €", R.drawable.b20, false));
            coins.add(new Coin(50.0, "50 €", R.drawable.b50, false));
            coins.add(new Coin(100.0, "100 €", R.drawable.b100, false));
            coins.add(new Coin(200.0, "200 €", R.drawable.b200, false));
            coins.add(new Coin(500.0, "500 €", R.drawable.b500, false));
        }        
        // Appended after every table with value 1.0 and the labels set by initialize. Their
        // drawable arguments, -1 and -2, are plain negative numbers rather than R.drawable ids.
        coins.add(new Coin(1.0, plusLabel, -1, false));
        coins.add(new Coin(1.0, subLabel, -2, false));
    }

    /**
     * Does not build anything; returns null until initialize has run and again after reset.
     */
    public static CurrencyCoins getInstance() { return instance; }

    /**
     * Runs its body only while no instance exists. A later call returns the existing object
     * without reading preferences again, so a changed selected_currency preference takes effect
     * only after reset and a new initialize.
     */
    public static CurrencyCoins initialize(Activity activity) {
        if (instance == null)
        {
            // Must run before the constructor, which copies these labels into the Plus
            // and Sub entries.
            plusLabel = activity.getResources().getString(R.string.plus);
            subLabel = activity.getResources().getString(R.string.sub);

            // Default shared preferences hold the currency choice. The counts live elsewhere, in
            // the activity-private preferences used by saveCounts and restoreCounts.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

            String selected_currency = sharedPref.getString("selected_currency", null);

            // On first run, the device locale's currency is stored as the choice, or EUR when the
            // locale has no supported country or no currency. The stored code can be one with no
            // table of its own, in which case it maps to EUR below while the preference keeps the
            // original code.
            if(selected_currency == null) {
                /* Grab the Locale for the device */
                Currency curr = null;
                try {
                    // Currency.getInstance(Locale) throws IllegalArgumentException for an
                    // unsupported country and may return null for a country with no currency. Both
                    // cases fall through to EUR below.
                    curr = Currency.getInstance(Locale.getDefault());
                } catch (IllegalArgumentException e) {
                    // the locale has no supported country
                }
                // Example: a device locale of en_US gives "USD". A locale whose country has no
                // currency leaves curr null and gives "EUR".
                selected_currency = curr != null ? curr.getCurrencyCode() : "EUR";
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("selected_currency", selected_currency);
                // commit writes synchronously, so the choice is stored before the instance is
                // built.
                editor.commit();
            }

            // Defaults kept whenever no branch below matches. For example, a stored "JPY" or "eur"
            // both end up as EUR with the € symbol.
            String cur_code = "EUR";
            String cur_symbol = "€";

            // Matched case-insensitively; cur_code is always set to the upper-case form, which the
            // constructor then matches again.
            if(selected_currency.compareToIgnoreCase("USD")==0) {
                cur_code = "USD";
                cur_symbol = "$";
            } else if (selected_currency.compareToIgnoreCase("ARS")==0) {
                cur_code = "ARS";
                cur_symbol = "ar$";
            } else if (selected_currency.compareToIgnoreCase("CAD")==0) {
                cur_code = "CAD";
                cur_symbol = "$";
            } else if (selected_currency.compareToIgnoreCase("AUD")==0) {
                cur_code = "AUD";
                cur_symbol = "$";
            } else if (selected_currency.compareToIgnoreCase("GBP")==0) {
                cur_code = "GBP";
                cur_symbol = "£";
            } else if (selected_currency.compareToIgnoreCase("RUB")==0) {
                cur_code = "RUB";
                cur_symbol = "руб";
            } else if (selected_currency.compareToIgnoreCase("UAH")==0) {
                cur_code = "UAH";
                cur_symbol = "₴";
            } else if (selected_currency.compareToIgnoreCase("INR")==0) {
                cur_code = "INR";
                cur_symbol = "₹";
            }

            // Labels were set above, so the Plus and Sub entries built here carry the localized
            // strings.
            instance = new CurrencyCoins(cur_code, cur_symbol);
            // Called after construction so the saved counts are laid over the freshly built table.
            // If no counts are saved, every entry keeps whatever count Coin starts with.
            instance.restoreCounts(activity);
        }
        return instance;
    }

    /**
     * Returns the live list itself, so callers changing counts change what saveCounts will store.
     */
    public ArrayList<Coin> getCoins() { return coins; }

    public void restoreCounts(Activity activity) {
        // Activity.getPreferences stores data per activity class, so saving and restoring only
        // meet when the same activity class is passed to both.
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        String jsonArray = sharedPref.getString("com.alrabex.stored_coin_count", null);
        if(jsonArray != null) {
            // An empty string is what clearSavedCounts writes, so a cleared store is skipped here
            // and nothing is parsed.
            if(jsonArray.length() > 0) {
                Gson gson = new GsonBuilder().create();
                Type listType = new TypeToken<ArrayList<Coin>>(){}.getType();
                ArrayList<Coin> imported = gson.fromJson(jsonArray, listType);
                // Counts are restored only when the saved list has the same length as the current
                // one. Example: USD and ARS tables both have 15 entries (13 plus Plus and Sub).
                // Saved USD counts therefore load into ARS at the positions whose names match,
                // such as "1 cnt" through "50 cnts" and the Plus and Sub entries. "1 $" and "1
                // ar$" differ, so those positions keep their fresh counts.
                if (coins.size() == imported.size()) {
                    for (int i = 0; i < imported.size(); i++) {
                        // Names are compared case-insensitively. Plus and Sub carry localized
                        // labels, so after a language change their saved counts no longer match
                        // and are not restored.
                        if (coins.get(i).getName().compareToIgnoreCase(imported.get(i).getName()) == 0) {
                            // Takes the imported entry's count array; every other field of the
                            // imported Coin is ignored.
                            coins.get(i).setCount(imported.get(i).getCountArray());
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the shared state so the next initialize rebuilds from preferences. Any reference a
     * caller still holds to this object or its old list is not affected, apart from this object's
     * coins becoming null.
     */
    public void reset() {
        subLabel = null;
        plusLabel = null;
        coins = null;
        instance = null;
    }

    /**
     * Gson serializes the whole list, Plus and Sub entries included, in its current order. That
     * order is what restoreCounts relies on when matching by index.
     */
    public void saveCounts(Activity activity) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new GsonBuilder().create();
        String jsonArray = gson.toJson(coins);
        editor.putString("com.alrabex.stored_coin_count", jsonArray);
        editor.commit();
    }

    /**
     * Writes an empty string rather than removing the key; restoreCounts treats both the same and
     * restores nothing.
     */
    public void clearSavedCounts(Activity activity) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("com.alrabex.stored_coin_count", "");
        editor.commit();
    }
}
