// Plain stand-in for the Google Mobile Ads SDK (ad services are not rebuilt): initialize reports
// at once that no ad adapters are set up.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus(Collections.emptyMap()));
    }
}
