package com.ralvalor.sdk.accountkit;

/**
 * The current session's token, as the server issued it.
 */
public final class TokenInfos {
    private final String token;
    private final long expirationDate;

    TokenInfos(String token, long expirationDate) {
        this.token = token;
        this.expirationDate = expirationDate;
    }

    /**
     * @return the token, or null when no user has signed up or in.
     */
    public String getToken() {
        return token;
    }

    /**
     * @return when the token expires, in milliseconds since the epoch; 0 when there is none.
     */
    public long getExpirationDate() {
        return expirationDate;
    }
}
