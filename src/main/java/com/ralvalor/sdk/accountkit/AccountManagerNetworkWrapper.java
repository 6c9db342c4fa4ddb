/*
 * Wraps another AccountManager and passes every call straight through to it, except anonymous
 * sign-up, which it merges so that only one such request runs at a time. Callbacks handed to
 * signUpAnonymously while a request is in flight are collected in a list. Each collected callback
 * then gets the outcome of that single request. The in-flight flag and the callback list are plain
 * fields shared between signUpAnonymously and the callback it passes to the wrapped manager.
 */
package com.ralvalor.sdk.accountkit;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of interface {@link AccountManager}.
 */
public class AccountManagerNetworkWrapper implements AccountManager {
    /**
     * Manager that does the real work; the constructor rejects null, so every delegated call can
     * rely on it.
     */
    private final AccountManager accountManager;

    /**
     * True from the moment an anonymous sign-up is sent until its result arrives; while true, new
     * callers only join the waiting list.
     */
    private boolean signUpAnonymouslyRequesting;
    /**
     * Callers waiting on the current anonymous sign-up; emptied each time a success or failure is
     * delivered.
     */
    private List<SimpleRequestCallback> signUpAnonymouslyCallbacks;

    AccountManagerNetworkWrapper(AccountManager accountManager){
        Precondition.checkNotNull(accountManager);
        this.accountManager = accountManager;
        this.signUpAnonymouslyCallbacks = new ArrayList<>();
    }

    @Override
    public User getCurrentUser() {
        return accountManager.getCurrentUser();
    }

    @Override
    public TokenInfos getTokenInfos() {
        return accountManager.getTokenInfos();
    }

    @Override
    public void signUpAnonymously(SimpleRequestCallback simpleRequestCallback) {
        // The caller is queued before the in-flight check, so a caller arriving mid-request gets
        // that request's result and no second request is sent. A null callback is not queued.
        if (simpleRequestCallback != null) { signUpAnonymouslyCallbacks.add(simpleRequestCallback); }
        if (signUpAnonymouslyRequesting) { return; }
        // Set before the delegate call, so if the delegate answers synchronously its reset to
        // false runs after this line and the flag is not left stuck at true.
        signUpAnonymouslyRequesting = true;

        accountManager.signUpAnonymously(new SimpleRequestCallback() {
            @Override
            public void onRequestSucceeded() {
                // Cleared before callbacks run, so a callback that calls signUpAnonymously again
                // starts a new request instead of waiting on one that has already finished.
                signUpAnonymouslyRequesting = false;

                // Copying and then clearing means a re-entrant caller adds to the emptied field,
                // not the list being looped over; with A and B queued, if A calls again with C,
                // the field holds [C], a new request is sent, and B is still notified.
                final List<SimpleRequestCallback> list = new ArrayList<>(signUpAnonymouslyCallbacks);
                signUpAnonymouslyCallbacks.clear();
                for (SimpleRequestCallback callback : list) {
                    callback.onRequestSucceeded();
                }
            }

            @Override
            public void onRequestFailed(int errorCode) {
                signUpAnonymouslyRequesting = false;

                // Same hand-off as on success, with the one errorCode passed unchanged to every
                // waiting callback.
                final List<SimpleRequestCallback> list = new ArrayList<>(signUpAnonymouslyCallbacks);
                signUpAnonymouslyCallbacks.clear();
                for (SimpleRequestCallback callback : list) {
                    callback.onRequestFailed(errorCode);
                }
            }
        });
    }

    @Override
    public void signUpEmail(String mail, String password, Boolean acceptTerms, SimpleRequestCallback simpleRequestCallback) {
        // The remaining operations are delegated as is, callbacks included, with no merging of
        // duplicate requests.
        accountManager.signUpEmail(mail, password, acceptTerms, simpleRequestCallback);
    }

    @Override
    public void signInEmail(String mail, String password, SimpleRequestCallback simpleRequestCallback) {
        accountManager.signInEmail(mail, password, simpleRequestCallback);
    }

    @Override
    public void attachProviderToAnonymousUser(String token, String provider, Boolean acceptTerms, SimpleRequestCallback simpleRequestCallback) {
        accountManager.attachProviderToAnonymousUser(token, provider, acceptTerms, simpleRequestCallback);
    }

    @Override
    public void updateTermsAcceptance(boolean acceptTerms) {
        accountManager.updateTermsAcceptance(acceptTerms);
    }

    @Override
    public void getFeatures(SimpleRequestCallback simpleRequestCallback) {
        accountManager.getFeatures(simpleRequestCallback);
    }

    @Override
    public void validatePurchase(String productId, InAppType inAppType, String signature, SimpleRequestCallback simpleRequestCallback) {
        accountManager.validatePurchase(productId, inAppType, signature, simpleRequestCallback);
    }

    @Override
    public void getInAppState(String productId, InAppStateCallback inAppStateCallback) {
        accountManager.getInAppState(productId, inAppStateCallback);
    }

    @Override
    public void getMyCredentialAccountState(GetMyCredentialAccountStateCallback callback) {
        accountManager.getMyCredentialAccountState(callback);
    }

    @Override
    public void registerOnUserChangedListener(OnUserChangedListener onUserChangedListener) {
        accountManager.registerOnUserChangedListener(onUserChangedListener);
    }

    @Override
    public void unregisterOnUserChangedListener(OnUserChangedListener onUserChangedListener) {
        accountManager.unregisterOnUserChangedListener(onUserChangedListener);
    }
}
