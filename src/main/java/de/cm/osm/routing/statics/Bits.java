/*
 * Converts shorts, ints and floats to and from bytes at an array offset, most significant byte
 * first; floats travel as their IEEE 754 bit pattern, so a put method and the matching get read
 * back the value.
 */
package de.cm.osm.routing.statics;

/**
 * Big-endian conversion between primitives and byte arrays.
 * 
 */
public class Bits {

	private Bits() {
	}

	public static short getShort(byte[] arr, int offset) {
		// Only the low byte is masked; the high byte keeps its sign, so bytes FF 7F give -256 +
		// 127 = -129.
		return (short) (((arr[offset + 1] & 0xFF) << 0) + ((arr[offset + 0]) << 8));
	}

	public static int getInt(byte[] arr, int offset) {
		return ((arr[offset + 3] & 0xFF) << 0) + ((arr[offset + 2] & 0xFF) << 8) + ((arr[offset + 1] & 0xFF) << 16) + ((arr[offset + 0]) << 24);
	}

	public static float getFloat(byte[] arr, int offset) {
		return Float.intBitsToFloat(((arr[offset + 3] & 0xFF) << 0) + ((arr[offset + 2] & 0xFF) << 8) + ((arr[offset + 1] & 0xFF) << 16)
				+ ((arr[offset + 0]) << 24));
	}

	public static void putShort(byte[] arr, int offset, short s) {
		arr[offset + 1] = (byte) (s >>> 0);
		arr[offset + 0] = (byte) (s >>> 8);
	}

	public static void putInt(byte[] arr, int offset, int i) {
		arr[offset + 3] = (byte) (i >>> 0);
		arr[offset + 2] = (byte) (i >>> 8);
		arr[offset + 1] = (byte) (i >>> 16);
		arr[offset + 0] = (byte) (i >>> 24);
	}

	public static void putFloat(byte[] arr, int offset, float f) {
		int i = Float.floatToIntBits(f);
		arr[offset + 3] = (byte) (i >>> 0);
		arr[offset + 2] = (byte) (i >>> 8);
		arr[offset + 1] = (byte) (i >>> 16);
		arr[offset + 0] = (byte) (i >>> 24);
	}

}
