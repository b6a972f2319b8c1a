/*
 * Provides the services group for this module; loadInto adds nothing, so the map passed in stays
 * unchanged.
 */
package com.lanrato.riversdk.router.routes;

import com.lanrato.riversdk.router.annotation.model.RouteMeta;
import com.lanrato.riversdk.router.template.IServicesGroup;

import java.util.Map;

public class RiverRouter$$Serivces$$riversdk_googleplay_sdk implements IServicesGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> routes) {
  }
}
