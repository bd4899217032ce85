/*
 * Loads an existing posted message into an edit form and sends the edited version back to the
 * server. onCreate wires the views and reads the intent extras, then starts two requests: one for
 * the province and city list and one for the background colors. Their callbacks post messages to
 * the handler. Message 864 builds the color grid. Message 84 starts the load of the message
 * itself, which needs the region list already in memory so that ids can be turned into names.
 * Province and city pickers fill the ids that the submit request sends. The submit result reaches
 * the user through the shared tishi text and handler message 12.
 */
package dornero.xm.app.dornero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mimelio.jk.makeupanimation.Animators;
import mimelio.jk.makeupanimation.Logs;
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
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

/**
 * 注册信息接受
 */
public class RegisterMessageActivity extends Activity {

    private int curr = 0;
    private ImageView loading;
    /**
     * Scratch array reused by GennerView for each split color entry.
     */
    private String[] colors;
    /**
     * Background color sent as bg_color. It starts as the intent's "colors" value and a grid tap
     * replaces it with the entry's first two comma parts. The submit check also uses it, and so
     * does the grid highlight in message 864.
     */
    private String xuanze_color;
    /**
     * Toast text shared by the submit logger, the submit failure callback and handler message 12,
     * which displays it.
     */
    private String tishi;
    private ImageView fragment_release_message_back;
    private Button btn_main, btn_person, btn_release;
    /**
     * Overlay shown while a submit is in flight and hidden by message 12 or by a parse failure in
     * the submit response.
     */
    private RelativeLayout loading_rea;


    private MyGridView activity_register_message_color_bar;
    private List<ReLEASE_Mess_Color_Bean> colorlist;
    private Release_Mess_Color_Adapter color_adapter;
    private String[] colorParts;//一个颜色的分割
    /**
     * All read from the launching intent in getIntents. release_id names the message being edited;
     * id_yiji and id_erji are sent as type and extend_type.
     */
    private String id_yiji, id_erji, title, release_id, titles, phone, neirong;

    private Button activity_register_message_tijiao;//提交
    private EditText activity_register_message_title;//标题
    private EditText activity_register_message_phone;//手机号
    private TextView activity_register_message_xz_sheng;//选择省
    private TextView activity_register_message_xz_shi;//选择市
    private EditText activity_register_message_message_boder;//信息详情
    /**
     * Every region entry from the server, provinces and cities mixed. Each entry is linked to its
     * province through parent_id.
     */
    private List<CityBean> city_list;//城市集合
    /**
     * Names of entries whose parent_id is "0"; the province picker shows these.
     */
    private List<String> city_name_list;//所有省的名称集合
    /**
     * Rebuilt by getProvinceData with the city names under the currently shown province.
     */
    private List<String> province_name_list = new ArrayList<>();
    /**
     * Filled in server order, in step with parent_id_list and i_city_all_list, so one index points
     * to the same entry in all three lists.
     */
    private List<String> city_id_list = new ArrayList<>();//每个城市ID集合



    /**
     * Set only by the connGet_City_Id response, so it trails the province text until that request
     * returns.
     */
    private String province_id;//省ID
    /**
     * Sent as both city and district on submit. Null until the message load, a picker or getMessId
     * sets it.
     */
    private String city_id;//市ID
    private String district_id;


    /**
     * Province and city ids of the message as stored on the server, used to show their names and
     * to preselect city_id.
     */
    private String dangqian_po_id;
    private String dangqian_qu_id;

    /**
     * Raw color entries from the server, each a comma-separated string whose first part is a color
     * value.
     */
    private List<String> content_list;//背景集合

