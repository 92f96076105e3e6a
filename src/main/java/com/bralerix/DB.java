/*
 * Stores customers in accounts and their ledger entries in move, with each entry linked to its
 * customer by accounts_id. Screens read through cursors and write through insert, update and
 * delete, which answer success or a row count.
 */
package com.bralerix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's database: the customers (accounts) and their entries (move).
 */
public class DB extends SQLiteOpenHelper {

    public DB(Context context) {
        super(context, "ledger.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when ledger.db is first created at version 1; later schema versions would go
        // through onUpgrade.
        db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE move (id INTEGER PRIMARY KEY AUTOINCREMENT, accounts_id INTEGER NOT NULL REFERENCES accounts(id),"
                + " date TEXT, amount REAL NOT NULL, details TEXT, type INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // CursorAdapter needs the id under the name _id.
    public Cursor getAllAccounts() {
        // Names are sorted in SQLite's default binary order, so uppercase names come before
        // lowercase ones.
        return getReadableDatabase().rawQuery("SELECT id AS _id, name FROM accounts ORDER BY name", null);
    }

    public Cursor getAllMoveByAccountsId(int accountsId) {
        // Entries come back in insertion order because id autoincrements. The customer id is bound
        // as a string argument.
        return getReadableDatabase().rawQuery("SELECT id, date, amount, details, type FROM move WHERE accounts_id = ? ORDER BY id",
                new String[]{String.valueOf(accountsId)});
    }

    public boolean insertMove(int accountsId, double amount, String details, int type) {
        ContentValues values = moveValues(amount, details, type);
        values.put("accounts_id", accountsId);
        // Only insertion stamps the date, in local time with this pattern. Updates keep the first
        // date because moveValues holds no date column.
        values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        // SQLiteDatabase.insert answers -1 on failure, so true means a row was added.
        return getWritableDatabase().insert("move", null, values) != -1;
    }

    public int updateMoveById(int id, double amount, String details, int type) {
        // Answers the number of rows changed: 1 for an existing entry id, 0 when none has that id.
        return getWritableDatabase().update("move", moveValues(amount, details, type), "id = ?", new String[]{String.valueOf(id)});
    }

    public int deletMoveById(int id) {
        // Answers the number of rows removed, which is 0 for an unknown id.
        return getWritableDatabase().delete("move", "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Shared by insert and update so both write the same three columns.
     */
    private static ContentValues moveValues(double amount, String details, int type) {
        ContentValues values = new ContentValues();
        values.put("amount", amount);
        values.put("details", details);
        values.put("type", type);
        return values;
    }
}
