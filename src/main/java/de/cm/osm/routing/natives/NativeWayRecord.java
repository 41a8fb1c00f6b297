package de.cm.osm.routing.natives;

import de.cm.osm.routing.statics.Bits;

/**
 * One direction of a way in the graph file: 22 bytes, big-endian, in the order of the fields.
 */
public class NativeWayRecord extends NativeRecord
{
  /** The way's id in the topo table. */
  public int wayId;
  /** Internal id of the vertex the way leaves, from 1. */
  public int sourceId;
  /** Index of the first record leaving the target vertex, -1 where none does. */
  public int targetWayIdx;
  public float km;
  /** Maximum speed, read as kmh &amp; 255. */
  public byte kmh;
  /** ZeroOne cell and way type of the source vertex. */
  public int zeroOne;
  /** Bit k set: the turn into the k-th record leaving the target vertex is forbidden. */
  public byte ruleBits;

  @Override
  public int getSize()
  {
    return 22;
  }

  @Override
  public void read(byte[] data, int offset)
  {
    wayId = Bits.getInt(data, offset);
    sourceId = Bits.getInt(data, offset + 4);
    targetWayIdx = Bits.getInt(data, offset + 8);
    km = Bits.getFloat(data, offset + 12);
    kmh = data[offset + 16];
    zeroOne = Bits.getInt(data, offset + 17);
    ruleBits = data[offset + 21];
  }
}
