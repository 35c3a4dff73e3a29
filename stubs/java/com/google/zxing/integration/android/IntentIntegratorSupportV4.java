// Stand-in for the zxing IntentIntegratorSupportV4 helper (not in the served
// android-integration jar): starts the barcode scanner from a support-library fragment.
package com.google.zxing.integration.android;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * An {@link IntentIntegrator} for a support-library {@link Fragment}: the scanner is started
 * through the fragment, so its result comes back to the fragment's onActivityResult.
 * The fragment must be attached to its activity when this is made.
 */
public final class IntentIntegratorSupportV4 extends IntentIntegrator {

    private final Fragment fragment;

    public IntentIntegratorSupportV4(Fragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    protected void startActivityForResult(Intent intent, int code) {
        fragment.startActivityForResult(intent, code);
    }
}
