/*
 * Key-value persistence contract for account data: strings, longs and booleans stored by key, plus
 * a list of stored features saved and read back as a whole.
 */
package com.ralvalor.sdk.accountkit;

import java.util.List;

/**
 * Internal storage interface for account data.
 */
interface AccountStorage {
    void saveStringValue(String key, String value);

    void saveLongValue(String key, long value);

    void saveBooleanValue(String key, boolean value);

    String getStringValue(String key);

    long getLongValue(String key, long defaultValue);

    boolean getBooleanValue(String key, boolean defaultValue);

    void saveFeatures(List<StoredFeature> storedFeatureList);

    List<StoredFeature> getStoredFeatures();

    void clearValue(String key);
}
