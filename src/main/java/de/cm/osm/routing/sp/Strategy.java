package de.cm.osm.routing.sp;

import de.cm.osm.routing.Config;

import java.util.List;
import java.util.Properties;

/**
 * A new instance serves each route request in Osm2poService, between init and destroy.
 */
public interface Strategy
{
	void init(Config cfg);
	
	void destroy();

	/**
	 * Called once per findRoute, not again before fallback rounds.
	 */
	void clear();

	/**
	 * Called at the beginning of each search round, including the rounds
	 * repeated after a fallback, with the zones of source and target.
	 */
	void observe(int from, int to, boolean calcCost, Properties props);

	/**
	 * Cost of following a way; a negative value means the way is not followed.
	 */
	float followWithCost(float km, float kmh, int region, boolean turnAllowed);

	/**
	 * When a path search is aborted without any result. An implementation may
	 * change some cost parameter e.g. to allow to use also very slow ways. In
	 * this case the implementation has to return true to trigger another dijkstra
	 * round.
	 */
	boolean fallback();

	/**
	 * Called when a search was successful.
	 */
	void learn(List<Integer> path);

}
