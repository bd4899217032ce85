/*
 * Screen for filling in and paying for a post: title, phone, province and district, body text and
 * a background colour, sent along with the first- and second-level type ids from the starting
 * intent. On start it loads the region list and the colour swatches over Retrofit. A main-thread
 * Handler turns those replies into UI work through message codes 12 (toast and hide the overlay),
 * 84 (resolve region ids) and 864 (fill the colour grid). Picking a province and then a district
 * in bottom wheel dialogs fills province_id, city_id and district_id, partly through an
 * asynchronous id lookup. Submitting posts the form; a pay_log_id other than "0" in the reply
 * leads to a second request whose fields become a PayReq sent through the WeChat IWXAPI, and the
 * outcome comes back as a "pay" broadcast. The bottom buttons broadcast a tab choice and close the
 * screen, while the back icon and the back key reopen WorkMessageTwoActivity when a second-level
 * id is present.
 */
package dornero.xm.app.dornero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mimelio.jk.makeupanimation.Animators;
import mimelio.jk.makeupanimation.MyGridView;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import dornero.xm.app.dornero.adapter.Release_Mess_Color_Adapter;
import dornero.xm.app.dornero.bean.CityBean;
import dornero.xm.app.dornero.bean.ReLEASE_Mess_Color_Bean;
import dornero.xm.app.dornero.custom_view.WheelView;
import dornero.xm.app.dornero.fragment.MyReleaseFragment;
import dornero.xm.app.dornero.tools.MyParams;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

/**
 * 确认发布/个人中心/确认并支付 界面
 */
public class ReleaseMessageActivity extends Activity {
    /**
     * First-level type id from the extra shangjiId_1; it is sent as type and passed back as title
     * when returning to WorkMessageTwoActivity.
     */
    private String id_yiji;
    private Button btn_main, btn_person, btn_release;

    /**
     * Swatch grid; message 864 sets its column count to the number of swatches.
     */
    private MyGridView activity_release_message_color_bar;

    private ImageView fragment_release_message_back;

    private Button activity_release_message_tijiao;
    private EditText activity_release_message_title, activity_release_message_phone, activity_release_message_message_boder;

    private TextView activity_release_message_xz_sheng, activity_release_message_xz_shi;

    /**
     * Raw content strings from the colour reply, one per swatch, each comma-separated; the index
     * matches the grid position.
     */
    private List<String> content_list;
    private String[] colors;
    /**
     * The first two comma parts of the tapped swatch; content "#112233,#445566,x" gives
     * "#112233,#445566". It is null until a swatch is tapped, and submitting refuses to proceed
     * while it is null or empty.
     */
    private String xuanze_color;
    private List<ReLEASE_Mess_Color_Bean> colorlist;
    private Release_Mess_Color_Adapter color_adapter;

    /**
     * province_id is set only by the reply to connGet_City_Id, while city_id and district_id come
     * from the district wheel or getMessId. All start null and are sent as they stand on submit.
     */
    private String province_id, city_id, district_id;
    /**
     * Every region entry from the region reply; getProvinceData, getMessId and the district wheel
     * search it by name.
     */
    private List<CityBean> city_list;
    /**
     * city_name_list holds only top-level names (parent_id "0"). city_id_list, parent_id_list and
     * i_city_all_list hold the id, parent and name of each entry at the same index; the region
     * reply appends to them and nothing here clears them.
     */
    private List<String> city_name_list, province_name_list = new ArrayList<>(), city_id_list = new ArrayList<>(),
            parent_id_list = new ArrayList<>(), i_city_all_list = new ArrayList<>();

    /**
     * Second-level id from shangjiId_2; an empty string makes back navigation just finish, and a
     * non-empty one reopens WorkMessageTwoActivity.
     */
    private String id_erji;

    private RelativeLayout loading_rea;
    private ImageView loading;

    private Animators animators = new Animators();
    private int curr = 0;
    /**
     * Back key presses so far; nothing resets it, so only the first press routes.
     */
    private long backCount = 0L;

    /**
     * Text that message 12 shows; set from the reply's msg field by the logger or by the failure
     * callbacks.
     */
    private String tishi;
    private String title;

    private String[] colorParts;

    /**
     * Created and registered in WX before any PayReq is sent through it.
     */
    private IWXAPI api;

