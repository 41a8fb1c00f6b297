package de.cm.osm.routing.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeMemoryCursor;
import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.sp.strategies.BoundingBoxStrategy;
import de.cm.osm.routing.sp.strategies.NoStrategy;
import de.cm.osm.routing.statics.Bits;
import de.cm.osm.routing.statics.ZeroOne;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class RoutingTest
{
  /**
   * A graph file with an all-zero header: vertex v lies at lat[v], lon[v]; each row is a record
   * {wayId, source, target, km, kmh, wayType, ruleBits}, the rows of one source kept in order.
   */
  private static byte[] graph(double[] lat, double[] lon, int[]... rows)
  {
    List<int[]> sorted = new ArrayList<int[]>(Arrays.asList(rows));
    sorted.sort(Comparator.comparingInt(r -> r[1]));
    byte[] data = new byte[64 + 22 * rows.length];
    for (int i = 0; i < rows.length; i++)
    {
      int[] r = sorted.get(i);
      int o = 64 + 22 * i;
      int targetWayIdx = -1;
      for (int j = rows.length - 1; j >= 0; j--)
        if (sorted.get(j)[1] == r[2])
          targetWayIdx = j;
      Bits.putInt(data, o, r[0]);
      Bits.putInt(data, o + 4, r[1]);
      Bits.putInt(data, o + 8, targetWayIdx);
      Bits.putFloat(data, o + 12, r[3]);
      data[o + 16] = (byte) r[4];
      Bits.putInt(data, o + 17, ZeroOne.create((float) lat[r[1]], (float) lon[r[1]], r[5]));
      data[o + 21] = (byte) r[6];
    }
    return data;
  }

  private static RoutingResult route(byte[] graph, Strategy strategy, int source, int target) throws Exception
  {
    NativeCursor cursor = new NativeMemoryCursor();
    cursor.open(NativeWayRecord.class, graph, false, 64);
    strategy.init(null);
    return new Routing(cursor, strategy).findRoute(source, target, true, null);
  }

  private static List<Integer> wayIds(RoutingResult result)
  {
    List<Integer> ids = new ArrayList<Integer>();
    for (NativeWayRecord way : result.getPath())
      ids.add(way.wayId);
    return ids;
  }

  @Test
  public void pathNamesTheWayFollowedFromTheSourceAfterOneThatIsNot() throws Exception
  {
    // Way 10 from 1 has speed 0 and is not followed.
    byte[] g = graph(new double[] { 0, 52.5, 52.5, 52.5 }, new double[] { 0, 13.4, 13.41, 13.42 },
        new int[] { 10, 1, 2, 1, 0, 1, 0 }, new int[] { 11, 1, 3, 1, 50, 1, 0 },
        new int[] { 10, 2, 1, 1, 50, 1, 0 }, new int[] { 11, 3, 1, 1, 50, 1, 0 });
    assertEquals(Arrays.asList(11), wayIds(route(g, new NoStrategy(), 1, 3)));
  }

  @Test
  public void forbiddenTurnIsNotTakenUnderTheRulesOfTheCheapestWayIn() throws Exception
  {
    // 3 is queued over way 1 first, then reached cheaper over 1-2-3; way 3 forbids the turn into
    // the first record leaving 3 (way 4 to 4), so the route goes round over 5.
    byte[] g = graph(new double[] { 0, 52.5, 52.5, 52.5, 52.5, 52.5 }, new double[] { 0, 13.4, 13.41, 13.42, 13.43, 13.44 },
        new int[] { 1, 1, 3, 10, 50, 1, 0 }, new int[] { 2, 1, 2, 1, 50, 1, 0 },
        new int[] { 3, 2, 3, 1, 50, 1, 1 }, new int[] { 4, 3, 4, 1, 50, 1, 0 },
        new int[] { 5, 3, 5, 1, 50, 1, 0 }, new int[] { 6, 5, 4, 1, 50, 1, 0 },
        new int[] { 7, 4, 1, 1, 50, 1, 0 });
    assertEquals(Arrays.asList(2, 3, 5, 6), wayIds(route(g, new NoStrategy(), 1, 4)));
  }

  @Test
  public void boundingBoxFallsBackUntilTheRouteIsFoundOrGivesUp() throws Exception
  {
    // 1 and 2 are joined only over 3, 0.3 degrees north, outside the first box; 2 and 4 only by
    // way 3 of way type 3; 5 has no connection.
    byte[] g = graph(new double[] { 0, 52.5, 52.5, 52.8, 52.5, 53.5 }, new double[] { 0, 13.4, 13.5, 13.45, 13.6, 13.4 },
        new int[] { 1, 1, 3, 30, 50, 0, 0 }, new int[] { 1, 3, 1, 30, 50, 0, 0 },
        new int[] { 2, 3, 2, 30, 50, 0, 0 }, new int[] { 2, 2, 3, 30, 50, 0, 0 },
        new int[] { 3, 2, 4, 10, 50, 3, 0 }, new int[] { 3, 4, 2, 10, 50, 3, 0 },
        new int[] { 4, 5, 5, 1, 50, 1, 0 });

    RoutingResult outsideBox = route(g, new BoundingBoxStrategy(), 1, 2);
    assertEquals(Arrays.asList(1, 2), wayIds(outsideBox));
    assertEquals(1, outsideBox.getCountFallbacks());

    RoutingResult wayType3 = route(g, new BoundingBoxStrategy(), 2, 4);
    assertEquals(Arrays.asList(3), wayIds(wayType3));
    assertEquals(3, wayType3.getCountFallbacks());

    RoutingResult unconnected = route(g, new BoundingBoxStrategy(), 1, 5);
    assertFalse(unconnected.isFound());
    assertEquals(3, unconnected.getCountFallbacks());
  }
}
