/*
 * Hosts the app's web content in a WebView and links it to Android features: camera uploads, file
 * downloads, sharing, a video archive and fullscreen video. Pages under the asset host are served
 * from the APK, and main-frame load errors or a lost connection show a blocking dialog over an
 * overlay until the page reloads. A file input asks for camera permission, takes a photo into a
 * FileProvider file, and answers the pending upload callback. Downloads wait for storage
 * permission with the URL and MIME type remembered. The archive tries up to four chooser intents
 * in turn, and a picked video is played and then leads back to the archive.
 */
package de.dalravo.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All callbacks share the fields below: photoURI and imageUpload link a camera launch to its
 * result, rememberUrl and rememberMimeType carry a download across a permission request, and alert
 * is the one offline dialog per view.
 */
class WebViewFragment : Fragment() {
    private lateinit var webView: WebView
    private lateinit var webViewOverlay: View
    private lateinit var photoURI: Uri
    private var currentPhotoPath: String? = null
    private var imageUpload: ValueCallback<Array<Uri>>? = null
    private var alert: AlertDialog? = null
    /**
     * These fixed values form the parenthesised part of the user agent built in getUserAgent.
     */
    private val appName: String = "Dalravo"
    private val appVersion: String = "2.0.0"
    /**
     * Lazy because it needs the attached context. It is first read when initWebView sets the user
     * agent.
     */
    private val appVariationName: String by lazy { getApplicationName() }
    private val appVariationVersion: String = BuildConfig.VERSION_NAME
    private val appVariationDownloadFolder: String by lazy { appVariationName }
    /**
     * Holds the last download waiting for storage permission. A later download overwrites an
     * earlier pending one, so only the last is retried after a grant.
     */
    private var rememberUrl: String = ""
    private var rememberMimeType: String = ""

    companion object {
        private const val TAG = "MITMALFILMAPP"
        /**
         * Codes 1 and 2 come back through onRequestPermissionsResult. Codes 3 to 5 come back
         * through onActivityResult.
         */
        private const val CAMERA_PERMISSION_REQUEST_CODE = 1
        private const val STORAGE_PERMISSION_REQUEST_CODE = 2
        private const val IMAGE_CAPTURE_REQUEST_CODE = 3
        private const val VIDEO_SELECT_REQUEST_CODE = 4
        private const val VIDEO_VIEW_REQUEST_CODE = 5
        /**
         * URLs with this prefix are answered from APK assets by the WebViewAssetLoader.
         * startDownload swaps this prefix for download_url, because DownloadManager cannot fetch
         * asset pages.
         */
        private const val ASSETS_BASE_URL = "https://appassets.androidplatform.net/assets/www/"
    }

