/*
 * Drives the service end to end over HTTP: two instances are started once for the class, on ports
 * 18888 and 18889, the second with a strategy registered under number 2 on the command line, and
 * each test sends GET queries and compares the exact response text.
 */
package de.cm.osm.routing.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm.routing.Main;
import de.cm.osm.routing.sp.strategies.BoundingBoxStrategy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the service on the sample graph as the README does; needs the database set up as the
 * README says.
 */
public class Osm2poServiceTest
{
  /**
   * Passed as a key=value argument, so Config keeps it as a setting rather than a graph file.
   */
  private static final String DB = "db.connect=jdbc:postgresql://localhost:5432/routing";
  private static final String GRAPH = "src/test/resources/sample.graph";
  /**
   * The fr answer is a JSON object wrapped in parentheses, with one LINESTRING per way from vertex
   * 1 to 6.
   */
  private static final String ROUTE_1_6 = "({\"path\":[\"LINESTRING(13.4 52.5,13.41 52.5)\","
      + "\"LINESTRING(13.41 52.5,13.42 52.5)\",\"LINESTRING(13.42 52.5,13.42 52.49)\"]})";

  @BeforeClass
  public static void start()
  {
    Main.main(new String[] { "cmd=serve", "sp.service.port=18888", DB, GRAPH });
    // The tests expect strategy 1 to be absent on this port, answering "Strategy not found".
    Main.main(new String[] { "cmd=serve", "sp.service.port=18889", DB, GRAPH,
        "sp.strategy.2.class=" + BoundingBoxStrategy.class.getName() });
  }

  private static String get(int port, String query) throws Exception
  {
    try (InputStream in = new URL("http://localhost:" + port + "/Osm2poService" + query).openStream())
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void findsVerticesAndRoutesBetweenThem() throws Exception
  {
    assertEquals("{\"id\":1, \"lon\":13.4, \"lat\":52.5}", get(18888, "?cmd=fs&lat=52.501&lon=13.401"));
    assertEquals("{\"id\":6, \"lon\":13.42, \"lat\":52.49}", get(18888, "?cmd=ft&lat=52.489&lon=13.421"));
    assertEquals(ROUTE_1_6, get(18888, "?cmd=fr&source=1&target=6&strategy=1"));
  }

  @Test
  public void routesWithTheStrategyRegisteredOnTheCommandLine() throws Exception
  {
    assertEquals(ROUTE_1_6, get(18889, "?cmd=fr&source=1&target=6&strategy=2"));
    assertEquals("{\"error\":\"Strategy not found\"}", get(18889, "?cmd=fr&source=1&target=6&strategy=1"));
  }

  @Test
  public void answersErrors() throws Exception
  {
    // A point far from every vertex answers id -1 with zero coordinates rather than an error.
    assertEquals("{\"id\":-1, \"lon\":0.0, \"lat\":0.0}", get(18888, "?cmd=fs&lat=10&lon=10"));
    assertEquals("{\"error\":\"SourceVertexID 99 not found\"}", get(18888, "?cmd=fr&source=99&target=6&strategy=1"));
    assertEquals("{\"error\":\"TargetVertexID 99 not found\"}", get(18888, "?cmd=fr&source=1&target=99&strategy=1"));
    assertEquals("{\"error\":\"Strategy not found\"}", get(18888, "?cmd=fr&source=1&target=6&strategy=2"));
    // A non-numeric source gives the generic parameter error.
    assertEquals("{\"error\":\"Invalid Parameters\"}", get(18888, "?cmd=fr&source=x&target=6&strategy=1"));
  }

  @Test
  public void servesTheTestPage() throws Exception
  {
    assertTrue(get(18888, "").contains("cmd=fr"));
  }

  @Test
  public void printsTheUsageWithoutGraphFile()
  {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Captures stderr so the usage text printed when no graph file is given can be checked; the
    // finally block restores it even if main throws.
    System.setErr(new PrintStream(out));
    try
    {
      Main.main(new String[] { "cmd=serve", "sp.service.port=18890", DB });
    }
    finally
    {
      System.setErr(err);
    }
    assertTrue(out.toString().contains("USAGE"));
  }
}
