package de.cm.osm.routing.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A way with an id and its nodes in order.
 */
public class Way
{
  private int id;
  private List<Node> nodes = new ArrayList<Node>();

  public void setId(int id)
  {
    this.id = id;
  }

  /**
   * Appends the node. The two flags are passed as false by ZeroOne.createWay and not used.
   */
  public void addNode(Node node, boolean flagA, boolean flagB)
  {
    nodes.add(node);
  }
}
