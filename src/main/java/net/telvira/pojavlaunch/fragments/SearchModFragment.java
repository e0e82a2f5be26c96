/*
 * Runs a Modrinth mod search inside a WebView and saves any file the page offers for download into
 * the current profile's mods folder. onViewCreated turns on JavaScript and keeps links inside the
 * view. It also sends each download event to download, which fetches the file on a new thread and
 * posts a toast back to the main looper. The search text comes from the "query" argument; without
 * one, the plain mods listing opens.
 */
package net.telvira.pojavlaunch.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;

/**
 * Mod market search in a WebView. The "query" argument is searched for; a download the
 * page starts is saved into the current profile's mods/ folder.
 */
public class SearchModFragment extends Fragment {
    public static final String TAG = "SearchModFragment";

    public SearchModFragment() {
        super(R.layout.fragment_search_mod);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        WebView web = view.findViewById(R.id.search_mod_webview);
        web.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links that are clicked loading in this view rather than in a
        // separate browser app.
        web.setWebViewClient(new WebViewClient());
        web.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                download(url, URLUtil.guessFileName(url, contentDisposition, mimetype)));

        // This is null when there are no arguments or no "query". Uri.encode escapes the text for
        // the URL, so "just enough" becomes "just%20enough".
        String query = getArguments() == null ? null : getArguments().getString("query");
        web.loadUrl(Tools.isValidString(query)
                ? "https://modrinth.com/mods?q=" + Uri.encode(query)
                : "https://modrinth.com/mods");
    }

    /** Downloads on a background thread into mods/, then toasts the result on the UI thread. */
    private void download(String url, String fileName) {
        // The toast is shown after the download ends, possibly after this fragment is gone, so the
        // application context is taken now.
        Context ctx = requireContext().getApplicationContext();
        // The target folder is fixed at tap time, on the UI thread, from whichever profile is
        // current then.
        File target = new File(new File(MainMenuFragment.getCurrentProfileDirectory(), "mods"), fileName);
        new Thread(() -> {
            boolean ok;
            try {
                Tools.downloadFile(url, target.getAbsolutePath());
                ok = true;
            } catch (IOException e) {
                ok = false;
            }
            String msg = ok ? "已下载到 mods：" + fileName : "下载失败：" + fileName;
            // Toasts must be shown on the main thread, so the result is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show());
        }, "dcl-mod-download").start();
    }
}
