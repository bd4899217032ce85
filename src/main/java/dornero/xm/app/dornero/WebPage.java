/*
 * Shows a web page in a full-screen WebView. onCreate wires the back button to finish and starts
 * the loading image's animation. It then turns on JavaScript, installs a client and loads the URL
 * from the Urls extra. The loading layer covers the page until the client's first onPageFinished
 * call hides it.
 */
package dornero.xm.app.dornero;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import mimelio.jk.makeupanimation.Animators;

/**
 * 网页界面: shows the page of the "Urls" extra (banner and advert taps).
 */
public class WebPage extends Activity {
    private ImageView activity_web_page_back, loading;// 返回键, 加载中旋转图片
    private RelativeLayout loading_rea;// 加载中布局
    private WebView activity_web_page_web;// 网页
    private Animators animators = new Animators();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        activity_web_page_back = (ImageView) findViewById(R.id.activity_web_page_back);
        activity_web_page_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loading_rea = (RelativeLayout) findViewById(R.id.loading_rea);
        loading = (ImageView) findViewById(R.id.loading);
        animators.LoopRotaAnimaotion(loading, -360, 360);
        activity_web_page_web = (WebView) findViewById(R.id.activity_web_page_web);
        // WebView runs no page scripts unless this is set.
        activity_web_page_web.getSettings().setJavaScriptEnabled(true);
        // Links open inside this WebView; the loading layer goes once the page has loaded.
        activity_web_page_web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Later pages that finish call this again, which only sets GONE once more.
                loading_rea.setVisibility(View.GONE);
            }
        });
        activity_web_page_web.loadUrl(getIntent().getStringExtra("Urls"));
    }
}
