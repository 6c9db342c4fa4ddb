package com.ralvalor.sdk.accountkit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface AccountManager {
    /**
     * A password must have at least 5 characters.
     */
    public final static int REQUEST_CREDENTIALS_PASSWORD_MINIMUM_CHAR = 5;
    // Request error codes
    // - Request error code local
    public final static int REQUEST_ERROR_CODE_MAIL_MALFORMED = -400;
    /**
     * Like -400, local checks use negative codes, so they cannot clash with the positive HTTP
     * status codes returned by the API.
     */
    public final static int REQUEST_ERROR_CODE_PASSWORD_MALFORMED = -401;
    // - Request error code API
    public final static int REQUEST_ERROR_CODE_INVALID_MAIL_CREDENTIALS = 403;
    public final static int REQUEST_ERROR_CODE_REGISTER_USER_ALREADY_EXIST = 409;
    /**
     * Sign-in is refused with 401 when the account's email is not verified yet.
     */
    public final static int REQUEST_ERROR_CODE_LOGIN_REQUEST_USER_NOT_VERIFIED = 401;

    // called for error report
    interface Listener {
        void onErrorReport(String title, String message);
    }

    interface SimpleRequestCallback {
        void onRequestSucceeded();
        /**
         * The reason is a local or API error code.
         */
        void onRequestFailed(int reason);
    }

    @NonNull
    User getCurrentUser();

    @NonNull
    TokenInfos getTokenInfos();

    /**
     * Upgrade anonymous session to an account sign in using credential info.
     */
    void signUpEmail(@NonNull String email, @NonNull String password, @Nullable Boolean acceptTerms, @Nullable SimpleRequestCallback simpleRequestCallback);

    /**
     * Sign in using credential info.
     */
    void signInEmail(@NonNull String email, @NonNull String password, @Nullable SimpleRequestCallback simpleRequestCallback);

    /**
     * The terms flag is a boxed Boolean but must not be null.
     */
    void attachProviderToAnonymousUser(@NonNull final String idToken, @NonNull String authType, @NonNull Boolean termsAccepted, @Nullable SimpleRequestCallback simpleRequestCallback);

    /**
     * Anonymous signup request,
     */
    void signUpAnonymously(@Nullable final SimpleRequestCallback simpleRequestCallback);

    interface OnUserChangedListener {
        void onUserChanged();
    }

    void registerOnUserChangedListener(@NonNull OnUserChangedListener onUserChangedListener);

    /**
     * Pass the same instance that was registered.
     */
    void unregisterOnUserChangedListener(@NonNull OnUserChangedListener onUserChangedListener);

    void updateTermsAcceptance(boolean termsAccepted);

    interface InAppStateCallback {
        void onInAppStateSucceeded(@NonNull String productId, boolean purchased);
        void onInAppStateFailed(int reason);
    }

    /**
     * The result only arrives through the callback, so it is required here, unlike the other
     * requests.
     */
    void getInAppState(@NonNull final String productId, @NonNull InAppStateCallback inAppStateCallback);

    interface GetMyCredentialAccountStateCallback {
        /**
         * @param authType: Registered provider for credential account.
         * @param userId:   User email (ie login) for credential account.
         * @param verified: True if user email is verified.
         */
        void onGetMyCredentialAccountStateSucceeded(@NonNull AuthType authType, @Nullable String userId, @Nullable String adskits_token, boolean verified);
        void onGetMyCredentialAccountStateFailed(int reason);
    }

    /** We assume that the user is already logged with a credential account. */
    void getMyCredentialAccountState(@Nullable final GetMyCredentialAccountStateCallback getMyCredentialAccountStateCallback);

    /**
     * Only the purchase type is required. Product id and token may be null.
     */
    void validatePurchase(@Nullable final String productId, @NonNull final InAppType inAppType, @Nullable final String purchaseToken, @Nullable final SimpleRequestCallback simpleRequestCallback);

    /**
     * The callback only reports success or failure; no feature data is passed through it.
     */
    void getFeatures(@Nullable final SimpleRequestCallback simpleRequestCallback);
}