    private Pays pays;
    /**
     * Kept so onDestroy can unregister it.
     */
    private BroadcastReceiver wxRefresh;// 微信刷新广播

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 12:
                    // tishi must be set before code 12 is sent, because it is read only when the
                    // message is handled.
                    Toast.makeText(ReleaseMessageActivity.this, tishi, Toast.LENGTH_SHORT).show();
                    loading_rea.setVisibility(View.GONE);
                    break;
                case 84:
                    // Code 84 is sent only after the region reply is parsed, so getMessId can read
                    // city_list.
                    getMessId();
                    break;
                case 864:
                    // One column per swatch keeps all swatches in a single row.
                    activity_release_message_color_bar.setNumColumns(content_list.size());
                    // GennerView rebuilds colorlist from content_list, so content_list must be
                    // filled before code 864 is sent.
                    color_adapter = new Release_Mess_Color_Adapter(ReleaseMessageActivity.this, GennerView());
                    activity_release_message_color_bar.setAdapter(color_adapter);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_message);
        init();
    }

    private void init() {

        // initView also runs getIntents, so the ids and views exist before any reply or click
        // handler reads them.
        initView();// 初始化控件
        WX();
        // The region reply later triggers message 84, which resolves ids for a province and
        // district restored from storage.
        connProvinceAndCity();
        registerRecvice();
        connColorbar();

    }

    // 初始化控件
    private void initView() {
        loading_rea = (RelativeLayout) findViewById(R.id.loading_rea);
        // An empty listener makes the overlay take taps, so nothing below it can be pressed while
        // a request is pending.
        loading_rea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        loading = (ImageView) findViewById(R.id.loading);
        animators.LoopRotaAnimaotion(loading, -360f, 360f);

        btn_main = (Button) findViewById(R.id.activity_release_message_main);
        btn_main.setOnClickListener(listener);

        btn_release = (Button) findViewById(R.id.activity_release_message_publish);
        btn_release.setOnClickListener(listener);

        btn_person = (Button) findViewById(R.id.activity_release_message_personal);
        btn_person.setOnClickListener(listener);

        fragment_release_message_back = (ImageView) findViewById(R.id.fragment_release_message_back);
        fragment_release_message_back.setOnClickListener(listener);

        activity_release_message_tijiao = (Button) findViewById(R.id.activity_release_message_tijiao);
        activity_release_message_tijiao.setOnClickListener(listener);

        activity_release_message_title = (EditText) findViewById(R.id.activity_release_message_title);
        activity_release_message_phone = (EditText) findViewById(R.id.activity_release_message_phone);

        activity_release_message_xz_sheng = (TextView) findViewById(R.id.activity_release_message_xz_sheng);
        activity_release_message_xz_sheng.setOnClickListener(listener);
        activity_release_message_xz_shi = (TextView) findViewById(R.id.activity_release_message_xz_shi);
        activity_release_message_xz_shi.setOnClickListener(listener);

        activity_release_message_message_boder = (EditText) findViewById(R.id.activity_release_message_message_boder);

        activity_release_message_color_bar = (MyGridView) findViewById(R.id.activity_release_message_color_bar);
        activity_release_message_color_bar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                color_adapter.setClick(i);
                // The tapped swatch's content must have at least two comma parts, or indexing
                // colorParts[1] throws.
                colorParts = content_list.get(i).split(",");
                xuanze_color = colorParts[0] + ',' + colorParts[1];
            }
        });

        // A province stored in key Sheng is shown directly; otherwise both pickers start at the
        // placeholder 请选择, which submit treats as missing.
        if (!XMTools.get(ReleaseMessageActivity.this, "Sheng").equals("") && XMTools.get(ReleaseMessageActivity.this, "Sheng") != null) {
            activity_release_message_xz_sheng.setText(XMTools.get(ReleaseMessageActivity.this, "Sheng"));

            // When the stored Shi value equals Sheng, the stored Qu value fills the second picker
            // instead of Shi.
            if (XMTools.get(ReleaseMessageActivity.this, "Shi").equals(XMTools.get(ReleaseMessageActivity.this, "Sheng"))) {
                activity_release_message_xz_shi.setText(XMTools.get(ReleaseMessageActivity.this, "Qu"));
            } else {
                activity_release_message_xz_shi.setText(XMTools.get(ReleaseMessageActivity.this, "Shi"));
            }
        } else {
            activity_release_message_xz_sheng.setText("请选择");
            activity_release_message_xz_shi.setText("请选择");
        }

        // Reads the extras last; both id_yiji and id_erji are needed by the click handlers below.
        getIntents();

    }

    // 点击事件的监听
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.activity_release_message_main:
                    // Disabling the tapped button keeps a second tap from sending another
                    // broadcast before finish takes effect.
                    btn_main.setEnabled(false);
                    sendMessage("main");
                    finish();
                    break;
                case R.id.activity_release_message_publish:
                    btn_release.setEnabled(false);
                    sendMessage("publish");
                    finish();
                    break;
                case R.id.activity_release_message_personal:
                    btn_person.setEnabled(false);
                    sendMessage("personal");
                    finish();
                    break;
                case R.id.fragment_release_message_back:
                    fragment_release_message_back.setEnabled(false);

                    // id_erji must be non-null here; it comes from the intent extra shangjiId_2.
                    if (id_erji.equals("")) {

                        finish();
                    } else {
                        // Reopens the list screen with the same first-level id, the title stored
                        // under Biaotis and the marker FaBu.
                        Intent intent = new Intent(ReleaseMessageActivity.this, WorkMessageTwoActivity.class);
                        intent.putExtra("title", id_yiji);
                        intent.putExtra("bt", XMTools.get(ReleaseMessageActivity.this, "Biaotis"));
                        intent.putExtra("mess", "FaBu");
                        startActivity(intent);
                        finish();
                    }

                    break;
                case R.id.activity_release_message_tijiao://提交订单

                    // Checks run in this order: any empty field or placeholder first, then phone
                    // length, then colour. Each failure shows its own toast and sends nothing.
                    if (activity_release_message_title.getText().toString().equals("") || activity_release_message_phone.getText().toString().equals("") || activity_release_message_xz_sheng.getText().toString().equals("请选择")
                            || activity_release_message_xz_shi.getText().toString().equals("请选择") || activity_release_message_message_boder.getText().toString().equals("")) {

                        Toast.makeText(ReleaseMessageActivity.this, "请填写完整信息", Toast.LENGTH_SHORT).show();
                    } else if (activity_release_message_phone.getText().toString().length() != 11) {
                        Toast.makeText(ReleaseMessageActivity.this, "请填写正确的手机号码", Toast.LENGTH_SHORT).show();
                    } else {

                        if (xuanze_color == null || xuanze_color.equals("")) {
                            Toast.makeText(ReleaseMessageActivity.this, "请选择颜色", Toast.LENGTH_SHORT).show();
                        } else {
                            // The overlay stays up until message 12, a failed reply or a "pay"
                            // broadcast hides it.
                            loading_rea.setVisibility(View.VISIBLE);
                            connRelease();
                        }

                    }


                    break;
                case R.id.activity_release_message_xz_sheng://选取城市

                    // The province dialog opens only once the city list has loaded; a tap before does
                    // nothing. Picking a province resets the district text to 请选择.
                    if (city_name_list != null && city_name_list.size() > 0) {
                        if (!activity_release_message_xz_shi.getText().toString().equals("请选择")) {
                            activity_release_message_xz_shi.setText("请选择");
                        }
                        showClityDialog(city_name_list);
                    }


                    break;
                case R.id.activity_release_message_xz_shi://选择县区

                    if (city_list != null && city_list.size() > 0) {

                        // The province text loses 省 or 市 before the id lookup; connGet_City_Id
                        // trims a last character again only if one of those remains.
                        if (activity_release_message_xz_sheng.getText().toString().trim().contains("省")) {
                            connGet_City_Id(activity_release_message_xz_sheng.getText().toString().trim().replace("省", ""));
                        } else if (activity_release_message_xz_sheng.getText().toString().trim().contains("市")) {
                            connGet_City_Id(activity_release_message_xz_sheng.getText().toString().trim().replace("市", ""));
                        }
                        // The district list is built at once from city_list; the lookup started
                        // just above only sets province_id when its reply arrives.
                        showClityDialogShi(getProvinceData());
                    }


                    break;
            }
        }
    };

    // 接受传过来的值
    private void getIntents() {
        // getIntent().getExtras() is null when the intent carries no extras, so the screen must be
        // started with shangjiId_1, shangjiId_2 and title.
        Bundle bundle = getIntent().getExtras();
        id_yiji = bundle.getString("shangjiId_1");
        id_erji = bundle.getString("shangjiId_2");
        title = bundle.getString("title");

    }

    // 选择区县的时候需要多传参数，才能显示对应的
    private List<String> getProvinceData() {
        // Entries [A id 1 parent 0, B id 2 parent 1, C id 3 parent 1] with A selected give [B, C]:
        // A's id is found at index 0, then each later entry with parent 1 is added.
        province_name_list = new ArrayList<>();
        if (!activity_release_message_xz_sheng.getText().toString().trim().equals("请选择")) {
            String id = "";
            // id stays "" until the selected name is reached, so only children that come after
            // their parent in list order are collected.
            for (int i = 0; i < city_list.size(); i++) {

                if (city_list.get(i).getCity_name().equals(activity_release_message_xz_sheng.getText().toString().trim())) {
                    id = city_list.get(i).getCity_id();
                }

                if (id.equals(city_list.get(i).getParent_id())) {
                    province_name_list.add(city_list.get(i).getCity_name());
                }
            }
        } else {
            // With no province chosen the list holds a single empty name, and the district
            // dialog's OK then does nothing.
            province_name_list.add("");
        }

        return province_name_list;
    }

    // 颜色填充
    private List<ReLEASE_Mess_Color_Bean> GennerView() {
        // One bean per content string, in the same order as content_list, so grid positions line
        // up with content_list indices.
        colorlist = new ArrayList<>();

        for (int i = 0; i < content_list.size(); i++) {
            colors = content_list.get(i).split(",");

            // Only the first comma part becomes the swatch colour; Color.parseColor throws
            // IllegalArgumentException on a string it cannot read.
            colorlist.add(new ReLEASE_Mess_Color_Bean(Color.parseColor(colors[0])));

        }
        return colorlist;
    }

    // 确认提交的接口
    private void connRelease() {
        final String token = XMTools.get(ReleaseMessageActivity.this, "Token");
        String tokens;
        // Uses the stored Token, or WxToken when Token is empty.
        if (!token.equals("") && token != null) {//有token时使用token
            tokens = XMTools.get(ReleaseMessageActivity.this, "Token");
        } else {//否则使用wxToken
            tokens = XMTools.get(ReleaseMessageActivity.this, "WxToken");
        }

        // The reply body reaches this logger line by line before onResponse runs, so tishi already
        // holds the server's msg when the callback reads it.
        final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String s) {
                // Only lines containing msg are parsed; lines that are not JSON fall into the
                // catch and are skipped.
                if (s.contains("msg")) {
                    try {
                        JSONObject object = new JSONObject(s);
                        tishi = object.optString("msg");
                        // Any code other than "1" shows msg and hides the overlay at once, even
                        // though onResponse still runs afterwards.
                        if (!object.optString("code").equals("1")) {
                            handler.sendEmptyMessage(12);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // BODY level is needed, or the reply body never reaches the logger above.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        // A fresh client and Retrofit instance is built per submit, since the logger is bound to
        // this request.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(WebDomain.url).client(client).build();
        XmRetrofitService service = retrofit.create(XmRetrofitService.class);
        Map<String, String> map = new HashMap<>();
        map.put("token", tokens);
        map.put("title", activity_release_message_title.getText().toString().trim());
        map.put("phone", activity_release_message_phone.getText().toString().trim());
        map.put("type", id_yiji);
        map.put("extend_type", id_erji);
        map.put("content", activity_release_message_message_boder.getText().toString().trim());
        map.put("province", province_id);
        map.put("city", city_id);
        map.put("district", city_id);
        map.put("bg_color", xuanze_color);

        // All fields go in one map to the add endpoint; null entries for region ids are passed on
        // as they stand.
        Call<ResponseBody> call = service.subRelease(WebDomain.add, map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String data = response.body().string().trim();
                    JSONObject object = new JSONObject(data);

                    // A pay_log_id other than "0" starts payment with that id; "0" ends the flow
                    // with the server's msg and closes the screen.
                    if (!object.optJSONObject("data").optString("pay_log_id").trim().equals("0")) {
                        connApp_Weixin(object.optJSONObject("data").optString("pay_log_id").trim());
                    } else {
                        // tishi was set by the logger from this same reply.
                        handler.sendEmptyMessage(12);
                        response.body().close();
                        finish();
                    }

                } catch (Exception e) {
                    // A refusal was already shown by the logger; any other unreadable reply only
                    // gives the form back.
                    loading_rea.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failure shows a fixed message and hides the overlay, leaving the form
                // filled in.
                tishi = "当前网络不畅,请稍后再试";
                handler.sendEmptyMessage(12);
            }
        });


    }

    // 自定义滑动选择县级(区)
    private void showClityDialogShi(List<String> province) {
        // Single-element arrays let the anonymous listeners below change the chosen name and
        // index.
        final String[] xuanz = {""};
        // An empty list leaves the name empty, so OK does nothing and the dialog stays open until
        // dismissed.
        if (province.size() > 0) {
            xuanz[0] = province.get(0);
        } else {
            Toast.makeText(this, "请重新选择省,再尝试", Toast.LENGTH_SHORT).show();
            xuanz[0] = "";
        }
        // Starts at 0 to match setSeletion(0), so pressing OK without scrolling takes the first
        // district.
        final int[] selected = new int[1];

        View root = LayoutInflater.from(this).inflate(R.layout.city_swith, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(root);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        WheelView item_wheelview_city = (WheelView) root.findViewById(R.id.item_wheelview_city);
        item_wheelview_city.setOffset(1);
        item_wheelview_city.setItems(province);

        item_wheelview_city.setSeletion(0);
        item_wheelview_city.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                xuanz[0] = item;
                selected[0] = selectedIndex;
            }
        });

        TextView diss = (TextView) root.findViewById(R.id.diss);
        TextView ok = (TextView) root.findViewById(R.id.ok);

        diss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty name keeps the dialog open with nothing changed.
                if (xuanz[0].equals("") || xuanz[0] == null) {

                } else {
                    district_id = city_id_list.get(selected[0]);
                    activity_release_message_xz_shi.setText(xuanz[0]);
                    // The full region list is searched by the chosen name; the last entry with
                    // that exact name sets city_id.
                    for (int i = 0; i < city_list.size(); i++) {
                        if (city_list.get(i).getCity_name().equals(activity_release_message_xz_shi.getText().toString())) {
                            city_id = city_list.get(i).getCity_id();
                        }
                    }

                    dialog.dismiss();
                }
            }
        });

        // The dialog sits at the bottom of the screen at full width; the window parameters are set
        // after show.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    // 获取颜色填充接口
    private void connColorbar() {
        // Uses the shared Retrofit from XMTools; the reply fills content_list and then posts code
        // 864.
        Retrofit retrofit = XMTools.getRetrofit(false, "My_Cate");
        XmRetrofitService services = retrofit.create(XmRetrofitService.class);
        Call<ResponseBody> calls = services.My_Cate(WebDomain.my_cate, "1", 1, "xx");
        calls.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Each reply replaces the list, so a second load does not append to the
                    // swatches.
                    content_list = new ArrayList<>();
                    String data = response.body().string().trim();

                    JSONObject object = new JSONObject(data);

                    // Each element of data contributes its content string; a missing data array
                    // throws, the catch logs it and the grid stays empty.
                    for (int i = 0; i < object.optJSONArray("data").length(); i++) {
                        JSONObject object1 = object.optJSONArray("data").optJSONObject(i);
                        content_list.add(object1.optString("content"));
                    }

                    handler.sendEmptyMessage(864);
                    // Closed after reading, and the handler message above is already queued.
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    // 返回键处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Counts back key events. Only the first one navigates; later ones and other keys go only
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backCount += 1L;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && backCount <= 1L) {
            // Same routing as the back icon: finish alone when id_erji is empty, otherwise reopen
            // the list screen.
            if (id_erji.equals("")) {
                finish();
            } else {
                Intent intent = new Intent(ReleaseMessageActivity.this, WorkMessageTwoActivity.class);
                intent.putExtra("title", id_yiji);
                intent.putExtra("bt", XMTools.get(ReleaseMessageActivity.this, "Biaotis"));
                intent.putExtra("mess", "FaBu");
                startActivity(intent);
                finish();
            }

            // The default handling still runs, which also finishes the activity.
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    // 支付接口
    private void connApp_Weixin(String oid) {
        // The order id is the pay_log_id from the submit reply.
        Retrofit retrofit = XMTools.getRetrofit(false, "WX_pay");
        XmRetrofitService services = retrofit.create(XmRetrofitService.class);
        Call<ResponseBody> calls = services.App_Weixin(WebDomain.app_weixin, oid);
        calls.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The payment fields are read from the data object; a missing data object
                    // throws and is reported as 支付失败.
                    String data = response.body().string();
                    JSONObject object = new JSONObject(data);
                    PayReq req = new PayReq();
                    req.appId = object.optJSONObject("data").optString("appid");
                    req.partnerId = object.optJSONObject("data").optString("partnerid");
                    req.prepayId = object.optJSONObject("data").optString("prepayid");
                    req.nonceStr = object.optJSONObject("data").optString("noncestr");
                    req.timeStamp = object.optJSONObject("data").optString("timestamp");
                    req.packageValue = object.optJSONObject("data").optString("package");
                    req.sign = object.optJSONObject("data").optString("sign");

                    // Only the request is sent here; the overlay stays up until a "pay" broadcast
                    // reaches Pays.
                    api.sendReq(req);
                    response.body().close();

                } catch (Exception e) {
                    // Any error while reading the reply or sending the request shows 支付失败 and
                    // hides the overlay.
                    tishi = "支付失败";
                    handler.sendEmptyMessage(12);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                tishi = "当前网络不畅,请稍后再试";
                handler.sendEmptyMessage(12);
            }
        });
    }

    // 根据已选的省市确定城市id
    private void getMessId() {
        // Runs only while city_id is still null, so a district picked by hand before the region
        // list arrives is kept.
        if (city_id == null) {
            if (city_list.size() > 0) {
                // Starts the province id lookup from the restored province text with 省 or 市
                // removed.
                if (activity_release_message_xz_sheng.getText().toString().trim().contains("省")) {
                    connGet_City_Id(activity_release_message_xz_sheng.getText().toString().trim().replace("省", ""));
                } else if (activity_release_message_xz_sheng.getText().toString().trim().contains("市")) {
                    connGet_City_Id(activity_release_message_xz_sheng.getText().toString().trim().replace("市", ""));
                }

                // Matching uses contains, and the last entry whose name contains the displayed
                // text sets both city_id and district_id; an empty text would match every entry.
                String city1 = activity_release_message_xz_shi.getText().toString().trim();
                for (int j = 0; j < city_list.size(); j++) {
                    if (city_list.get(j).getCity_name().contains(city1)) {
                        city_id = city_list.get(j).getCity_id();
                        district_id = city_list.get(j).getCity_id();
                    }


                }

            }
        }
    }

    // 微信接口
    private void WX() {
        // The IWXAPI is created and registered with MyParams.Wx_AppId before any payment request
        // is made.
        api = WXAPIFactory.createWXAPI(this, MyParams.Wx_AppId, true);
        api.registerApp(MyParams.Wx_AppId);
        // Registers the app again whenever a refresh broadcast arrives; the receiver is kept in
        // wxRefresh so onDestroy can remove it.
        registerReceiver(wxRefresh = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                api.registerApp(MyParams.Wx_AppId);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    // 自定义滑动选择城镇
    private void showClityDialog(List<String> province) {
        // Starts on the second name, matching setSeletion(1) below, so an unscrolled OK picks
        // index 1.
        final String[] xuanz = {province.get(1)};
        final int[] selected = new int[1];

        View root = LayoutInflater.from(this).inflate(R.layout.city_swith, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(root);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        WheelView item_wheelview_city = (WheelView) root.findViewById(R.id.item_wheelview_city);
        item_wheelview_city.setOffset(1);
        item_wheelview_city.setItems(province);

        item_wheelview_city.setSeletion(1);
        item_wheelview_city.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                xuanz[0] = item;
                selected[0] = selectedIndex;
            }
        });

        TextView diss = (TextView) root.findViewById(R.id.diss);
        TextView ok = (TextView) root.findViewById(R.id.ok);

        diss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wheel's name is shown as the province and is also the key for both id
                // lookups that follow.
                activity_release_message_xz_sheng.setText(xuanz[0]);
                // The lookup's reply sets province_id later; OK does not wait for it.
                connGet_City_Id(xuanz[0].trim());
                // The wheel counts provinces only, so the id is found by name in the full list.
                city_id = city_id_list.get(i_city_all_list.indexOf(xuanz[0]));

                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    // 获取城市id
    private void connGet_City_Id(String name) {
        // Any name containing 市 or 省 loses its last character, so "浙江省" becomes "浙江". The check is
        // for containment, not for the final character.
        String q = "";
        if (name.contains("市") || name.trim().contains("省")) {
            q = name.substring(0, name.length() - 1);
        } else {
            q = name;
        }
        Retrofit retrofit = XMTools.getRetrofit(false, "Get_City_Id");
        XmRetrofitService services = retrofit.create(XmRetrofitService.class);
        // The reply's data.province_id replaces province_id; on failure it keeps its previous
        // value.
        Call<ResponseBody> calls = services.get_City_Id(WebDomain.get_city_id, q, "1");
        calls.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String data = response.body().string().trim();
                    JSONObject object = new JSONObject(data);

                    province_id = object.optJSONObject("data").optString("province_id");

                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

    }

    // 获取城市的list
    private void connProvinceAndCity() {

        // Fetches the whole region tree once; init is its only caller.
        Retrofit retrofit = XMTools.getRetrofit(false, "ProvinceAndCity");
        XmRetrofitService services = retrofit.create(XmRetrofitService.class);
        Call<ResponseBody> calls = services.getProvinceAndCity(WebDomain.provinceAndCity);
        calls.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String data = response.body().string().trim();
                    JSONObject object = new JSONObject(data);
                    JSONArray array = object.optJSONArray("data");

                    // city_list and city_name_list are replaced, while the three parallel lists
                    // are appended to.
                    city_list = new ArrayList<>();
                    city_name_list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object1 = array.optJSONObject(i);
                        city_list.add(new CityBean(object1.optString("city_id"), object1.optString("parent_id"), object1.optString("name")));
                        city_id_list.add(object1.optString("city_id"));
                        parent_id_list.add(object1.optString("parent_id"));
                        i_city_all_list.add(object1.optString("name"));
                        // parent_id "0" marks a top-level entry, and only those appear in the
                        // province wheel.
                        if (object1.optString("parent_id").equals("0")) {
                            city_name_list.add(object1.optString("name"));
                        }

                    }
                    // Code 84 lets getMessId resolve ids for a province and district restored from
                    // storage.
                    handler.sendEmptyMessage(84);
                    response.body().close();

                } catch (Exception e) {
                    // Any parse error leaves the lists as far as they were filled, and code 84 is
                    // not sent.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    // 发送广播
    private void sendMessage(String zhongxin) {
        // Sends the tab name under extra Fag with action "aaa"; the caller finishes right after.
        Intent intent = new Intent();
        intent.setAction("aaa");
        intent.putExtra("Fag", zhongxin);
        sendBroadcast(intent);

    }

    // 注册广播
    private void registerRecvice() {
        // Registered during init and removed in onDestroy.
        pays = new Pays();
        //过滤器
        IntentFilter intent = new IntentFilter();
        intent.addAction("pay");
        // From Android 13, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within
        // the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pays, intent, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pays, intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in init and must be removed here, or the activity leaks
        // them.
        unregisterReceiver(pays);
        unregisterReceiver(wxRefresh);
    }

    // 接收支付结果的广播
    public class Pays extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The pay extra carries the outcome: zhifu or quxiao.
            String tip = intent.getStringExtra("pay");
            if (tip.equals("zhifu")) {
                // Success hides the overlay, confirms with a toast, opens MyReleaseFragment in a
                // new task and closes this screen.
                loading_rea.setVisibility(View.GONE);
                Toast.makeText(ReleaseMessageActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                Intent intent1 = new Intent(ReleaseMessageActivity.this, MyReleaseFragment.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
                finish();
            } else if (tip.equals("quxiao")) {
                // Cancel only hides the overlay, leaving the form filled in for another try.
                loading_rea.setVisibility(View.GONE);

            }


        }
    }
}
