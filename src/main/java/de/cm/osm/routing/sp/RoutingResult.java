/*
 * Holds the outcome of one findRoute call. Routing fills the protected fields directly from the
 * same package, and the getters expose them. path stays null unless a route was found.
 * getStatisticInfo turns the fields into a multi-line summary for logging.
 */
package de.cm.osm.routing.sp;

import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.statics.Utils;

import java.text.Format;
import java.util.List;

public class RoutingResult
{
	protected int source;
	protected int target;
	protected String strategy;
	protected boolean found;
	protected List<NativeWayRecord> path;
	protected int calcTimeSec;
	protected int countVisitedNodes;
	protected int countMaxExpandedNodes;
	protected int countFallbacks;

	public int getCountFallbacks()
  {
    return countFallbacks;
  }

  public int getSource()
	{
		return source;
	}

	public int getTarget()
	{
		return target;
	}

	public String getStrategy()
	{
		return strategy;
	}

	public boolean isFound()
	{
		return found;
	}

	public List<NativeWayRecord> getPath()
	{
		return path;
	}

	public int getCalcTimeSec()
	{
		return calcTimeSec;
	}

	public int getCountVisitedNodes()
	{
		return countVisitedNodes;
	}

	public int getCountMaxExpandedNodes()
	{
		return countMaxExpandedNodes;
	}

	/**
	 * Reports 0 segments for a null path and formats the counts with the shared decimal format.
	 * The time is in whole seconds, so short searches show 0.
	 */
	public String getStatisticInfo()
	{
		Format nf = Utils.DECIMAL_FORMAT;
		return 
		"ROUTE STATISTICS\n" +
		"FromTo      : " + source + " - " + target + "\n" + 
		"Strategy    : " + strategy + "\n" +
		"Found       : " + (found ? "yes" : "no") + "\n" + 
		"Segments    : " + nf.format(null == path ? 0 : path.size()) + "\n" +
		"CalcTime    : " + calcTimeSec + " sec.\n" +
		"Visited     : " + nf.format(countVisitedNodes) + " nodes\n" +
		"Expansion   : " + nf.format(countMaxExpandedNodes) + " nodes\n" +
		"Fallbacks   : " + countFallbacks;
	}
}