    /**
     * Called on network change.
     *
     * Shows or hides an overlay covering the webview.
     * The overlay informs about the lack of connectivity and can be removed by pressing a button
     * to reload the webview.
     *
     * @param connected true if there is a connection, false if not.
     */
    fun networkChange(connected: Boolean) {
        // The first branch needs a dialog that is not yet showing, so a null alert (after
        // onDestroyView) does nothing. A repeated "offline" call also does nothing while the
        // dialog is up. Reconnecting reloads the page, and onPageFinished then hides the overlay.
        if (alert?.isShowing == false && !connected) {
            webViewOverlay.visibility = View.VISIBLE
            alert?.show()
        } else if (alert?.isShowing == true && connected) {
            alert?.dismiss()
            webView.reload()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webView = view.findViewById(R.id.web_view)
        webViewOverlay = view.findViewById(R.id.web_view_overlay)

        handleBackNavigation(webView)

        // The dialog is built here but only shown by networkChange or onReceivedError. Because it
        // is not cancelable, the reload button or a reconnect are the only ways to close it.
        val alertBuilder: AlertDialog.Builder? = activity?.let { AlertDialog.Builder(it) }
        alertBuilder?.apply {
            setMessage(R.string.network_unavailable)
            setCancelable(false)
            // Reload dismisses first. If the reload fails again, onReceivedError shows the dialog
            // anew, because it checks that the dialog is not showing.
            setPositiveButton(R.string.network_reload) { _, _ ->
                alert?.dismiss()
                webView.reload()
            }
        }
        alert = alertBuilder?.create()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // Both paths install the clients, download listener and settings. An empty bundle is
        // treated like a cold start. Otherwise the history saved in onSaveInstanceState is restored
        // instead of loading base_url again.
        initWebView(webView)
        if (savedInstanceState == null || savedInstanceState.isEmpty) {
            // cold start -> load base_url, after the clients, download listener and settings are
            // in place for the first page
            webView.loadUrl(getString(R.string.base_url))
        } else {
            webView.restoreState(savedInstanceState)
        }

        super.onViewStateRestored(savedInstanceState)
    }

    override fun onDestroyView() {
        // Dismissed and dropped so that no dialog stays attached to the window after the view is
        // gone. onViewCreated builds a new one.
        alert?.dismiss()
        alert = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the WebView's back/forward history in the bundle. onViewStateRestored treats a
        // non-empty bundle as the signal to restore instead of loading base_url.
        webView.saveState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            IMAGE_CAPTURE_REQUEST_CODE -> {
                // The camera writes the photo to photoURI, which was passed as EXTRA_OUTPUT, so
                // the returned intent is not read. A cancelled capture answers null.
                if (resultCode == android.app.Activity.RESULT_OK) {
                    imageUpload?.onReceiveValue(arrayOf(photoURI))
                } else {
                    imageUpload?.onReceiveValue(null)
                }
                // Each WebView file-chooser callback is answered once. Clearing it keeps a stale
                // callback from being reused by the next chooser.
                imageUpload = null
            }

            VIDEO_SELECT_REQUEST_CODE -> {
                if (resultCode == android.app.Activity.RESULT_OK) {
                    // Only the Document and Content archive intents are started for a result. A
                    // picked video is opened in a player, and returning from it starts the archive
                    // again.
                    if (data?.data != null) {
                        val selectedVideoUri = data.data
                        val videoIntent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(selectedVideoUri, "video/*")
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivityForResult(videoIntent, VIDEO_VIEW_REQUEST_CODE)
                    }
                }
            }

            VIDEO_VIEW_REQUEST_CODE -> {
                // Runs on any return from the player, whether OK or cancelled, so watching a video
                // always leads back to the archive.
                openVideoArchiveActivity()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE && requestCode != STORAGE_PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        // check permission status
        val isGranted = (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)

        if (isGranted) {
            when (requestCode) {
                CAMERA_PERMISSION_REQUEST_CODE -> captureImage()
                // Retries the download that was saved when startDownload found no permission.
                STORAGE_PERMISSION_REQUEST_CODE -> startDownload(rememberUrl, rememberMimeType)
            }
        } else {
            when (requestCode) {
                // When a rationale may be shown, the user is asked again. Otherwise only the
                // settings screen can grant the permission. In both dialogs the negative button
                // finishes the activity.
                CAMERA_PERMISSION_REQUEST_CODE -> if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    showDialog(
                        R.string.camera_permission_title,
                        R.string.camera_permission_explanation,
                        R.string.ok_access,
                        { dialog, _ ->
                            dialog.dismiss()
                            requestCameraPermission()
                        },
                        { dialog, _ -> dismissAndCloseApp(dialog) }
                    )
                } else {
                    showDialog(
                        R.string.camera_permission_denied_title,
                        R.string.camera_permission_denied_explanation,
                        R.string.go_to_settings,
                        { dialog, _ ->
                            // The upload that asked for the camera is answered with no file.
                            imageUpload?.onReceiveValue(null)
                            imageUpload = null
                            dismissAndOpenSettings(dialog)
                        },
                        { dialog, _ -> dismissAndCloseApp(dialog) }
                    )
                }

                STORAGE_PERMISSION_REQUEST_CODE -> if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showDialog(
                        R.string.storage_permission_title,
                        R.string.storage_permission_explanation,
                        R.string.ok_access,
                        { dialog, _ ->
                            dialog.dismiss()
                            requestStoragePermission()
                        },
                        { dialog, _ -> dismissAndCloseApp(dialog) }
                    )
                } else {
                    showDialog(
                        R.string.storage_permission_denied_title,
                        R.string.storage_permission_denied_explanation,
                        R.string.go_to_settings,
                        { dialog, _ -> dismissAndOpenSettings(dialog) },
                        { dialog, _ -> dismissAndCloseApp(dialog) }
                    )
                }
            }
        }
    }

