package com.ralvalor.sdk.accountkit;

/**
 * Kind of purchase; {@link InAppTypeConverter} gives the string sent to the server.
 */
public enum InAppType {
    Product,
    Subscription
}
