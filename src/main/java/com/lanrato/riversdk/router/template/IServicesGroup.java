/*
 * Adds a module's service route entries to the given map.
 */
package com.lanrato.riversdk.router.template;

import com.lanrato.riversdk.router.annotation.model.RouteMeta;

import java.util.Map;

public interface IServicesGroup {
    void loadInto(Map<String, RouteMeta> routes);
}
