/*
 * Drives the ledger screen under Robolectric for customer id 7. It checks that entries are added,
 * refused, edited and deleted, that the balance labels follow them, that the up arrow leads to the
 * customer list and back, and that the statement PDF is written and shared. The helpers open the
 * entry dialog with the new-item button, type an amount and press a type button, which saves the
 * entry.
 */
package com.bralerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest {

    /**
     * Every test uses customer id 7, so a second screen opened in the same test reads the entries
     * the first one saved.
     */
    private static ItemActivity open(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class)
                .putExtra("CustomerID", 7).putExtra("CustomerName", name);
        return Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
    }

    // Fills the open entry dialog and presses the type's button.
    private static void save(String amount, int typeButton) {
        // The latest dialog is the one the last click opened, or the same one still showing after
        // an amount was refused.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.amount)).setText(amount);
        dialog.findViewById(typeButton).performClick();
    }

    private static void add(ItemActivity activity, String amount, int typeButton) {
        activity.findViewById(R.id.newItem).performClick();
        save(amount, typeButton);
    }

    private static void longPressFirstAndChoose(ItemActivity activity, int action) {
        ListView list = activity.findViewById(R.id.listItem);
        // Calls the long-click listener directly for position 0 to start the action mode, then
        // fires a menu item on it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        activity.mActionMode.getMenu().performIdentifierAction(action, 0);
    }

    private static String text(ItemActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addedEntriesAreListedWithTheirBalance() {
        ItemActivity activity = open("Ali");
        add(activity, "50", R.id.lh);
        add(activity, "80", R.id.alh);
        // Traced: one 50 entry of the first type and one 80 entry of the second give 80 minus 50,
        // shown as 30.0, with the label of the side that is ahead.
        assertEquals(2, activity.arrAdapter.getCount());
        assertEquals(50.0, ((Items) activity.arrAdapter.getItem(0)).getAmount(), 0);
        assertEquals(2, ((Items) activity.arrAdapter.getItem(1)).getType());
        assertEquals("30.0", text(activity, R.id.typeText1));
        assertEquals("عليه", text(activity, R.id.typeText2));
        // A fresh screen for the same id reads both rows back, which shows that entries are stored
        // in the database and not only held by the adapter.
        assertEquals(2, open("Ali").arrAdapter.getCount());
    }

    @Test
    public void anEmptyOrMalformedAmountIsRefused() {
        ItemActivity activity = open("Ali");
        // An empty amount and one holding only a dot are both refused with a toast. The second
        // attempt uses the dialog still showing, since no new one was opened.
        add(activity, "", R.id.lh);
        save(".", R.id.alh);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("تاكد من إدخال المبلغ", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.arrAdapter.getCount());
    }

    @Test
    public void anEntryIsEditedAndDeleted() {
        ItemActivity activity = open("Ali");
        add(activity, "50", R.id.lh);
        longPressFirstAndChoose(activity, R.id.edit);
        // The edit dialog is prefilled with the amount as Double.toString writes it.
        assertEquals("50.0", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.amount)).getText().toString());
        // Saving updates the same row instead of adding one. The single 70 entry of the first type
        // then gives 70.0 and the other label.
        save("70", R.id.lh);
        assertEquals(70.0, ((Items) activity.arrAdapter.getItem(0)).getAmount(), 0);
        assertEquals("70.0", text(activity, R.id.typeText1));
        assertEquals("له", text(activity, R.id.typeText2));

        longPressFirstAndChoose(activity, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog runs the confirm listener from a message on the main looper, so the looper
        // is idled before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.arrAdapter.getCount());
    }

    @Test
    public void upArrowOpensCustomersAndACustomerOpensTheLedger() {
        ItemActivity activity = open("Ali");
        // Clicks every ImageButton child of the toolbar, which includes the navigation button.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                activity.toolbar.getChildAt(i).performClick();
            }
        }
        Intent customers = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerActivity.class.getName(), customers.getComponent().getClassName());

        ContentValues customer = new ContentValues();
        customer.put("name", "Sara");
        // The customer is written straight into the table. The insert's row id is the value the
        // list must pass on as CustomerID.
        long id = new DB(activity).getWritableDatabase().insert("accounts", null, customer);
        CustomerActivity list = Robolectric.buildActivity(CustomerActivity.class, customers).setup().get();
        ListView view = list.findViewById(R.id.customers);
        // Makes the ListView create its row views so the first row can be clicked.
        shadowOf(view).populateItems();
        // The id is taken from the adapter, where it is the _id alias of the accounts id.
        view.performItemClick(view.getChildAt(0), 0, view.getItemIdAtPosition(0));
        Intent ledger = shadowOf(list).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), ledger.getComponent().getClassName());
        assertEquals(id, ledger.getIntExtra("CustomerID", 0));
        assertEquals("Sara", ledger.getStringExtra("CustomerName"));
    }

    @Test
    public void sharPdfWritesAndSharesTheStatement() throws Exception {
        ItemActivity activity = open("Ali");
        add(activity, "50", R.id.lh);
        add(activity, "80", R.id.alh);
        activity.findViewById(R.id.sharPDF).performClick();

        // The PDF is named after the customer name in the intent and lies in the files folder.
        File pdf = new File(activity.getFilesDir(), "Ali.pdf");
        String text = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
        // The extracted text must hold the name and both amounts as Double.toString writes them.
        // On failure, the message shows the text.
        assertTrue(text, text.contains("Ali") && text.contains("50.0") && text.contains("80.0"));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("zalrara.tmtn.co.fileprovider", stream.getAuthority());
        // Reading the shared URI through the resolver yields as many bytes as the file, so the
        // provider serves this very file.
        assertEquals(pdf.length(), activity.getContentResolver().openInputStream(stream).readAllBytes().length);
    }
}
