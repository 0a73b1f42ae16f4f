/*
 * Single Retrofit definition of every HTTP call the app makes, with service as the shared
 * implementation built once when the interface is first used. Each method returns a cold RxJava
 * Observable, so nothing is sent until someone subscribes. VK methods are paths relative to
 * VK_API_URL, app-server methods are absolute SERVER_URL paths, and calls given a full URL, such
 * as uploads and loadUrl, go wherever that URL points.
 */
package com.altatia.proxyclientforvk.network;

import android.text.TextUtils;

import com.altatia.proxyclientforvk.model.AdsConfig;
import com.altatia.proxyclientforvk.model.BlockedUser;
import com.altatia.proxyclientforvk.model.Chat;
import com.altatia.proxyclientforvk.model.CurrentVersionResponse;
import com.altatia.proxyclientforvk.model.Doc;
import com.altatia.proxyclientforvk.model.FileUploadResponse;
import com.altatia.proxyclientforvk.model.GetServerResponse;
import com.altatia.proxyclientforvk.model.GroupMemberResponse;
import com.altatia.proxyclientforvk.model.MessagesResponse;
import com.altatia.proxyclientforvk.model.OuterLinkResponse;
import com.altatia.proxyclientforvk.model.OwnAdResponseBody;
import com.altatia.proxyclientforvk.model.Person;
import com.altatia.proxyclientforvk.model.Profile;
import com.altatia.proxyclientforvk.model.QuestionsResponse;
import com.altatia.proxyclientforvk.model.RecommendedProxyResponse;
import com.altatia.proxyclientforvk.model.ResponseArrayWrapper;
import com.altatia.proxyclientforvk.model.ResponseWrapper;
import com.altatia.proxyclientforvk.model.Server;
import com.altatia.proxyclientforvk.model.VoiceMessage;
import com.altatia.proxyclientforvk.util.AuthInfo;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;
import rx.Observable;

/**
 * The VK API and the app's own server. Calls are written against the real hosts; BaseUrls sends
 * them to the hosts set in PreferenceHelper and puts the stored access token on every VK call.
 */
public interface WebService {
    /**
     * Retrofit's base and the prefix BaseUrls swaps for PreferenceHelper's API URL, so VK requests
     * are sent wherever getApiUrl points.
     */
    String VK_API_URL = "https://api.vk.com/method/";
    /**
     * Only a marker: the annotations below prepend it so BaseUrls can recognise app-server calls
     * and replace it with getServerUrl().
     */
    String SERVER_URL = "https://server.proxyclient.example/";
    /**
     * BaseUrls writes this as the "v" parameter of every VK call, overriding any "v" a method sets
     * itself.
     */
    String VK_API_VERSION = "5.62";
    /**
     * Interface fields are compile-time constants, which lets this id be concatenated into the
     * isMember annotation.
     */
    long COMMUNITY_ID = 147071985;

