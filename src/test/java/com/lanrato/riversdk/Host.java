/*
 * Resolves a route path in two steps, from the root table to a group class and then to a
 * RouteMeta, and builds handlers from it by reflection. installPlayStore makes a Robolectric bind
 * of the billing service intent reach PlayStore's binder.
 */
package com.lanrato.riversdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.PlayStore;
import com.lanrato.riversdk.router.annotation.model.RouteMeta;
import com.lanrato.riversdk.router.routes.RiverRouter$$Root$$riversdk_googleplay_sdk;
import com.lanrato.riversdk.router.template.IRouteGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the SDK core and the device for the tests and the example: reads the router tables as the core does, and
 * installs the Play Store stand-in as the device's billing service.
 */
public final class Host {

    public static RouteMeta route(String path) throws Exception {
        Map<String, Class<? extends IRouteGroup>> groups = new HashMap<>();
        new RiverRouter$$Root$$riversdk_googleplay_sdk().loadInto(groups);
        Map<String, RouteMeta> atlas = new HashMap<>();
        // The group name is the first path segment: "/googleplay/auth".split("/") gives ["",
        // "googleplay", "auth"], so index 1 is "googleplay". If the group is absent, groups.get
        // returns null and this line throws.
        groups.get(path.split("/")[1]).getConstructor().newInstance().loadInto(atlas);
        return atlas.get(path);
    }

    @SuppressWarnings("unchecked")
    public static <T> T handler(String path) throws Exception {
        // Each call builds a fresh instance through the public no-arg constructor, so handlers
        // share no state across calls.
        return (T) route(path).getDestination().getConstructor().newInstance();
    }

    public static void installPlayStore(Application app) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        // Without this ResolveInfo the package manager finds no service for the bind intent, and
        // PurchaseRouteTest then expects setup to fail with 10003.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), PlayStore.get().getBinder());
    }
}
