/*
 * Runs a WebView screen that shows a placeholder image and optional progress bar while a page
 * loads, and reveals the WebView when it finishes. URLs that pass a host check stay in the
 * WebView; all others go to an external app. A failed load is replaced with an empty page. The
 * shared flags showLoad and error are set by loadUrl and onReceivedError and then read and reset
 * in onPageFinished, while done limits the connectivity receiver to one registration. The inner
 * chrome client serves page file inputs through a chooser that can also offer the camera, and the
 * activity must pass its onActivityResult call to that client so the chosen URI reaches the page.
 */
package com.galviNix.homeClasses;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.galviNix.utilityPackage.baseApplication.ActivityBase;
import com.galviNix.utilityPackage.webApplication.recheability.NetworkChangeReceiver;
import com.galvinix.campingtallinucci.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class ViewBheaviour extends WebViewClient {

    // ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    private static final Long      WAIT_MILLISECONDS = Long.valueOf(1);

    // ------------------------------------------------------------------------
    // Variables
    // ------------------------------------------------------------------------
    private ImageView              imageView;
    /**
     * Stays null when the three-argument constructor is used, so showProgressBar and
     * hideProgressBar both check for null first.
     */
    private ProgressBar            progressBar;

    private WebView                webView;
    /**
     * Set by onReceivedError and cleared by the next onPageFinished, which then skips revealing
     * the WebView once so the placeholder image stays up.
     */
    private Boolean                error       = false;

    private ActivityBase           activity;
    private HTMLTransfering        htmlTransfering;


    /**
     * When false, the next onPageStarted leaves the WebView visible, and onPageFinished sets it
     * back to true, so a quiet load affects only one page.
     */
    private Boolean                showLoad    = true;

    /**
     * Becomes true on the first finished page so the connectivity receiver is registered with the
     * activity only once per client.
     */
    private boolean       done        = false;
    /**
     * Receives connectivity-change broadcasts and is given this client's WebView; it is created in
     * the first onPageFinished.
     */
    NetworkChangeReceiver networkReceiver;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------
    public ViewBheaviour(MainView activity, ImageView imageView, WebView webView) {
        super();
        this.activity = activity;
        this.imageView = imageView;
        this.progressBar = null;
        this.webView = webView;
        this.setUp();
    }

    ViewBheaviour(MainView activity, ImageView imageView, WebView webView, ProgressBar progressBar) {
        super();
        this.activity = activity;
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.webView = webView;
        this.setUp();
    }

    // -------------------------------------------------------------------------
    // Setup
    // -------------------------------------------------------------------------
    public void setUp() {
        // Both constructors end here. This registers the client and the chrome client that serves
        // the page's file input, and exposes a JavaScriptInterface to page scripts under the name
        // "JSInterface".
        this.webView.setWebViewClient(this);
        this.htmlTransfering = new HTMLTransfering();
        this.webView.setWebChromeClient(this.htmlTransfering);

        final WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);

        final JavaScriptInterface jsInterface = new JavaScriptInterface(this.activity);
        this.webView.addJavascriptInterface(jsInterface, "JSInterface");
    }

    /**
     * Returns false and leaves showLoad unchanged when url is null. showLoad must be stored before
     * loadUrl runs because onPageStarted reads it. For example, loadUrl(u, false) loads u without
     * the placeholder, and the next call starts with showLoad true again.
     */
    boolean loadUrl(final String url, final Boolean showLoad) {
        boolean loading = false;
        if (url != null) {
            loading = true;
            this.showLoad = showLoad;
            this.webView.loadUrl(url);
        }
        return loading;
    }

    /**
     * Same as the two-argument form with the loading placeholder shown.
     */
    boolean loadUrl(final String urlString) {
        return this.loadUrl(urlString, true);
    }

    // --------------------------------------------------------------------------------
    // Setter & Getter
    // --------------------------------------------------------------------------------

    WebView getWebView() {
        return this.webView;
    }

    HTMLTransfering getHtmlTransfering() {
        return this.htmlTransfering;
    }

    // --------------------------------------------------------------------------------
    // Navigation
    // --------------------------------------------------------------------------------

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both overloads route through handleUri, so the rule for keeping or handing off a URL is
        // defined in one place.
        return this.handleUri(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return this.handleUri(view,request.getUrl().toString());
    }

    /**
     * Returns false, which lets the WebView load the URL itself, only when the URL starts with one
     * of the listed prefixes and also contains "webiOS/". A URL with the prefix but without
     * "webiOS/" is passed to an external app like any other link.
     */
    private boolean handleUri(WebView view, String url){
        if ((url.startsWith("http://www.app-host.example/") | url.startsWith("http://www.app-host.example/_TEST")) & url.contains("webiOS/")) {
            return false;
        }

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));

        // If no installed app handles the URI, nothing opens and the WebView still skips it.
        try {
            activity.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            ActivityBase.log("No app opens " + url);
        }
        // The return value of true stops the WebView from loading this URL whether or not an
        // external app opened it.
        view.setBackgroundColor(Color.TRANSPARENT);
        return true;

    }
    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // Hides the WebView and shows the placeholder image and progress bar until onPageFinished
        // reveals the page.
        if (this.showLoad) {
            this.setLoadingVisibility(view);
        }
        super.onPageStarted(view, url, favicon);
        ActivityBase.logVerbose("web view start laoding " + url);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        if (!done) {
            done = true;
            // Listens for the platform connectivity-change broadcast action.
            final IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            this.networkReceiver = new NetworkChangeReceiver(getWebView());
            this.activity.registerReceiver(this.networkReceiver, intentFilter);
        }
        // Resets a quiet load so that later loads show the placeholder again.
        if (this.showLoad) {
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            this.showLoad = true;
        }
        super.onPageFinished(view, url);
        ActivityBase.logVerbose("web view loaded " + url);
        this.wait(ViewBheaviour.WAIT_MILLISECONDS);
        // Reading the flag also consumes it, so an error skips the reveal for exactly one page
        // finish.
        if (this.error) {
            this.error = false;
        } else {
            this.setBackWebViewVisibility(view);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Converts the request-based callback into the older four-argument form so both API levels
        // share one error path.
        this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The error code, description and URL are not used; the only effects are the flag and the
        // blank page.
        this.error = true;
        this.hideErrorPage(view);
    }

    private void hideErrorPage(final WebView view) {
        // Loads an empty HTML document in place of the failed page's content.
        view.loadDataWithBaseURL("file:///android_asset/", "<html></html>", "text/html", "utf-8", null);
        view.setBackgroundResource(R.drawable.login_img);
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    private void setBackWebViewVisibility(final WebView view) {
        view.setVisibility(View.VISIBLE);
        this.imageView.setVisibility(View.INVISIBLE);
        this.hideProgressBar();
    }

    private void setLoadingVisibility(final WebView view) {
        view.setVisibility(View.INVISIBLE);
        this.imageView.setVisibility(View.VISIBLE);
        this.showProgressBar();
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Blocks the calling thread. If the thread is interrupted, the stack trace is printed and
     * execution continues.
     */
    private void wait(final Long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void showProgressBar() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    void hideProgressBar() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true only when a ConnectivityManager exists and its active network is present,
     * available and connected. It returns false when there is no active network.
     */
    public static boolean checkInternetConnection(final Context context) {
        boolean connection = false;
        final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null && conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
            connection = true;
        }
        return connection;
    }

    // --------------------------------------------------------------------------------
    // Chrome Client & JavaScript Interface Classes
    // --------------------------------------------------------------------------------

    public class HTMLTransfering extends WebChromeClient {
        // ------------------------------------------------------------------------
        // Constants
        // ------------------------------------------------------------------------
        private static final int FCR = 1;

        //  -----------------------------------------------------------------------
        // Variables
        //  -----------------------------------------------------------------------
        private String cameraPhotoPath;

        /**
         * Set by the openFileChooser overloads and answered in the non-LOLLIPOP branch of
         * onActivityResult, which clears it afterwards.
         */
        private ValueCallback<Uri>   uploadMessage;
        /**
         * Holds the pending callback from onShowFileChooser until onActivityResult answers it with
         * the chosen URIs, or with null, and clears it.
         */
        private ValueCallback<Uri[]> uploadMessageArray;

        // ------------------------------------------------------------------------
        // Overriding
        // ------------------------------------------------------------------------
        public HTMLTransfering() {
            super();
        }

        /**
         * Stores the callback and opens a chooser for any openable content under request code FCR.
         */
        public void openFileChooser(final ValueCallback<Uri> uploadMessage) {
            this.uploadMessage = uploadMessage;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            ViewBheaviour.this.activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FCR);

        }

        /**
         * The accepted type is not used; the chooser always offers any content type.
         */
        public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType) {
            this.uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            ViewBheaviour.this.activity.startActivityForResult(Intent.createChooser(i, "File Browser"), FCR);

        }

        /**
         * The accepted type and capture arguments are not used; this overload behaves like the
         * one-argument form.
         */
        public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType, final String capture) {
            this.uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            ViewBheaviour.this.activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FCR);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // A callback left over from an earlier chooser is answered with null first so that
            // page input is not left waiting.
            if (uploadMessageArray != null) {
                uploadMessageArray.onReceiveValue(null);
            }

            uploadMessageArray = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is offered only if some app can resolve the image-capture intent.
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ActivityBase.log("Image file creation failed" + ex);
                }
                if (photoFile != null) {
                    // Stored as a "file:" URI string so onActivityResult can return it when the
                    // camera result carries no data. The camera app itself gets a content URI.
                    cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile));
                } else {
                    // If the image file could not be created, the camera option is dropped and
                    // only content selection is offered.
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                // An empty array keeps the initial-intents extra present but adds no camera entry
                // to the chooser.
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // The result comes back through the activity's onActivityResult with request code FCR.
            // Returning true tells the WebView that this client will answer filePathCallback.
            ViewBheaviour.this.activity.startActivityForResult(chooserIntent, FCR);

            return true;
        }

        /**
         * Creates an empty .jpg file in the public Pictures directory, named "img_", then a
         * yyyyMMdd_HHmmss timestamp, then "_" and the random digits added by createTempFile. It
         * throws IOException if the file cannot be created.
         */
        private File createImageFile() throws IOException {
            @SuppressLint("SimpleDateFormat")
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "img_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            return File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        }

        /**
         * Must be called from the activity's onActivityResult. On LOLLIPOP and later it answers
         * uploadMessageArray; on earlier versions it answers uploadMessage.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // If this stays null, the page is told that nothing was chosen, as happens for a
                // cancelled chooser.
                Uri[] results = null;

                //Check if response is positive
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == FCR) {
                        if (uploadMessageArray == null) {
                            return;
                        }
                        // A camera capture returns no data Uri, so the file path saved in
                        // onShowFileChooser is used instead.
                        if (intent == null || intent.getData() == null) {
                            //Capture Photo if no image available
                            if (cameraPhotoPath != null) {
                                results = new Uri[]{Uri.parse(cameraPhotoPath)};
                            }
                        } else {
                            String dataString = intent.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }
                }
                uploadMessageArray.onReceiveValue(results);
                // Cleared so that the next onShowFileChooser has no stale callback to cancel.
                uploadMessageArray = null;
            } else {
                if (requestCode == FCR) {
                    if (uploadMessage == null) return;
                    // Gives null when the result is not OK or no intent came back; otherwise it
                    // gives the selected content Uri.
                    Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
            }

        }

    }

    /**
     * Exposed to page scripts as JSInterface, so a page can call JSInterface.exit().
     */
    public class JavaScriptInterface {
        private ActivityBase activity;

        JavaScriptInterface(final ActivityBase activity) {
            this.activity = activity;
        }

        /**
         * Only methods with this annotation can be called from page scripts on newer API levels.
         */
        @android.webkit.JavascriptInterface
        public void exit() {
            // Opens the home screen instead of finishing the activity; NEW_TASK is set because the
            // intent starts a separate task.
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(startMain);
        }
    }
}
