/*
 * Persists account data in a private SharedPreferences file, writing each value through an editor
 * and committing with apply. Features are each turned into JSON with Gson and kept together as a
 * string set under the "features" key, then parsed back into objects on read. Keys are checked
 * non-null before every single-value access.
 */
package com.ralvalor.sdk.accountkit;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of interface {@link AccountStorage} for Android.
 * Use SharedPreferences to save store data locally.
 */
class AccountStorageSharedPref implements AccountStorage {
    private final SharedPreferences sharedPreferences;
    private final Gson gson;

    AccountStorageSharedPref(Context context) {
        // Every instance opens the same named file, so all of them read and write the same data.
        this.sharedPreferences = context.getSharedPreferences("account-kit_storage", Context.MODE_PRIVATE);
        gson = new Gson();
    }

    @Override
    public void saveStringValue(String key, String value) {
        Precondition.checkNotNull(key);
        // Null values are rejected; removing a key goes through clearValue instead.
        Precondition.checkNotNull(value);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory map at once, so a following getStringValue sees the value,
        // while the disk write happens later.
        editor.apply();
    }

    @Override
    public void saveLongValue(String key, long value) {
        Precondition.checkNotNull(key);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    @Override
    public void saveBooleanValue(String key, boolean value) {
        Precondition.checkNotNull(key);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public String getStringValue(String key) {
        Precondition.checkNotNull(key);
        // Returns null when the key is absent; unlike the long and boolean getters, there is no
        // caller-supplied default.
        return sharedPreferences.getString(key, null);
    }

    @Override
    public long getLongValue(String key, long defaultValue) {
        Precondition.checkNotNull(key);
        return sharedPreferences.getLong(key, defaultValue);
    }

    @Override
    public boolean getBooleanValue(String key, boolean defaultValue) {
        Precondition.checkNotNull(key);
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    @Override
    public void saveFeatures(List<StoredFeature> storedFeatureList) {
        // Held as a set, so features with identical JSON collapse into one and order is lost; each
        // save replaces the whole previous set.
        final HashSet<String> featureStringList = new HashSet<>();
        for (StoredFeature storedFeature : storedFeatureList) {
            final String feature = gson.toJson(storedFeature);
            featureStringList.add(feature);
        }
        sharedPreferences.edit().putStringSet("features", featureStringList).apply();
    }

    @Override
    public List<StoredFeature> getStoredFeatures() {
        // A missing key yields an empty set and so an empty list.
        final Set<String> featureStringList = sharedPreferences.getStringSet("features", new HashSet<String>());
        final List<StoredFeature> storedFeatureList = new ArrayList<>();
        for (String featurString : featureStringList) {
            StoredFeature feature = gson.fromJson(featurString, StoredFeature.class);
            // Entries that parse to null are skipped rather than added.
            if (feature != null) {
                storedFeatureList.add(feature);
            }
        }
        return storedFeatureList;
    }

    @Override
    public void clearValue(String key) {
        Precondition.checkNotNull(key);
        // Removes the key whatever type it was stored as, including the "features" set.
        sharedPreferences.edit().remove(key).apply();
    }
}
