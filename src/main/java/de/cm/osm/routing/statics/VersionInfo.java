/*
 * Holds the program name, version and licence as static strings behind getters; writelnXmlHeader
 * puts name and version into the osm element.
 */
package de.cm.osm.routing.statics;

/**
 * Version Info ;)
 * 
 */
public class VersionInfo {

	private static String __name__ = "osm2po-free";

	private static String __version__ = "2.4.0";

	private static String __licence__ = "free";

	private VersionInfo() {
	}

	public static String getVersion() {
		return __version__;
	}

	public static String getName() {
		return __name__;
	}

	public static String getLicence() {
		return __licence__;
	}
}
