/*
 * Declares the Retrofit HTTP endpoints the app calls. A Retrofit instance from XMTools.getRetrofit
 * implements it through create(), and each method returns an unstarted Call that the caller
 * enqueues to get the raw ResponseBody. Each method takes its address through @Url, so the caller
 * supplies the full URL on every call. The other annotations only add query values, form fields or
 * multipart parts.
 */
package dornero.xm.app.dornero.tools;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface XmRetrofitService {

    @GET
     Call<ResponseBody> getBanner(@Url String url,@Query("type") int type);

    @GET
     Call<ResponseBody> getCate(@Url String url, @Query("pid") String pid);

    /**
     * A longer getCate overload that adds allow_publish, icon_size (the Java parameter size) and
     * from to the pid filter. Retrofit leaves a null String query argument out of the URL.
     */
    @GET
    Call<ResponseBody> getCate(@Url String url, @Query("pid") String pid, @Query("allow_publish") int allow_publish, @Query("icon_size") String size, @Query("from") String from);

    @GET
     Call<ResponseBody> getProvinceAndCity(@Url String url);


    /**
     * The getAllLsit overloads share page_now and page_size paging, passed as strings, and the
     * arity chosen decides which filters appear. This one sends province only; the next add city,
     * then type, and the longest adds district and extend_type.
     */
    @GET
    Call<ResponseBody> getAllLsit(@Url String url, @Query("page_now") String pageNow, @Query("page_size") String pageSize, @Query("province") String pro);

    @GET
    Call<ResponseBody> getAllLsit(@Url String url, @Query("page_now") String pageNow, @Query("page_size") String pageSize, @Query("province") String pro, @Query("city") String city);

    @GET
    Call<ResponseBody> getAllLsit(@Url String url, @Query("page_now") String pageNow, @Query("page_size") String pageSize, @Query("province") String pro, @Query("city") String city, @Query("type") String type);
    @GET
    Call<ResponseBody> getAllLsit(@Url String url, @Query("page_now") String pageNow, @Query("page_size") String pageSize, @Query("province") String pro, @Query("city") String city,@Query("district") String district, @Query("type") String type,@Query("extend_type") String extend_type);


    @GET
     Call<ResponseBody> getUserInfo(@Url String url, @Query("token") String token);

    /**
     * The variant with no arguments sends no paging or filters of its own, so url must already
     * carry any it needs.
     */
    @GET
     Call<ResponseBody> getAllLsit(@Url String url);

    /**
     * A form POST in which each map entry becomes one URL-encoded field of the body. The
     * registration, login, password, release, edit and binding calls below use the same shape.
     */
    @FormUrlEncoded
    @POST
     Call<ResponseBody> subUserInfo(@Url String url, @FieldMap Map<String, String> parms);

    @GET
    Call<ResponseBody> get_City_Id(@Url String url, @Query("city") String city, @Query("level") String level);

    @GET
    Call<ResponseBody> send_msg_code(@Url String url, @Query("mobile") long mobile);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> Xm_register_Acc(@Url String url, @FieldMap Map<String, String> parms);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> Xm_register_Phone(@Url String url, @FieldMap Map<String, String> parms);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> Reset_Password(@Url String url, @FieldMap Map<String, String> parms);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> Xm_Load(@Url String url, @FieldMap Map<String, String> parms);

    @GET
    Call<ResponseBody> My_Cate(@Url String url, @Query("pid") String pid, @Query("allow_publish") int allow_publish, @Query("icon_size") String iconSize);

    @GET
     Call<ResponseBody>getImg(@Url String url, @Query("id") int id,@Query("icon_size") String icon_size);

    /**
     * The second argument, named url1, is sent as the token query value, not as an address. Paging
     * is int here, not String.
     */
    @GET
    Call<ResponseBody> getMyRelease(@Url String url, @Query("token") String url1, @Query("page_now") int page_now, @Query("page_size") int page_size);

    @FormUrlEncoded
    @POST
    Call<ResponseBody>subRelease(@Url String url, @FieldMap Map<String, String> parms);

    /**
     * A multipart upload whose only body part is the prepared file part, which carries its own
     * headers.
     */
    @Multipart
    @POST
    Call<ResponseBody> subUpload_pic(@Url String url,  @Part MultipartBody.Part file);

    /**
     * Here parms go into the query string, not into the multipart body.
     */
    @Multipart
    @POST
    Call<ResponseBody> subUpload_pic(@Url String url, @QueryMap Map<String, String> parms, @Part MultipartBody.Part file);

    @GET
    Call<ResponseBody> Del(@Url String url,  @Query("token") String token, @Query("id") String id);

    @GET
    Call<ResponseBody> ViewS(@Url String url, @Query("token") String token, @Query("id") String id);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> Edit(@Url String url,  @FieldMap Map<String, String> parms);

    @GET
    Call<ResponseBody> App_Weixin(@Url String url, @Query("pay_log_id") String pay_log_id);

    /**
     * It takes nothing but a URL, so WXEntryActivity uses it for both the WeChat token-exchange
     * request and the userinfo request, building each full URL itself.
     */
    @GET
    Call<ResponseBody> Wx_Get_Access(@Url String url);


    /**
     * WXEntryActivity passes the unionid from the WeChat profile as the openid value.
     */
    @GET
    Call<ResponseBody> Wx_App_Login(@Url String url, @Query("access_token") String access_token,  @Query("openid") String openid);

    @GET
    Call<ResponseBody> Wx_Get_Message(@Url String url);

    @FormUrlEncoded
    @POST
     Call<ResponseBody> Update_password(@Url String url, @FieldMap Map<String, String> parms);

    @GET
    Call<ResponseBody> Get_Sys_Article(@Url String url, @Query("id") String id);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> Bind_username(@Url String url, @FieldMap Map<String, String> parms);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> Bind_mobile(@Url String url, @FieldMap Map<String, String> parms);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> Bind_wechat_app(@Url String url, @FieldMap Map<String, String> parms);

    @GET
    Call<ResponseBody> Tip(@Url String url);


}
