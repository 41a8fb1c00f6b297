package de.cm.osm.routing.statics;

import de.cm.osm.routing.model.Node;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads geometries as PostGIS hands them out.
 * 
 */
public class GeomConverter {

	private GeomConverter() {
	}

	public static byte[] hexString2ByteArray(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * A WKB or EWKB point: byte order (0 big-endian, 1 little-endian), type, the SRID where the
	 * type has the flag 0x20000000, then x = lon and y = lat.
	 */
	public static Node wkbPoint2Node(byte[] wkb) {
		ByteBuffer bb = ByteBuffer.wrap(wkb).order(wkb[0] == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		int pos = (bb.getInt(1) & 0x20000000) != 0 ? 9 : 5;
		return new Node(bb.getDouble(pos), bb.getDouble(pos + 8));
	}
}
