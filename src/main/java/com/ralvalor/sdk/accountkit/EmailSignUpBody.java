/*
 * Request body for creating an email account, serialized by Gson with each field written under the
 * snake_case name in its SerializedName annotation. The constructor copies all seven values as
 * given, with no checks, and acceptTerms is a boxed Boolean, so it may be null.
 */
package com.ralvalor.sdk.accountkit;

import com.google.gson.annotations.SerializedName;

/**
 * Model for body when we call api to create a new account.
 */
class EmailSignUpBody {
    @SerializedName("app_key")
    private String appKey;

    @SerializedName("device_type")
    private String deviceType;

    @SerializedName("installation_id")
    private String installationId;

    @SerializedName("email")
    private String mail;

    @SerializedName("password")
    private String password;

    @SerializedName("lang")
    private String language;

    @SerializedName("accept_terms")
    private Boolean acceptTerms;

    EmailSignUpBody(String appKey, String deviceType, String installationId, String mail, String password, String language, Boolean acceptTerms) {
        this.appKey = appKey;
        this.deviceType = deviceType;
        this.installationId = installationId;
        this.mail = mail;
        this.password = password;
        this.language = language;
        this.acceptTerms = acceptTerms;
    }
}
