package com.lanralix.neurosdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

/** The phone the tests run on, as Robolectric makes it. */
public class Phone {
    /** Adds Bluetooth LE to the phone's features, as a phone has it (NBLEClient checks them). */
    public static void withBle(Context context) {
        FeatureInfo le = new FeatureInfo();
        le.name = PackageManager.FEATURE_BLUETOOTH_LE;
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(le);
    }
}
