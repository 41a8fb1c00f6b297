package de.cm.osm.routing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Settings of one run, taken from the command line: every key=value argument is a setting, every
 * other argument a graph file.
 */
public class Config
{
  private Properties props = new Properties();
  private List<File> files = new ArrayList<File>();

  public Config(String[] args)
  {
    for (String arg : args)
    {
      int eq = arg.indexOf('=');
      if (eq > 0)
        props.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
      else
        files.add(new File(arg));
    }
  }

  public Properties getProps()
  {
    return props;
  }

  /**
   * Put before the names of the database tables, e.g. the topo table graph_topo.
   */
  public String getPrefix()
  {
    return props.getProperty("prefix", "graph");
  }

  public List<File> getFiles()
  {
    return files;
  }

  /**
   * Loads the strategy classes and the JDBC driver.
   */
  public ClassLoader getClassLoader()
  {
    return Config.class.getClassLoader();
  }
}
