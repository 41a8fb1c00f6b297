package de.cm.osm.routing.natives;

/**
 * Reads fixed-size records that follow a header, one current record at a time.
 */
public interface NativeCursor
{
  /**
   * Opens the records of recordClass in data after headerSize header bytes; copyData false reads
   * the given array itself.
   */
  void open(Class<?> recordClass, byte[] data, boolean copyData, int headerSize) throws Exception;

  byte[] readHeader();

  /**
   * Reads record idx into the current record and returns it; past the last record isEof() turns
   * true and the current record stays as it was.
   */
  NativeRecord read(int idx);

  /**
   * Reads the record after the current one.
   */
  NativeRecord read();

  boolean isEof();

  int getRecordCount();

  void close();
}
