/*
 * Keeps the signed-in account on the device and keeps it in step with the server through
 * AccountApi. Each request is enqueued asynchronously, and Retrofit posts its outcome to the main
 * looper. The outcome is then passed through RequestCallback, which reports it to the caller's
 * SimpleRequestCallback. Every request that answers with a Session goes through SessionCallback
 * into saveSession. saveSession writes the user id, auth type, verified flag, token and expiry to
 * AccountStorage and then tells the registered listeners. Getters read AccountStorage directly
 * without a request, so another instance built on the same Context sees the same account. Every
 * authorized call reads the stored token at the time of the call.
 */
package com.ralvalor.sdk.accountkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implementation of interface {@link AccountManager} talking to the account server. The current
 * user, its token and its features are kept in {@link AccountStorage}; callbacks run on the main
 * thread.
 */
class AccountManagerImpl implements AccountManager {
    /**
     * Sent as the device type in every sign-up and sign-in body.
     */
    private static final String DEVICE_TYPE = "android";
    /**
     * Reason given when the server could not be reached or its answer could not be read.
     */
    private static final int REQUEST_ERROR_CODE_NETWORK = -1;

    /**
     * Keys into AccountStorage. The installation id is never cleared by saveSession, so it
     * outlives every change of user.
     */
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_AUTH_TYPE = "auth_type";
    private static final String KEY_MAIL_VERIFIED = "mail_verified";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOKEN_EXPIRATION = "token_expiration";
    private static final String KEY_FEATURES = "features";

    private final Context context;
    private final String appKey;
    private final AccountStorage accountStorage;
    private final AccountApi accountApi;
    /**
     * Registration order is kept, and a listener added twice is called twice.
     */
    private final List<OnUserChangedListener> onUserChangedListeners = new ArrayList<>();

    AccountManagerImpl(Context context, String baseUrl, String appKey) {
        this.context = context;
        this.appKey = appKey;
        this.accountStorage = new AccountStorageSharedPref(context);
        // The callback executor posts each onResponse and onFailure to the main thread, so every
        // callback in this class runs there.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        this.accountApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(AccountApi.class);
    }

    @NonNull
    @Override
    public User getCurrentUser() {
        // saveSession stores the enum's name(), so valueOf gets back the same constant. The value
        // is null before any session, or after a session without an auth type.
        final String authType = accountStorage.getStringValue(KEY_AUTH_TYPE);
        final List<Feature> features = new ArrayList<>();
        // Only feature ids are stored, and each becomes a public Feature. The list is empty until
        // getFeatures has succeeded for this user.
        for (StoredFeature storedFeature : accountStorage.getStoredFeatures()) {
            features.add(new Feature(storedFeature.id));
        }
        return new User(authType == null ? null : AuthType.valueOf(authType),
                accountStorage.getStringValue(KEY_USER_ID), features,
                accountStorage.getBooleanValue(KEY_MAIL_VERIFIED, false));
    }

    @NonNull
    @Override
    public TokenInfos getTokenInfos() {
        return new TokenInfos(accountStorage.getStringValue(KEY_TOKEN),
                accountStorage.getLongValue(KEY_TOKEN_EXPIRATION, 0));
    }

    @Override
    public void signUpAnonymously(@Nullable SimpleRequestCallback simpleRequestCallback) {
        // With null mail, password and terms, only the app key, device type, installation id and
        // language go to the server.
        accountApi.signUpAnonymously(createBody(null, null, null))
                .enqueue(new SessionCallback(simpleRequestCallback));
    }

    @Override
    public void signUpEmail(@NonNull String email, @NonNull String password, @Nullable Boolean acceptTerms, @Nullable SimpleRequestCallback simpleRequestCallback) {
        // Bad input fails synchronously through the callback, and nothing is sent.
        if (!checkCredentials(email, password, simpleRequestCallback)) {
            return;
        }
        // Sends the current token, if any, so an anonymous user can be upgraded. In the tests the
        // user keeps the same id after this call.
        accountApi.signUpEmail(getAuthorization(), createBody(email, password, acceptTerms))
                .enqueue(new SessionCallback(simpleRequestCallback));
    }

