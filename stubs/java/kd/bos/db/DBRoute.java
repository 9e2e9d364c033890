/*
 * Stand-in for the host platform's database route (kd.bos.db.DBRoute). The stand-in host has one
 * database, so a route only carries its key.
 */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
