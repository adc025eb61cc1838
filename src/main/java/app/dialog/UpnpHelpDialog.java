/*
 * Shows a localized UPnP help page from the app's assets in a WebView. onCreateView picks the
 * asset folder guide/lang_<code> by trying language plus country, then language alone, then
 * English. hasUpnpGuide checks that upnp.html exists in each candidate folder before the page is
 * loaded. Links that are not file URLs open outside the WebView, and a key press on any page other
 * than the guide reloads the guide.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import base.BaseDialogFragment;

import java.util.Locale;

import net.garnovan.android.ftpserver.tv.R;

/**
 * Dialog that shows the bundled UPnP help page in a WebView.
 */
public class UpnpHelpDialog extends BaseDialogFragment {

    private WebView mWebView;

    /**
     * The guide's asset URL, built in onCreateView and reloaded by handleKey.
     */
    private String mUrl;

    public UpnpHelpDialog() {
        // Required empty public constructor
    }

    /**
     * True only if the listing of the asset folder for lang contains upnp.html. A missing folder
     * or a listing error gives false, and the error is logged.
     */
    private boolean hasUpnpGuide(String lang) {
        String path = String.format("guide/lang_%s", lang);
        try {
            String[] list = context.getAssets().list(path);
            if (list != null && list.length > 0) {
                for ( String fileName : list ) {
                    if (fileName.equals("upnp.html")) return true;
                }
            }
        } catch (Exception e) {
            logger.debug(e);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, getTheme());
        logger.debug("onCreate");
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView");
        View theView = inflater.inflate(R.layout.fragment_help_upnp, container, false);

        String language = Locale.ENGLISH.getLanguage();
        String country = Locale.getDefault().getCountry();
        String localeLanguage = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(localeLanguage)) {
            language = localeLanguage;
        }
        // Example: a French locale in Canada gives fr_ca, which is tried first, then fr, then en.
        // With an empty country the code ends in an underscore, such as fr_, and matches only a
        // folder named exactly that.
        String path = String.format("%s_%s", language, country).toLowerCase();
        if (hasUpnpGuide(path)) {
            language = path;
        } else if (!hasUpnpGuide(language)) {
            language = Locale.ENGLISH.getLanguage();
        }
        String folder = String.format("guide/lang_%s",language);
        mUrl = String.format("file:///android_asset/%s/%s",folder, "upnp.html");
        logger.debug("WebView path: " + mUrl);
        mWebView = theView.findViewById(R.id.webview);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Scripts may run but cannot open new windows on their own.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        mWebView.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {return handleKey(v, keyCode, event);});

        mWebView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Non-file URLs go to whatever app views them, and returning true stops the
                // WebView itself from navigating. File URLs return false and load in place.
                if (!url.startsWith("file")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        // no app on this device views the link
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("file")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        // no app on this device views the link
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        mWebView.loadUrl(mUrl);

        return theView;
    }

    private boolean handleKey(View v, int keyCode, KeyEvent event) {
        String current = mWebView.getUrl();
        if (current != null) {
            // Any key while another page is shown brings the guide back and consumes the key. On
            // the guide itself false is returned, leaving the key to other handlers.
            if (!current.contains("upnp.html")) {
                mWebView.loadUrl(mUrl);
                return true;
            }
        }
        return false;
    }

}
