/*
 * Builds a PDF statement through an ordered series of calls. openDocument creates the file, the
 * writer and the fonts; then metadata, titles, logo, paragraphs and tables are added;
 * closeDocument finishes the file; and sendPDF offers it to other apps. The document, file and
 * font fields are set by openDocument, and the later calls read them. Each line of text and each
 * table goes into a full-width right-to-left PdfPTable. Errors while opening, adding the logo or
 * adding content are logged and not thrown.
 */
package com.bralerix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import streams.StreamCopier;

/**
 * Writes a customer's statement as a PDF in the app's files folder, right to left with an embedded
 * Arabic font from the assets, and shares it.
 */
public class TemplatePDF {

    private final Context context;
    private File pdfFile;
    private Document document;
    private Font font, headerFont, titleFont;

    public TemplatePDF(Context context) {
        this.context = context;
    }

    public void openDocument(String name) {
        try {
            // The file takes the given name in the app's internal files folder. The
            // FileOutputStream overwrites an earlier file of that name.
            pdfFile = new File(context.getFilesDir(), name + ".pdf");
            document = new Document(PageSize.A4);
            // The writer is attached before open so that everything added afterwards is written to
            // the file.
            PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
            document.open();
            // The font is built from bytes read from the assets, with IDENTITY_H encoding and
            // embedding, so any Unicode glyph, Arabic included, is written into the PDF.
            BaseFont baseFont = BaseFont.createFont("DejaVuSans.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, BaseFont.CACHED,
                    readAsset("DejaVuSans.ttf"), null);
            // All three fonts share the one embedded base font and differ only in size and weight.
            font = new Font(baseFont, 12);
            headerFont = new Font(baseFont, 12, Font.BOLD);
            titleFont = new Font(baseFont, 20, Font.BOLD);
        } catch (Exception e) {
            Log.e("TemplatePDF", e.toString());
        }
    }

    public void addMetaData(String title, String subject, String author) {
        document.addTitle(title);
        document.addSubject(subject);
        document.addAuthor(author);
    }

    public void addTitels(String title, String subTitle) {
        addRow(title, titleFont, Element.ALIGN_CENTER);
        addRow(subTitle, font, Element.ALIGN_CENTER);
    }

    public void displayLogo() {
        try {
            // The logo is read from the assets as bytes. If the asset is missing, the error is
            // logged and the document goes on without it.
            Image logo = Image.getInstance(readAsset("logo.png"));
            logo.setAlignment(Image.ALIGN_CENTER);
            document.add(logo);
        } catch (Exception e) {
            Log.e("TemplatePDF", e.toString());
        }
    }

    // In a right-to-left cell, ALIGN_LEFT lays the text from the right edge.
    public void addArabicParagraph(String text) {
        addRow(text, font, Element.ALIGN_LEFT);
    }

    public void creatTable(String[] header, ArrayList<String[]> rows) {
        // Cells fill the table in order and wrap every header.length cells. With right-to-left
        // direction, the first header sits at the right edge.
        PdfPTable table = rtlTable(header.length);
        for (String title : header) {
            PdfPCell cell = new PdfPCell(new Phrase(title, headerFont));
            // Header cells get a light gray fill on iText's scale, where 0 is black and 1 is
            // white.
            cell.setGrayFill(0.85f);
            table.addCell(cell);
        }
        for (String[] row : rows) {
            for (String value : row) {
                // Body cells keep the default border and alignment.
                table.addCell(new Phrase(value, font));
            }
        }
        add(table);
    }

    public void closeDocument() {
        // Finishes the file. sendPDF shares the file on disk, so it comes after this call to share
        // a complete PDF.
        document.close();
    }

    public void sendPDF() {
        // The app's FileProvider resolves the file under the authority made of the package name
        // plus .fileprovider, so the receiver reads it through a content URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", pdfFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the URI. NEW_TASK allows the start from a
        // context that is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Arabic is shaped and laid out right to left only inside table cells, so a line is a one-cell table.
    private void addRow(String text, Font rowFont, int alignment) {
        PdfPTable table = rtlTable(1);
        PdfPCell cell = new PdfPCell(new Phrase(text, rowFont));
        // With no border, the one-cell table reads as a plain line of text.
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setHorizontalAlignment(alignment);
        table.addCell(cell);
        add(table);
    }

    private static PdfPTable rtlTable(int columns) {
        PdfPTable table = new PdfPTable(columns);
        // Each table spans the page width, runs right to left and leaves 8 points below itself,
        // which keeps lines and tables apart.
        table.setWidthPercentage(100);
        table.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
        table.setSpacingAfter(8);
        return table;
    }

    private void add(Element element) {
        try {
            document.add(element);
        } catch (Exception e) {
            Log.e("TemplatePDF", e.toString());
        }
    }

    private byte[] readAsset(String name) throws IOException {
        // Reads the whole asset into memory in 8192-byte chunks. try-with-resources closes the
        // asset stream, and a missing asset throws IOException to the caller.
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamCopier.copy(in, out, 8192);
            return out.toByteArray();
        }
    }
}
