/*
 * Answers a web view's file-chooser request by opening an image picker, with an optional camera
 * capture that writes into a temporary file shared through the app's FileProvider. showChooser
 * first clears any earlier request, then either requests the CAMERA permission or goes straight to
 * startCapture, and the permission result also lands in startCapture. The picker result comes back
 * through captureLauncher into onActivityResult, which passes on the capture file and the picked
 * URI. fileCallback, captureFile and requestId are shared mutable state, and deliverFiles clears
 * the callback before invoking it, so a given callback is answered at most once.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles file chooser requests from the sponsored web view.
 *
 * The web view gives us a single [ValueCallback] for the pending request. We
 * resolve it exactly once from any of the outcomes:
 *  - user picks a photo from the gallery/file browser,
 *  - user takes a new photo with the camera,
 *  - user cancels or no result is available,
 *  - a new request arrives (the previous one gets `null`).
 *
 * Temporary capture files are deleted on [purgeScope] rather than on the
 * activity's lifecycle scope.
 */
internal class FileChooser(
    internal val activity: ComponentActivity,
    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val purgeScope: CoroutineScope = SdkInitializer.scope,
    internal val sessionDirectory: () -> String? = NullSessionDirectory,
) {

    /**
     * Pending web view callback; null before the first request and after deliverFiles has answered
     * it.
     */
    internal var fileCallback: ValueCallback<Array<Uri>>? = null
        private set
    /**
     * Temporary file given to the camera as EXTRA_OUTPUT; it is set only after getUriForFile
     * succeeds and cleared by onActivityResult or deleteCaptureFile.
     */
    private var captureFile: File? = null
    /**
     * Incremented on every showChooser call; coroutines launched here receive the value current at
     * launch, which a later request will have moved past.
     */
    internal var requestId = 0
        private set

    /**
     * Activity Result launchers must be registered before the activity reaches STARTED, so this
     * object has to be constructed early, for example in onCreate.
     */
    private val captureLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onActivityResult(result)
        }

    private val permissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            startCapture(granted)
        }

    private fun onActivityResult(result: ActivityResult) {
        val resultCode = result.resultCode
        val data = result.data

        // Taking the file and clearing the field means a later deleteCaptureFile cannot remove a
        // file that has already been handed on here.
        val cameraCapturedFile = captureFile
        captureFile = null

        // Passing our own authority makes extractResultUri reject a URI that points at our own
        // capture file, such as a camera app echoing EXTRA_OUTPUT back in data.
        val resultUri = extractResultUri(resultCode, data, ownFileProviderAuthority())

        // The id and the application context are copied before launching, so the coroutine keeps
        // neither the activity nor a requestId that a newer request has changed.
        val callbackRequestId = requestId
        val applicationContext = activity.applicationContext

        activity.lifecycleScope.launch {
            UriUploadCopier(
                context = applicationContext,
                requestId = callbackRequestId,
                targetFile = cameraCapturedFile,
                uri = resultUri,
            )
        }
    }

    /**
     * Starts a new file request; any pending request is answered with `null` first.
     */
    fun showChooser(callback: ValueCallback<Array<Uri>>) {
        // Order matters: the old file is dropped and the old callback gets null before requestId
        // moves on and the new callback is stored; reversing these steps would answer the new
        // callback with null.
        deleteCaptureFile()
        deliverFiles(null)
        requestId++
        fileCallback = callback

        val hasCameraFeature = activity.packageManager
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        val hasCameraApp = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .resolveActivity(activity.packageManager) != null

        // Without a camera feature, or without any app handling ACTION_IMAGE_CAPTURE, only the
        // file picker is offered.
        val shouldPromptForCapture = hasCameraFeature && hasCameraApp

        if (!shouldPromptForCapture) {
            startCapture(false)
            return
        }

        // When the manifest declares CAMERA, Android refuses ACTION_IMAGE_CAPTURE until that
        // permission is granted, hence the runtime request; when it is not declared, capture
        // proceeds without it in the last branch.
        val cameraAvailable = isCameraAvailable(activity)
        val alreadyGranted = cameraAvailable &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

        if (alreadyGranted) {
            startCapture(true)
        } else if (cameraAvailable) {
            // The grant arrives later in startCapture; a denial still opens the picker, just
            // without the camera option.
            permissionLauncher.launch(Manifest.permission.CAMERA)
        } else {
            startCapture(true)
        }
    }

    private fun startCapture(granted: Boolean) {
        // Stops here if the request was already answered, for example when a permission result
        // arrives after deliverFiles cleared the callback.
        if (fileCallback == null) return
        if (!granted) {
            launchFileChooser(null)
            return
        }
        val callbackRequestId = requestId
        val applicationContext = activity.applicationContext

        activity.lifecycleScope.launch {
            CaptureFileCoroutine(applicationContext, callbackRequestId)
        }
    }

    internal fun launchFileChooser(capture: File?) {
        val imageFileIntent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")

        val chooserIntent = Intent.createChooser(imageFileIntent, null)

        var captureIntent: Intent? = null
        if (capture != null) {
            try {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // paths configured for this authority; the camera option is then dropped, the file
                // is deleted and the picker still opens.
                val captureUri = FileProvider.getUriForFile(
                    activity,
                    ownFileProviderAuthority(),
                    capture,
                )
                captureFile = capture
                captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // ClipData carries the URI so the grant flags reach it even though the intent is
                // nested inside the chooser.
                captureIntent.clipData = ClipData.newRawUri(null, captureUri)
            } catch (exception: IllegalArgumentException) {
                VelocityLogger.info(
                    "SponsoredAgentFileChooser",
                    "Capture file is not shareable: ${exception.message}",
                )
                purgeScope.launch(block = deleteFileCoroutine(capture))
            }
        }

        if (captureIntent != null) {
            // This shows the camera intent next to the picker targets in the same chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent))
        }

        try {
            captureLauncher.launch(chooserIntent)
        } catch (exception: ActivityNotFoundException) {
            VelocityLogger.info(
                "SponsoredAgentFileChooser",
                "No activity to pick a photo: ${exception.message}",
            )
            // With nothing to launch, the request ends here and the web view receives null instead
            // of waiting forever.
            deleteCaptureFile()
            deliverFiles(null)
        }
    }

    internal fun deleteCaptureFile() {
        // Clearing the field before the asynchronous delete means a second call cannot schedule
        // the same file twice.
        val capturedFile = captureFile ?: return
        captureFile = null
        purgeScope.launch {
            DeleteFileTask(capturedFile).run()
        }
    }

    internal fun deliverFiles(uris: Array<Uri>?) {
        val callback = fileCallback ?: return
        // Cleared before invoking so that a re-entrant call from the callback sees no pending
        // request.
        fileCallback = null
        callback.onReceiveValue(uris)
    }

    /**
     * For example, package "com.example.app" gives "com.example.app.meltavan.fileprovider".
     */
    private fun ownFileProviderAuthority(): String =
        "${activity.packageName}.$FILE_PROVIDER_AUTHORITY_SUFFIX"

    private object NullSessionDirectory : () -> String? {
        override fun invoke(): String? = null
    }

    internal companion object {
        const val FILE_PROVIDER_AUTHORITY_SUFFIX = "meltavan.fileprovider"

        /**
         * Concurrent first calls may each query PackageManager, but each writes the same result.
         */
        @Volatile
        private var cameraAvailable: Boolean? = null

        // True when the app's manifest requests the CAMERA permission; cached after the first lookup.
        fun isCameraAvailable(context: Context): Boolean {
            cameraAvailable?.let { return it }
            // Any lookup failure counts as not declared, and that false is cached as well.
            val value = runCatching {
                // API 33 added the PackageInfoFlags overload; older releases only have the
                // int-flag version.
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.PackageInfoFlags.of(
                            PackageManager.GET_PERMISSIONS.toLong(),
                        ),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.GET_PERMISSIONS,
                    )
                }
                packageInfo.requestedPermissions?.contains(Manifest.permission.CAMERA) == true
            }.getOrDefault(false)
            cameraAvailable = value
            return value
        }

        fun extractResultUri(resultCode: Int, intent: Intent?, ownAuthority: String): Uri? {
            // A cancelled or empty result yields null.
            if (resultCode != Activity.RESULT_OK || intent == null) return null
            // A single pick usually arrives in data, but some pickers fill only clipData; for
            // example, RESULT_OK with null data and two clip items yields item 0.
            val candidate = intent.data
                ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            if (candidate == null) return null
            if (candidate.scheme != "content") return null
            if (candidate.authority == ownAuthority) return null
            return candidate
        }

        // Sanitises a file name and appends an extension from the MIME type when it has none.
        fun buildSafeFileName(rawName: String?, contentType: String?): String {
            // Example: "a/b/.my:pic" becomes ".my:pic", then ".my_pic", then "my_pic"; with
            // "image/png" the result is "my_pic.png".
            var name = rawName
                ?.substringAfterLast('/')
                ?.replace(Regex("""[^A-Za-z0-9._ -]"""), "_")
                ?.trim()
                ?.trimStart('.')
            // A null name, or one made only of dots and spaces, falls back to "upload".
            if (name.isNullOrEmpty()) name = "upload"

            val extensionFromMime = contentType?.let {
                MimeTypeMap.getSingleton().getExtensionFromMimeType(it)
            }
            // A name that already has an extension, such as "photo.jpg", keeps it even when the
            // MIME type differs.
            val existingExtension = name.substringAfterLast('.', "")
            if (extensionFromMime != null && existingExtension.isEmpty()) {
                name = "$name.$extensionFromMime"
            }

            return name
        }
    }
}
