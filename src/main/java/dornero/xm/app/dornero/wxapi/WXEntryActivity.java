/*
 * Completes the WeChat sign-in flow. The SDK hands the launch intent to onResp, which trades the
 * returned code for an access token and openid, then fetches the WeChat profile and stores its
 * fields through XMTools. A stored WXbd flag decides the last step: "load" logs in to the app
 * server with the token and unionid, and any other value ends as binding. Results go out as
 * broadcasts on the actions "colse" and "bd". onResp finishes the activity right after queuing the
 * first request, so the rest of the chain runs in callbacks that still use the activity as their
 * context.
 */
package dornero.xm.app.dornero.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dornero.xm.app.dornero.tools.MyParams;
import dornero.xm.app.dornero.tools.WebDomain;
import dornero.xm.app.dornero.tools.XMTools;
import dornero.xm.app.dornero.tools.XmRetrofitService;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * The SDK handle is created in onCreate with the app id from MyParams and only dispatches the
	 * launch intent.
	 */
	private IWXAPI api;
    private BaseResp resp = null;
    /**
     * A token-exchange URL template; getCodeRequest replaces its placeholders and writes the
     * result back into this field.
     */
    private String GetCodeRequest = "https://api.weixin.qq.com/sns/oauth2/access_token?" +
            "appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
    /**
     * A profile URL template; getUserInfo(String, String) fills it and writes the result back into
     * this field.
     */
    private String GetUserInfo = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";
    /**
     * Holds the WeChat access token, which the profile callback saves and passes to getWxload.
     */
    private String access_Token;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, MyParams.Wx_AppId,false);
		// The SDK reads the launching intent and calls onReq or onResp on this handler.
		api.handleIntent(getIntent(), this);
	}

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
	public void onReq(BaseReq baseReq) {
        // Requests coming from WeChat are not processed; the activity just closes.
        finish();
    }

	@Override
	public void onResp(BaseResp baseResp) {

 		// Only sign-in responses are acted on, and the cast to SendAuth.Resp below relies on this
 		// type check.
 		if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH)  {
            switch (baseResp.errCode) {

                // Denial, a communication error, user cancel and the default branch all end the
                // same way: broadcast quxiao on colse and wx_qx on bd, then finish.
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    sendColse("quxiao");
                    sendBinding("wx_qx");
                    finish();
                    break;

                case BaseResp.ErrCode.ERR_COMM:
                    sendColse("quxiao");
                    sendBinding("wx_qx");
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    sendColse("quxiao");
                    sendBinding("wx_qx");
                    finish();
                    break;

                case BaseResp.ErrCode.ERR_OK:

                    // The one-time code WeChat returned is URL-encoded into the exchange URL along
                    // with the app id and secret.
                    String codeRequest = getCodeRequest(((SendAuth.Resp) baseResp).code);
                    XmRetrofitService retrofitService = XMTools.getRetrofit(false, "WX").create(XmRetrofitService.class);
                    Call<ResponseBody> responseBodyCall = retrofitService.Wx_Get_Access(codeRequest);
                    responseBodyCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                String GetUserInfo;
                                // A null body throws here and lands in the catch, which reports
                                // quxiao and wx_qx.
                                String string = response.body().string().trim();
                                JSONObject jsonObject = new JSONObject(string);
                                // optString returns an empty string for a missing key, so a reply
                                // without these keys still goes on to the profile request.
                                String access_token = jsonObject.optString("access_token");
                                String openid = jsonObject.optString("openid");
                                // The two-argument getUserInfo builds the profile URL, and the
                                // one-argument overload sends it.
                                GetUserInfo = getUserInfo(access_token, openid);
                                getUserInfo(GetUserInfo);
                                // Set after the profile request is queued; that request's callback
                                // reads this field later, to save it and to log in.
                                access_Token = access_token;
                                response.body().close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                sendColse("quxiao");
                                sendBinding("wx_qx");
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            sendColse("quxiao");
                            sendBinding("wx_qx");
                        }
                    });
                    // Runs right after enqueue, before any reply arrives.
                    finish();
                    break;
                default:
                    sendColse("quxiao");
                    sendBinding("wx_qx");
                    finish();
                    break;

            }
        }


	}

    //拿到用户
    private void getUserInfo(final String url) {

        // Reuses Wx_Get_Access because it is a plain GET of the given URL.
        XmRetrofitService retrofitService = XMTools.getRetrofit(false, "WX_Mess").create(XmRetrofitService.class);
        Call<ResponseBody> responseBodyCall = retrofitService.Wx_Get_Access(url);
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String string = response.body().string().trim();
                    JSONObject jsonObject = new JSONObject(string);
                    String openid = jsonObject.optString("openid");
                    String nickname = jsonObject.optString("nickname");
                    String headimgurl = jsonObject.optString("headimgurl");
                    XMTools.save(WXEntryActivity.this, openid, "Openid");
                    XMTools.save(WXEntryActivity.this, nickname, "Nickname");
                    XMTools.save(WXEntryActivity.this, headimgurl, "Headimgurl");
                    XMTools.save(WXEntryActivity.this, access_Token, "access_token");
                    // The unionid is saved under lowercase "openid", while the WeChat openid goes
                    // under "Openid".
                    XMTools.save(WXEntryActivity.this, jsonObject.optString("unionid").trim(), "openid");
                    String s = XMTools.get(WXEntryActivity.this, "WXbd");

                    // "load" marks this sign-in as a login, so the token and unionid go to the app
                    // server. Any other value counts as binding and broadcasts guanbi and wx_bd.
                    if (s.equals("load")) {
                        getWxload(access_Token, jsonObject.optString("unionid").trim());
                    } else {
                        sendColse("guanbi");
                        sendBinding("wx_bd");
                    }
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    sendColse("quxiao");
                    sendBinding("wx_qx");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                sendColse("quxiao");
                sendBinding("wx_qx");
            }
        });

    }
   ///登录
    private void getWxload(String wx_access_token, String openid) {
        XmRetrofitService retrofitService = XMTools.getRetrofit(false, "WX_Mess").create(XmRetrofitService.class);
        // Sends the WeChat token and unionid to WebDomain.app_login.
        Call<ResponseBody> responseBodyCall = retrofitService.Wx_App_Login(WebDomain.app_login, wx_access_token, openid);

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String string = response.body().string().trim();
                    JSONObject jsonObject = new JSONObject(string);
                    // If data is absent, optJSONObject returns null and the next line throws,
                    // which the catch reports as quxiao.
                    JSONObject data = jsonObject.optJSONObject("data");
                    String token = data.optString("token").trim();
                    XMTools.save(WXEntryActivity.this, token, "WxToken");
                    XMTools.save(WXEntryActivity.this, "wx", "loadleixing");
                    // The server token, login type and login state are stored before loadcg is
                    // broadcast.
                    XMTools.save(WXEntryActivity.this, "登陆中", "loadState");
                    sendColse("loadcg");
                    response.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Login failures broadcast only on colse; no bd broadcast follows.
                    sendColse("quxiao");
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                sendColse("quxiao");
            }
        });

    }

    /**
     * Each value is URL-encoded before insertion, e.g. code "a/b" becomes "a%2Fb". replace is
     * case-sensitive, so the lowercase keys and authorization_code stay as they are and only the
     * uppercase placeholders change.
     */
    private String getCodeRequest(String code) {
       GetCodeRequest= GetCodeRequest.replace("APPID", urlEnodeUTF8(MyParams.Wx_AppId));
        GetCodeRequest = GetCodeRequest.replace("SECRET", urlEnodeUTF8(MyParams.App_Secret));
        GetCodeRequest = GetCodeRequest.replace("CODE", urlEnodeUTF8(code));
        return GetCodeRequest;
    }

    /**
     * Broadcasts flag under extra Fag on action "aaa"; sendMainMessage does the same on "sss".
     */
    private void sendMessage(String flag) {
        Intent intent = new Intent();
        intent.setAction("aaa");
        intent.putExtra("Fag", flag);
        sendBroadcast(intent);
    }
    private void sendMainMessage(String flag) {
        Intent intent = new Intent();
        intent.setAction("sss");
        intent.putExtra("Fag", flag);
        sendBroadcast(intent);
    }
    private void sendColse(String colse) {
        Intent intent = new Intent();
        intent.setAction("colse");
        intent.putExtra("Colse", colse);
        sendBroadcast(intent);
    }
    private void sendBinding(String bd) {
        Intent intent = new Intent();
        intent.setAction("bd");
        intent.putExtra("bd", bd);
        sendBroadcast(intent);
    }

    /**
     * Encodes str as UTF-8 form data, e.g. "a b&c" becomes "a+b%26c". If encoding throws, the
     * input is returned as it was.
     */
    private String urlEnodeUTF8(String str )  {
        String result = str;
        try {
            result = URLEncoder.encode(str,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fills ACCESS_TOKEN and OPENID with the encoded token and openid.
     */
    private String getUserInfo(String access_Token,String openid) {
        GetUserInfo = GetUserInfo.replace("ACCESS_TOKEN", urlEnodeUTF8(access_Token));
        GetUserInfo =GetUserInfo.replace("OPENID", urlEnodeUTF8(openid));
        return GetUserInfo;
    }
}
