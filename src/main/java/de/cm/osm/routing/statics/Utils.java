/*
 * Gathers static helpers that share no state beyond constants: memory figures, string keys for
 * integer lon/lat pairs, the opening and closing of an OSM-style XML file, XML and JSON escaping,
 * angles, grid rounding and segment crossings between nodes, great-circle distance, projection to
 * Web Mercator metres, file copy and load, beeps and a JDBC connection built from configuration.
 * writelnXmlHeader opens an osm element that only writelnXmlFooter closes, so the two are called
 * around the written elements.
 */
package de.cm.osm.routing.statics;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;
import java.util.Properties;

/**
 * Static helper methods.
 * 
 */
public class Utils {

	/**
	 * Default-locale number format that getMemoryInfo uses to print byte counts.
	 */
	public static final NumberFormat DECIMAL_FORMAT = new DecimalFormat();

	/**
	 * Mean Earth radius in kilometres, so distance returns kilometres.
	 */
	public static final double RADIUS_EARTH_KM = 6371d;

	/**
	 * Half the Web Mercator extent in metres: longitude 180 maps to this value.
	 */
	public static final double EPSG_900913_CONST = 20037508.34d;

	public static final double RAD_PI = Math.PI / 180d;

	private Utils() {
	}

	public static String getMemoryInfo() {
		String free = Utils.DECIMAL_FORMAT.format(Runtime.getRuntime().freeMemory());
		String total = Utils.DECIMAL_FORMAT.format(Runtime.getRuntime().totalMemory());
		String max = Utils.DECIMAL_FORMAT.format(Runtime.getRuntime().maxMemory());

		return "Memory: Free: " + free + " Total: " + total + " Max: " + max;
	}

	/**
	 * Free heap plus the room the heap can still grow by, in bytes: free 100 MB, total 500 MB and
	 * max 2000 MB give 1600 MB.
	 */
	public static long getMemoryAvailable() {
		long free = Runtime.getRuntime().freeMemory();
		long total = Runtime.getRuntime().totalMemory();
		long max = Runtime.getRuntime().maxMemory();

		return free + (max - total);
	}

	/**
	 * The sign picks the hemisphere letter, and adding 1000 before keeping the last three digits
	 * zero-pads the absolute value: lon10 = 8, lat10 = 475 gives 1008 and 1475, so N475_E008; zero
	 * counts as N or E.
	 */
	public static String getLonLatFileKey(int lon10, int lat10) {
		String x = lon10 < 0 ? "W" : "E";
		String y = lat10 < 0 ? "S" : "N";

		String str = String.valueOf(Math.abs(lon10) + 1000);
		String xStr = str.substring(str.length() - 3);
		str = String.valueOf(Math.abs(lat10) + 1000);
		String yStr = str.substring(str.length() - 3);
		return y + yStr + "_" + x + xStr;

	}

	public static String getLonLatMapKey(int lon10, int lat10) {
		return lon10 + "|" + lat10;
	}

