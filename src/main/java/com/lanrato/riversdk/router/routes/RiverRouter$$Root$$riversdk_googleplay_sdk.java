/*
 * Registers the "googleplay" group name under this module, pointing it at the group class that
 * holds that group's three routes.
 */
package com.lanrato.riversdk.router.routes;

import com.lanrato.riversdk.router.template.IRouteGroup;
import com.lanrato.riversdk.router.template.IRouteRoot;

import java.util.Map;

public class RiverRouter$$Root$$riversdk_googleplay_sdk implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("googleplay", RiverRouter$$Group$$googleplay$$riversdk_googleplay_sdk.class);
  }
}
