/*
 * Shows one article loaded from the server: onCreate binds the title, body and back views, then
 * connArticle requests the article whose id comes in the launching intent's "ids" extra. When the
 * Retrofit reply arrives, its JSON is parsed and the data object's title and HTML content fill the
 * two text views; any problem while reading or parsing is only logged, and the screen stays empty.
 */
package dornero.xm.app.dornero;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mimelio.jk.makeupanimation.Logs;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

public class XieYiActivity extends Activity{
    /**
     * Body view; it receives the data.content field after its HTML markup is turned into styled
     * text.
     */
    private TextView textView;
    //标题
    private TextView title;
    //返回按钮
    private ImageView imgBack;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xieyi);
        textView = (TextView) findViewById(R.id.boder_xieyi);
        title = (TextView) findViewById(R.id.title);
        imgBack = (ImageView)findViewById(R.id.imgBack);

        // The back arrow closes this screen and returns to whatever launched it.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Runs last because the response callback writes into title and textView, which must
        // already be bound.
        connArticle();
    }

    /**
     * 获取协议的数据并且设置到界面上
     */
    private void connArticle(){
        // The intent must carry extras; getExtras() returns null otherwise, and bundle.getString
        // below would throw.
        final Bundle bundle = getIntent().getExtras();
        Retrofit article_retrofit = XMTools.getRetrofit(false,"Article");
        XmRetrofitService article_service = article_retrofit.create(XmRetrofitService.class);
        Call<ResponseBody> call = article_service.Get_Sys_Article(WebDomain.sys_article,bundle.getString("ids"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit leaves body() null for a non-success HTTP status, so that case also
                    // ends in the catch below.
                    String in = response.body().string().trim();
                    JSONObject jsonObject = new JSONObject(in);

                    // optJSONObject returns null when "data" is absent, so this chain throws
                    // before either view is touched.
                    title.setText(jsonObject.optJSONObject("data").optString("title"));
                    textView.setText(Html.fromHtml(jsonObject.optJSONObject("data").optString("content")));

                    response.body().close();
                }catch (Exception e){
                    Logs.Logshow("协议错误:"+e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }
}
