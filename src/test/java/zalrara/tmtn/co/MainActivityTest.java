/*
 * Launches MainActivity and calls its platform channels through Start.send. It covers the file
 * intent channel, which hands out a copy of a file the app was opened with; the direct messaging
 * channel, which lists installed chat packages and opens a chat or shares files; the wakelock
 * channel; and a speech method on emptyChannel. Packages are installed into Robolectric's package
 * manager before launch, and started activities are read from the activity's shadow.
 */
package zalrara.tmtn.co;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String WHATSAPP = "zalrara.tmtn.co/whatsapp_direct";

    private static File file(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * Installs each given package into the shadow package manager, then launches. With no
     * arguments, no chat package is present.
     */
    private static MainActivity launchWith(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        return Start.launch(null);
    }

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs are read as a key followed by its value. An odd count throws
            // ArrayIndexOutOfBoundsException, and a key that is not a string throws
            // ClassCastException.
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void fileOpenedWithTheAppIsHandedOutOnce() throws Exception {
        File opened = file(Files.createTempDirectory("in").toFile(), "shop.db", "first");
        // Launching with a file URI gives the activity an incoming file.
        MainActivity activity = Start.launch(Uri.fromFile(opened));

        // The first call answers the path of a copy in the cache folder that holds the file's
        // bytes.
        String path = (String) Start.send(activity, "zalrara.tmtn.co/file_intent", "getIncomingFilePath", null).value;
        assertTrue(path.startsWith(activity.getCacheDir().getPath()));
        assertArrayEquals("first".getBytes(), Files.readAllBytes(new File(path).toPath()));
        // A second call still answers, but with null, so the file is handed out only once.
        Start.Answer again = Start.send(activity, "zalrara.tmtn.co/file_intent", "getIncomingFilePath", null);
        assertTrue(again.answered);
        assertNull(again.value);

        // A new VIEW intent sets a fresh incoming file, which the next call hands out.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file(opened.getParentFile(), "next.csv", "second"))));
        path = (String) Start.send(activity, "zalrara.tmtn.co/file_intent", "getIncomingFilePath", null).value;
        assertArrayEquals("second".getBytes(), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void sendDirectTextOpensWhatsappChat() {
        MainActivity activity = launchWith("com.whatsapp", "com.whatsapp.w4b");
        // The list holds the installed chat packages in this order.
        assertEquals(Arrays.asList("com.whatsapp", "com.whatsapp.w4b"), Start.send(activity, WHATSAPP, "getInstalledPackages", null).value);

        assertEquals(true, Start.send(activity, WHATSAPP, "sendDirect", args("phone", "+966 50 123", "message", "hi there")).value);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // Traced: the phone +966 50 123 keeps only its digits, 96650123, and the message is
        // URL-encoded, with the space becoming %20.
        assertEquals("whatsapp://send?phone=96650123&text=hi%20there", chat.getDataString());
        // With both packages installed, the chat opens in the second one.
        assertEquals("com.whatsapp.w4b", chat.getPackage());

        // forcePackage overrides that choice, and the message may be left out.
        Start.send(activity, WHATSAPP, "sendDirect", args("phone", "966", "forcePackage", "com.whatsapp"));
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void sendDirectWithFilesSharesThemThroughTheFileProvider() throws Exception {
        MainActivity activity = launchWith("com.whatsapp");
        List<String> paths = Arrays.asList(file(activity.getCacheDir(), "bill.pdf", "pdf").getPath(),
                file(activity.getFilesDir(), "shot.png", "png").getPath());

        assertEquals(true, Start.send(activity, WHATSAPP, "sendDirect", args("phone", "+966 50", "message", "bill", "filePaths", paths)).value);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // With files, one SEND_MULTIPLE intent carries all of them to the chosen package.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        // Paths in both the cache and the files folder get provider URIs that the resolver can
        // read back.
        assertArrayEquals("pdf".getBytes(), activity.getContentResolver().openInputStream(streams.get(0)).readAllBytes());
        assertEquals("zalrara.tmtn.co.fileprovider", streams.get(1).getAuthority());
        assertEquals("image/*", share.getType());
        assertEquals("bill", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("96650@s.whatsapp.net", share.getStringExtra("jid"));
    }

    @Test
    public void sendDirectErrors() {
        MainActivity activity = launchWith();
        // With no chat package installed, the list is empty rather than null.
        assertEquals(new ArrayList<String>(), Start.send(activity, WHATSAPP, "getInstalledPackages", null).value);
        assertEquals("NOT_INSTALLED", Start.send(activity, WHATSAPP, "sendDirect", args("phone", "966")).errorCode);
        // A missing phone is reported as INVALID_PARAMS even with nothing installed, so parameters
        // are checked before the package. Neither error starts an activity.
        assertEquals("INVALID_PARAMS", Start.send(activity, WHATSAPP, "sendDirect", args("message", "hi")).errorCode);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wakelockKeepsTheScreenOnAndHoldsAPartialLock() {
        MainActivity activity = Start.launch(null);
        assertEquals(true, Start.send(activity, "zalrara.tmtn.co/wakelock", "enable", null).value);
        // enable sets FLAG_KEEP_SCREEN_ON on the window and acquires a wake lock.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // disable clears the flag and releases that same lock.
        assertEquals(true, Start.send(activity, "zalrara.tmtn.co/wakelock", "disable", null).value);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(lock.isHeld());
    }

    @Test
    public void speakSaysTheTextOnceTextToSpeechIsReady() {
        MainActivity activity = Start.launch(null);
        // speak answers true even before the engine has initialised, but nothing is spoken at that
        // point.
        assertEquals(true, Start.send(activity, activity.emptyChannel, "speak", args("text", "early")).value);
        assertNull(shadowOf(activity.tts).getLastSpokenText());

        // Fires the init callback with SUCCESS, after which text is spoken.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Start.send(activity, activity.emptyChannel, "speak", args("text", "مرحبا"));
        assertEquals("مرحبا", shadowOf(activity.tts).getLastSpokenText());
        // A call without text fails with INVALID_TEXT.
        assertEquals("INVALID_TEXT", Start.send(activity, activity.emptyChannel, "speak", args()).errorCode);
    }
}
