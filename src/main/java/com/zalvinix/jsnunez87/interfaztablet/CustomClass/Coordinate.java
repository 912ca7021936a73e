/*
 * Holds a latitude/longitude pair and a static helper for the haversine distance between two
 * points.
 */
package com.zalvinix.jsnunez87.interfaztablet.CustomClass;

public class Coordinate
{
    public double lat;
    public double lon;

    public Coordinate(double lat,double lon)
    {
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Returns kilometres on a 6371 km sphere, rounded to whole metres; the argument order is lat1,
     * lat2, lon1, lon2. E.g. (0,0) to (0.001,0) gives 111.19 m, rounded to 111, so 0.111.
     */
    public static double distance(double lat1, double lat2, double lon1, double lon2)
    {
        double dLat = Math.toRadians(lat2-lat1);
        double dLon = Math.toRadians(lon2-lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double distance = Math.round(6371 * c * 1000);

        double dist = distance/1000;

        // Results above 50 km are clamped to exactly 50.
        double maxDistance = 50;

        if (dist > maxDistance){dist = maxDistance;}

        return dist;
    }


}
