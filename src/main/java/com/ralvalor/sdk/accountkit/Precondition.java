package com.ralvalor.sdk.accountkit;

/**
 * Argument checks shared by the account kit.
 */
final class Precondition {
    private Precondition() {}

    static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }
}
