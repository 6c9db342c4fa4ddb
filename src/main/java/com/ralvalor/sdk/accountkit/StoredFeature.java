package com.ralvalor.sdk.accountkit;

import com.google.gson.annotations.SerializedName;

/**
 * A feature as the server sends it and {@link AccountStorageSharedPref} saves it.
 */
class StoredFeature {
    @SerializedName("id")
    String id;
}
