/*
 * Shows every row of the accounts table in a one-line list ordered by name. A tap starts the
 * ledger screen with that row's id and name as the extras CustomerID and CustomerName.
 */
package com.bralerix;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the customers and opens ItemActivity for the one tapped.
 */
public class CustomerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);

        ListView customers = findViewById(R.id.customers);
        // The name column fills each row's text1. The adapter depends on the _id alias from
        // getAllAccounts, and that value is what reaches the click listener as id.
        customers.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, new DB(this).getAllAccounts(),
                new String[]{"name"}, new int[]{android.R.id.text1}, 0));
        customers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a cursor adapter the item at a position is the shared cursor moved to that
                // row, so the name is read from the tapped row.
                Cursor customer = (Cursor) parent.getItemAtPosition(position);
                Intent intent = new Intent(CustomerActivity.this, ItemActivity.class);
                intent.putExtra("CustomerID", (int) id);
                intent.putExtra("CustomerName", customer.getString(customer.getColumnIndex("name")));
                startActivity(intent);
            }
        });
    }
}
