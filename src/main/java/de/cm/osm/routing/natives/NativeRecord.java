package de.cm.osm.routing.natives;

/**
 * A record of fixed size that a NativeCursor decodes from its bytes. The cursor reuses one
 * instance for every read.
 */
public abstract class NativeRecord implements Cloneable
{
  public abstract int getSize();

  public abstract void read(byte[] data, int offset);

  /**
   * A copy that stays as it is while the cursor reads on.
   */
  public NativeRecord copy()
  {
    try
    {
      return (NativeRecord) clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new RuntimeException(e);
    }
  }
}
