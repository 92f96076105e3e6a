/*
 * Adapts the activity's list of Items to ListView rows, showing the date, amount, details and a
 * type image for each entry. It holds the list instance passed in rather than a copy, so changes
 * the caller makes appear after notifyDataSetChanged.
 */
package com.bralerix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter{

    ArrayList<Items> itemses = new ArrayList<>();
    /**
     * Set to 0 in the constructor and returned by the getters; nothing in this class changes them.
     */
    int allLh,allAlh ;
    Activity context;

    ItemAdapter(Activity c, ArrayList<Items> itmss){
        itemses=itmss;
        context=c;
        allLh=0;
        allAlh =0;
    }

    public int getAllLh() {
        return allLh;
    }

    public int getAllAlh() {
        return allAlh;
    }

    @Override
    public int getCount() {
        return itemses.size();
    }

    @Override
    public Object getItem(int position) {
        return itemses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates a new row view on each call without reusing convertView.
        View item = context.getLayoutInflater().inflate(R.layout.item_view,null);
        TextView date = item.findViewById(R.id.date);
        date.setText(itemses.get(position).getDate());

        TextView amount = item.findViewById(R.id.amount);
        amount.setText(itemses.get(position).getAmount()+"");

        TextView details = item.findViewById(R.id.details);
        details.setText(itemses.get(position).getDetails());

        ImageView typ = item.findViewById(R.id.type);
        // Type 1 shows the green image; any other type shows the red one.
        if(itemses.get(position).getType() == 1)
            typ.setImageResource(R.drawable.green);
        else
            typ.setImageResource(R.drawable.red);
        return item;
    }
}
