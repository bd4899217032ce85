package dornero.xm.app.dornero.tools;

/**
 * 微信开放平台应用的 AppID 和 AppSecret (占位值, 换成自己申请的)
 */
public class MyParams {
    public static String Wx_AppId = "wx_app_id_placeholder";
    public static String App_Secret = "app_secret_placeholder";
}
