/*
 * Shows a web page in a WebView that is the fragment's whole view; forgeFragment puts the URL in
 * the arguments and onActivityCreated loads it. The WebViewClient decides for each link whether
 * the URL leaves the app (external browser, mail composer or dialer) or loads in place. The host
 * activity calls onBackPressed, which steps back through the WebView history and returns false
 * once there is none left, so the host handles back itself.
 */
package it.drabevan.sybelix.chskel.fragments.extras;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.grlib.GPInterface;

import org.apache.commons.lang.ArrayUtils;

public class WebBrowserFragmentSkel extends Fragment {

    private final WebViewClient webClient = new WebViewClient() {

        // The rules are checked in order and the first match wins; returning true stops the
        // WebView from loading the URL. The domain rule applies only when IS_GEOROUTER is false
        // and needs both the main-domain prefix and "form" somewhere in the URL. A
        // WEBVIEW_OVERRIDE entry must equal the URL exactly, because ArrayUtils.contains compares
        // with equals. Anything else goes to the default client, which lets the WebView load it.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("youtube.com")) {
                IntentHelper.openWeb(getActivity(), url);

                return true;
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                getActivity().startActivity(intent);
                return true;
            } else if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                getActivity().startActivity(intent);
                return true;
            } else if (!AppConfig.IS_GEOROUTER && url.startsWith(GPInterface.getMainDomain()) && url.contains("form")) {
                IntentHelper.openWeb(getActivity(), url);
                return true;
            } else if (ArrayUtils.contains(AppConfig.WEBVIEW_OVERRIDE, url)) {
                IntentHelper.openWeb(getActivity(), url);
                return true;
            } else
                return super.shouldOverrideUrlLoading(view, url);
        }
    };

    private final WebChromeClient chromeClient = new WebChromeClient() {
    };

    /*
    ************************  Factories  ***************************
     */

    public static Fragment forgeFragment(String url) {
        Fragment f = new WebBrowserFragmentSkel();
        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The WebView is built in code rather than inflated, so getView() returns this WebView,
        // which onActivityCreated and onBackPressed cast to.
        WebView web = new WebView(getContext());
        web.setWebViewClient(webClient);
        web.setWebChromeClient(chromeClient);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.getSettings().setAllowFileAccess(true);
        web.getSettings().setGeolocationEnabled(true);
        web.getSettings().setAllowContentAccess(true);

        return web;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((WebView) getView()).loadUrl(getArguments().getString("url"));
    }

    public boolean onBackPressed() {
        WebView web = (WebView) getView();

        if (web.canGoBack()) {
            web.goBack();

            return true;
        }
        else return false;
    }

}
