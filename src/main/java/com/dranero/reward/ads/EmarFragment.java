/*
 * The arguments bundle is the only place the two values are kept, so the fragment must be made
 * through newInstance. onCreateView builds the WebView, wires up downloads and loads the page
 * address. onBackPressed is meant to be called by the host activity before its own Back handling,
 * and returns false when there is no page history left or no view yet.
 */
package com.dranero.reward.ads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dranero.reward.network.down.NotifyDownloadManager;

/**
 * 积分商城页面：按 appSecret 与用户打开商城网页，网页中的下载链接交给下载管理器，下载失败时提示。
 */
public class EmarFragment extends Fragment {

    private static final String MALL_URL = "https://reward.example/mall/index?appSecret=%s&userId=%s";

    private WebView webView;

    public static EmarFragment newInstance(String appSecret, String userId) {
        EmarFragment fragment = new EmarFragment();
        Bundle args = new Bundle();
        args.putString("appSecret", appSecret);
        args.putString("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                NotifyDownloadManager.getInstance(requireContext(), null).download(requireContext(), url, success -> {
                    // The callback can arrive after the fragment has left its activity; the
                    // context check skips the toast in that case.
                    if (!success && getContext() != null) {
                        Toast.makeText(getContext(), "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }));
        // Throws if no arguments were set, as happens when the fragment is made without
        // newInstance.
        Bundle args = requireArguments();
        // String.format writes null as the text null, so a missing userId reaches the page as that
        // word.
        webView.loadUrl(String.format(MALL_URL, args.getString("appSecret"), args.getString("userId")));
        return webView;
    }

    /**
     * @return true when the page went back in its history
     */
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
