/*
 * Answers Flutter method-channel calls on the Android side, and the constructor's kind picks which
 * group of methods an instance serves: speech output, keeping the screen and CPU awake, sending a
 * message or files to one of two messaging packages, Storage Access Framework document work, or
 * handing over an incoming file path. Each branch reads its arguments from the MethodCall and
 * works on state held by the MainActivity, such as the text-to-speech engine, the wake lock,
 * pending picker results and the initial file path. Most branches answer through the Result
 * directly, but pickFile and pickDirectory store it on the activity and launch a system picker
 * instead. Unknown method names get notImplemented.
 */
package zalrara.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.speech.tts.TextToSpeech
import android.text.TextUtils
import android.view.WindowManager
import androidx.core.content.FileProvider
import zalrara.tmtn.co.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import queries.DocumentQueries
import storage.SafDocument

/**
 * Instances differ only by kind, and any kind other than 0, 1, 2 or 3 falls through to the
 * incoming-file branch.
 */
class PlatformChannelHandler(
    val activity: MainActivity,
    val kind: Int
) : MethodChannel.MethodCallHandler {
    /**
     * Dispatches first on kind and then on call.method, so the same method name can mean different
     * things under different kinds.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            2 -> {
                if (call.method == "speak") {
                    val text = call.argument<String>("text")
                    if (text != null) {
                        // When the engine is not ready, the text is dropped without speaking, but
                        // Dart still receives true, the same answer as when it is spoken.
                        if (activity.ttsReady) {
                            // The Arabic locale is set again before every utterance, so a language
                            // change made elsewhere on the shared engine does not carry over.
                            activity.tts?.setLanguage(Locale("ar"))
                            // QUEUE_FLUSH discards any utterance still queued or playing, so the
                            // newest text interrupts the previous one.
                            activity.tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "TTS_ID")
                        }
                        result.success(true)
                    } else {
                        result.error("INVALID_TEXT", "Text is null", null)
                    }
                } else {
                    result.notImplemented()
                }
            }

            1 -> {
                when (call.method) {
                    "enable" -> {
                        // The window flag keeps the display on only while this activity's window
                        // is shown, and the wake lock below keeps the CPU running.
                        activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        try {
                            // The lock is created once and then reused, so repeated enable calls
                            // do not create extra locks.
                            if (activity.wakeLock == null) {
                                val pm =
                                    activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                                activity.wakeLock = pm.newWakeLock(
                                    PowerManager.PARTIAL_WAKE_LOCK,
                                    "Zalrara::LocalServerWakelock"
                                )
                            }
                            // The lock is acquired only when it is not held, because wake locks
                            // are reference counted and a second acquire would need a second
                            // release. The timeout of 10 * 60 * 60 * 1000 = 36,000,000 ms, or ten
                            // hours, frees the lock even if disable never comes.
                            if (activity.wakeLock?.isHeld == false) activity.wakeLock?.acquire(10 * 60 * 60 * 1000L)
                        } catch (e: Exception) {
                        }
                        // Reports true even when creating or acquiring the lock threw, since that
                        // exception is swallowed above.
                        result.success(true)
                    }

                    "disable" -> {
                        // Clearing the flag is harmless when enable was never called.
                        activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        try {
                            // Released only while held, because releasing an unheld
                            // reference-counted wake lock throws.
                            if (activity.wakeLock?.isHeld == true) activity.wakeLock?.release()
                        } catch (e: Exception) {
                        }
                        result.success(true)
                    }

                    else -> result.notImplemented()
                }
            }

            0 -> {
                if (call.method == "sendDirect") {
                    val rawPhone = call.argument<String>("phone")
                    val message = call.argument<String>("message")
                    val filePaths = call.argument<List<String>>("filePaths")
                    val isVideo = call.argument<Boolean>("isVideo") ?: false
                    val preferredPackage = call.argument<String>("forcePackage")

                    // A phone number is required even when files are sent, and a null one answers
                    // INVALID_PARAMS.
                    if (rawPhone != null) {
                        try {
                            val business = activity.isPackageInstalled("com.whatsapp.w4b")
                            val regular = activity.isPackageInstalled("com.whatsapp")

                            // With neither package installed the call answers NOT_INSTALLED before
                            // any intent is built.
                            if (business || regular) {
                                // forcePackage is used only if that package is installed;
                                // otherwise the business package wins when both are present.
                                val targetPackage =
                                    if (preferredPackage != null && activity.isPackageInstalled(
                                            preferredPackage
                                        )
                                    ) {
                                        preferredPackage
                                    } else if (business) "com.whatsapp.w4b" else "com.whatsapp"
                                // A non-empty file list goes through a share intent, while a null
                                // or empty list goes through the send deep link below.
                                if (!filePaths.isNullOrEmpty()) {
                                    // The action is chosen by how many paths were passed, not by
                                    // how many of those files exist.
                                    val intent =
                                        if (filePaths.size > 1) Intent(Intent.ACTION_SEND_MULTIPLE) else Intent(
                                            Intent.ACTION_SEND
                                        )
                                    intent.setPackage(targetPackage)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    // The grant flag on the intent and the explicit
                                    // grantUriPermission per URI below both let the target package
                                    // read these content URIs.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    val uris = ArrayList<Uri>()
                                    var mimeType = "*/*"
                                    for (path in filePaths) {
                                        val file = File(path)
                                        // Paths that do not exist are skipped without error, and
                                        // if none exist the intent carries no stream at all.
                                        if (file.exists()) {
                                            // The authority is the app package name plus
                                            // .fileprovider. getUriForFile throws
                                            // IllegalArgumentException when the file lies outside
                                            // the provider's configured paths, and that ends in
                                            // the ERROR result.
                                            val uri = FileProvider.getUriForFile(
                                                activity,
                                                activity.applicationContext.packageName + ".fileprovider",
                                                file
                                            )
                                            uris.add(uri)
                                            activity.grantUriPermission(
                                                targetPackage,
                                                uri,
                                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            )
                                            if (path.endsWith(".pdf")) {
                                                mimeType = "application/pdf"
                                            } else if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(
                                                    ".jpeg"
                                                )
                                            ) {
                                                mimeType = "image/*"
                                            }
                                        }
                                    }
                                    intent.type = mimeType
                                    // Several URIs go in as a parcelable list and exactly one goes
                                    // in as a single extra; zero URIs add no stream.
                                    if (uris.size > 1) intent.putParcelableArrayListExtra(
                                        Intent.EXTRA_STREAM,
                                        uris
                                    )
                                    else if (uris.size == 1) intent.putExtra(Intent.EXTRA_STREAM, uris[0])
                                    // The same message is written to three extras, so a receiver
                                    // reading any one of them gets the text.
                                    if (message != null) {
                                        intent.putExtra(Intent.EXTRA_TEXT, message)
                                        intent.putExtra("sms_body", message)
                                        intent.putExtra(Intent.EXTRA_TITLE, message)
                                    }
                                    // Plus signs and spaces are stripped, so "+20 100 123" becomes
                                    // "20100123".
                                    val cleanPhone = rawPhone.replace("+", "").replace(" ", "")
                                    // The jid gets the cleaned number with the fixed domain suffix
                                    // appended, unless it already holds an @. An empty phone adds
                                    // no jid at all.
                                    if (rawPhone.isNotEmpty()) intent.putExtra(
                                        "jid",
                                        if (cleanPhone.contains("@")) cleanPhone else "$cleanPhone@s.whatsapp.net"
                                    )
                                    // If no activity in the target package handles the intent,
                                    // ActivityNotFoundException lands in the catch below as ERROR.
                                    activity.startActivity(intent)
                                    result.success(true)
                                } else {
                                    // A null message becomes an empty text parameter, and
                                    // Uri.encode percent-encodes spaces, ampersands and non-ASCII
                                    // text so they survive inside the query.
                                    val encodedMsg = Uri.encode(message ?: "")
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    // The phone is cleaned the same way as for the jid, but it is
                                    // inserted without encoding.
                                    intent.data =
                                        Uri.parse("whatsapp://send?phone=${rawPhone.replace("+", "").replace(" ", "")}&text=$encodedMsg")
                                    intent.setPackage(targetPackage)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    activity.startActivity(intent)
                                    result.success(true)
                                }
                            } else {
                                result.error("NOT_INSTALLED", "WhatsApp not installed", null)
                            }
                        } catch (e: Exception) {
                            // Any exception from building URIs, granting access or launching
                            // becomes ERROR carrying the exception message.
                            result.error("ERROR", e.message, null)
                        }
                    } else result.error("INVALID_PARAMS", "Phone is null", null)
                } else if (call.method == "getInstalledPackages") {
                    // Holds only those of the two known packages that are installed, regular
                    // first, and is empty when neither is installed.
                    val installed = ArrayList<String>()
                    if (activity.isPackageInstalled("com.whatsapp")) installed.add("com.whatsapp")
                    if (activity.isPackageInstalled("com.whatsapp.w4b")) installed.add("com.whatsapp.w4b")
                    result.success(installed)
                } else result.notImplemented()
            }

            3 -> {
                when (call.method) {
                    "isUriValid" -> {
                        val uriStr = call.argument<String>("uri")
                        var isValid = false
                        if (uriStr != null) {
                            try {
                                // The wrapper supplies the context and document URI used for both
                                // the permission check and the column queries.
                                val document = SafDocument.of(activity, Uri.parse(uriStr))
                                val ctx = document.context
                                val documentUri = document.documentUri
                                // The URI counts as valid only if write access is granted to this
                                // process or its caller; without it, no metadata is read and the
                                // answer stays false.
                                if (ctx.checkCallingOrSelfUriPermission(
                                        documentUri,
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    ) ==
                                    android.content.pm.PackageManager.PERMISSION_GRANTED
                                ) {
                                    val mime = DocumentQueries.queryString(
                                        ctx,
                                        documentUri,
                                        DocumentsContract.Document.COLUMN_MIME_TYPE
                                    )
                                    // A flags value of 0, which is also the default when the
                                    // column cannot be read, fails every branch below. A file with
                                    // a MIME type and only FLAG_SUPPORTS_WRITE passes, while a
                                    // directory needs FLAG_DIR_SUPPORTS_CREATE or the delete flag.
                                    val flags = DocumentQueries.queryLong(
                                        ctx,
                                        documentUri,
                                        DocumentsContract.Document.COLUMN_FLAGS,
                                        0L
                                    ).toInt()
                                    // Writable when it has a type and is deletable, a directory accepting new files, or writable
                                    isValid = !TextUtils.isEmpty(mime) && (
                                            (flags and DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0
                                            || (DocumentsContract.Document.MIME_TYPE_DIR == mime && (flags and DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0)
                                            || (!TextUtils.isEmpty(mime) && (flags and DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0))
                                }
                            } catch (e: Exception) {
                                // Any failure while parsing, wrapping or querying answers false
                                // rather than an error.
                                isValid = false
                            }
                        }
                        result.success(isValid)
                    }

                    "listFiles" -> {
                        val uriStr = call.argument<String>("uri")
                        val uri = Uri.parse(uriStr!!)
                        val fileList = ArrayList<Map<String, String>>()
                        val documentTree = SafDocument.of(activity, uri)
                        // Only children whose display name ends in .db are returned, and a null
                        // name fails the != true test and is skipped as well.
                        documentTree.children().forEach { file ->
                            if (file.displayName()?.endsWith(".db") != true) return@forEach
                            // Size and last-modified are sent as decimal strings to keep the map
                            // String to String, and unreadable columns become "0".
                            fileList.add(
                                mapOf(
                                    "name" to file.displayName().orEmpty(),
                                    "uri" to file.uri().toString(),
                                    "size" to DocumentQueries.queryLong(
                                        file.context,
                                        file.documentUri,
                                        OpenableColumns.SIZE,
                                        0L
                                    ).toString(),
                                    "lastModified" to DocumentQueries.queryLong(
                                        file.context,
                                        file.documentUri,
                                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                                        0L
                                    ).toString()
                                )
                            )
                        }
                        result.success(fileList)
                    }

                    "copyUriToTemp" -> {
                        val treeUriStr = call.argument<String>("uri")
                        val fileName = call.argument<String>("fileName")
                        // Only URIs containing "tree" search a directory for fileName; any other
                        // URI is copied whole by the activity's copyUriToTempFile.
                        if (treeUriStr != null && fileName != null && treeUriStr.contains("tree")) {
                            try {
                                val treeUri = Uri.parse(treeUriStr)
                                // The first child whose display name equals fileName exactly is
                                // used, and no match answers null.
                                val sourceFileUri = SafDocument.of(activity, treeUri)
                                    .children()
                                    .firstOrNull { fileName == it.displayName() }
                                    ?.uri()

                                if (sourceFileUri != null) {
                                    val inputStream =
                                        activity.contentResolver.openInputStream(sourceFileUri)
                                    if (inputStream != null) {
                                        // The millisecond timestamp in the name keeps successive
                                        // copies in the cache directory from replacing each other.
                                        val tempFile =
                                            File(
                                                activity.cacheDir,
                                                "temp_sync_${System.currentTimeMillis()}.db"
                                            )
                                        // The outer use closes the temp file and the inner use
                                        // closes the source stream, even when copyTo throws.
                                        tempFile.outputStream().use { out -> inputStream.use { it.copyTo(out) } }
                                        result.success(tempFile.absolutePath)
                                    } else result.success(null)
                                } else result.success(null)
                            } catch (e: Exception) {
                                // Every failure in this branch answers null, never an error, so
                                // the Dart side has to check for null.
                                result.success(null)
                            }
                        } else if (treeUriStr != null) result.success(
                            activity.copyUriToTempFile(
                                Uri.parse(
                                    treeUriStr
                                )
                            )
                        )
                        else result.success(null)
                    }

                    "pickFile" -> {
                        // This branch never answers the call itself; it leaves the stored Result
                        // to be answered once the picker returns under request code 102.
                        activity.pendingFileResult = result
                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        intent.type = "*/*"
                        intent.putExtra(
                            Intent.EXTRA_MIME_TYPES,
                            arrayOf(
                                "application/octet-stream",
                                "application/x-sqlite3",
                                "application/vnd.ms-excel",
                                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                                "text/csv"
                            )
                        )
                        activity.startActivityForResult(intent, 102)
                    }

                    "saveFileToUri" -> {
                        val treeUriStr = call.argument<String>("treeUri")
                        val sourcePath = call.argument<String>("sourcePath")!!
                        val fileName = call.argument<String>("fileName")!!
                        val treeUri = Uri.parse(treeUriStr!!)
                        var success = false
                        try {
                            val tree = SafDocument.of(activity, treeUri)
                            // An existing child with the same name is reused and overwritten;
                            // otherwise a new document is created under the tree.
                            var targetFile: SafDocument? = tree.children()
                                .firstOrNull { fileName == it.displayName() }
                            if (targetFile == null) {
                                val context = tree.context
                                val parentUri = tree.documentUri
                                var createdUri: Uri? = null
                                try {
                                    // A failure to create the document is swallowed and leaves
                                    // targetFile null, so the !! below throws and the outer catch
                                    // reports false.
                                    createdUri = DocumentsContract.createDocument(
                                        context.contentResolver,
                                        parentUri,
                                        "application/octet-stream",
                                        fileName
                                    )
                                } catch (e: Exception) {
                                }
                                targetFile =
                                    if (createdUri != null) SafDocument(context, 19, createdUri) else null
                            }
                            // "wt" truncates: a plain "w" may leave the end of a longer old file.
                            val outputStream =
                                activity.contentResolver.openOutputStream(targetFile!!.uri(), "wt")
                            outputStream?.use { out ->
                                File(sourcePath).inputStream().use { input -> input.copyTo(out) }
                            }
                            success = true
                        } catch (e: Exception) {
                            success = false
                        }
                        result.success(success)
                    }

                    "deleteFileUri" -> {
                        val uriStr = call.argument<String>("uri")
                        val uri = Uri.parse(uriStr!!)
                        var deleted = false
                        try {
                            // deleteDocument either returns false or throws on failure, and both
                            // cases leave deleted false.
                            deleted = DocumentsContract.deleteDocument(
                                activity.contentResolver,
                                uri
                            )
                        } catch (e: Exception) {
                        }
                        result.success(deleted)
                    }

                    "getStableId" -> {
                        // ANDROID_ID is scoped per signing key, user and device on Android 8 and
                        // later, so it survives reinstalls but changes after a factory reset.
                        val androidId = android.provider.Settings.Secure.getString(
                            activity.contentResolver,
                            android.provider.Settings.Secure.ANDROID_ID
                        )
                        result.success(androidId)
                    }

                    "pickDirectory" -> {
                        // As with pickFile, the Result is stored and answered later, here after
                        // the picker returns under request code 101.
                        activity.pendingPickerResult = result
                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        // The persistable flag allows the grant on the returned tree to be kept
                        // with takePersistableUriPermission, so it stays usable after a restart.
                        intent.addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        )
                        activity.startActivityForResult(intent, 101)
                    }

                    else -> result.notImplemented()
                }
            }

            else -> {
                if (call.method == "getIncomingFilePath") {
                    result.success(activity.initialFilePath)
                    // The path is cleared right after it is sent, so it is delivered once and a
                    // second call returns null.
                    activity.initialFilePath = null
                } else {
                    result.notImplemented()
                }
            }
        }
    }
}
