/*
 * Shows the ledger of money movements for one customer, lets the user add, edit or delete a
 * movement, and exports the list as a PDF. onCreate reads the customer from the launching intent
 * and wires the toolbar, PDF button, list long click and add button. It then calls refrash, which
 * reloads rows from DB into listItems and pdfDetails and recomputes the totals and balance text.
 * Adding and editing both go through mDialog, which rebuilds the input dialog and its field
 * references, and through saveItem, which inserts when the id is 0, updates otherwise, and then
 * reloads. Deleting goes through the contextual action mode that a long click starts, which
 * remembers the pressed row in selectedItem.
 */
package com.bralerix;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ItemActivity extends AppCompatActivity {

    /**
     * Account id used for every DB query and insert; it defaults to 1 when the intent carries no
     * "CustomerID" extra.
     */
    int CustomerID;
    String CustomerName;
    DB db;
    /**
     * The same list instance is handed to ItemAdapter, so refrash changes it in place and only
     * notifies the adapter instead of replacing it.
     */
    ArrayList<Items> listItems;
    ItemAdapter arrAdapter;
    Button newItem,lhBtn,alhBtn;
    /**
     * These point at the views of the most recently built dialog; mDialog reassigns them on each
     * call and saveItem reads whichever set is current.
     */
    EditText amount,details;
    AlertDialog.Builder alertDialogBuilder;
    AlertDialog alertDialog;
    /**
     * Running sums of type-1 amounts and of all other amounts, reset and rebuilt by refrash.
     */
    double allLh,allAlh;
    TextView typeText1,typeText2;
    /**
     * One row per movement in PDF column order: type label, details, amount, date; refrash fills
     * it.
     */
    ArrayList<String[]> pdfDetails;
    TemplatePDF templatePDF;
    Toolbar toolbar;
    ActionMode mActionMode;
    /**
     * Row captured by the last long click; the action mode callback edits or deletes this entry.
     */
    Items selectedItem ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);

        Intent intent = getIntent();
        if(intent!=null){
            CustomerID = intent.getIntExtra("CustomerID",1);
            CustomerName = intent.getStringExtra("CustomerName");
        }


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_forward_black_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new CustomerActivity rather than finishing this one.
                startActivity(new Intent(ItemActivity.this,CustomerActivity.class));
            }
        });
        // This must exist before refrash runs below, since refrash clears and refills it.
        pdfDetails=new ArrayList<>();
        allLh=0;
        allAlh =0;
        TextView name = findViewById(R.id.name);
        name.setText(CustomerName);

        Button sharpdf = findViewById(R.id.sharPDF);


        sharpdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Header labels for the four PDF columns, in the same order as the arrays refrash
                // puts into pdfDetails.
                String[] perameters = new String[]{"نوع العملية","التفاصيل", "المبلغ", "التاريخ"};
                templatePDF = new TemplatePDF(getApplicationContext());
                templatePDF.openDocument(CustomerName);
                templatePDF.addMetaData("Samplesoft", "Compny", "Jane Doe");
                templatePDF.addTitels("Samplesoft", CustomerName);
                templatePDF.displayLogo();
                templatePDF.addArabicParagraph("تفاصيل حساب : " +CustomerName);
                templatePDF.creatTable(perameters,pdfDetails);
                // Writes the balance line as the label, then the absolute balance, both copied
                // from the on-screen text that refrash set.
                templatePDF.addArabicParagraph(typeText2.getText().toString() +" : "+typeText1.getText().toString());

                // Uses a 12-hour clock with an AM/PM marker appended directly after the seconds.
                templatePDF.addArabicParagraph(new SimpleDateFormat("yyyy-MM-dd hh:mm:ssaa").format(new Date()));
                templatePDF.addArabicParagraph("التطبيق مقدم من متاجر المثال الإلكترونية shop.example");
                templatePDF.closeDocument();
                templatePDF.sendPDF();
            }
        });

        //Long click listener...
        ListView lv = (ListView) findViewById(R.id.listItem);


        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Further long clicks are ignored while a contextual action mode is open;
                // onDestroyActionMode clears the field again.
                if (mActionMode != null) {
                    return false;
                }

                // get item
                selectedItem = (Items) parent.getItemAtPosition(position);
                mActionMode = ItemActivity.this.startSupportActionMode(mActionModeCallback);

                // Returning true consumes the long click, so no ordinary click follows it.
                return true;
            }
        });
        // Order matters: the list, DB and adapter, plus typeText1 and typeText2, must be set up
        // before refrash, which uses all of them.
        listItems=new ArrayList<>();
        db=new DB(this);
        arrAdapter=new ItemAdapter(this, listItems);
        lv.setAdapter(arrAdapter);
        typeText1 =  findViewById(R.id.typeText1);
        typeText2 =  findViewById(R.id.typeText2);
        refrash();

        newItem = (Button) findViewById(R.id.newItem);
        newItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // id 0 marks a new movement; type 0 matches neither 1 nor any saved type, so
                    // mDialog highlights alhBtn.
                    mDialog(0,"","",0);

                    // These replace the listeners mDialog just attached; both versions call
                    // saveItem with id 0, type 1 for lhBtn and type 2 for alhBtn.
                    lhBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            saveItem(0,1);
                        }

                    });
                    alhBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            saveItem(0,2);
                        }
                    });
                }catch (Exception e){
                    Log.e("errrrror",e.toString());
                }
            }
        });


    }





    /**
     * Reloads every movement of CustomerID from the cursor, rebuilding listItems, pdfDetails and
     * the two totals on each call. Example: rows of type 1 amount 100 and type 2 amount 30 give
     * allLh 100 and allAlh 30, so typeText1 shows "70.0" and, since 30 < 100, typeText2 gets the
     * second label.
     */
    private void refrash() {
        allLh=0;
        allAlh =0;
        Cursor cur = db.getAllMoveByAccountsId(CustomerID);
        // For an empty result, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and both totals stay 0.
        cur.moveToFirst();

        // Removing a list's own contents empties it while keeping the same instance the adapter
        // holds.
        listItems.removeAll(listItems);
        pdfDetails.removeAll(pdfDetails);
        String type ;
        while (!cur.isAfterLast()) {

            listItems.add(new Items(cur.getInt(cur.getColumnIndex("id")),
                    cur.getString(cur.getColumnIndex("date")),
                    cur.getDouble(cur.getColumnIndex("amount")),
                    cur.getString(cur.getColumnIndex("details")),
                    cur.getInt(cur.getColumnIndex("type"))));
            // Type 1 counts toward allLh; any other type value, including 2, counts toward allAlh.
            if(cur.getInt(cur.getColumnIndex("type")) == 1) {
                type= "عليه";
                allLh +=cur.getDouble(cur.getColumnIndex("amount"));

            }
            else {
                type= "له";
                allAlh +=cur.getDouble(cur.getColumnIndex("amount"));
            }
            pdfDetails.add(new String[]{type,cur.getString(cur.getColumnIndex("details")) , cur.getDouble(cur.getColumnIndex("amount"))+"", cur.getString(cur.getColumnIndex("date"))});
            cur.moveToNext();
        }
        cur.close();
        try {
            // Only the magnitude is shown; the direction is carried by the label in typeText2.
            // Equal totals show "0.0" with the same label as when allAlh is larger.
            typeText1.setText ((Math.abs(allAlh-allLh)) + "");
            if (allAlh >= allLh) {
                typeText2.setText("عليه");
            } else {
                typeText2.setText("له");
            }
        }catch (Exception e){
            typeText1.setText("0");
        }
        // Tells the ListView to re-read listItems, since the list was changed in place.
        arrAdapter.notifyDataSetChanged();
    }

    //save Item (id , type)
    private void saveItem(int id ,int type){
        // A malformed amount, such as a lone ".", counts as none and is refused below.
        try {
            Double.parseDouble(amount.getText().toString());
        } catch (NumberFormatException e) {
            amount.setText("");
        }
        // Empty covers both a blank field and one just cleared by the failed parse above.
        if(amount.getText().toString().equals("")){
            Toast.makeText(this, "تاكد من إدخال المبلغ",Toast.LENGTH_SHORT).show();
        }else if(id == 0){
            if(!amount.getText().toString().isEmpty()){
                if(db.insertMove(CustomerID, Double.parseDouble(amount.getText().toString()),details.getText().toString(),type)){
                    refrash();
                    amount.setText("");
                    details.setText("");
                    alertDialog.cancel();
                }
            }
            else {
                amount.setError("المبلغ إجباري");
            }
        }else{

            // updateMoveById returns a count; anything below 1 means no row changed, and the
            // dialog is left open.
            if(db.updateMoveById(id,Double.parseDouble(amount.getText().toString()),details.getText().toString(),type)>=1){
                refrash();
                amount.setText("");
                details.setText("");
                alertDialog.cancel();
            }

        }
    }

    //Dialog...id , amount , details , type
    private void mDialog(int id ,String amounted,String detailsed,int type){
        alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setCancelable(true);

        View promptView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.input_item_dialog, null);
        amount = (EditText) promptView.findViewById(R.id.amount);
        details = (EditText) promptView.findViewById(R.id.details);
        lhBtn = (Button) promptView.findViewById(R.id.lh);
        alhBtn = (Button) promptView.findViewById(R.id.alh);



        alertDialogBuilder.setView(promptView);
        // alertDialog is the dialog that saveItem cancels after a successful save.
        alertDialog = alertDialogBuilder.create();
        if(type == 1)
            lhBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        else
            alhBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

        lhBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveItem(id,1);
            }

        });
        alhBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                saveItem(id,2);
            }
        });
        amount.setText(amounted);
        details.setText(detailsed);

        // show it
        alertDialog.show();
    }

    private ArrayList<String[]> getDetails() {
        ArrayList<String[]> dataTable = new ArrayList<>();

        dataTable.add(new String[]{"1", "Pedro", "Lopez", "Lopez"});

        return dataTable;
    }
    /**
     * Contextual action bar shown after a long click on a row; its edit and delete items act on
     * selectedItem.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.edit, menu);
            mode.setTitle("Choose your option");
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            AlertDialog.Builder mOldDialog;
            switch (item.getItemId()) {
                case R.id.edit:
                    // Prefills the dialog with the stored amount as text, so 12.5 becomes "12.5";
                    // the edit itself is saved later through the dialog buttons and saveItem.
                    ItemActivity.this.mDialog(selectedItem.getId(),""+selectedItem.getAmount(),selectedItem.getDetails(),selectedItem.getType());
                    ItemActivity.this.refrash();
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.delete:
                    mOldDialog =new AlertDialog.Builder(ItemActivity.this);
                    mOldDialog.setCancelable(true);
                    mOldDialog.setMessage("هل انت متاكد من الحذف");
                    mOldDialog.setPositiveButton("تاكيد",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // deletMoveById returns a count; the list is reloaded only
                                    // when at least one row was removed.
                                    if(db.deletMoveById(selectedItem.getId())>=1){
                                        ItemActivity.this.refrash();
                                    }
                                }
                            });
                    mOldDialog.setNegativeButton("إلغاء",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                    mOldDialog.create().show();
                    // The action mode closes right away, while the confirmation dialog and
                    // selectedItem remain in use.
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing this lets the next long click start a new action mode.
            mActionMode = null;
        }
    };


}
