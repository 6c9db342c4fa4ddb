/*
 * Drives the public AccountManager from AccountKit against an AccountServer stub, which answers at
 * its base URL and records each request. The stub also lets a test verify a mail, mark a purchase
 * as paid or read the terms flag. Requests run asynchronously and their callbacks are posted to
 * the main looper. For this reason every check waits in await, which keeps idling that looper
 * until a condition holds. Each test starts a new server and manager in setUp and stops the server
 * in tearDown.
 */
package com.ralvalor.sdk.accountkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralvalor.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    private static final String MAIL = "user@example.com";
    /**
     * Six characters pass the password length check, while "1234" is refused.
     */
    private static final String PASSWORD = "secret";

    private AccountServer server;
    private Context context;
    private AccountManager accountManager;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer();
        context = RuntimeEnvironment.getApplication();
        // Built through AccountKit, so calls pass through the same wrapper that real callers get.
        accountManager = AccountKit.getAccountManager(context, server.getBaseUrl(), "app-key");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anonymousSignUpsAskedTogetherShareOneRequest() {
        final Result first = new Result();
        final Result second = new Result();
        accountManager.signUpAnonymously(first);
        // A null callback in the middle must be accepted. Only the two non-null callbacks are
        // awaited.
        accountManager.signUpAnonymously(null);
        accountManager.signUpAnonymously(second);
        await(() -> first.done && second.done);

        assertTrue(first.succeeded && second.succeeded);
        final List<String> requests = server.getRequests();
        assertEquals(1, requests.size());
        // The single request carries the app key, device type and an installation id. The null
        // mail was left out of the JSON.
        assertTrue(requests.get(0).contains("\"app_key\":\"app-key\",\"device_type\":\"android\",\"installation_id\":"));
        // The language comes from the device locale under Robolectric.
        assertTrue(requests.get(0).contains("\"lang\":\"EN\""));
        assertFalse(requests.get(0).contains("email"));
        final User user = accountManager.getCurrentUser();
        assertEquals(AuthType.Anonymous, user.getAuthType());
        assertNotNull(user.getUserInstanceId());
        assertNotNull(accountManager.getTokenInfos().getToken());
        // The expiry is in milliseconds and must lie in the future.
        assertTrue(accountManager.getTokenInfos().getExpirationDate() > System.currentTimeMillis());
    }

    @Test
    public void emailSignUpChecksCredentialsThenUpgradesTheAnonymousUser() {
        assertEquals(AccountManager.REQUEST_ERROR_CODE_MAIL_MALFORMED, call(r -> accountManager.signUpEmail("user@", PASSWORD, null, r)));
        assertEquals(AccountManager.REQUEST_ERROR_CODE_PASSWORD_MALFORMED, call(r -> accountManager.signUpEmail(MAIL, "1234", null, r)));
        // The two refusals above came from the local credential check, so no request was sent.
        assertTrue(server.getRequests().isEmpty());

        assertEquals(0, call(accountManager::signUpAnonymously));
        final String anonymousId = accountManager.getCurrentUser().getUserInstanceId();
        // The stored anonymous token upgrades the same user. The true terms flag reaches the
        // server for that user's id.
        assertEquals(0, call(r -> accountManager.signUpEmail(MAIL, PASSWORD, true, r)));
        final User user = accountManager.getCurrentUser();
        assertEquals(AuthType.Email, user.getAuthType());
        assertEquals(anonymousId, user.getUserInstanceId());
        assertFalse(user.isMailVerified());
        assertTrue(server.isTermsAccepted(anonymousId));

        // A second sign-up with the same mail is refused by the server with
        // REQUEST_ERROR_CODE_REGISTER_USER_ALREADY_EXIST.
        assertEquals(AccountManager.REQUEST_ERROR_CODE_REGISTER_USER_ALREADY_EXIST, call(r -> accountManager.signUpEmail(MAIL, PASSWORD, null, r)));
    }

    @Test
    public void emailSignInRefusesWrongCredentialsAndUnverifiedMail() {
        assertEquals(AccountManager.REQUEST_ERROR_CODE_MAIL_MALFORMED, call(r -> accountManager.signInEmail("mail", PASSWORD, r)));
        // An e-mail sign-up with no prior session sends no Authorization header and still
        // succeeds.
        assertEquals(0, call(r -> accountManager.signUpEmail(MAIL, PASSWORD, null, r)));
        final String userId = accountManager.getCurrentUser().getUserInstanceId();

        assertEquals(AccountManager.REQUEST_ERROR_CODE_INVALID_MAIL_CREDENTIALS, call(r -> accountManager.signInEmail(MAIL, "wrong-password", r)));
        // The right password still fails until the mail is verified on the server.
        assertEquals(AccountManager.REQUEST_ERROR_CODE_LOGIN_REQUEST_USER_NOT_VERIFIED, call(r -> accountManager.signInEmail(MAIL, PASSWORD, r)));
        server.verifyMail(MAIL);
        assertEquals(0, call(r -> accountManager.signInEmail(MAIL, PASSWORD, r)));

        // A new instance on the same Context answers from storage.
        final AccountManager another = AccountKit.getAccountManager(context, server.getBaseUrl(), "app-key");
        assertEquals(userId, another.getCurrentUser().getUserInstanceId());
        assertTrue(another.getCurrentUser().isMailVerified());
        assertEquals(accountManager.getTokenInfos().getToken(), another.getTokenInfos().getToken());
    }

    @Test
    public void attachProviderSendsTheTermsFlag() {
        assertEquals(0, call(accountManager::signUpAnonymously));
        final String userId = accountManager.getCurrentUser().getUserInstanceId();
        // The stub answers 400 to an empty id token. The failure reason is that HTTP status.
        assertEquals(400, call(r -> accountManager.attachProviderToAnonymousUser("", "google", true, r)));

        assertEquals(0, call(r -> accountManager.attachProviderToAnonymousUser("id-token", "google", true, r)));
        assertEquals(AuthType.Google, accountManager.getCurrentUser().getAuthType());
        assertEquals(userId, accountManager.getCurrentUser().getUserInstanceId());
        // The provider is attached to the existing anonymous user, whose id is unchanged.
        assertTrue(server.isTermsAccepted(userId));
    }

    @Test
    public void userChangedListenersAreToldUntilUnregistered() {
        final int[] changes = new int[1];
        final AccountManager.OnUserChangedListener listener = () -> changes[0]++;
        accountManager.registerOnUserChangedListener(listener);
        assertEquals(0, call(accountManager::signUpAnonymously));
        // One successful sign-up causes exactly one change notification.
        assertEquals(1, changes[0]);

        accountManager.unregisterOnUserChangedListener(listener);
        assertEquals(0, call(accountManager::signUpAnonymously));
        assertEquals(1, changes[0]);
    }

    @Test
    public void updateTermsAcceptanceReachesTheServer() {
        assertEquals(0, call(accountManager::signUpAnonymously));
        final String userId = accountManager.getCurrentUser().getUserInstanceId();
        accountManager.updateTermsAcceptance(true);
        // updateTermsAcceptance takes no callback, so the test waits on the server's state
        // instead.
        await(() -> server.isTermsAccepted(userId));
    }

    @Test
    public void purchaseIsRefusedUntilPaidThenShowsInInAppStateAndFeatures() {
        assertEquals(0, call(accountManager::signUpAnonymously));
        assertFalse(inAppState("pro"));
        // Validation is refused with 402 until the stub marks the token as paid.
        assertEquals(402, call(r -> accountManager.validatePurchase("pro", InAppType.Subscription, "purchase-token", r)));

        server.markPaid("purchase-token");
        assertEquals(0, call(r -> accountManager.validatePurchase("pro", InAppType.Subscription, "purchase-token", r)));
        // Requests so far: 0 sign-up, 1 in-app state, 2 unpaid validation, 3 paid validation.
        // Index 3 is the paid validation, whose query carries the converted type.
        assertTrue(server.getRequests().get(3).contains("type=subscription"));
        assertTrue(inAppState("pro"));
        assertFalse(inAppState("other"));

        // Features are empty until getFeatures has been called, even after a paid purchase.
        assertTrue(accountManager.getCurrentUser().getFeatures().isEmpty());
        assertEquals(0, call(accountManager::getFeatures));
        // A new manager reads features from storage alone, which shows that getFeatures saved
        // them.
        final List<Feature> features = AccountKit.getAccountManager(context, server.getBaseUrl(), "app-key")
                .getCurrentUser().getFeatures();
        assertEquals(1, features.size());
        assertEquals("pro", features.get(0).getId());
    }

    @Test
    public void credentialAccountStateGivesTheSignedInAccount() {
        assertEquals(0, call(r -> accountManager.signUpEmail(MAIL, PASSWORD, null, r)));
        // Slots 0 to 3 take the four success arguments in order. On failure slot 0 takes the
        // reason instead, so await ends either way and the AuthType assertion then fails.
        final Object[] state = new Object[4];
        accountManager.getMyCredentialAccountState(new AccountManager.GetMyCredentialAccountStateCallback() {
            @Override
            public void onGetMyCredentialAccountStateSucceeded(AuthType authType, String userId, String adskitsToken, boolean verified) {
                state[0] = authType;
                state[1] = userId;
                state[2] = adskitsToken;
                state[3] = verified;
            }

            @Override
            public void onGetMyCredentialAccountStateFailed(int reason) {
                state[0] = reason;
            }
        });
        await(() -> state[0] != null);
        assertEquals(AuthType.Email, state[0]);
        assertEquals(MAIL, state[1]);
        // The stub returns the session token as the third argument.
        assertEquals(accountManager.getTokenInfos().getToken(), state[2]);
        assertEquals(false, state[3]);
    }

    @Test
    public void requestsWithoutAUserFail() {
        assertNull(accountManager.getCurrentUser().getAuthType());
        assertNull(accountManager.getTokenInfos().getToken());
        // With no token the Authorization header is absent, and the stub answers 401.
        assertEquals(401, call(accountManager::getFeatures));
    }

    private boolean inAppState(String productId) {
        // null means no answer yet, so await can tell a pending answer from false.
        final Boolean[] purchased = new Boolean[1];
        accountManager.getInAppState(productId, new AccountManager.InAppStateCallback() {
            @Override
            public void onInAppStateSucceeded(String id, boolean isPurchased) {
                assertEquals(productId, id);
                purchased[0] = isPurchased;
            }

            @Override
            public void onInAppStateFailed(int reason) {
                // Thrown on the main looper during await's idle, so the test fails there.
                throw new AssertionError("in-app state failed: " + reason);
            }
        });
        await(() -> purchased[0] != null);
        return purchased[0];
    }

    /**
     * Runs a request and gives its failure reason, or 0 when it succeeded.
     */
    private static int call(java.util.function.Consumer<AccountManager.SimpleRequestCallback> request) {
        final Result result = new Result();
        request.accept(result);
        await(() -> result.done);
        // Success is reported as 0, so a failure reason of 0 would read as success here.
        return result.succeeded ? 0 : result.reason;
    }

    /**
     * Runs the main looper, where the callbacks arrive, until the condition holds.
     */
    private static void await(BooleanSupplier condition) {
        // A 10 second deadline turns a lost callback into a test failure instead of a hang.
        final long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling delivers callbacks already posted. Yielding gives the network threads time to
            // finish requests.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    private static final class Result implements AccountManager.SimpleRequestCallback {
        boolean done;
        boolean succeeded;
        int reason;

        @Override
        public void onRequestSucceeded() {
            // Checks that success callbacks arrive on the main looper, which is where Retrofit's
            // callback executor posts them.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            done = succeeded = true;
        }

        @Override
        public void onRequestFailed(int reason) {
            done = true;
            this.reason = reason;
        }
    }
}
