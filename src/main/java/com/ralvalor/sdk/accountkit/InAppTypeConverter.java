package com.ralvalor.sdk.accountkit;

/**
 * Convert Enum InAppType to String format we need to use in web requests.
 * Also allow to get an InApp type from String received remotely.
 *
 * @see InAppType
 */
class InAppTypeConverter {

    /**
     * Convert InApptype to String format.
     *
     * @param inAppType type to convert
     * @return representation of type can be used on external request.
     */
    static String getInAppTypeString(InAppType inAppType) {
        // Strings here must match those in getInAppTypeFromString so a value round-trips; a new
        // InAppType constant needs a case in both. A null type throws NullPointerException.
        switch (inAppType) {
            case Product:
                return "product";
            case Subscription:
                return "subscription";
            default:
                throw new IllegalArgumentException("Unknown inAppType " + inAppType);
        }
    }

    /**
     * Convert a String to an InApptype.
     *
     * @param inAppType received inAppType as a String
     * @return Enum for {@link InAppType} representation.
     */
    static InAppType getInAppTypeFromString(String inAppType) {
        // Matching is exact and case-sensitive, so "Product" throws IllegalArgumentException. A
        // null string throws NullPointerException.
        switch (inAppType) {
            case "product":
                return InAppType.Product;
            case "subscription":
                return InAppType.Subscription;
            default:
                throw new IllegalArgumentException("Unknown inAppType " + inAppType);
        }
    }
}
