/*
 * Lets the user pick a picture from the gallery and make it the profile image through two chained
 * requests. The picked content is read whole into imgBytes and previewed. The confirm button then
 * uploads those bytes as a multipart file, and the url in the upload reply goes to
 * connChangeUserInfo, which posts it as headimg together with the stored token. The loading layer
 * appears before the upload and is hidden by whichever step ends the chain. The screen closes once
 * the profile reply parses.
 */
package dornero.xm.app.dornero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import mimelio.jk.makeupanimation.Animators;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

/**
 * 头像设置: 从相册选图, 上传后把返回的图片地址保存为headimg
 */
public class SetUserHeadImgActivity extends Activity {
    private ImageView activity_set_user_head_img_back, activity_set_user_head_img_img, loading;// 返回键, 选中的图片, 加载中
    private Button activity_set_user_head_img_xuanze, activity_set_user_head_img_ok;// 选择图片, 确定
    private RelativeLayout loading_rea;// 加载中布局
    private Animators animators = new Animators();
    /**
     * This is null until a picture has been read, and the confirm button refuses to upload while
     * it is null. Picking again replaces it.
     */
    private byte[] imgBytes;// 选中图片的字节

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_user_head_img);
        activity_set_user_head_img_back = (ImageView) findViewById(R.id.activity_set_user_head_img_back);
        activity_set_user_head_img_back.setOnClickListener(listener);
        activity_set_user_head_img_img = (ImageView) findViewById(R.id.activity_set_user_head_img_img);
        activity_set_user_head_img_xuanze = (Button) findViewById(R.id.activity_set_user_head_img_xuanze);
        activity_set_user_head_img_xuanze.setOnClickListener(listener);
        activity_set_user_head_img_ok = (Button) findViewById(R.id.activity_set_user_head_img_ok);
        activity_set_user_head_img_ok.setOnClickListener(listener);
        loading_rea = (RelativeLayout) findViewById(R.id.loading_rea);
        // The listener makes the loading layer clickable, so it swallows taps while shown. No case
        // in the switch handles it.
        loading_rea.setOnClickListener(listener);
        loading = (ImageView) findViewById(R.id.loading);
        animators.LoopRotaAnimaotion(loading, -360, 360);
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.activity_set_user_head_img_back:
                    finish();
                    break;
                case R.id.activity_set_user_head_img_xuanze://打开相册
                    Intent it = new Intent(Intent.ACTION_PICK);
                    it.setType("image/*");
                    // Request code 1 is the code that onActivityResult checks for.
                    startActivityForResult(it, 1);
                    break;
                case R.id.activity_set_user_head_img_ok:
                    if (imgBytes == null) {
                        Toast.makeText(SetUserHeadImgActivity.this, "请选择头像", Toast.LENGTH_SHORT).show();
                    } else {
                        connUploadPic();
                    }
                    break;
            }
        }
    };

    // 读取选中的图片并显示
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or any other request code, leaves imgBytes and the preview as they
        // were.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies the stream 4096 bytes at a time until read returns -1, so the whole file
                // ends up in memory. A 1 MB image takes 256 reads.
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                imgBytes = out.toByteArray();
                // If reading fails before imgBytes is assigned, the exception is only printed and
                // the previous selection stays in place.
                activity_set_user_head_img_img.setImageBitmap(XMTools.getPicFromBytes(imgBytes));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 上传图片, 成功后保存图片地址
    private void connUploadPic() {
        loading_rea.setVisibility(View.VISIBLE);
        // The part is sent under the form field file with the file name headimg, whatever the
        // picked file was called.
        RequestBody body = RequestBody.create(MediaType.parse("image/*"), imgBytes);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", "headimg", body);
        XMTools.getRetrofit(false, "UploadPic").create(XmRetrofitService.class)
                .subUpload_pic(WebDomain.upload_pic, part).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject json = new JSONObject(response.body().string().trim());
                    JSONObject data = json.optJSONObject("data");
                    // A reply with no data object means the upload was refused. The chain stops
                    // here and the server's msg is shown.
                    if (data == null) {//上传失败
                        loading_rea.setVisibility(View.GONE);
                        Toast.makeText(SetUserHeadImgActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
                    } else {
                        // The loading layer stays visible here, and connChangeUserInfo hides it
                        // when the second request ends.
                        connChangeUserInfo(data.optString("url"));
                    }
                } catch (Exception e) {
                    // A reply that cannot be parsed also ends the chain, so the layer is hidden
                    // here.
                    loading_rea.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loading_rea.setVisibility(View.GONE);
            }
        });
    }

    // 网络通信更改头像
    private void connChangeUserInfo(String headimg) {
        // The Token entry is used first. WxToken is read only when Token is stored as an empty
        // string.
        String token = XMTools.get(this, "Token");
        if (token.equals("")) {
            token = XMTools.get(this, "WxToken");
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", token);
        map.put("headimg", headimg);
        XMTools.getRetrofit(false, "UserInfo").create(XmRetrofitService.class)
                .subUserInfo(WebDomain.info, map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loading_rea.setVisibility(View.GONE);
                try {
                    JSONObject jobj = new JSONObject(response.body().string().trim());
                    Toast.makeText(SetUserHeadImgActivity.this, jobj.optString("msg"), Toast.LENGTH_SHORT).show();
                    // The screen closes whenever the reply parses, even if msg reports a failure.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loading_rea.setVisibility(View.GONE);
            }
        });
    }
}
