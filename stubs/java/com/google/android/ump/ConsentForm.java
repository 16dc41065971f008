// Stand-in for Google UMP (not served here): holds the form-dismissed listener type (no form is shown).
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
