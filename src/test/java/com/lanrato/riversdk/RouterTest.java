/*
 * Checks this module's generated router tables: each of the three paths resolves to its handler
 * class in group "googleplay", and the services table stays empty.
 */
package com.lanrato.riversdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayAuthHandler;
import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayPurchaseHandler;
import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayPurchaseHandlerV9;
import com.lanrato.riversdk.router.annotation.model.RouteMeta;
import com.lanrato.riversdk.router.routes.RiverRouter$$Serivces$$riversdk_googleplay_sdk;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class RouterTest {

    @Test
    public void tablesResolveEachPathToItsHandler() throws Exception {
        assertRoute("/googleplay/purchase", GooglePlayPurchaseHandler.class);
        assertRoute("/googleplay/purchasev9", GooglePlayPurchaseHandlerV9.class);
        assertRoute("/googleplay/auth", GooglePlayAuthHandler.class);
        Map<String, RouteMeta> services = new HashMap<>();
        new RiverRouter$$Serivces$$riversdk_googleplay_sdk().loadInto(services);
        // This module registers no services, so the services table must load nothing.
        assertTrue(services.isEmpty());
    }

    private static void assertRoute(String path, Class<?> handler) throws Exception {
        RouteMeta meta = Host.route(path);
        assertEquals(handler, meta.getDestination());
        // The stored path must be the full path, leading slash included, because Host looks the
        // atlas up by it.
        assertEquals(path, meta.getPath());
        assertEquals("googleplay", meta.getGroup());
        // Also proves that each handler can be built through its no-arg constructor, as
        // Host.handler does.
        assertEquals(handler, Host.handler(path).getClass());
    }
}
