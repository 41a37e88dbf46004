// Plain stand-in for the AppMetrica analytics SDK (analytics services are not rebuilt): it accepts
// the calls BaseActivity makes and sends nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {
    private YandexMetrica() {}

    public static void activate(Context context, YandexMetricaConfig config) {}

    public static void enableActivityAutoTracking(Application application) {}
}
