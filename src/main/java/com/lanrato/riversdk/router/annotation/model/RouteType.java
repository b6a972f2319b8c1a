/*
 * The route kinds a RouteMeta can carry; CUSTOM_SERVICE is the only one.
 */
package com.lanrato.riversdk.router.annotation.model;

public enum RouteType {
    CUSTOM_SERVICE
}