    /** Takes a picture with the camera app, asking for the camera permission first if needed. */
    private fun captureImage() {
        // Without permission, the request is made and the upload callback stays pending. When
        // permission is granted, onRequestPermissionsResult calls this method again.
        if (!hasCameraPermission()) {
            requestCameraPermission()
            return
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // resolveActivity is null when no camera app can take the intent. In that case the flow
        // drops to the null answer below.
        if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
            // Without a file to write to, no picture is taken
            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                null
            }
            if (photoFile != null) {
                // A content URI lets the camera app write into the app's external files. The same
                // provider authority is used for the archive folder.
                photoURI = FileProvider.getUriForFile(context!!, "de.dalravo.app.provider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, IMAGE_CAPTURE_REQUEST_CODE)
                return
            }
        }
        // Without a camera app or a file the upload is answered with no file, so the file input
        // does not hang.
        imageUpload?.onReceiveValue(null)
        imageUpload = null
    }

    /** Sets web view settings. */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebSettings(settings: WebSettings?) {
        // Let's not maintain yet another cache ...
        settings?.cacheMode = WebSettings.LOAD_NO_CACHE

        // Needed for window.open and target=_blank to reach onCreateWindow, which hands the link
        // to another app.
        settings?.setSupportMultipleWindows(true)
        settings?.userAgentString = getUserAgent()
        settings?.domStorageEnabled = true
        settings?.javaScriptEnabled = true

        // Enable video autoplay
        settings?.mediaPlaybackRequiresUserGesture = false

        // Don't expose any files, disable any access to:
        // - Other apps' private files
        // - Data belonging to WebView itself
        // - Assets belonging to the APK.
        // Local assets are served through the WebViewAssetLoader instead.
        settings?.setAllowFileAccessFromFileURLs(false)
        settings?.setAllowUniversalAccessFromFileURLs(false)
        settings?.allowFileAccess = false
        settings?.allowContentAccess = false
    }

    /**
     * Builds a unique JPEG file in the app's external Pictures directory. createTempFile adds
     * generated characters between prefix and suffix, so two photos in the same second still
     * differ. A null directory makes it use the default temporary directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMAN).format(Date())
        val storageDir: File? = activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "tmp_$timeStamp",
            ".jpg",
            storageDir
        ).apply {
            // Records the path of the file the camera will fill.
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Used by every permission dialog's negative button. Finishing the activity closes this
     * screen.
     */
    private fun dismissAndCloseApp(dialogInterface: DialogInterface) {
        dialogInterface.dismiss()
        activity?.finish()
    }

    /**
     * Opens this app's system details page, where a permanently denied permission can be turned
     * on. It does nothing further when the fragment is detached.
     */
    private fun dismissAndOpenSettings(dialogInterface: DialogInterface) {
        dialogInterface.dismiss()
        if (activity != null) {
            val appSettingsIntent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", requireActivity().packageName, null)
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(appSettingsIntent)
        }
    }

