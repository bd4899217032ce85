/*
 * Holds the server root and the endpoint paths requests append to it; the root comes from the
 * dornero.url system property, or a local address on port 8089 when it is unset.
 */
package dornero.xm.app.dornero.tools;

/**
 * 服务器地址: url 为根地址 (以 "/" 结尾), 其余为各接口相对 url 的路径
 */
public class WebDomain {

    /**
     * Read once when the class loads, so the property must be set before first use; Retrofit
     * requires a base URL ending in a slash.
     */
    public static String url = System.getProperty("dornero.url", "http://localhost:8089/");

    /**
     * Each remaining field is a path relative to url, e.g. bind_username resolves to url followed
     * by bind_username.
     */
    public static String XMget_pic = "XMget_pic";
    public static String add = "add";
    public static String allList = "allList";
    public static String app_login = "app_login";
    public static String app_weixin = "app_weixin";
    public static String banner = "banner";
    public static String bind_mobile = "bind_mobile";
    public static String bind_username = "bind_username";
    public static String bind_wechat_app = "bind_wechat_app";
    public static String cate = "cate";
    public static String del = "del";
    public static String edit = "edit";
    public static String get_city_id = "get_city_id";
    public static String indexs = "indexs";
    public static String info = "info";
    public static String lists = "lists";
    public static String load = "load";
    public static String my_cate = "my_cate";
    public static String provinceAndCity = "provinceAndCity";
    public static String register_phone = "register_phone";
    public static String reset_password = "reset_password";
    public static String send_msg_code = "send_msg_code";
    public static String sys_article = "sys_article";
    public static String tip = "tip";
    public static String update_password = "update_password";
    public static String upload_pic = "upload_pic";
    public static String viewlist = "viewlist";
}
