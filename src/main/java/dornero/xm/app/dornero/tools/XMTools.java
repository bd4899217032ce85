/*
 * Static helpers shared across screens: string and boolean storage in the private
 * SharedPreferences file XMTools, Retrofit clients rooted at WebDomain.url, toasts, a page-switch
 * broadcast, coloring of agreement titles, switching the visible fragment, and a one-second
 * repeat-click guard. lastClickTime is the only state kept between calls.
 */
package dornero.xm.app.dornero.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import dornero.xm.app.dornero.R;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;

/**
 * 公用工具: 本地保存, 网络请求, 提示, 页面切换
 */
public class XMTools {

    /**
     * Shared by every isFastClick call in the process, so a tap on one button also gates a tap on
     * another within the second.
     */
    private static long lastClickTime;

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences("XMTools", Context.MODE_PRIVATE);
    }

    //读取保存的字符串, 没有保存过返回 ""
    public static String get(Context context, String key) {
        return getSp(context).getString(key, "");
    }

    /**
     * Value comes before key, the reverse of get; apply writes to disk in the background.
     */
    public static void save(Context context, String value, String key) {
        getSp(context).edit().putString(key, value).apply();
    }

    public static boolean getCheckBox(Context context, String key) {
        return getSp(context).getBoolean(key, false);
    }

    public static void saveCheckBox(Context context, boolean value, String key) {
        getSp(context).edit().putBoolean(key, value).apply();
    }

    /**
     * @param log true 时请求和返回内容打印到 Logcat, tag 为日志标签
     */
    public static Retrofit getRetrofit(boolean log, final String tag) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (log) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.i(tag, message);
                }
            });
            // BODY level logs headers and full bodies of both requests and responses.
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(interceptor);
        }
        return new Retrofit.Builder().baseUrl(WebDomain.url).client(builder.build()).build();
    }

    public static Bitmap getPicFromBytes(byte[] bytes) {
        // An empty array gives null without reaching the decoder; decodeByteArray also returns
        // null for bytes it cannot decode.
        if (bytes.length != 0) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return null;
    }

    //通知 MainActivity 切换页面
    public static void sendMainMessage(String fag, Context context) {
        Intent intent = new Intent();
        // A receiver registered for this same action string gets the Fag extra naming the page.
        intent.setAction("sss");
        intent.putExtra("Fag", fag);
        context.sendBroadcast(intent);
    }

    //两个协议链接 (书名号里的文字) 设置颜色
    public static void setTxtEffect(TextView xieyi, TextView yinsi, int color) {
        setColor(xieyi, color);
        setColor(yinsi, color);
    }

    private static void setColor(TextView textView, int color) {
        String text = textView.getText().toString();
        int start = text.indexOf("《");
        int end = text.lastIndexOf("》");
        // Colors from the first 《 to the last 》 as one span, so two titles also color the text
        // between them; e.g. 我已阅读《用户协议》 gives start 4 and end 9. Without a complete pair the whole
        // text takes the color.
        if (start < 0 || end < start) {
            textView.setTextColor(color);
            return;
        }
        SpannableString span = new SpannableString(text);
        // end + 1 because the span end is exclusive, which keeps the closing 》 colored.
        span.setSpan(new ForegroundColorSpan(color), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(span);
    }

    public static void tishi(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void tishiWz(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    //隐藏 from 显示 to, to 没有添加过就先添加
    public static void HideShow(Fragment from, Fragment to, FragmentTransaction transaction) {
        // The fragment is added once, into activity_main_frame, and later calls just show it; the
        // transaction is committed here, so each call needs a fresh one.
        if (!to.isAdded()) {
            transaction.hide(from).add(R.id.activity_main_frame, to).commit();
        } else {
            transaction.hide(from).show(to).commit();
        }
    }

    //true: 距上次点击已过 1 秒, 不是重复点击
    public static boolean isFastClick() {
        long currTime = System.currentTimeMillis();
        // e.g. taps at 0, 600 and 1700 ms: the second is refused, the third passes with 1100 ms
        // since the second; refused taps still move lastClickTime.
        boolean flag = currTime - lastClickTime >= 1000;
        lastClickTime = currTime;
        return flag;
    }
}
