/*
 * Wraps the config JSON object and reads each setting on demand with the opt getters, so nothing
 * is parsed or checked up front. Apart from the strings, a missing int reads as 0 and a missing
 * boolean as false, so an absent key and a false value read the same.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import org.json.JSONObject;

/** The app config from the fulfillment server's JSON; a key missing from it reads as null. */
public class AppConfig {
    private final JSONObject json;

    public AppConfig(JSONObject json) {
        this.json = json;
    }

    public int getInclusiveIssueId() {
        // A numeric string such as "5" reads as 5; any other value that is not a number reads as
        // 0.
        return json.optInt("inclusiveIssueId");
    }

    public String getSubscriptionApiState() {
        return json.optString("subscriptionApiState", null);
    }

    public boolean isTestDevice() {
        return json.optBoolean("testDevice");
    }

    public boolean isSharingEnabled() {
        return json.optBoolean("sharingEnabled");
    }

    public String getLocalyticsKey() {
        return json.optString("localyticsKey", null);
    }

    public String getLocalyticsSenderId() {
        return json.optString("localyticsSenderId", null);
    }

    public boolean getLocalyticsPushEnabled() {
        return json.optBoolean("localyticsPushEnabled");
    }

    public String getOmnitureKey() {
        return json.optString("omnitureKey", null);
    }

    public String getOmnitureTrackingServer() {
        return json.optString("omnitureTrackingServer", null);
    }

    public boolean isOmnitureOfflineReportingEnabled() {
        return json.optBoolean("omnitureOfflineReportingEnabled");
    }

    public String getFlurryKey() {
        return json.optString("flurryKey", null);
    }

    public String getGoogleAnalyticsKey() {
        return json.optString("googleAnalyticsKey", null);
    }
}
