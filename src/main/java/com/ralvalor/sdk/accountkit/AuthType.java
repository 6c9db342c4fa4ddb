package com.ralvalor.sdk.accountkit;

import com.google.gson.annotations.SerializedName;

/**
 * How the current user is authenticated, as the server names it.
 */
public enum AuthType {
    @SerializedName("anonymous") Anonymous,
    @SerializedName("email") Email,
    @SerializedName("google") Google
}