    /**
     * Gson turns JSON bodies into the model types, and the RxJava adapter wraps each call in an
     * Observable.
     */
    WebService service = new Retrofit.Builder()
            .baseUrl(VK_API_URL)
            .client(new OkHttpClient.Builder().addInterceptor(new BaseUrls()).build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
            .create(WebService.class);

    @GET("users.get?fields=photo_100,online,university,university_name,faculty_name")
    Observable<ResponseArrayWrapper<Profile>> loadUserProfile(@Query("user_ids") long id);

    @GET("messages.getChat")
    Observable<ResponseWrapper<Chat>> loadChatDetails(@Query("chat_id") String chatId);

    @GET("messages.getById")
    Observable<ResponseWrapper<MessagesResponse>> getMessage(@Query("message_ids") String id);

    /**
     * Form-encoded POST; Retrofit leaves out any field passed as null, which is how quick replies
     * drop attachment and voice messages drop message.
     */
    @FormUrlEncoded
    @POST("messages.send")
    Observable<ResponseWrapper<Integer>> sendMessage(@Field("peer_id") String peerId, @Field("message") String message,
                                                     @Field("random_id") String randomId, @Field("attachment") String attachment);

    @GET("docs.getById")
    Observable<ResponseArrayWrapper<Doc>> getDoc(@Query("docs") String id);

    @GET("groups.isMember?group_id=" + COMMUNITY_ID)
    Observable<GroupMemberResponse> isJoinedCommunity();

    @GET("utils.checkLink")
    Observable<ResponseWrapper<OuterLinkResponse>> getOuterLink(@Query("url") String url);

    @GET("account.registerDevice")
    Observable<ResponseBody> registerDevice(@Query("token") String pushToken, @Query("device_id") String deviceId);

    /**
     * Takes the token itself: logout clears the stored one before this call goes out.
     */
    @GET("account.unregisterDevice")
    Observable<ResponseBody> unregisterDevice(@Query("device_id") String deviceId, @Query("access_token") String token);

    @GET("docs.getUploadServer?type=audio_message")
    Observable<ResponseWrapper<GetServerResponse>> getUploadServer();

    /**
     * The upload URL comes from getUploadServer and matches neither prefix, so BaseUrls sends it
     * unchanged and without the token.
     */
    @Multipart
    @POST
    Observable<FileUploadResponse> uploadFile(@Url String uploadUrl, @Part MultipartBody.Part file);

    @GET("docs.save")
    Observable<ResponseArrayWrapper<VoiceMessage>> saveDoc(@Query("file") String file);

    @GET
    Observable<ResponseBody> loadUrl(@Url String url);

    /**
     * An absolute path overrides Retrofit's VK base, keeping the server prefix intact for BaseUrls
     * to match.
     */
    @GET(SERVER_URL + "recommended_proxy")
    Observable<RecommendedProxyResponse> loadRecommendedProxyNew();

    @GET(SERVER_URL + "servers")
    Observable<ArrayList<Server>> getServers();

    @GET(SERVER_URL + "own_ad")
    Observable<OwnAdResponseBody> getOwnAd();

    @GET(SERVER_URL + "ad_click")
    Observable<ResponseBody> triggerAdClick();

    @GET(SERVER_URL + "ads_config")
    Observable<AdsConfig> getAdsConfig();

    @GET(SERVER_URL + "track_visitor")
    Observable<ResponseBody> trackVisitor();

    @FormUrlEncoded
    @POST(SERVER_URL + "add_to_people")
    Observable<ResponseBody> addToPeople(@Field("id") String id, @Field("name") String name, @Field("photo") String photo);

    @GET(SERVER_URL + "people")
    Observable<ArrayList<Person>> getPeople();

    @GET(SERVER_URL + "current_version")
    Observable<CurrentVersionResponse> loadCurrentVersion();

    @GET(SERVER_URL + "blocked")
    Observable<BlockedUser> checkUserBlocked(@Query("id") long id);

    @GET(SERVER_URL + "questions")
    Observable<QuestionsResponse> getQuestions();

    /**
     * Moves each call from a real host to the one set in PreferenceHelper, read on every call.
     * VK calls also get the API version and, unless they carry their own, the stored token.
     */
    class BaseUrls implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // The whole URL string, query included, is matched by prefix, so a call counts as VK
            // or server only if it begins exactly with that constant.
            String url = chain.request().url().toString();
            HttpUrl.Builder builder;
            if (url.startsWith(SERVER_URL)) {
                // The tail after the prefix, such as "servers" or "blocked?id=7", is joined by
                // plain concatenation, so the stored base must end where SERVER_URL ends, slash
                // included; a result that does not parse makes HttpUrl.get throw.
                builder = HttpUrl.get(PreferenceHelper.getInstance().getServerUrl() + url.substring(SERVER_URL.length())).newBuilder();
            } else if (url.startsWith(VK_API_URL)) {
                HttpUrl apiUrl = HttpUrl.get(PreferenceHelper.getInstance().getApiUrl() + url.substring(VK_API_URL.length()));
                // setQueryParameter replaces an existing "v" rather than adding a second one.
                builder = apiUrl.newBuilder().setQueryParameter("v", VK_API_VERSION);
                String token = AuthInfo.getInstance().getToken();
                // Checked on the URL before any additions: a call that already carries
                // access_token, as unregisterDevice does, keeps it, and with no stored token
                // nothing is added.
                if (apiUrl.queryParameter("access_token") == null && !TextUtils.isEmpty(token)) {
                    builder.addQueryParameter("access_token", token);
                }
            } else {
                // Other hosts pass through untouched, so neither the version nor the token is
                // attached to them.
                return chain.proceed(chain.request());
            }
            // Only the URL changes; the method, headers and body of the original request are kept.
            return chain.proceed(chain.request().newBuilder().url(builder.build()).build());
        }
    }
}
