/*
 * Calls the backup_file_picker channel of MainActivity through Start.send and checks each method
 * against a temporary folder served by FolderDocumentsProvider. The methods cover picking a folder
 * or a file, validating a tree URI, listing, saving, copying and deleting backups, and reading the
 * device id. Each call returns a Start.Answer that records whether the method has answered yet and
 * the value it gave.
 */
package zalrara.tmtn.co;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;

import documents.FolderDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupPickerTest {
    private static final String CHANNEL = "backup_file_picker";
    private File folder;
    private Uri tree;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Registers the provider under its authority so the resolver routes document URIs to it.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(FolderDocumentsProvider.AUTHORITY);
        folder = Files.createTempDirectory("backups").toFile();
        // This provider uses a file's path as its document id, so the tree's top document is the
        // temporary folder.
        tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, folder.getPath());
        activity = Start.launch(null);
    }

    private Start.Answer send(String method, String... pairs) {
        Map<String, Object> args = new HashMap<>();
        // Pairs are read as a key followed by its value. An odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            args.put(pairs[i], pairs[i + 1]);
        }
        return Start.send(activity, CHANNEL, method, args);
    }

    private File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static String read(Object path) throws Exception {
        return new String(Files.readAllBytes(new File((String) path).toPath()));
    }

    @Test
    public void pickDirectoryAnswersThePickedTreeAndKeepsTheGrant() {
        // The picker is started for a result, so the answer stays open until a result is
        // delivered.
        Start.Answer picked = send("pickDirectory");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertFalse(picked.answered);
        // Delivering the tree answers with its string form and leaves it among the persisted URI
        // permissions, so access lasts beyond this session.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree).addFlags(3));
        assertEquals(tree.toString(), picked.value);
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        Start.Answer cancelled = send("pickDirectory");
        // A cancelled picker still answers, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);
    }

    @Test
    public void backupFolderListsSavesCopiesAndDeletes() throws Exception {
        write(new File(folder, "shop.db"), "data");
        write(new File(folder, "notes.txt"), "not a backup");
        // A tree URI is valid, and a call with no uri answers false rather than an error.
        assertEquals(true, send("isUriValid", "uri", tree.toString()).value);
        assertEquals(false, send("isUriValid").value);

        List<?> listed = (List<?>) send("listFiles", "uri", tree.toString()).value;
        // The text file is left out of the listing. Size and lastModified come back as strings;
        // the size is the 4 bytes of the text written.
        assertEquals(1, listed.size());
        Map<?, ?> backup = (Map<?, ?>) listed.get(0);
        assertEquals("shop.db", backup.get("name"));
        assertEquals("4", backup.get("size"));
        assertEquals(String.valueOf(new File(folder, "shop.db").lastModified()), backup.get("lastModified"));

        String source = write(new File(activity.getCacheDir(), "out.db"), "first save").getPath();
        assertEquals(true, send("saveFileToUri", "treeUri", tree.toString(), "sourcePath", source, "fileName", "new.db").value);
        write(new File(source), "second");
        // Saving under the same name twice replaces the file: it holds the second text, and the
        // folder still has only three names.
        assertEquals(true, send("saveFileToUri", "treeUri", tree.toString(), "sourcePath", source, "fileName", "new.db").value);
        assertEquals("second", read(new File(folder, "new.db").getPath()));
        assertEquals(Arrays.asList("new.db", "notes.txt", "shop.db"), Arrays.asList(folder.list()).stream().sorted().toList());

        // With a tree URI, copyUriToTemp finds the named child and answers the path of a copy. An
        // unknown name answers null.
        assertEquals("data", read(send("copyUriToTemp", "uri", tree.toString(), "fileName", "shop.db").value));
        assertNull(send("copyUriToTemp", "uri", tree.toString(), "fileName", "missing.db").value);
        Uri single = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, new File(folder, "notes.txt").getPath());
        // With a single-document URI the document itself is copied, whatever file name is passed.
        assertEquals("not a backup", read(send("copyUriToTemp", "uri", single.toString(), "fileName", "x").value));

        // The uri taken from the listing is enough to delete the file.
        assertEquals(true, send("deleteFileUri", "uri", (String) backup.get("uri")).value);
        assertFalse(new File(folder, "shop.db").exists());
    }

    @Test
    public void pickFileAnswersACachedCopy() throws Exception {
        Uri document = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, write(new File(folder, "sales.csv"), "a,b").getPath());
        Start.Answer picked = send("pickFile");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        // The picked document comes back as a copy under the cache folder with the same bytes.
        assertTrue(((String) picked.value).startsWith(activity.getCacheDir().getPath()));
        assertEquals("a,b", read(picked.value));
    }

    @Test
    public void getStableIdIsTheAndroidId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d");
        // getStableId answers the value stored as ANDROID_ID.
        assertEquals("5a1b2c3d", send("getStableId").value);
    }
}
