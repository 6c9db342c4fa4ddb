/*
 * Retrofit declaration of the account server's routes, with Gson mapping JSON to the nested
 * Session, InAppState and CredentialState types by their serialized names. Sign-up, sign-in and
 * provider attachment all answer with a Session, which AccountManagerImpl stores. The remaining
 * routes read or change state of the user that the Authorization header names.
 */
package com.ralvalor.sdk.accountkit;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The account server's HTTP interface. Authorization is "Bearer " and the current token, left out
 * when there is none.
 */
interface AccountApi {
    /**
     * Anonymous sign-up reuses EmailSignUpBody with a null mail and password. Gson omits null
     * fields by default, so neither key appears in the JSON.
     */
    @POST("users/anonymous")
    Call<Session> signUpAnonymously(@Body EmailSignUpBody body);

    @POST("users/email")
    Call<Session> signUpEmail(@Header("Authorization") String authorization, @Body EmailSignUpBody body);

    /**
     * Sign-in sends no Authorization, because it starts a session rather than acting on the
     * current one.
     */
    @POST("sessions/email")
    Call<Session> signInEmail(@Body EmailSignUpBody body);

    /**
     * The provider string becomes a path segment, so "google" posts to users/me/providers/google.
     */
    @POST("users/me/providers/{provider}")
    Call<Session> attachProvider(@Header("Authorization") String authorization, @Path("provider") String provider, @Body AttachProviderBody body);

    @PUT("users/me/terms")
    Call<Void> updateTermsAcceptance(@Header("Authorization") String authorization, @Query("accepted") boolean accepted);

    @GET("inapps/{product_id}")
    Call<InAppState> getInAppState(@Header("Authorization") String authorization, @Path("product_id") String productId);

    @GET("users/me/credential")
    Call<CredentialState> getMyCredentialAccountState(@Header("Authorization") String authorization);

    /**
     * All three values travel as query parameters, not a body. The type is the string
     * InAppTypeConverter gives, such as "subscription". Retrofit drops a query parameter whose
     * value is null.
     */
    @POST("purchases")
    Call<Void> validatePurchase(@Header("Authorization") String authorization, @Query("product_id") String productId, @Query("type") String inAppType, @Query("token") String purchaseToken);

    @GET("users/me/features")
    Call<List<StoredFeature>> getFeatures(@Header("Authorization") String authorization);

    /**
     * The signed-in user and its token.
     */
    class Session {
        @SerializedName("user_id")
        String userId;

        /**
         * saveSession clears the stored auth type when this field comes back null.
         */
        @SerializedName("auth_type")
        AuthType authType;

        @SerializedName("verified")
        boolean verified;

        @SerializedName("token")
        String token;

        /**
         * Compared against System.currentTimeMillis in the tests, so it is read as milliseconds
         * since the epoch.
         */
        @SerializedName("expires_at")
        long expiresAt;
    }

    class InAppState {
        @SerializedName("purchased")
        boolean purchased;
    }

    class CredentialState {
        @SerializedName("auth_type")
        AuthType authType;

        @SerializedName("email")
        String email;

        /**
         * AccountManagerImpl passes this to its callback as the third argument.
         */
        @SerializedName("adskits_token")
        String adskitsToken;

        @SerializedName("verified")
        boolean verified;
    }
}
