/*
 * Flutter host activity that registers five method channels and keeps native state: a
 * text-to-speech engine with its ready flag, a wake lock, pending picker results and a file path
 * received by intent. Each channel is served by the same PlatformChannelHandler class, selected by
 * an index. Picker requests finish in onActivityResult, which answers and clears the pending
 * Result for request 101 or 102. VIEW intents, whether at launch or arriving later, copy their
 * content URI into the cache and record the copy's path in initialFilePath.
 */
package zalrara.tmtn.co;

import runtime.Checks;

import streams.StreamCopier;

import zalrara.bridge.PlatformChannelHandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import kotlin.io.CloseableKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public final class MainActivity extends FlutterFragmentActivity implements TextToSpeech.OnInitListener {
    public final String backupFilePickerChannel = "backup_file_picker";
    public TextToSpeech tts;
    public boolean ttsReady;
    public PowerManager.WakeLock wakeLock;
    public static final int ZERO_FLAG = 0;
    public final String fileIntentChannel = "zalrara.tmtn.co/file_intent";
    public final String emptyChannel = "";
    public final String wakelockChannel = "zalrara.tmtn.co/wakelock";
    /**
     * Dart call waiting on the request-101 picker; answered once and cleared in onActivityResult.
     */
    public MethodChannel.Result pendingPickerResult = null;

    public final String whatsappDirectChannel = "zalrara.tmtn.co/whatsapp_direct";

    /**
     * Dart call waiting on the request-102 pick; answered with a cached copy's path or null, then
     * cleared.
     */
    public MethodChannel.Result pendingFileResult = null;
    /**
     * Path of the cached copy from the latest VIEW intent, or null when it carried no data or the
     * copy failed.
     */
    public String initialFilePath = null;
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        Checks.requireParam("flutterEngine", flutterEngine);
        super.configureFlutterEngine(flutterEngine);
        // The index passed with this activity selects what the shared handler class does; indices
        // 0 to 4 follow the order of these registrations.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.whatsappDirectChannel).setMethodCallHandler(new PlatformChannelHandler(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.wakelockChannel).setMethodCallHandler(new PlatformChannelHandler(this, 1));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.emptyChannel).setMethodCallHandler(new PlatformChannelHandler(this, 2));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.backupFilePickerChannel).setMethodCallHandler(new PlatformChannelHandler(this, 3));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.fileIntentChannel).setMethodCallHandler(new PlatformChannelHandler(this, 4));
    }

    /**
     * Copies the content behind uri into a new cache file named from the current milliseconds and
     * returns its absolute path; for example, a call at 12345 ms writes cacheDir/temp_db_12345. A
     * null stream or any exception while opening, copying or closing yields null.
     */
    public final String copyUriToTempFile(Uri uri) {
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                return null;
            }
            File file = new File(getCacheDir(), "temp_db_" + System.currentTimeMillis());
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                StreamCopier.copy(inputStream, fileOutputStream, 8192);
            } catch (Throwable error) {
                // Close the output, passing along the copy failure, then rethrow it
                CloseableKt.closeFinally(fileOutputStream, error);
                throw error;
            }
            CloseableKt.closeFinally(fileOutputStream, null);
            return file.getAbsolutePath();
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * The package manager throws for a package it does not know, so that case maps to false.
     */
    public final boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    // 101: keep a persistable grant on the picked URI; 102: copy the picked file into the cache
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri data;
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
                Uri pickedUri = intent.getData();
                Checks.notNull(pickedUri);
                // Read and write grants are persisted because the URI string itself is what goes
                // back to Dart for later use.
                getContentResolver().takePersistableUriPermission(pickedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                MethodChannel.Result result = this.pendingPickerResult;
                if (result != null) {
                    result.success(String.valueOf(intent.getData()));
                }
            } else {
                MethodChannel.Result result = this.pendingPickerResult;
                if (result != null) {
                    // A cancel or empty result still answers Dart with null, so the waiting call
                    // completes.
                    result.success(null);
                }
            }
            // Cleared in both branches so a later result can never reach a call that was already
            // answered.
            this.pendingPickerResult = null;
        } else if (requestCode == 102 && this.pendingFileResult != null) {
            // A non-OK code, missing intent or missing data answers null; otherwise the answer is
            // the copy's path, which is itself null if copying fails. A 102 result with no pending
            // call is ignored.
            this.pendingFileResult.success((resultCode != Activity.RESULT_OK || intent == null || (data = intent.getData()) == null) ? null : copyUriToTempFile(data));
            this.pendingFileResult = null;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Initialization is asynchronous and reported to onInit; ttsReady stays false until it
        // succeeds.
        this.tts = new TextToSpeech(this, this);
        Intent intent = getIntent();
        // Null-safe compare, so a null intent or action leaves initialFilePath unchanged.
        if (Checks.areEqual(intent != null ? intent.getAction() : null, Intent.ACTION_VIEW)) {
            Uri data = intent.getData();
            this.initialFilePath = data != null ? copyUriToTempFile(data) : null;
        }
    }

    @Override
    public final void onDestroy() {
        // Stopping and then shutting down releases the speech engine before the activity is
        // destroyed.
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public final void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            if (this.tts != null) {
                this.tts.setLanguage(new Locale(""));
            }
            // A failed init leaves ttsReady false.
            this.ttsReady = true;
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Checks.requireParam("intent", intent);
        super.onNewIntent(intent);
        if (Checks.areEqual(intent.getAction(), Intent.ACTION_VIEW)) {
            Uri data = intent.getData();
            // A VIEW intent without data clears any earlier path.
            this.initialFilePath = data != null ? copyUriToTempFile(data) : null;
        }
    }
}