    private Animators animators=new Animators();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_message);
        // The views must exist before the requests start, because both responses go to handlers
        // that touch them.
        init();
    }

    /**
     * Both requests run in parallel; the message load waits for the region list through handler
     * message 84, not for the colors.
     */
    private void init() {
        initView();
        connProvinceAndCity();//加载省跟城市的名称跟ID
        connColorbar();//加载颜色条
    }

    private void initView() {

        loading_rea = (RelativeLayout) findViewById(R.id.loading_rea);
        loading_rea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击事件为空，防止事件穿透
            }
        });
        loading = (ImageView) findViewById(R.id.loading);
        animators.LoopRotaAnimaotion(loading,-360,360);//加载动画


        fragment_release_message_back = (ImageView) findViewById(R.id.fragment_release_message_back);
        fragment_release_message_back.setOnClickListener(listener);
        activity_register_message_tijiao = (Button) findViewById(R.id.activity_release_register_tijiao);
        activity_register_message_tijiao.setOnClickListener(listener);
        activity_register_message_title =(EditText) findViewById(R.id.activity_release_register_title);
        activity_register_message_phone = (EditText) findViewById(R.id.activity_release_register_phone);
        activity_register_message_xz_sheng = (TextView) findViewById(R.id.activity_release_register_xz_sheng);
        activity_register_message_xz_sheng.setOnClickListener(listener);
        activity_register_message_xz_shi = (TextView) findViewById(R.id.activity_release_register_xz_shi);
        activity_register_message_xz_shi.setOnClickListener(listener);
        activity_register_message_message_boder = (EditText) findViewById(R.id.activity_release_register_message_boder);

        activity_register_message_color_bar = (MyGridView) findViewById(R.id.activity_release_register_color_bar);//颜色bar
        activity_register_message_color_bar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {//点击颜色选择
                // Each entry needs at least two comma parts, or indexing colorParts[1] throws.
                color_adapter.setClick(i);
                colorParts = content_list.get(i).split(",");
                xuanze_color = colorParts[0] + "," + colorParts[1];
            }
        });
        // Reads extras after the views exist; the color highlight and the message load read these
        // fields later.
        getIntents();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and still passes the key to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The activity must be started with extras, because getExtras is used without a null check. A
     * missing key just leaves its field null.
     */
    private void getIntents() {
        Bundle b = getIntent().getExtras();
        id_yiji = b.getString("shangjiId_1");
        id_erji=b.getString("shangjiId_2");
        title = b.getString("title");
        release_id = b.getString("release_id");
        xuanze_color = b.getString("colors");
        titles = b.getString("titles");
        phone = b.getString("phone");
        neirong = b.getString("neirong");
    }

    /**
     * Returns the cities of the province named in the province view, not provinces. A shown text
     * of "请选择" yields a list holding one empty string, so the city picker opens with nothing to
     * accept.
     */
    private List<String> getProvinceData() {
        province_name_list = new ArrayList<>();
        if(!activity_register_message_xz_sheng.getText().toString().trim().equals("请选择")) {
                String rid = "";
                // rid stays empty until the province's own entry is seen, so only cities listed
                // after their province are collected. A later entry with the same name overwrites
                // rid.
                for (int a = 0; a < city_list.size(); a++) {
                    if (city_list.get(a).getCity_name().equals(activity_register_message_xz_sheng.getText().toString().trim())) {
                        rid = city_list.get(a).getCity_id();
                    }
                    if (rid.equals(city_list.get(a).getParent_id())) {
                        province_name_list.add(city_list.get(a).getCity_name());
                    }
                }
        }else{
            province_name_list.add("");
        }
        return province_name_list;
    }



    /**
     * Broadcasts action "sxsx" with extra Shuaxin, so other screens registered for that action can
     * react to a submit.
     */
    private void sendMessage(String str) {
        Logs.Logshow("调用");
        Intent intent=new Intent();
        intent.setAction("sxsx");
        intent.putExtra("Shuaxin",str);
        sendBroadcast(intent);
    }

    /**
     * Builds one color bean per entry from its first comma part. For "#FF0000,#00FF00",
     * Color.parseColor("#FF0000") gives the color, so that part must be in a form parseColor
     * accepts.
     */
    private List<ReLEASE_Mess_Color_Bean> GennerView() {//添加颜色
        colorlist = new ArrayList<>();
        for (int a = 0; a < content_list.size(); a++) {
            colors = content_list.get(a).split(",");
            colorlist.add(new ReLEASE_Mess_Color_Bean(Color.parseColor(colors[0])));
        }
        return colorlist;
    }

    /**
     * Fetches the stored message and fills the form. It must run after city_list is loaded,
     * because province and city names are looked up by id in that list.
     */
    private void getMessageWz(String relrease_id) {//获取信息
        String Token;
        // Uses the "Token" value when it is non-empty and falls back to "WxToken" otherwise.
        if (XMTools.get(RegisterMessageActivity.this, "Token").equals("") || XMTools.get(RegisterMessageActivity.this, "Token") == null) {
            Token = XMTools.get(RegisterMessageActivity.this, "WxToken");
        } else {
            Token = XMTools.get(RegisterMessageActivity.this, "Token");
        }
        XmRetrofitService xs = XMTools.getRetrofit(false, "MessageWz").create(XmRetrofitService.class);
        Call<ResponseBody> result = xs.ViewS(WebDomain.viewlist, Token, relrease_id);
        result.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit on Android runs enqueue callbacks on the main thread, so the views
                    // can be set here directly. A response without a "data" object ends in the
                    // catch.
                    String str = response.body().string().trim();
                    JSONObject j = new JSONObject(str);
                    activity_register_message_title.setText(j.optJSONObject("data").optString("title"));
                    activity_register_message_phone.setText(j.optJSONObject("data").optString("phone"));
                    activity_register_message_message_boder.setText(j.optJSONObject("data").optString("content"));
                    dangqian_po_id = j.optJSONObject("data").optString("province");
                    dangqian_qu_id = j.optJSONObject("data").optString("city");
                    // A single pass sets both names. If no entry matches an id, that view keeps
                    // its layout text.
                    for (int a = 0; a < city_list.size(); a++) {
                        if (city_list.get(a).getCity_id().equals(dangqian_po_id)) {
                            activity_register_message_xz_sheng.setText(city_list.get(a).getCity_name());
                        }
                        if (city_list.get(a).getCity_id().equals(dangqian_qu_id)) {
                            activity_register_message_xz_shi.setText(city_list.get(a).getCity_name());
                        }
                    }
                    // Requests province_id for the shown province name; the value arrives later in
                    // that callback.
                    connGet_City_Id(activity_register_message_xz_sheng.getText().toString());
                    // Sets city_id to the stored city id only when that id exists in the loaded
                    // region list.
                    for(int x=0;x<city_id_list.size();x++){
                        if(city_id_list.get(x).equals(dangqian_qu_id)){
                            city_id=city_id_list.get(x);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

    }

    /**
     * Submits the edited message. The result is read in two places: the logging interceptor below,
     * which sets tishi, and onResponse, which closes the screen on success.
     */
    private void connRelease() {//发布信息
        String token;
        if (XMTools.get(RegisterMessageActivity.this, "Token").equals("") || XMTools.get(RegisterMessageActivity.this, "Token") == null) {
            token = XMTools.get(RegisterMessageActivity.this, "WxToken");
        } else {
            token = XMTools.get(RegisterMessageActivity.this, "Token");
        }
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {

            @Override
            public void log(String message) {
                // With BODY logging, every header and body line reaches this logger. Only a line
                // containing "msg" is parsed, which is expected to be the JSON response body. It
                // runs off the main thread, so for a refusal (code not "1") it posts code 12
                // rather than showing the toast itself; onResponse posts it on success.
                if (message.contains("msg")) {
                    try {
                        JSONObject js = new JSONObject(message);
                        // Fires the refresh broadcast for every parsed body line, whatever its
                        // code.
                        sendMessage("sx");
                        tishi = js.optString("msg");
                        if (!js.optString("code").equals("1")) {
                            handler.sendEmptyMessage(12);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // BODY level is what makes the response body text reach the logger at all. At a lower
        // level the msg line and tishi are never produced.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();
        // Builds its own client and Retrofit instead of the XMTools one, so that this logging
        // interceptor is attached to the request.
        XmRetrofitService trs = new Retrofit.
                Builder()
                .baseUrl(WebDomain.url).client(okHttpClient)
                .build().create(XmRetrofitService.class);
        // Field values are trimmed. Null fields, such as an unset city_id, are put into the map as
        // they are.
        Map<String, String> ma = new HashMap<>();
        ma.put("token", token);
        ma.put("title", activity_register_message_title.getText().toString().trim());
        ma.put("phone", activity_register_message_phone.getText().toString().trim());
        ma.put("type", id_yiji);
        ma.put("extend_type", id_erji);
        ma.put("content", activity_register_message_message_boder.getText().toString().trim());
        // Holds whatever the last connGet_City_Id response set. If the user submits before that
        // request returns, the previous value is sent.
        ma.put("province", province_id);
        ma.put("city", city_id);
        ma.put("district", city_id);
        ma.put("bg_color", xuanze_color);
        // The id of the message being edited, taken from the intent.
        ma.put("id", release_id);
        Call<ResponseBody> result = trs.Edit(WebDomain.edit, ma);
        result.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The toast text comes from the logger above, and the activity closes only when the
                // server answers code "1".
                try {
                    if (new JSONObject(response.body().string().trim()).optString("code").equals("1")) {
                        handler.sendEmptyMessage(12);
                        finish();
                    }
                } catch (Exception e) {
                    // A response that can't be read or parsed hides the overlay without a toast.
                    loading_rea.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // No response at all gets a fixed network message and the same toast path as a
                // server reply.
                tishi = "当前网络不畅,请稍后再试";
                handler.sendEmptyMessage(12);
            }
        });
    }

    /**
     * City picker. It shows a wheel of names at the bottom of the screen and, on confirm, writes
     * the city name and its ids. An empty list shows a prompt to pick the province again and still
     * opens the dialog, whose confirm button then does nothing.
     */
    private void showClityDialogShi(List<String> list) {
        final String[] xuanz = {""};
        int[] selected = new int[1];
        if (list.size() > 0) {
            // The first name is preselected, so confirming without turning the wheel takes it.
            xuanz[0] = list.get(0);
        } else {
            Toast.makeText(RegisterMessageActivity.this, "请重新选择省,再尝试", Toast.LENGTH_SHORT).show();
            xuanz[0] = "";
        }
        View view = LayoutInflater.from(RegisterMessageActivity.this).inflate(R.layout.city_swith, null, false);
        android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(RegisterMessageActivity.this);
        mBuilder.setCancelable(false);//设置点击不可取消
        mBuilder.setView(view);
        android.app.AlertDialog dialog = mBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        WheelView wheelView = (WheelView) view.findViewById(R.id.item_wheelview_city);
        // With offset 1 the wheel shows one item above and one below the centered selection.
        wheelView.setOffset(1);//设置个数
        wheelView.setItems(list);
        wheelView.setSeletion(0);//选择第一个
        // Keeps the latest wheel position in one-element arrays, because the click listener below
        // can only read effectively final locals.
        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                xuanz[0] = item;
                selected[0] = selectedIndex;
            }
        });
        TextView diss = (TextView) view.findViewById(R.id.diss);//取消
        TextView ok = (TextView) view.findViewById(R.id.ok);//确定
        diss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty choice, from an empty or placeholder list, leaves the dialog open and
                // changes nothing.
                if (xuanz[0].equals("") || xuanz[0] == null) {
                } else {
                    activity_register_message_xz_shi.setText(xuanz[0]);
                    // city_id comes from a name match over the whole region list; if two entries
                    // share a name, the last one wins.
                    for (int a = 0; a < city_list.size(); a++) {
                        if (city_list.get(a).getCity_name().equals(activity_register_message_xz_shi.getText().toString())) {
                            city_id = city_list.get(a).getCity_id();
                        }
                    }
                    // selected[0] is the wheel index, and it is used here as an index into
                    // city_id_list.
                    district_id = city_id_list.get(selected[0]);
                    dialog.dismiss();
                }
            }
        });

        //获取当前窗体对象并设置属性
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;//设置始终占满屏幕
        window.setAttributes(params);

    }

    /**
     * Fetches the background color options and hands the list to handler message 864, which builds
     * the grid on the main thread.
     */
    private void connColorbar() {
        XMTools.getRetrofit(false, "My_Cate").create(XmRetrofitService.class).My_Cate(WebDomain.my_cate, "1", 1, "xx").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The list is replaced, not appended, so a repeat load doesn't duplicate
                    // colors.
                    content_list = new ArrayList<>();
                    String str = response.body().string().trim();
                    JSONObject j = new JSONObject(str);
                    for (int a = 0; a < j.optJSONArray("data").length(); a++) {
                        JSONObject p = j.optJSONArray("data").optJSONObject(a);
                        content_list.add(p.optString("content"));
                    }
                    // Sent only after every entry is stored. Any parse error skips it, so the grid
                    // is never built.
                    handler.sendEmptyMessage(864);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Created on the main thread when the activity is constructed, so every message below runs
     * there. It sequences the work that follows each request.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 864:
                    //颜色条适配器
                    activity_register_message_color_bar.setNumColumns(content_list.size());
                    color_adapter = new Release_Mess_Color_Adapter(RegisterMessageActivity.this, GennerView());
                    activity_register_message_color_bar.setAdapter(color_adapter);
                    // Highlights a preset color only when a whole entry string equals
                    // xuanze_color; otherwise nothing starts selected.
                    for (int i = 0; i < content_list.size(); i++) {
                        if (content_list.get(i).equals(xuanze_color)) {
                            color_adapter.setClick(i);
                        }
                    }
                    break;
                // Region data is now in memory. getMessId tries to resolve the ids from the shown
                // names, then the stored message is loaded over them.
                case 84:
                    getMessId();//获取
                    getMessageWz(release_id);
                    break;
                // Shows tishi and hides the overlay; used by both the success and the failure
                // paths of a submit.
                case 12:
                    Toast.makeText(RegisterMessageActivity.this, tishi, Toast.LENGTH_SHORT).show();
                    loading_rea.setVisibility(View.GONE);
                    break;
            }

        }
    };


    /**
     * Fills city_id and district_id from the names on screen when no city id is set yet. Nothing
     * happens if the region list is empty.
     */
    private void getMessId() {
        if (city_id == null) {
            if(city_list.size()>0) {
                // Strips the province or city suffix before the id lookup. For "广东省" the lookup
                // name becomes "广东".
                if (activity_register_message_xz_sheng.getText().toString().trim().contains("省")) {
                    connGet_City_Id(activity_register_message_xz_sheng.getText().toString().trim().replace("省", ""));
                } else if (activity_register_message_xz_sheng.getText().toString().trim().contains("市")) {
                    connGet_City_Id(activity_register_message_xz_sheng.getText().toString().trim().replace("市", ""));
                }
                String city = activity_register_message_xz_shi.getText().toString().trim();
                for (int a = 0; a < city_list.size(); a++) {
                    // Uses contains, so an empty city text matches every entry and leaves the ids
                    // of the last entry in the list.
                    if (city_list.get(a).getCity_name().contains(city)) {
                        city_id = city_list.get(a).getCity_id();
                        district_id = city_list.get(a).getCity_id();
                    }
                }
            }
        }
    }


    /**
     * Province picker; on confirm it writes the province name, requests its province_id and sets
     * city_id. The list needs at least two names, because the second one is preselected.
     */
    private void showClityDialog(List<String> list) {
        // Matches the wheel's initial position set below, so confirming without scrolling takes
        // the second name.
        final String[] xuanz = {list.get(1)};
        int[] selected = new int[1];
        View view = LayoutInflater.from(RegisterMessageActivity.this).inflate(R.layout.city_swith, null, false);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(RegisterMessageActivity.this);
        mBuilder.setCancelable(false);//设置点击不可取消
        mBuilder.setView(view);
        AlertDialog dialog = mBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        WheelView wheelView = (WheelView) view.findViewById(R.id.item_wheelview_city);
        wheelView.setOffset(1);//设置个数
        wheelView.setItems(list);
        wheelView.setSeletion(1);//选择第二个
        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                xuanz[0] = item;
                selected[0] = selectedIndex;
            }
        });
        TextView diss = (TextView) view.findViewById(R.id.diss);//取消
        TextView ok = (TextView) view.findViewById(R.id.ok);//确定
        diss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm takes the current wheel name with no empty check, unlike the city
                // picker.
                activity_register_message_xz_sheng.setText(xuanz[0]);
                connGet_City_Id(xuanz[0].trim());
                // The wheel counts provinces only, so the id is found by name in the full list.
                city_id = city_id_list.get(i_city_all_list.indexOf(xuanz[0]));
                dialog.dismiss();
            }
        });

        //获取当前窗体对象并设置属性
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;//设置始终占满屏幕
        window.setAttributes(params);
    }

    /**
     * Asks the server for the id of a province name and stores it in province_id when the reply
     * arrives. The caller gets no result back, so code that runs right after a call still sees the
     * old value.
     */
    private void connGet_City_Id(String name) {
        String str = "";
        // If the name contains 市 or 省, its last character is dropped. "北京市" becomes "北京", and a
        // name without either is sent unchanged.
        if (name.contains("市") || name.trim().contains("省")) {
            str = name.substring(0, name.length() - 1);
        } else {
            str = name;
        }
        XMTools.getRetrofit(false, "Get_City_Id").create(XmRetrofitService.class).get_City_Id(WebDomain.get_city_id, str, "1").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String str = response.body().string().trim();
                    JSONObject j = new JSONObject(str);
                    // A reply without a "data" object lands in the catch and leaves province_id
                    // unchanged.
                    province_id = j.optJSONObject("data").optString("province_id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }


    /**
     * Loads the full region list once, filling city_list, the province names and the three
     * parallel lists. It then posts message 84, which starts the message load.
     */
    private void connProvinceAndCity() {
        XMTools.getRetrofit(false, "ProvinceAndCity").create(XmRetrofitService.class).getProvinceAndCity(WebDomain.provinceAndCity).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String str = response.body().string().trim();
                    JSONObject j = new JSONObject(str);
                    JSONArray ja = j.optJSONArray("data");
                    city_list = new ArrayList<>();
                    city_name_list = new ArrayList<>();
                    for (int a = 0; a < ja.length(); a++) {
                        JSONObject js = ja.optJSONObject(a);
                        city_list.add(new CityBean(js.optString("city_id"), js.optString("parent_id"), js.optString("name")));
                        // The three parallel lists are appended to, not reset, so they match
                        // city_list only while this runs a single time.
                        city_id_list.add(js.optString("city_id"));
                        parent_id_list.add(js.optString("parent_id"));
                        i_city_all_list.add(js.optString("name"));
                        // Top-level entries, those with parent id "0", become the province
                        // choices.
                        if (js.optString("parent_id").equals("0")) {
                            city_name_list.add(js.optString("name"));
                        }
                    }
                    // Sent only after the whole list is parsed. A parse error means the stored
                    // message is never loaded.
                    handler.sendEmptyMessage(84);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Filled alongside city_id_list.
     */
    private List<String> parent_id_list = new ArrayList<>();//上级ID集合
    /**
     * All names in server order; showClityDialog finds an entry's index here to read its id from
     * city_id_list.
     */
    private List<String> i_city_all_list = new ArrayList<>();//所有的集合

    /**
     * One click handler for submit, the two pickers and back, dispatched by view id.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.activity_release_register_tijiao://提交

                    // Any blank field shows this toast.
                    if (activity_register_message_title.getText().toString().equals("")||activity_register_message_phone.getText().toString().equals("")||activity_register_message_xz_sheng.getText().toString().equals("请选择")||activity_register_message_xz_shi.getText().toString().equals("请选择")||activity_register_message_message_boder.getText().toString().equals("")) {
                        Toast.makeText(RegisterMessageActivity.this, "请填写完整信息", Toast.LENGTH_SHORT).show();
                    }else if (activity_register_message_phone.getText().toString().length() != 11) {
                        Toast.makeText(RegisterMessageActivity.this, "请填写正确的手机号码", Toast.LENGTH_SHORT).show();
                    }
                    else if (xuanze_color == null || xuanze_color.equals("")) {
                        Toast.makeText(RegisterMessageActivity.this, "请选择颜色", Toast.LENGTH_SHORT).show();
                    } else {
                        // The overlay blocks further taps until message 12 or an error hides it.
                        loading_rea.setVisibility(View.VISIBLE);
                        connRelease();
                    }
                    break;
                case R.id.activity_release_register_xz_sheng://选择省
                    // The picker opens only after the region list has loaded; a tap before that
                    // does nothing.
                    if (city_name_list != null && city_name_list.size() > 0) {
                        // A new province invalidates the shown city, so the city text is reset to
                        // the placeholder before the dialog opens.
                        if (!activity_register_message_xz_shi.getText().toString().equals("请选择")) {
                            activity_register_message_xz_shi.setText("请选择");
                        }
                        showClityDialog(city_name_list);
                    }
                    break;
                case R.id.activity_release_register_xz_shi://选择市
                    if (city_list != null && city_list.size() > 0) {
                        // Refreshes province_id for the shown province, then opens the city wheel
                        // with that province's cities.
                        connGet_City_Id(activity_register_message_xz_sheng.getText().toString().trim());
                        showClityDialogShi(getProvinceData());
                    }
                    break;

                case R.id.fragment_release_message_back:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

}
