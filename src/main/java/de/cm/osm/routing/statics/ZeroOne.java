package de.cm.osm.routing.statics;

import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;

/**
 * A compact and fast way to store a node in 4 bytes.
 * 
 */
public class ZeroOne {

	private ZeroOne() {
	}

	/**
	 * Creating a Node by calling {@link #create(float, float, int, int)}. The
	 * Macros are NOT set.
	 * 
	 * @param lat
	 *            Latitude
	 * @param lon
	 *            Longitude
	 * @param wayTypeId
	 * @return int value containing a Node
	 */
	public static int create(float lat, float lon, int wayTypeId) {
		return create(lat, lon, wayTypeId, 0);
	}

	/**
	 * Packs macros (5 bit), way type id (3 bit), latitude (12 bit) and
	 * longitude (12 bit) into one int, coordinates rounded to 0.1 degree.
	 * 
	 * @param lat
	 * @param lon
	 * @param wayTypeId
	 * @param macros
	 * @return int value containing a Node
	 */
	public static int create(float lat, float lon, int wayTypeId, int macros) {
		int i = 0;

		// Rounds to tenths of a degree, then shifts to non-negative values: lat becomes 0..1800
		// and lon 0..3600, both within 12 bits. Example: lat 52.52 and lon 13.4 give 1425 and
		// 1934.
		lat = Math.round(lat * 10);
		lon = Math.round(lon * 10);

		lat += 900;
		lon += 1800;

		// Bit layout: 31-27 macros, 26-24 way type, 23-12 lat, 11-0 lon.
		i |= ((macros & 0x1f) << 27);
		i |= ((wayTypeId & 0x07) << 24);
		i |= ((((int) lat) & 0xfff) << 12);
		i |= (((int) lon) & 0xfff);

		return i;
	}

	/**
	 * Returns the LatPart of the Node + Longitude...
	 * 
	 * @param i
	 *            The Node
	 * @return LatLon
	 */
	public static int getLatLon(int i) {
		// Keeps bits 23-0 (lat and lon) and drops the way type and macros.
		return i & 0x000FFFFFF;
	}

	/**
	 * The LatPart of the Node + Longitude + WayTypeId
	 * 
	 * @param i
	 *            The Node
	 * @return LatLon + WayTypeId
	 */
	public static int getLatLonPrio(int i) {
		return i & 0x07FFFFFF;
	}

	/**
	 * The top 8 bit of the Node: Flags and WayTypeId
	 * 
	 * @param i
	 * @return Flags + WayTypeId
	 */
	public static int getPrioFlags(int i) {
		// A signed shift: if flag bit 4 is set, the result is negative, e.g. top byte 0x80 gives
		// -128.
		return (i & 0xFF000000) >> 24;
	}

	/**
	 * Sets the top 8 bit of the Node: Flags and WayTypeId
	 * 
	 * @param i
	 *            The Node
	 * @param priority
	 *            Flags + WayTypeId
	 * @return New Node with the set Flags and WayTypeId
	 */
	public static int setPrioFlags(int i, int priority) {
		return (i & 0x00FFFFFF) | ((priority & 0xff) << 24);
	}

	public static int incLat(int i) {
		// One step of 0.1 degrees. There is no range check: at 0xfff the carry spills into the
		// way-type bits.
		return i + 0x1000;
	}

	public static int incLon(int i) {
		// At 0xfff the carry spills into the latitude bits.
		return i + 0x1;
	}

	/**
	 * Flag n of the Node. A Flag is a Bit in the Node used for macros. Number of
	 * Flags: 0..4
	 * 
	 * @param i
	 *            The Node
	 * @param n
	 *            The Flag number n
	 * @return If Flag is set, returns true, if not false.
	 */
	public static boolean getFlag(int i, int n) {
		// n must be 0..4. Java masks the shift count, so n = 5 tests bit 0.
		return (i & (1 << (27 + n))) != 0;
	}

	/**
	 * Sets Flag n of the Node. A Flag is a Bit in the Node used for macros.
	 * 
	 * @param i
	 *            The Node
	 * @param n
	 *            The Flag number n
	 * @param flag
	 *            true/false
	 * @return Returns a new Node with the Flag set/unset in it.
	 */
	public static int setFlag(int i, int n, boolean flag) {
		int shift = (1 << (27 + n));
		if (flag) {
			i = (i | shift);
		} else {
			i = (i & ~shift);
		}
		return i;
	}

	/**
	 * Returns the FlagsPart of the Node: The top 5 bit.
	 * 
	 * @param i
	 *            The Node
	 * @return The Flags
	 */
	public static int getFlags(int i) {
		// The unsigned shift keeps the result in 0..31.
		return i >>> 27;
	}

	/**
	 * Sets the top 5 bit of the Node
	 * 
	 * @param i
	 *            The Node
	 * @param flags
	 *            The Flags [0x1f]
	 * @return New Node with the Flags set.
	 */
	public static int setFlags(int i, int flags) {
		int mask = 0xf8000000;
		i &= ~mask;
		i |= (flags & 0x1f) << 27;
		return i;
	}

	/**
	 * Current use case: Returns the WayTypeId of the Node
	 * 
	 * @param i
	 *            The Node
	 * @return WayTypeId
	 */
	public static int getPriority(int i) {
		return (i >> 24) & 0x07;
	}

	/**
	 * Sets the WayTypeId
	 * 
	 * @param i
	 *            The Node
	 * @param priority
	 *            The WayTypeId
	 * @return New Node with the set WayTypeId
	 */
	public static int setPriority(int i, int priority) {
		return (i & 0xF8FFFFFF) | ((priority & 0x07) << 24);
	}

	/**
	 * Returns the real Longitude of the Node
	 * 
	 * @param i
	 *            The Node
	 * @return The Longitude
	 */
	public static float getLon(int i) {
		int lon = (i & 0x00000FFF);
		return ((float) (lon - 1800)) / 10.f;
	}

	/**
	 * Returns the real Latitude of the Node
	 * 
	 * @param i
	 *            The Node
	 * @return The Latitude
	 */
	public static float getLat(int i) {
		int lat = (i & 0x00FFF000);
		// After masking, the shifted value is 0..4095, so the subtraction restores -90..319.5.
		return ((float) ((lat >> 12) - 900)) / 10.f;
	}

	/**
	 * Creates a NonMacro Node from a ZeroOne int Node.
	 * 
	 * @param s
	 *            The ZeroOne Node
	 * @param id
	 *            The ID
	 * @return NonMacro Node
	 */
	public static Node createNode(int s, int id) {
		double lat = getLat(s);
		double lon = getLon(s);
		int prio = getPrioFlags(s);

		Node a = new Node(lon, lat);
		// Only the top byte of the int is kept.
		a.setAttribs((byte) prio);
		a.setId(id);
		return a;
	}

	/**
	 * A Way with a unique ID and Two Nodes.
	 * 
	 * @param id
	 * @param a
	 * @param b
	 * @return The Way
	 */
	public static Way createWay(int id, Node a, Node b) {
		Way way = new Way();
		way.setId(id);
		way.addNode(a, false, false);
		way.addNode(b, false, false);
		return way;
	}

}
