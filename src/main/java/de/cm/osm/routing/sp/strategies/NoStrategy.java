/*
 * Leaves the search unrestricted: setup, learning and clearing do nothing, no fallback is offered,
 * and each allowed edge with nonzero speed costs weight divided by speed.
 */
package de.cm.osm.routing.sp.strategies;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.sp.Strategy;

import java.util.List;
import java.util.Properties;

public class NoStrategy implements Strategy {

	public void init(Config cfg) {

	}

	public void destroy() {

	}

	public void observe(int from, int to, boolean calcCost, Properties props) {
	}

	public boolean fallback() {
		return false;
	}

	public void clear() {
	}

	public void learn(List<Integer> path) {
	}

	public float followWithCost(float weight, float speed, int zeroOne, boolean allowed) {
		if (!allowed) {
			return -1f;
		}

		// A result of -1 marks the edge as blocked.
		if (speed == 0) {
			return -1;
		} else {
			return weight / speed;
		}
	}

}
