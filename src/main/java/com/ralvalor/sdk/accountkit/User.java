package com.ralvalor.sdk.accountkit;

import java.util.Collections;
import java.util.List;

/**
 * Account user with its authentication type, id and features.
 */
public final class User {
    /**
     * Fields never change after construction; authType and userInstanceId are not checked and may
     * be null.
     */
    private final AuthType authType;
    private final String userInstanceId;
    private final boolean mailVerified;
    private final List<Feature> features;

    /**
     * features must be non-null. It is wrapped read-only, not copied, so later changes to the
     * caller's list show through getFeatures().
     */
    User(AuthType authType, String userInstanceId, List<Feature> features, boolean mailVerified) {
        Precondition.checkNotNull(features);
        this.authType = authType;
        this.userInstanceId = userInstanceId;
        this.features = Collections.unmodifiableList(features);
        this.mailVerified = mailVerified;
    }

    /**
     * @return the authType associate to current user.
     */
    public AuthType getAuthType() {
        return authType;
    }

    /**
     * @return current user id.
     */
    public String getUserInstanceId() {
        return userInstanceId;
    }

    /**
     * @return list of {@link Feature}.
     */
    public List<Feature> getFeatures() {
        return features;
    }

    /**
     * @return true if the user email is verified.
     */
    public boolean isMailVerified() {
        return mailVerified;
    }
}
