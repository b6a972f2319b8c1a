/*
 * Maps each group name, such as "googleplay", to its IRouteGroup class.
 */
package com.lanrato.riversdk.router.template;

import java.util.Map;

public interface IRouteRoot {
    void loadInto(Map<String, Class<? extends IRouteGroup>> routes);
}
