/*
 * Runs a small HTTP service that answers routing requests against a graph file loaded fully into
 * memory, and uses a PostGIS table for snapping coordinates and for way geometry. startService
 * reads the configuration, detects the PostGIS function prefix, loads the graph, registers
 * strategy classes by number and binds the handler. handle parses the query string and dispatches
 * to calculateRoute or findClosestVertexId, or serves an HTML page. Each route request builds its
 * own strategy, cursor and Routing over the shared byte array. Every answer is a JSON text, and
 * errors come back as an error object with status 200.
 */
package de.cm.osm.routing.sp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeMemoryCursor;
import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.sp.strategies.NoStrategy;
import de.cm.osm.routing.statics.GeomConverter;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Osm2poService implements HttpHandler
{
  private byte[] inMemoryGraph;
  private Config cfg;
  /**
   * Put in front of spatial SQL function names. It is cleared for old PostGIS versions, so every
   * query must be built from it rather than from fixed names.
   */
  private String st_ = "ST_";
  private Map<Integer, Class<?>> strategyClasses = new HashMap<Integer, Class<?>>();
  private String dbTopoTableName;
  private double dbSnapTolerance;

  public void startService(Config cfg)
  {
    try
    {
      this.cfg = cfg;
      
      dbTopoTableName = this.cfg.getProps().getProperty("sp.service.db.table", this.cfg.getPrefix() + "_topo");
      dbSnapTolerance = Double.parseDouble(this.cfg.getProps().getProperty("sp.service.snapgrid", "0.05"));

      String postgisVersion = getPostgisVersion();
      System.out.println("PostGIS Version is " + postgisVersion);
      // For example, "1.5.3" gives v0 = 1 and v1 = 5 and keeps "ST_", while "1.2.1" gives 1 and 2
      // and clears it. A version string without a dot throws here, and the outer catch then prints
      // the usage text.
      String[] vv = postgisVersion.split("\\.");
      int v0 = Integer.parseInt(vv[0].trim());
      int v1 = Integer.parseInt(vv[1].trim());
      // PostGIS up to 1.2 has no ST_ prefixed functions
      if (v0 <= 1 && (v0 <= 0 || v1 <= 2))
        st_ = "";

      // Only the first configured file is used as the graph. Its bytes are shared by all requests,
      // and each request opens its own cursor over them.
      File file = this.cfg.getFiles().get(0);
      System.out.println("Loading Graph file " + file.getAbsolutePath());
      inMemoryGraph = Utils.loadFileIntoByteArray(file);

      // Strategy numbers 1 to 100 are probed, and gaps are allowed. The class is loaded without
      // running its static initializer. A request's strategy parameter must match one of these
      // numbers.
      for (int i = 1; i <= 100; i++)
      {
        String key = "sp.strategy." + i + ".class";
        String className = cfg.getProps().getProperty(key);
        if (className != null)
        {
          Class<?> clazz = Class.forName(className, false, this.cfg.getClassLoader());
          System.out.println("Registering strategy " + clazz.getName());
          strategyClasses.put(i, clazz);
        }
      }
      // With no configured strategy, number 1 still resolves, so a request with strategy=1 always
      // finds a class.
      if (strategyClasses.isEmpty())
      {
        Class<?> clazz = NoStrategy.class;
        System.out.println("No strategies registered. Adding " + clazz.getName());
        strategyClasses.put(1, clazz);
      }


      String domain = this.cfg.getProps().getProperty("sp.service.domain", "localhost");
      String sport = this.cfg.getProps().getProperty("sp.service.port", "8888");
      String ctx = getClass().getSimpleName();
      
      int port = Integer.parseInt(sport);
      String url = "http://" + domain + ":" + sport + "/" + ctx;

      System.out.println("Starting HTTP Service at " + url + " ...");
      HttpServer http = HttpServer.create();
      http.bind(new InetSocketAddress(domain, port), 10);
      http.createContext("/" + ctx, this);
      // A null executor makes HttpServer use its default, which handles exchanges on the thread
      // created by start().
      http.setExecutor(null);
      http.start();
      System.out.println("\rOK waiting for requests ...");
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
      System.err.println("USAGE EXAMPLE:");
      System.err.println("java -Xmx512m -jar osm2po.jar cmd=serve [prefix=...] <path/*.2po>");
    }
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException
  {
    // Pairs are split on & and then on =. Only pairs with exactly two parts are kept, so "a=b=c"
    // or a bare "flag" is dropped, and a later duplicate key overwrites an earlier one.
    String query = exchange.getRequestURI().getQuery();
    Properties ps = new Properties();
    if (query != null)
    {
      String[] pp = query.split("&");
      for (int i = 0; i < pp.length; i++)
      {
        String[] kv = pp[i].split("=");
        if (kv.length == 2)
          ps.put(kv[0].trim(), kv[1].trim());
      }
    }

    String cmd = ps.getProperty("cmd", "").toLowerCase();
    String json = "";
    try
    {
      // A missing source, target, strategy, lat or lon reaches parseInt or parseDouble as null and
      // throws, and the catch below turns that into "Invalid Parameters".
      if ("fr".equals(cmd))
      {
        json = calculateRoute(
            Integer.parseInt(ps.getProperty("source")),
            Integer.parseInt(ps.getProperty("target")),
            Integer.parseInt(ps.getProperty("strategy")));
      }
      else if ("fs".equals(cmd))
      {
        json = findClosestVertexId(
            Double.parseDouble(ps.getProperty("lat")),
            Double.parseDouble(ps.getProperty("lon")), true);
      }
      else if ("ft".equals(cmd))
      {
        json = findClosestVertexId(
            Double.parseDouble(ps.getProperty("lat")),
            Double.parseDouble(ps.getProperty("lon")), false);
      }
      else
      { // serve the test page
        try (InputStream is = getClass().getResourceAsStream("olosm.html"))
        {
          OutputStream os = exchange.getResponseBody();
          int len;
          byte[] buf = new byte[100];
          // Length 0 tells HttpServer to stream the body in chunks, since the resource size is not
          // known in advance. The return below skips the JSON response.
          exchange.sendResponseHeaders(200, 0);
          while ((len = is.read(buf)) != -1)
          {
            os.write(buf, 0, len);
          }
          os.close();
        }
        return;
      }
    }
    catch (Exception e)
    {
      json = error2Json("Invalid Parameters");
    }
    exchange.getResponseHeaders().set("Content-Type", "text/plain");
    exchange.sendResponseHeaders(200, json.length());
    OutputStream os = exchange.getResponseBody();
    os.write(json.getBytes());
    os.close();
  }

  /**
   * Opens its own connection. It yields "0.0.0" when the query returns no row and wraps any
   * failure in a RuntimeException, so startService's catch reports it.
   */
  public String getPostgisVersion()
  {
    String sql = "SELECT Postgis_Lib_Version()";

    String version; 
    try (Connection conn = Utils.openDbConnection(cfg))
    {
      Statement smt = conn.createStatement();
      ResultSet rs = smt.executeQuery(sql);
      version = "0.0.0"; 
      if (rs.next())
        version = rs.getString(1);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }

    return version;
  }
  
  /**
   * The source flag picks the source or target id and geometry columns. The && test keeps only
   * rows whose bounding box touches a buffer of dbSnapTolerance around the point, and the nearest
   * of those by spherical distance wins. With no match the JSON carries id -1 at 0,0.
   */
  public String findClosestVertexId(double lat, double lon, boolean source)
  {
    int id = -1;
    double loc[] = { 0, 0 };
    try (Connection conn = Utils.openDbConnection(cfg))
    {
      String id_col, geom_col, pos;
      if (source)
      {
        id_col = "source";
        geom_col = "geom_source";
      }
      else
      {
        id_col = "target";
        geom_col = "geom_target";
      }

      // EWKT points list longitude before latitude.
      pos = "'SRID=4326;POINT(" + lon + " " + lat + ")'::geometry";

      String bufferFunc = st_+ "Buffer(" + pos + ", " + dbSnapTolerance + ") ";

      String sql = "SELECT " + id_col + ", " + geom_col + " FROM " + dbTopoTableName
          + " WHERE " + geom_col + " " + "&& " + bufferFunc 
          + " ORDER BY " + st_ + "Distance_Sphere(" + geom_col + ", " + pos + ") LIMIT 1";

      Statement smt = conn.createStatement();
      ResultSet rs = smt.executeQuery(sql);
      if (rs.next())
      {
        id = rs.getInt(id_col);
        // The geometry column is read as hex-encoded WKB and decoded into a node to report the
        // snapped position.
        Node node = GeomConverter.wkbPoint2Node(GeomConverter.hexString2ByteArray(rs.getString(geom_col)));
        loc[0] = node.getLon();
        loc[1] = node.getLat();
      }
    }
    catch (Exception e)
    {
      return error2Json(e.getMessage());
    }

    return vertex2Json(id, loc[0], loc[1]);
  }

  /**
   * Any exception, including an unknown strategy number or an unknown vertex id thrown by Routing,
   * is returned as an error JSON instead of being propagated.
   */
  public String calculateRoute(int sourceVertexId, int targetVertexId, int strategyType)
  {
    String json = null;
    Strategy strategy = null;
    try
    {
      Class<?> clazz = strategyClasses.get(strategyType);
      if (clazz == null)
        throw new Exception("Strategy not found");

      // A new strategy instance per request, so no state from init or fallback carries over
      // between requests.
      strategy = (Strategy) clazz.newInstance();
      strategy.init(cfg);
      NativeCursor ncGraph = new NativeMemoryCursor();
      ncGraph.open(NativeWayRecord.class, inMemoryGraph, false, 64);
      RoutingResult result = new Routing(ncGraph, strategy).findRoute(sourceVertexId, targetVertexId, true, null);
      ncGraph.close();
      strategy.destroy();
      System.out.println("\n" + result.getStatisticInfo());

      if (result.isFound())
        json = path2Json(result.getPath());
      else
        json = error2Json("Route not found");
    }
    catch (Exception e)
    {
      json = error2Json(e.getMessage());
    }
    return json;
  }

  private String error2Json(String message)
  {
    return "{\"error\":\"" + Utils.escapeJSON(message) + "\"}";
  }

  private String vertex2Json(int id, double lon, double lat)
  {
    return "{\"id\":" + id + ", \"lon\":" + lon + ", \"lat\":" + lat + "}";
  }

  /**
   * One query fetches the WKT of every way on the path, and the loop then writes them in path
   * order, not in result-set order. The whole object is wrapped in parentheses.
   */
  private String path2Json(List<NativeWayRecord> path) throws Exception
  {
    String sql = "SELECT id, " + st_ + "AsText(geom_way) AS wkt_way" 
        + " FROM " + dbTopoTableName + " WHERE id IN (" + path2WayIdList(path) + ");";

    Map<Integer, String> wayIdGeoTxt = new HashMap<Integer, String>();
    try (Connection conn = Utils.openDbConnection(cfg))
    {
      Statement smt = conn.createStatement();
      ResultSet rs = smt.executeQuery(sql);
      while (rs.next())
      {
        int wayId = rs.getInt("id");
        String geo = rs.getString("wkt_way");
        wayIdGeoTxt.put(wayId, geo);
      }
    }

    String json = "";
    for (NativeWayRecord way : path)
    {
      if (json.length() != 0)
        json += ",";
      String rwkt = wayIdGeoTxt.get(way.wayId);
      json += "\"" + rwkt + "\"";
    }

    return "({\"path\":[" + json + "]})";
  }

  /**
   * Joins the way ids with ", " for the SQL IN list. A null path gives an empty string.
   */
  private String path2WayIdList(List<NativeWayRecord> path) throws Exception
  {
    String wayList = "";
    if (path != null)
    {
      int i = 0;
      for (NativeWayRecord way : path)
      {
        if (i++ > 0)
          wayList += ", ";
        wayList += way.wayId;
      }
    }
    return wayList;
  }
}
