package de.cm.osm.routing.sp.strategies;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.sp.Strategy;
import de.cm.osm.routing.statics.ZeroOne;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Restricts the search to raster cells of bounding boxes around source and
 * target, widened on each fallback. Max 3 Fallbacks.
 * 
 */
public class BoundingBoxStrategy implements Strategy {

	/**
	 * Counts calls to fallback(): 0 is the first search, 1 to 3 are the widened retries.
	 */
	private int fallBackCounter = 0;

	/**
	 * Raster cells (lat/lon at 0.1 degree plus way type) that the search may enter.
	 */
	private Set<Integer> zoSet = new HashSet<Integer>();

	/**
	 * Adds every 0.1-degree cell of the box around from and to, widened by minFactor cells on each
	 * side, tagged with way type prio. Example: from == to and minFactor 1 gives a 3x3 block.
	 */
	private void fillZoSet(int from, int to, int minFactor, int prio) {
		float lat1 = ZeroOne.getLat(from);
		float lon1 = ZeroOne.getLon(from);

		float lat2 = ZeroOne.getLat(to);
		float lon2 = ZeroOne.getLon(to);

		if (lat1 > lat2) {
			float tmp = lat1;
			lat1 = lat2;
			lat2 = tmp;
		}

		if (lon1 > lon2) {
			float tmp = lon1;
			lon1 = lon2;
			lon2 = tmp;
		}

		float minLon = lon1 - (minFactor * 0.1F);
		float minLat = lat1 - (minFactor * 0.1F);
		float maxLon = lon2 + (minFactor * 0.1F);
		float maxLat = lat2 + (minFactor * 0.1F);

		// The float steps pick up rounding error, so the bounds get half a cell of slack to keep the
		// last row and column; create() rounds each value to the nearest cell.
		for (float rasterLat = minLat; rasterLat <= maxLat + 0.05F; rasterLat += 0.1F) {
			for (float rasterLon = minLon; rasterLon <= maxLon + 0.05F; rasterLon += 0.1F) {
				int zeroOne = ZeroOne.create(rasterLat, rasterLon, prio);
				zoSet.add(zeroOne);
			}
		}
	}

	public void observe(int from, int to, boolean calcCost, Properties props) {
		// Each call adds to the cells already collected; the set is emptied only by clear() and
		// case 3.
		switch (fallBackCounter) {
		case 0:
			fillZoSet(from, from, 1, 2);
			fillZoSet(to, to, 1, 2);
			fillZoSet(from, to, 2, 1);
			fillZoSet(from, to, 2, 0);
			break;
		case 1:
			fillZoSet(from, from, 5, 2);
			fillZoSet(to, to, 5, 2);
			fillZoSet(from, to, 3, 1);
			fillZoSet(from, to, 5, 0);
			break;
		case 2:
			fillZoSet(from, to, 5, 2);
			break;
		case 3:
			zoSet.clear();
			break;
		default:
			throw new RuntimeException("Too many Fallbacks!");
		}
	}

	public void init(Config cfg) {
		clear();
	}

	public void clear() {
		zoSet.clear();
		fallBackCounter = 0;
	}

	public boolean fallback() {
		fallBackCounter++;
		// Allows three retries; the fourth call returns false.
		return fallBackCounter <= 3;
	}

	public void learn(List<Integer> path) {

	}

	public void destroy() {

	}

	public float followWithCost(float weight, float speed, int zeroOne, boolean allowed) {

		if (!allowed) {
			return -1f;
		}

		if (speed == 0)
			return -1;
		else if (fallBackCounter < 3) {
			// Drops the macro bits so the key matches cells built by create() with macros 0.
			zeroOne = ZeroOne.getLatLonPrio(zeroOne);
			if (zoSet.contains(zeroOne)) {
				return weight / speed;
			} else {
				return -1;
			}
		} else {
			// From the third fallback on, no cell filter applies.
			return weight / speed;
		}

	}

}
