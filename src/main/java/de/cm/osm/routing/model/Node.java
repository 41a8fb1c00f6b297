package de.cm.osm.routing.model;

/**
 * A point with longitude and latitude in degrees.
 */
public class Node
{
  private double lon;
  private double lat;
  private byte attribs;
  private int id;

  public Node(double lon, double lat)
  {
    this.lon = lon;
    this.lat = lat;
  }

  public double getLon()
  {
    return lon;
  }

  public double getLat()
  {
    return lat;
  }

  /**
   * Flags and way type id, the top byte of a ZeroOne int.
   */
  public void setAttribs(byte attribs)
  {
    this.attribs = attribs;
  }

  public void setId(int id)
  {
    this.id = id;
  }
}