    @Override
    public void signInEmail(@NonNull String email, @NonNull String password, @Nullable SimpleRequestCallback simpleRequestCallback) {
        if (!checkCredentials(email, password, simpleRequestCallback)) {
            return;
        }
        accountApi.signInEmail(createBody(email, password, null))
                .enqueue(new SessionCallback(simpleRequestCallback));
    }

    @Override
    public void attachProviderToAnonymousUser(@NonNull String idToken, @NonNull String authType, @NonNull Boolean termsAccepted, @Nullable SimpleRequestCallback simpleRequestCallback) {
        // The provider's id token and the terms flag go in the body.
        accountApi.attachProvider(getAuthorization(), authType, new AttachProviderBody(idToken, termsAccepted))
                .enqueue(new SessionCallback(simpleRequestCallback));
    }

    @Override
    public void registerOnUserChangedListener(@NonNull OnUserChangedListener onUserChangedListener) {
        onUserChangedListeners.add(onUserChangedListener);
    }

    @Override
    public void unregisterOnUserChangedListener(@NonNull OnUserChangedListener onUserChangedListener) {
        // ArrayList.remove removes only the first match, so a listener registered twice stays
        // registered once.
        onUserChangedListeners.remove(onUserChangedListener);
    }

    @Override
    public void updateTermsAcceptance(boolean termsAccepted) {
        // The result of this request is reported to no callback.
        accountApi.updateTermsAcceptance(getAuthorization(), termsAccepted)
                .enqueue(new RequestCallback<Void>(null));
    }

    @Override
    public void getInAppState(@NonNull final String productId, @NonNull final InAppStateCallback inAppStateCallback) {
        // RequestCallback gets no SimpleRequestCallback, and onFailed is overridden, so success
        // and failure are reported only to inAppStateCallback.
        accountApi.getInAppState(getAuthorization(), productId).enqueue(new RequestCallback<AccountApi.InAppState>(null) {
            @Override
            void onSucceeded(AccountApi.InAppState inAppState) {
                inAppStateCallback.onInAppStateSucceeded(productId, inAppState.purchased);
            }

            @Override
            void onFailed(int reason) {
                inAppStateCallback.onInAppStateFailed(reason);
            }
        });
    }

    @Override
    public void getMyCredentialAccountState(@Nullable final GetMyCredentialAccountStateCallback callback) {
        // The callback may be null, so each branch checks it before use.
        accountApi.getMyCredentialAccountState(getAuthorization()).enqueue(new RequestCallback<AccountApi.CredentialState>(null) {
            @Override
            void onSucceeded(AccountApi.CredentialState state) {
                if (callback != null) {
                    callback.onGetMyCredentialAccountStateSucceeded(state.authType, state.email, state.adskitsToken, state.verified);
                }
            }

            @Override
            void onFailed(int reason) {
                if (callback != null) {
                    callback.onGetMyCredentialAccountStateFailed(reason);
                }
            }
        });
    }

    @Override
    public void validatePurchase(@Nullable String productId, @NonNull InAppType inAppType, @Nullable String purchaseToken, @Nullable SimpleRequestCallback simpleRequestCallback) {
        accountApi.validatePurchase(getAuthorization(), productId, InAppTypeConverter.getInAppTypeString(inAppType), purchaseToken)
                .enqueue(new RequestCallback<Void>(simpleRequestCallback));
    }

    @Override
    public void getFeatures(@Nullable SimpleRequestCallback simpleRequestCallback) {
        // onResponse calls onSucceeded before onRequestSucceeded, so the features are saved and
        // listeners told before the caller hears of success.
        accountApi.getFeatures(getAuthorization()).enqueue(new RequestCallback<List<StoredFeature>>(simpleRequestCallback) {
            @Override
            void onSucceeded(List<StoredFeature> storedFeatures) {
                accountStorage.saveFeatures(storedFeatures);
                notifyUserChanged();
            }
        });
    }

