/*
 * Receives the WeChat payment result. onCreate lets the SDK route the launch intent to onResp,
 * which shows a toast, broadcasts the outcome on action "pay" and finishes.
 */
package dornero.xm.app.dornero.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import dornero.xm.app.dornero.tools.MyParams;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

	private IWXAPI api;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	api = WXAPIFactory.createWXAPI(this, MyParams.Wx_AppId,false);
        api.handleIntent(getIntent(), this);
    }

	@Override
	public void onReq(BaseReq req) {
	}

    @Override
	public void onResp(BaseResp resp) {
		// Only payment responses are acted on.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
            // Success sends zhifu. A user cancel and every other error code both send quxiao, and
            // only the toast text tells them apart.
            if (resp.errCode==BaseResp.ErrCode.ERR_OK){
                Toast.makeText(this, "支付成功", Toast.LENGTH_LONG).show();
                sendPayMessage("zhifu");
                finish();
            } else if(resp.errCode==BaseResp.ErrCode.ERR_USER_CANCEL){
                Toast.makeText(this,"取消支付", Toast.LENGTH_LONG).show();
                sendPayMessage("quxiao");
                finish();
            } else{
            Toast.makeText(this,"支付失败", Toast.LENGTH_LONG).show();
             sendPayMessage("quxiao");
            finish();}
		}
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	/**
	 * Puts fag under the extra "pay" of a broadcast on action "pay".
	 */
	private void sendPayMessage(String fag){
        Intent intent = new Intent();
        intent.setAction("pay");
        intent.putExtra("pay", fag);
        sendBroadcast(intent);
    }

}
