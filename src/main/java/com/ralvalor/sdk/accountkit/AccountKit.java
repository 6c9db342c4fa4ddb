package com.ralvalor.sdk.accountkit;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Entry point of the account kit.
 */
public final class AccountKit {
    private AccountKit() {}

    /**
     * @param baseUrl the account server's base URL, ending with "/".
     * @param appKey  the key the server knows this app by.
     * @return an {@link AccountManager} whose callbacks run on the main thread.
     */
    @NonNull
    public static AccountManager getAccountManager(@NonNull Context context, @NonNull String baseUrl, @NonNull String appKey) {
        return new AccountManagerNetworkWrapper(new AccountManagerImpl(context, baseUrl, appKey));
    }
}