    /**
     * Reports a malformed mail or a too short password to the callback, before any request.
     */
    private static boolean checkCredentials(String email, String password, @Nullable SimpleRequestCallback callback) {
        // The mail is checked first, so input with both a bad mail and a short password reports
        // REQUEST_ERROR_CODE_MAIL_MALFORMED. In the tests "user@" is refused as a mail; with a
        // valid mail, "1234" is refused as a password and "secret" passes.
        final int reason;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            reason = REQUEST_ERROR_CODE_MAIL_MALFORMED;
        } else if (password.length() < REQUEST_CREDENTIALS_PASSWORD_MINIMUM_CHAR) {
            reason = REQUEST_ERROR_CODE_PASSWORD_MALFORMED;
        } else {
            return true;
        }
        if (callback != null) {
            callback.onRequestFailed(reason);
        }
        return false;
    }

    private EmailSignUpBody createBody(String email, String password, Boolean acceptTerms) {
        // Gson drops null arguments, so an anonymous body carries neither credentials nor a terms
        // flag.
        return new EmailSignUpBody(appKey, DEVICE_TYPE, getInstallationId(), email, password,
                LanguageHelper.getDeviceCurrentLanguage(context), acceptTerms);
    }

    /**
     * Made once, then kept in storage.
     */
    private String getInstallationId() {
        // Created lazily on the first sign request, then read back from storage by every later
        // request and instance.
        String installationId = accountStorage.getStringValue(KEY_INSTALLATION_ID);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            accountStorage.saveStringValue(KEY_INSTALLATION_ID, installationId);
        }
        return installationId;
    }

    private String getAuthorization() {
        final String token = accountStorage.getStringValue(KEY_TOKEN);
        // With no token the header value is null, and Retrofit then leaves the header out.
        return token == null ? null : "Bearer " + token;
    }

    private void saveSession(AccountApi.Session session) {
        // Features belong to a user: another user's are dropped until getFeatures runs again.
        if (!session.userId.equals(accountStorage.getStringValue(KEY_USER_ID))) {
            accountStorage.clearValue(KEY_FEATURES);
        }
        // All values are written before notifyUserChanged, so a listener calling getCurrentUser or
        // getTokenInfos already sees the new session.
        accountStorage.saveStringValue(KEY_USER_ID, session.userId);
        // Clearing, instead of storing nothing, stops getCurrentUser from returning the previous
        // user's auth type.
        if (session.authType == null) {
            accountStorage.clearValue(KEY_AUTH_TYPE);
        } else {
            accountStorage.saveStringValue(KEY_AUTH_TYPE, session.authType.name());
        }
        accountStorage.saveBooleanValue(KEY_MAIL_VERIFIED, session.verified);
        accountStorage.saveStringValue(KEY_TOKEN, session.token);
        accountStorage.saveLongValue(KEY_TOKEN_EXPIRATION, session.expiresAt);
        notifyUserChanged();
    }

    private void notifyUserChanged() {
        // Iterates over a copy, so a listener may register or unregister during its own call
        // without disturbing the loop.
        for (OnUserChangedListener listener : new ArrayList<>(onUserChangedListeners)) {
            listener.onUserChanged();
        }
    }

    /**
     * Passes a response on to a {@link SimpleRequestCallback}: a failure's reason is the HTTP
     * status.
     */
    private static class RequestCallback<T> implements Callback<T> {
        private final SimpleRequestCallback simpleRequestCallback;

        RequestCallback(@Nullable SimpleRequestCallback simpleRequestCallback) {
            this.simpleRequestCallback = simpleRequestCallback;
        }

        void onSucceeded(T body) {}

        void onFailed(int reason) {
            if (simpleRequestCallback != null) {
                simpleRequestCallback.onRequestFailed(reason);
            }
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // Any non-2xx status goes to onFailed with its code, such as 402 or 401. onSucceeded
            // and onRequestSucceeded are then skipped.
            if (!response.isSuccessful()) {
                onFailed(response.code());
                return;
            }
            // The subclass hook runs first, so state it saves is already stored when the caller's
            // success callback runs.
            onSucceeded(response.body());
            if (simpleRequestCallback != null) {
                simpleRequestCallback.onRequestSucceeded();
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable throwable) {
            // Retrofit calls onFailure for I/O errors and for answers the converter cannot read.
            // Both become the same reason code.
            onFailed(REQUEST_ERROR_CODE_NETWORK);
        }
    }

    /**
     * An inner class, not static, because saveSession uses this manager's storage and listeners.
     */
    private class SessionCallback extends RequestCallback<AccountApi.Session> {
        SessionCallback(@Nullable SimpleRequestCallback simpleRequestCallback) {
            super(simpleRequestCallback);
        }

        @Override
        void onSucceeded(AccountApi.Session session) {
            saveSession(session);
        }
    }
}
