/*
 * Declares a Retrofit client for a REST server. Its calls cover login and logout, customer
 * registration and password reset, and adding, updating, removing and looking up vehicles. They
 * also cover control commands, detailed reports, payment verification, email verification and
 * device registration. Factory turns the interface into a live client and caches it, building a
 * new one only when the base URL from NetworkUtil changes. The caller runs the methods that return
 * Call with execute or enqueue, while the methods that return Observable hand back an RxJava
 * stream. Response JSON is parsed by Gson into the named model types.
 */
package com.talralin.iforces.rest;

import com.talralin.iforces.rest.model.APIResponse;
import com.talralin.iforces.rest.model.GCMRequest;
import com.talralin.iforces.rest.model.GCMResponse;
import com.talralin.iforces.rest.model.ServerVehicleResponse;
import com.talralin.iforces.rest.model.VehicleDetailsResponse;
import com.talralin.iforces.rest.model.detailedreport.DetailedResponse;
import com.google.gson.GsonBuilder;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Paths that start with "/" resolve against the host root and drop any path the base URL has,
 * while paths without it are appended to the base URL's path. With a base path of "api/",
 * "/customers/7/control" goes to "customers/7/control", but "customers/7/devices" goes to
 * "api/customers/7/devices".
 */
public interface APIService {
    /**
     * The base url for iForces API
     */
    public static final String API_URL = "http://203.0.113.10:3000/";
    /**
     * As interface fields, these string keys are implicitly public, static and final.
     */
    public static final String EMAIL = "email";
    public static final String TOKEN = "token";
    public static final String GCM_REG_ID = "gcm_reg_id";
    public static final String REGISTER = "register";
    public static final String FORGOT = "reset";


    /**
     * Authenticates a user with
     * the REST API.
     * @return Observable of the API response
     */
    @POST("authenticate")
    Observable<APIResponse> login();

    /**
     * Logs a user out from
     * the REST API.
     * @return Observable of the API response
     */
    @POST("logout/{customerId}/{GCM_RegistrationId}")
    Observable<APIResponse> logout(@Path("customerId") String customerId, @Path("GCM_RegistrationId") String GCM_RegistrationId);

    // send control commands to SERVER
    @FormUrlEncoded
    @POST("/customers/{customerId}/control")
    Call<APIResponse> sendControl(@Path("customerId") String customerId,
                                  @Field("vehicleId") String vehicleId,
                                  @Field("command") String controlCommand);

    // update vehicle details on SERVER
    @FormUrlEncoded
    @PUT("/customers/{customerId}/vehicles/{vehicleId}")
    Call<APIResponse> updateVehicle(@Path("customerId") String customerId,
                                    @Path("vehicleId") String vehicleId,
                                    @Field("numberPlate") String numberPlate,
                                    @Field("simcard") String simcard,
                                    @Field("simpass") String simpass,
                                    @Field("bleDeviceName") String bleDeviceName,
                                    @Field("bleMacAddress") String bleMacAddress,
                                    @Field("blePassword") String blePassword,
                                    @Field("bleMargin") Integer bleMargin,
                                    @Field("bleRSSI") Integer bleRSSI,
                                    @Field("bleProximity") Boolean bleProximity);

    // add vehicle to SERVER
    @FormUrlEncoded
    @POST("/customers/{customerId}/vehicles")
    Call<APIResponse> addVehicle(@Path("customerId") String customerId,
                                 @Field("serverVehicleId") String serverVehicleId,
                                 @Field("numberPlate") String numberPlate,
                                 @Field("simcard") String simcard,
                                 @Field("simpass") String simpass,
                                 @Field("bleDeviceName") String bleDeviceName,
                                 @Field("bleMacAddress") String bleMacAddress,
                                 @Field("blePassword") String blePassword,
                                 @Field("bleRSSI") Integer bleRSSI,
                                 @Field("bleProximity") Boolean bleProximity,
                                 @Field("bleMargin") Integer bleMargin);

    @FormUrlEncoded
    @POST("/customers/{customerId}/verifypayment")
    Call<APIResponse> verifyPayment(@Path("customerId") String customerId,
                                    @Field("paymentId") String paymentId,
                                    @Field("paymentClientJson") String paymentClientJson);

    // remove vehicle from SERVER
    @DELETE("customers/{customerId}/vehicles/{vehicleId}")
    Call<APIResponse> removeVehicle(@Path("customerId") String customerId,
                                    @Path("vehicleId") String vehicleId);

    // get vehicle details from SERVER
    @GET("/customers/{customerId}/vehicles/{vehicleId}")
    Call<VehicleDetailsResponse> getVehicleServerDetails(@Path("customerId") String customerId,
                                                         @Path("vehicleId") String vehicleId);

    // get detailed report from server
    @GET("/customers/{customerId}/vehicles/{vehicleId}/detailreport/{startTimeDate}")
    Call<DetailedResponse> getDetailedReport(@Path("customerId") String customerId,
                                             @Path("vehicleId") String vehicleId,
                                             @Path("startTimeDate") String startTimeDate);

    // create customer
    @FormUrlEncoded
    @POST("/")
    Call<APIResponse> registerCustomer(@Field("customerId") String customerId,
                                       @Field("customerPass") String customerPassword,
                                       @Field("type") String type);

    // for forgot password
    @FormUrlEncoded
    @POST("/")
    Call<APIResponse> forgotPassword(@Field("customerId") String customerId,
                                       @Field("type") String type);

    // verify from email
    @GET("/email-verification/{URL}")
    Call<APIResponse> getEmailVerification(@Path("URL") String verificationUrl);

    // register GCM
    @POST("customers/{customerId}/devices")
    Call<GCMResponse> registerDevice(@Path("customerId") String customerId,
                                      @Body GCMRequest requestBody);

    // list vehicles
    @GET("customers/{customerId}/vehicles")
    Observable<List<ServerVehicleResponse>> listVehicles(@Path("customerId") String customerId);

    // The API factory used to create retrofit service.
    class Factory {
        /**
         * One client shared by all callers, replaced whenever the base URL changes.
         */
        private static APIService apiService;
        /**
         * The base URL the cached client was built with; getInstance compares it with the current
         * setting on every call.
         */
        private static String apiUrl;

        /**
         * Returns the cached client unless none exists yet or NetworkUtil.getBaseUrl() no longer
         * equals the URL the client was built with. For example, once the setting moves from A to
         * B, the next call builds a client for B, while clients already handed out keep calling A.
         * If getBaseUrl() returns null, equals throws NullPointerException.
         */
        public static APIService getInstance() {
            // Rebuilt when the base URL setting changes (a test may start a new server).
            if(apiService == null || !NetworkUtil.getBaseUrl().equals(apiUrl)){
                apiUrl = NetworkUtil.getBaseUrl();
                new GsonBuilder()
                        .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
                        .create();

                // Retrofit needs the base URL to end in "/" and throws IllegalArgumentException
                // otherwise. GsonConverterFactory serializes the @Body GCMRequest and parses the
                // JSON responses.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(apiUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                // create returns a proxy that implements APIService, and each method call builds
                // its HTTP request from the annotations above.
                apiService = retrofit.create(APIService.class);
            }
            // Callers get this same instance until the base URL changes.
            return apiService;
        }
    }
}
