package de.cm.osm.routing;

import de.cm.osm.routing.sp.Osm2poService;

/**
 * Starts the routing service: java -jar &lt;jar&gt; cmd=serve [key=value ...] &lt;graph file&gt;
 */
public class Main
{
  public static void main(String[] args)
  {
    Config cfg = new Config(args);
    if ("serve".equals(cfg.getProps().getProperty("cmd")))
      new Osm2poService().startService(cfg);
    else
      System.err.println("Unknown command, expected cmd=serve");
  }
}
