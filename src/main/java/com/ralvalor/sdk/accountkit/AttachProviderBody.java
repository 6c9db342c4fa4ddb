package com.ralvalor.sdk.accountkit;

import com.google.gson.annotations.SerializedName;

/**
 * Model for body when we call api to attach an account to an anonymous user.
 */
class AttachProviderBody {
    @SerializedName("token")
    private String token;

    /**
     * Boxed, so null is allowed; with Gson's default settings a null field is left out of the
     * JSON.
     */
    @SerializedName("accept_terms")
    private Boolean acceptTerms;

    AttachProviderBody(String token, Boolean acceptTerms) {
        this.token = token;
        this.acceptTerms = acceptTerms;
    }
}
