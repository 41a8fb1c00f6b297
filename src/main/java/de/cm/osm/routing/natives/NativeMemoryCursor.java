/*
 * Decodes fixed-size records from an in-memory byte array: open instantiates the record class once
 * to learn the record size and count, and each read(idx) decodes into that one shared instance at
 * offset headerSize + idx * size.
 */
package de.cm.osm.routing.natives;

import java.util.Arrays;

/**
 * A NativeCursor over a byte array held in memory.
 */
public class NativeMemoryCursor implements NativeCursor
{
  private byte[] data;
  private int headerSize;
  private NativeRecord record;
  private int recordCount;
  private int current;
  private boolean eof;

  @Override
  public void open(Class<?> recordClass, byte[] data, boolean copyData, int headerSize) throws Exception
  {
    this.data = copyData ? data.clone() : data;
    this.headerSize = headerSize;
    record = (NativeRecord) recordClass.getDeclaredConstructor().newInstance();
    // Integer division drops trailing bytes, e.g. a 64-byte header plus 47 data bytes with 22-byte
    // records gives 2 records.
    recordCount = (data.length - headerSize) / record.getSize();
    // Starts before record 0 so that the first read() reads index 0.
    current = -1;
  }

  @Override
  public byte[] readHeader()
  {
    return Arrays.copyOf(data, headerSize);
  }

  @Override
  public NativeRecord read(int idx)
  {
    current = idx;
    eof = idx >= recordCount;
    if (!eof)
      record.read(data, headerSize + idx * record.getSize());
    return record;
  }

  @Override
  public NativeRecord read()
  {
    return read(current + 1);
  }

  @Override
  public boolean isEof()
  {
    return eof;
  }

  @Override
  public int getRecordCount()
  {
    return recordCount;
  }

  @Override
  public void close()
  {
    data = null;
    record = null;
  }
}
