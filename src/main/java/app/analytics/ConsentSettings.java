/*
 * Holds the optional ad-storage and analytics-storage consent statuses for Firebase Analytics and
 * turns them into a consent map. The setters and getters only store and return the two fields, and
 * getConsentMap reads both fields at call time.
 */
package app.analytics;

import androidx.annotation.NonNull;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedHashMap;
import java.util.Map;

@kotlin.Deprecated(
        message = "Migrate to use the KTX API from the main module: https://firebase.google.com/docs/android/kotlin-migration."
)
public final class ConsentSettings {
    private
    @Nullable
    FirebaseAnalytics.ConsentStatus adStorage;
    private
    @Nullable
    FirebaseAnalytics.ConsentStatus analyticsStorage;

    @NonNull
    public final Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> getConsentMap() {
        // A LinkedHashMap keeps insertion order, so AD_STORAGE comes before ANALYTICS_STORAGE; a
        // null status is left out, both null gives an empty map, and each call builds a new map,
        // so editing it never changes the fields.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> result = new LinkedHashMap<>();

        FirebaseAnalytics.ConsentStatus local;
        if ((local = adStorage) != null) {
            result.put(FirebaseAnalytics.ConsentType.AD_STORAGE, local);
        }

        if ((local = analyticsStorage) != null) {
            result.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, local);
        }

        return result;
    }

    @Nullable
    public final FirebaseAnalytics.ConsentStatus getAdStorage() {
        return adStorage;
    }

    @Nullable
    public final FirebaseAnalytics.ConsentStatus getAnalyticsStorage() {
        return analyticsStorage;
    }

    public final void setAdStorage(
            @Nullable
            FirebaseAnalytics.ConsentStatus
                    consentStatus) {
        adStorage = consentStatus;
    }

    public final void setAnalyticsStorage(
            @Nullable
            FirebaseAnalytics.ConsentStatus
                    consentStatus) {
        analyticsStorage = consentStatus;
    }
}
