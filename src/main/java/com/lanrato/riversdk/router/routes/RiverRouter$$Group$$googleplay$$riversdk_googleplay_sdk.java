/*
 * Registers the routes of the "googleplay" group: three paths, each mapped to a handler class as a
 * CUSTOM_SERVICE entry. loadInto adds them to the shared route map keyed by path.
 */
package com.lanrato.riversdk.router.routes;

import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayAuthHandler;
import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayPurchaseHandler;
import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayPurchaseHandlerV9;
import com.lanrato.riversdk.router.annotation.model.RouteType;
import com.lanrato.riversdk.router.annotation.model.RouteMeta;
import com.lanrato.riversdk.router.template.IRouteGroup;

import java.util.Map;

public class RiverRouter$$Group$$googleplay$$riversdk_googleplay_sdk implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The path is both the map key and the path inside RouteMeta, and the group name matches the
    // group this class is registered under; the last argument is null for all three routes.
    atlas.put("/googleplay/purchase", RouteMeta.build(RouteType.CUSTOM_SERVICE, GooglePlayPurchaseHandler.class, "/googleplay/purchase", "googleplay", null));
    atlas.put("/googleplay/auth", RouteMeta.build(RouteType.CUSTOM_SERVICE, GooglePlayAuthHandler.class, "/googleplay/auth", "googleplay", null));
    atlas.put("/googleplay/purchasev9", RouteMeta.build(RouteType.CUSTOM_SERVICE, GooglePlayPurchaseHandlerV9.class, "/googleplay/purchasev9", "googleplay", null));
  }
}