    private fun handleBackNavigation(webView: WebView) {
        // Enabled all the time, so back moves through WebView history first and only finishes the
        // activity when there is none.
        val backPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    activity?.finish()
                }
            }
        }
        // Registering with the fragment as lifecycle owner removes the callback when the fragment
        // is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity!!, Manifest.permission.CAMERA
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    private fun hasStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * Called from onViewStateRestored before any URL is loaded or restored, so every page runs
     * with these clients, the download listener and these settings.
     */
    private fun initWebView(webView: WebView) {
        // Setup a WebChromeClient to support file uploads, custom view, i.e. fullscreen
        // playback, and to catch "window.open" in javascript, which we open in an
        // external browser.
        webView.webChromeClient = object : WebChromeClient() {
            // Remember the fullscreen view and the window state it replaced, so onHideCustomView
            // can put things back.
            private var customViewCallback: CustomViewCallback? = null
            private var customView: View? = null
            private var originalOrientation: Int = 0
            private var originalSystemUiVisibility: Int = 0

            // File upload callback for HTML file inputs
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Stored so that onActivityResult, or a failure in captureImage, can answer it.
                // fileChooserParams is not read, so every file input opens the camera.
                imageUpload = filePathCallback
                captureImage()
                // Returning true tells the WebView that the callback will be answered.
                return true
            }

            // Undoes onShowCustomView in reverse order: remove the view, restore UI flags and
            // orientation, then tell the WebView fullscreen has ended.
            override fun onHideCustomView() {
                (activity!!.window.decorView as FrameLayout).removeView(customView)
                customView = null
                activity!!.window.decorView.systemUiVisibility = originalSystemUiVisibility
                activity!!.requestedOrientation = originalOrientation
                customViewCallback!!.onCustomViewHidden()
                customViewCallback = null
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second request while a view is already shown ends fullscreen instead of
                // stacking views, and the new view is not added.
                if (customView != null) {
                    onHideCustomView()
                    return
                }
                customView = view
                // Both values are saved before anything is changed, so hiding the view can restore
                // them exactly.
                originalSystemUiVisibility = activity!!.window.decorView.systemUiVisibility
                originalOrientation = activity!!.requestedOrientation
                customViewCallback = callback
                (activity!!.window.decorView as FrameLayout).addView(customView, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                // Lays the fullscreen view out behind the status and navigation bars.
                activity!!.window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            }

            override fun onCreateWindow(view: WebView, dialog: Boolean, userGesture: Boolean, resultMsg: Message?): Boolean {
                // For an image inside a link, extra holds the image source, so the link's href is
                // fetched into a Message from the focused node and read under the "url" key.
                val result: WebView.HitTestResult = view.hitTestResult
                if (result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    val handler = Handler()
                    val msg = handler.obtainMessage()
                    webView.requestFocusNodeHref(msg)
                    val target = msg.data.getString("url")
                    if (target != null) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target))
                        if (intent.resolveActivity(view.context.packageManager) != null) view.context.startActivity(intent)
                    }
                } else {
                    // For other hit types, extra is the link target. A null extra, for instance
                    // when no element was touched, opens nothing.
                    val extra = result.extra
                    if (extra != null) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(extra))
                        if (intent.resolveActivity(view.context.packageManager) != null) view.context.startActivity(intent)
                    }
                }
                // Without a link, or without an app for it, nothing opens. resultMsg is never
                // sent, so no new WebView window is created.
                return true
            }
        }

        // Maps the host's "/assets/" path onto APK assets, so a page at ASSETS_BASE_URL +
        // "index.html" is read from the asset "www/index.html".
        val assetLoader: WebViewAssetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(activity!!))
            .build()

        webView.webViewClient = object : WebViewClient() {
            // Set by a main-frame error and cleared at each page start. onPageFinished reads it so
            // the overlay stays visible under the offline dialog.
            var requestErrorHandled = false
            var urlOverrideHandled = false

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only the page itself raises the offline dialog: not its images or scripts, not
                // requests with a Range header, such as chunked media loading, and not an error
                // while the dialog is already showing.
                if (request?.isForMainFrame == true && request.requestHeaders?.get("Range") == null && alert?.isShowing == false) {
                    requestErrorHandled = true
                    webViewOverlay.visibility = View.VISIBLE
                    alert?.show()
                }
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
                // Credentials are sent only to the host of base_url, compared ignoring case. Every
                // other host gets the default WebViewClient handling.
                val baseHost: String? = Uri.parse(getString(R.string.base_url)).host
                if (host != null && host.equals(baseHost, ignoreCase = true)) {
                    handler?.proceed("YOUR_USERNAME", "YOUR_PASSWORD")
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request turns into the string "null", which matches no suffix below, so
                // the WebView loads the URL itself. The whole URL string is checked, so
                // "/archive?x=1" does not match "/archive".
                val url = request?.url.toString()

                // Open the video archive
                if (url.endsWith("/archive")) {
                    urlOverrideHandled = true
                    openVideoArchiveActivity()
                    return true
                }

                // Open a share intent for URL posted on webapp
                if (url.endsWith("/share")) {
                    urlOverrideHandled = true
                    openShareActivity(url)
                    return true
                }

                // Download a PDF
                if (url.endsWith(".pdf")) {
                    // A PDF link is downloaded, not shown in the WebView.
                    urlOverrideHandled = true
                    startDownload(url, "application/pdf")
                    return true
                }
                return false
            }

            @Deprecated("Deprecated in Java")
            override fun shouldInterceptRequest(view: WebView?, url: String?) : WebResourceResponse? {
                // Both overloads go through one path, so older and newer WebView versions serve
                // assets the same way.
                return shouldInterceptRequestImpl(view, url)
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
                return shouldInterceptRequestImpl(view, request.url.toString())
            }

            fun shouldInterceptRequestImpl(view: WebView?, url: String?): WebResourceResponse? {
                // The loader returns null for URLs outside its host and path, and the WebView then
                // loads them normally.
                return assetLoader.shouldInterceptRequest(Uri.parse(url))
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Each new page starts with no recorded error, so a page that loads fine can clear
                // the overlay.
                requestErrorHandled = false
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // After a main-frame error the overlay stays up. Otherwise it is hidden, which is
                // how a successful reload removes it.
                if (!requestErrorHandled) {
                    webViewOverlay.visibility = View.INVISIBLE
                }
                super.onPageFinished(view, url)
            }
        }
        // Downloads started by the page use the same permission and asset-rewrite handling as PDF
        // links.
        webView.setDownloadListener { url, _, _, mimeType, _ ->  startDownload(url, mimeType) }
        configureWebSettings(webView.settings)
    }

    /** Asks for permission to take pictures. */
    private fun requestCameraPermission() {
        // The Fragment version of requestPermissions sends the answer to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
    }

    /** Asks for permission to write files. */
    private fun requestStoragePermission() {
        requestPermissions(
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION_REQUEST_CODE
        )
    }

    /**
     * Not cancelable, so the user must choose the positive action or the negative exit_app button.
     */
    private fun showDialog(
        @StringRes title: Int,
        @StringRes message: Int,
        @StringRes positiveLabel: Int,
        positiveOnClick: DialogInterface.OnClickListener,
        negativeOnClick: DialogInterface.OnClickListener
    ) {
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity)
        dialogBuilder.apply {
            setTitle(title)
            setCancelable(false)
            setMessage(message)
            setPositiveButton(positiveLabel, positiveOnClick)
            setNegativeButton(R.string.exit_app, negativeOnClick)
        }
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    private fun startDownload(url: String, mimeType: String) {
        var downloadUrl: String = url
        // Without permission, the URL and MIME type are stored and the method returns. A grant
        // calls it again with the stored pair.
        if (!hasStoragePermission()) {
            rememberUrl = url
            rememberMimeType = mimeType
            requestStoragePermission()
            return
        }
        if (downloadUrl.startsWith(ASSETS_BASE_URL)) {
            // For example, ASSETS_BASE_URL + "docs/a.pdf" becomes download_url + "docs/a.pdf".
            downloadUrl = downloadUrl.replace(ASSETS_BASE_URL, getString(R.string.download_url))
        }
        val manager: DownloadManager? = context!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
        val request: DownloadManager.Request = DownloadManager.Request(Uri.parse(downloadUrl))
        var toastMessage = R.string.download_message_toast

        // URLs ending in "download" are treated as videos and saved under
        // Movies/<appVariationDownloadFolder>/ as a minute-resolution timestamp with ".mp4". Other
        // files get no destination here, so DownloadManager picks the location.
        if (downloadUrl.endsWith("download")) {
            toastMessage = R.string.download_video_message_toast
            val timeStamp: String = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.GERMAN).format(Date())
            val videoFileName = "$timeStamp.mp4"
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_MOVIES,
                File.separator + appVariationDownloadFolder + File.separator + videoFileName
            )
            request.setTitle(videoFileName)
        }

        // An empty MIME type, as a download listener may pass, leaves the type to DownloadManager.
        if (mimeType.isNotEmpty())
            request.setMimeType(mimeType)

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // A missing download service shows an error toast instead of enqueuing.
        if (manager != null) {
            manager.enqueue(request)
            Toast.makeText(context, getString(toastMessage), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, getString(R.string.download_error_toast), Toast.LENGTH_LONG).show()
        }
    }

    private fun openShareActivity(url: String) {
        // The share URL without its "/share" suffix is the shared text, so "x/share" shares "x".
        // The same text is also the chooser title.
        val message = url.removeSuffix("/share")
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, message)
            type = "text/plain"
        }
        val shareIntent = Intent.createChooser(sendIntent, message)
        startActivity(shareIntent)
    }

    private fun openVideoArchiveActivity() {
        // Opens the folder where startDownload saves videos, falling back to public Movies when
        // that subfolder is missing or is not a directory.
        val publicVideosDir: File? = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        if (publicVideosDir != null) {
            var videoDir: File = File(publicVideosDir, appVariationDownloadFolder)
            if (!videoDir.exists() || !videoDir.isDirectory) {
                videoDir = publicVideosDir
            }
            // Turns the folder into a content URI through the same provider used for camera files,
            // so other apps can be pointed at it.
            val uri = FileProvider.getUriForFile(
                context!!,
                "de.dalravo.app.provider",
                videoDir
            )
            // The attempts run in order and stop at the first one that resolves. Document and
            // Content are started for a result, which starts the pick-and-play loop in
            // onActivityResult. DownloadManager and MimeType are not.
            if (openVideoArchiveActivityViaDocument(uri) ||
                openVideoArchiveActivityViaDownloadManager(uri) ||
                openVideoArchiveActivityViaContent(uri) ||
                openVideoArchiveActivityViaMimeType(uri)) {
                return
            }
            // Reached only when no app handles any of the four intents. Nothing opens.
            Log.d(TAG, "No Intent available to handle action :-(")
        }
    }

    /**
     * Opens the document picker at the archive folder. EXTRA_INITIAL_URI is available from API 26,
     * so older versions only get the data URI.
     */
    private fun openVideoArchiveActivityViaDocument(uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        }
        intent.setData(uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return resolveAndStartArchiveIntent(intent, true)
    }

    private fun openVideoArchiveActivityViaDownloadManager(uri: Uri): Boolean {
        // open the system downloads view
        val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        return resolveAndStartArchiveIntent(intent, false)
    }

    private fun openVideoArchiveActivityViaContent(uri: Uri): Boolean {
        // Lets the user pick an openable video, starting at the archive folder on API 26 and
        // later.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        }
        intent.setType("video/*")
        return resolveAndStartArchiveIntent(intent, true)
    }

    private fun openVideoArchiveActivityViaMimeType(uri: Uri): Boolean {
        // open any app that can view videos
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setType("video/*")
        return resolveAndStartArchiveIntent(intent, false)
    }

    /**
     * Returns false without starting anything when no app resolves the intent, so
     * openVideoArchiveActivity can try the next one. When it resolves, the intent is wrapped in a
     * chooser titled go_to_archive.
     */
    private fun resolveAndStartArchiveIntent(intent: Intent, intentForResult: Boolean): Boolean {
        if (intent.resolveActivity(activity!!.packageManager) != null) {
            if (intentForResult) {
                startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.go_to_archive)),
                    VIDEO_SELECT_REQUEST_CODE
                )
            } else {
                startActivity(
                    Intent.createChooser(
                       intent,
                       getString(R.string.go_to_archive)
                    )
                )
            }
            return true
        }
        return false
    }

    /**
     * Gets the app's label, falling back to R.string.app_name.
     */
    private fun getApplicationName(): String {
        val applicationInfo: ApplicationInfo? = context?.applicationInfo
        val stringId: Int? = applicationInfo?.labelRes
        return if (stringId == null || stringId != 0) {
             getString(stringId ?: R.string.app_name)
        } else applicationInfo!!.nonLocalizedLabel.toString()
    }

    /**
     * Gets the web request "User-Agent" for the specific app.
     *
     * @return String of app variation name and version, app name and app version, for instance:
     * "<variation name> 2.0.2 (Dalravo Android 2.0.0)"
     */
    private fun getUserAgent(): String {
        // Gives "<label> <VERSION_NAME> (<appName> Android <appVersion>)". Reading
        // appVariationName here triggers its lazy lookup.
        return "$appVariationName $appVariationVersion ($appName Android $appVersion)"
    }
}
