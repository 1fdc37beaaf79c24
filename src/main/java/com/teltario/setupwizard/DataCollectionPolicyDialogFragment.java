/*
 * Builds an alert dialog that shows the data collection policy page in a JavaScript-enabled
 * WebView. The page address comes from a string resource, and loading starts before the dialog is
 * built. A progress bar follows the load and is hidden at 100. A load error swaps the WebView for
 * an error text view. Back key presses go to the WebView's history first, so the dialog only
 * handles back when there is no earlier page.
 */
package com.teltario.setupwizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.setupwizard.utils.Constants;

public class DataCollectionPolicyDialogFragment extends DialogFragment {
    private static final String TAG = "DataCollectionWebDialogFragment";
    private static final boolean DEBUG = Constants.DEBUG;

    /**
     * Root of the inflated layout, kept as a field so the error callback can later find the error
     * text view inside it.
     */
    private View mWebViewDialog;
    private WebView mWebView;
    private ProgressBar mCircleProgressBar;

    public static DataCollectionPolicyDialogFragment newInstance() {
        return new DataCollectionPolicyDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the AlertDialog builder attaches it through setView
        // below.
        mWebViewDialog = inflater.inflate(R.layout.data_collection_policy_dialog, null);

        mWebView = mWebViewDialog.findViewById(R.id.data_collection_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mCircleProgressBar = mWebViewDialog.findViewById(R.id.data_collection_progressbar);

        // Add web view listener
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (DEBUG) Log.d(TAG, "progress: " + progress);
                // WebChromeClient reports progress from 0 to 100, which the bar shows unchanged.
                mCircleProgressBar.setProgress(progress);
                // The bar is set to GONE only here, and this class never makes it visible again,
                // so later page loads show no progress.
                if (progress == 100) {
                    mCircleProgressBar.setVisibility(View.GONE);
                }
            }
        });

        // On a loading error, hide the web view and show the error text instead.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                if (DEBUG) {
                    Log.w(TAG, "errorCode: " + errorCode);
                    Log.w(TAG, "description: " + description);
                    Log.w(TAG, "failingUrl: " + failingUrl);
                }
                mWebView.setVisibility(View.GONE);
                TextView tvError = mWebViewDialog.findViewById(R.id.data_collection_error_textview);
                tvError.setVisibility(View.VISIBLE);
            }
        });

        // Disable long press on link
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's own long-press handling
                // never runs.
                return true;
            }
        });
        mWebView.loadUrl(getString(R.string.data_collection_weblink));
        Dialog webViewDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_collection_policy_title)
                .setView(mWebViewDialog)
                .setPositiveButton(android.R.string.ok, null)
                .create();

        // Enable back button for dialog to return to previous page
        webViewDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only ACTION_DOWN is acted on, so one press goes back one page rather than two.
                // With no history the method returns false, and the dialog handles back normally
                // by closing.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)
                        && mWebView.canGoBack()) {
                    mWebView.goBack();
                    result = true;
                }
                return result;
            }
        });
        return webViewDialog;
    }
}
