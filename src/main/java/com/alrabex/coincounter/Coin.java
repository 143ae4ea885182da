package com.alrabex.coincounter;

import java.util.ArrayList;

/**
 * One coin or bill of a currency table with its count entries. The entries are kept one by one,
 * so a single detection or edit can be removed again; CurrencyCoins saves them with Gson.
 */
public class Coin {
    private double value;
    private String name;
    private int coinIconResId;
    private boolean isCoin;
    private ArrayList<Double> countArray = new ArrayList<Double>();

    public Coin(double value, String name, int coinIconResId, boolean isCoin) {
        this.value = value;
        this.name = name;
        this.coinIconResId = coinIconResId;
        this.isCoin = isCoin;
    }

    public String getName() { return name; }

    public int getCoinIconResId() { return coinIconResId; }

    public boolean isCoin() { return isCoin; }

    public ArrayList<Double> getCountArray() { return countArray; }

    public void addCount(double count) {
        countArray.add(count);
    }

    public void setCount(ArrayList<Double> counts) {
        countArray = counts;
    }

    public double getQuantitySum() {
        double sum = 0;
        for (Double count : countArray) {
            sum += count;
        }
        return sum;
    }

    public double getTotal() {
        return value * getQuantitySum();
    }
}
