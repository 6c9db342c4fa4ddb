package com.ralvalor.sdk.accountkit;

/**
 * A feature the current user has unlocked.
 */
public final class Feature {
    private final String id;

    Feature(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
