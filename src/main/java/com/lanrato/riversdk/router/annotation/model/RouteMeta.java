/*
 * Holds one route entry, which only the build factory can fill because the fields are private with
 * no setters. Host reads it to find the destination class for a path such as "/googleplay/auth" in
 * group "googleplay".
 */
package com.lanrato.riversdk.router.annotation.model;

import java.util.Map;

/**
 * One route table entry: a path in a group, served by a destination class.
 */
public class RouteMeta {
    private RouteType type;
    private Class<?> destination;
    private String path;
    private String group;

    public static RouteMeta build(RouteType type, Class<?> destination, String path, String group, Map<String, Integer> paramsType) {
        RouteMeta meta = new RouteMeta();
        meta.type = type;
        meta.destination = destination;
        meta.path = path;
        meta.group = group;
        return meta;
    }

    public RouteType getType() {
        return type;
    }

    public Class<?> getDestination() {
        return destination;
    }

    public String getPath() {
        return path;
    }

    public String getGroup() {
        return group;
    }
}
