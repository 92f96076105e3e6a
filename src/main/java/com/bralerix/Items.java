package com.bralerix;

/**
 * One entry of a customer's ledger: type 1 counts toward allLh, any other type toward allAlh.
 */
public class Items {

    private final int id;
    private final String date;
    private final double amount;
    private final String details;
    private final int type;

    public Items(int id, String date, double amount, String details, int type) {
        this.id = id;
        this.date = date;
        this.amount = amount;
        this.details = details;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public double getAmount() {
        return amount;
    }

    public String getDetails() {
        return details;
    }

    public int getType() {
        return type;
    }
}
