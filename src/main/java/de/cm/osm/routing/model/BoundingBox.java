package de.cm.osm.routing.model;

/**
 * A box of longitudes and latitudes in degrees.
 */
public class BoundingBox
{
  private double minLon;
  private double minLat;
  private double maxLon;
  private double maxLat;

  public BoundingBox(double minLon, double minLat, double maxLon, double maxLat)
  {
    this.minLon = minLon;
    this.minLat = minLat;
    this.maxLon = maxLon;
    this.maxLat = maxLat;
  }

  /**
   * The OSM XML bounds element, e.g. &lt;bounds minlat='52.4' minlon='13.3' maxlat='52.6' maxlon='13.5'/&gt;
   */
  public String toOsmXmlElement()
  {
    return "<bounds minlat='" + minLat + "' minlon='" + minLon + "' maxlat='" + maxLat + "' maxlon='" + maxLon + "'/>";
  }
}
