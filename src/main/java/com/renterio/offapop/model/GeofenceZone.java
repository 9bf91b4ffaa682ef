/*
 * Nullable boxed fields describing one named circular zone: two ids, centre coordinates and a
 * radius.
 */
package com.renterio.offapop.model;

public class GeofenceZone {
    public Integer zoneId;
    public Integer fenceId;
    public String zoneName;
    public Double latitude;
    public Double longitude;
    public Integer radius;
}