	/**
	 * Writes the XML declaration, a notice, the opening osm element with name and version from
	 * VersionInfo, and the bounding box element; any write failure is rethrown unchecked.
	 */
	public static void writelnXmlHeader(OutputStream os, BoundingBox bb) {
		try {
			String str = "<!-- !!! THIS IS A NON STANDARD OSM-XML !!! -->\n";
			os.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes());
			os.write(str.getBytes());
			os.write(("<osm creator='" + VersionInfo.getName() + "' version='" + VersionInfo.getVersion() + "' >\n").getBytes());
			os.write(("  " + bb.toOsmXmlElement() + "\n").getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void writelnXmlFooter(OutputStream os) {
		try {
			os.write("</osm>\n".getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The ampersand is replaced first, or the ampersand in each entity added later would itself
	 * become an entity; "a<b" gives "a&lt;b" and null gives an empty string.
	 */
	public static String escapeXml(String string) {
		String str = "";
		if (string != null) {
			str = string.replaceAll("&", "&amp;");
			str = str.replaceAll("\"", "&quot;");
			str = str.replaceAll("'", "&apos;");
			str = str.replaceAll("<", "&lt;");
			str = str.replaceAll(">", "&gt;");
		}
		return str;
	}

	/**
	 * Whole degrees counter-clockwise from east, on raw lat/lon differences: atan2 yields -180 to
	 * 180, negatives get 360 added and the cast truncates, so b due south of a gives -90, then
	 * 270.
	 */
	public static int angleMathwise(Node a, Node b) {
		double angle = Math.toDegrees(Math.atan2(b.getLat() - a.getLat(), b.getLon() - a.getLon()));
		if (angle < 0) {
			angle += 360;
		}
		return (int) angle;
	}

	/**
	 * Clockwise from north as 90 minus the mathematical angle: b due west gives 90 - 180 = -90,
	 * then 270.
	 */
	public static int angleClockwise(Node a, Node b) {
		double angle = 90 - Math.toDegrees(Math.atan2(b.getLat() - a.getLat(), b.getLon() - a.getLon()));

		if (angle < 0) {
			angle += 360;
		}
		return (int) angle;
	}

	/**
	 * The int cast truncates toward zero; floor(f % 1) is -1 for a negative non-integer f, which
	 * turns that into a step down: 47.3 to 10 gives 4 + 0 = 40, -47.3 gives -4 - 1 = -50.
	 */
	public static int roundDown(double f, int to) {
		return (((int) (f / to)) + ((int) Math.floor(f % 1d))) * to;
	}

	/**
	 * A remainder adds one step, but for negative non-integer f the floor term is -1 and cancels
	 * it, leaving truncation toward zero: 47.3 to 10 gives 50, -47.3 gives -40, 40 stays 40.
	 */
	public static int roundUp(double f, int to) {
		return (((int) (f / to))
				+ ((f % to) != 0d ? (int) (Math.floor(f % 1d) +  1) : 0)) * to;
	}

	/**
	 * True only when x lies strictly between f and y in either order; equal ends always give
	 * false.
	 */
	private static boolean between(double f, double x, double y) {
		if (f < y) {
			return f < x && x < y;
		} else {
			return y < x && x < f;
		}
	}

	/**
	 * Interpolates the longitude where segment a-b meets latitude yy, in degree space; NaN when yy
	 * is not strictly between the two latitudes, so touching an endpoint is no crossing. a at lat
	 * 0, lon 0 and b at lat 10, lon 20 with yy = 5 give 10.
	 */
	public static double crossesX(Node a, Node b, double yy) {
		double x1 = a.getLon();
		double x2 = b.getLon();

		double y1 = a.getLat();
		double y2 = b.getLat();

		if (!between(y1, yy, y2)) {
			return Double.NaN;
		}

		// A segment of constant longitude crosses at that longitude; returning here avoids the
		// between test below, which is false for equal ends.
		if (x1 == x2) {
			return x1;
		}

		double xx = (((x2 - x1) / (y2 - y1)) * (yy - y1)) + x1;

		if (!between(x1, xx, x2)) {
			return Double.NaN;
		}

		return xx;
	}

	/**
	 * Mirror of crossesX: the latitude where a-b meets longitude xx, NaN unless xx lies strictly
	 * between the endpoint longitudes.
	 */
	public static double crossesY(Node a, Node b, double xx) {
		double x1 = a.getLon();
		double x2 = b.getLon();

		double y1 = a.getLat();
		double y2 = b.getLat();

		if (!between(x1, xx, x2)) {
			return Double.NaN;
		}

		if (y1 == y2) {
			return y1;
		}

		double yy = (((y2 - y1) / (x2 - x1)) * (xx - x1)) + y1;

		if (!between(y1, yy, y2)) {
			return Double.NaN;
		}

		return yy;
	}

	/**
	 * Spherical law of cosines; one degree along a meridian gives 6371 * pi / 180, about 111.19
	 * km. For identical or very close points rounding can push the acos argument past 1, and the
	 * resulting NaN is reported as 0.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double d = Math.acos(Math.sin(lat1 * RAD_PI) * Math.sin(lat2 * RAD_PI) + Math.cos(lat1 * RAD_PI) * Math.cos(lat2 * RAD_PI)
				* Math.cos((lon2 - lon1) * RAD_PI)) * RADIUS_EARTH_KM;

		if (Double.isNaN(d)) {
			d = 0;
		}

		return d;
	}

	public static double distance(Node a, Node b) {
		return distance(a.getLat(), a.getLon(), b.getLat(), b.getLon());
	}

	/**
	 * Linear in longitude: 180 maps to 20037508.34 m, 90 to half of it.
	 */
	public static double EPSG_4326_TO_900913_Lon(double lon) {
		return lon * EPSG_900913_CONST / 180d;
	}

	/**
	 * Mercator y as ln(tan(45 + lat/2)) converted back to degrees, then scaled like longitude; lat
	 * 0 gives 0 and values grow without bound toward the poles.
	 */
	public static double EPSG_4326_TO_900913_Lat(double lat) {
		return Math.log(Math.tan((90d + lat) * Math.PI / 360d)) / RAD_PI * EPSG_900913_CONST / 180d;
	}

	/**
	 * Copies in 4 KB chunks; try-with-resources closes both streams, and failures are rethrown
	 * unchecked, leaving any partly written output file.
	 */
	public static void copyFile(File in, File out) {
		try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) > 0) {
				os.write(buffer, 0, n);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sizes the result from file.length() before reading and copies each chunk at the running
	 * offset; an empty file gives a zero-length array.
	 */
	public static byte[] loadFileIntoByteArray(File file) throws Exception {

		long sz = file.length();

		if (sz > Integer.MAX_VALUE - 1) {
			throw new Exception("File too large!");
		}

		byte[] buf = new byte[(int) sz];

		try (FileInputStream fis = new FileInputStream(file)) {
			byte[] buffer = new byte[4096];
			int offset = 0;
			int read = fis.read(buffer);
			while (read > -1) {
				System.arraycopy(buffer, 0, buf, offset, read);
				offset += read;
				read = fis.read(buffer);
			}
		}

		return buf;
	}

	/**
	 * Beeps i times with half a second after each; zero or negative i does nothing, and failures
	 * are only printed to stderr.
	 */
	public static void beep(int i) {
		try {
			Toolkit t = Toolkit.getDefaultToolkit();
			for (int n = 0; n < i; n++) {
				t.beep();
				Thread.sleep(500);
			}
		} catch (Exception e) {
			System.err.println("WARNING " + e.getMessage());
		}
	}

	/**
	 * Driver class and URL come from db.driver and db.connect with defaults; each key
	 * db.property.X is passed to the driver as X, so it can replace the built-in user and
	 * password. The driver loads through the config's class loader and is called directly, and per
	 * JDBC it returns null for a URL it does not accept.
	 */
	public static Connection openDbConnection(Config p) {
		Connection conn = null;
		try {

			String drv = p.getProps().getProperty("db.driver", "org.postgresql.Driver");
			String loc = p.getProps().getProperty("db.connect", "jdbc:postgresql://localhost:5432/osm2po");

			Properties props = new Properties();
			props.put("user", "postgres");
			props.put("password", "postgres");

			for (Map.Entry<Object, Object> e : p.getProps().entrySet()) {
				String key = (String) e.getKey();
				String val = (String) e.getValue();
				if (key.startsWith("db.property.")) {
					props.put(key.substring(12), val);
				}
			}

			Driver driver = (Driver) Class.forName(drv, false, p.getClassLoader()).newInstance();

			conn = driver.connect(loc, props);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return conn;
	}

	/**
	 * Null or empty input gives an empty string; c hands each character to b on the next pass, so
	 * a slash is escaped only right after a less-than sign.
	 */
	public static String escapeJSON(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char b;
		char c = 0;
		int i;
		int len = s.length();
		StringBuffer sb = new StringBuffer(len + 4);
		String t;

		for (i = 0; i < len; i += 1) {
			b = c;
			c = s.charAt(i);
			switch (c) {
			case '\\':
			case '"':
				sb.append('\\');
				sb.append(c);
				break;
			case '/':
				// only escape "</" sequences
				if (b == '<') {
					sb.append('\\');
				}
				sb.append(c);
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				// Prefixing "000" and keeping the last four hex digits pads to four: 0xE9 gives
				// "000e9", then "00e9"; chars from 128 up are escaped too, so output is plain
				// ASCII.
				if (c < ' ' || c >= 128) {
					t = "000" + Integer.toHexString(c);
					sb.append("\\u" + t.substring(t.length() - 4));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

}
