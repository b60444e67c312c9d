// Stand-in for Google's User Messaging Platform (consent for an ad service; see README): consent
// allows ads and no form is required; privacy options are required only when a test sets
// privacyOptionsRequired.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UserMessagingPlatform {
    public static class FormError {}

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    public static boolean privacyOptionsRequired = false;

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                    OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
                Log.i("StandIn", "UMP consent information updated");
                // Succeeds at once, on the caller's thread; the real SDK answers later and can
                // fail.
                onSuccess.onConsentInfoUpdateSuccess();
            }

            @Override
            public boolean canRequestAds() {
                return true;
            }

            @Override
            public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
                return privacyOptionsRequired ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            }
        };
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        Log.i("StandIn", "UMP consent form not required");
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        Log.i("StandIn", "UMP privacy options form shown and dismissed");
        // Shows nothing, unlike the real SDK, which displays the form.
        listener.onConsentFormDismissed(null);
    }
}
