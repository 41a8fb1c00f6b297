package de.cm.osm.routing.statics;

import static org.junit.Assert.assertEquals;

import de.cm.osm.routing.model.Node;

import org.junit.Test;

public class GeomConverterTest
{
  @Test
  public void readsBigEndianPointWithoutSrid()
  {
    // The service test reads little-endian points with an SRID from PostGIS.
    Node node = GeomConverter.wkbPoint2Node(GeomConverter.hexString2ByteArray("0000000001402ACCCCCCCCCCCD404A400000000000"));
    assertEquals(13.4, node.getLon(), 1e-12);
    assertEquals(52.5, node.getLat(), 1e-12);
  }
}
