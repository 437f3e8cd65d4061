/*
 * Thread-safe best-fit pool: getBuf removes the shortest array that is long enough, and returnBuf
 * appends an array and evicts from the front until the total fits. currentSize always equals the
 * sum of the lengths of the arrays in buffers.
 */
package tormeren.io;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Keeps returned byte arrays for reuse, up to a total size in bytes. When the total goes past the
 * limit the arrays returned earliest are dropped first.
 *
 */
public class ByteArrayPool
{
  /**
   * Kept in return order with the oldest first, which is why eviction removes index 0.
   */
  private final List<byte[]> buffers= new ArrayList<>();
  private final int sizeLimit;
  private int currentSize;

  public ByteArrayPool(int sizeLimit)
  {
    this.sizeLimit= sizeLimit;
  }

//visible methods ____________________________________________________________||

  /**
   * The smallest pooled array of at least len bytes, or a new one of len bytes. The array may be
   * longer than len and holds old data.
   */
  public synchronized byte[] getBuf(int len)
  {
    int best= -1;
    for (int i= 0; i < buffers.size(); i++) {
      int size= buffers.get(i).length;
      // Example: pooled lengths 512, 300 and 1024 with len 256 pick 300; among equal lengths the
      // first one found stays chosen.
      if (size >= len && (best < 0 || size < buffers.get(best).length))
          best= i;
    }
    // When no array fits, a fresh one is allocated; it joins the pool only if it is later
    // returned.
    if (best < 0) return new byte[len];
    byte[] buf= buffers.remove(best);
    currentSize-= buf.length;
    return buf;
  }

  /**
   * Null and arrays larger than the limit are not kept.
   */
  public synchronized void returnBuf(byte[] buf)
  {
    if (buf == null || buf.length > sizeLimit) return;
    buffers.add(buf);
    currentSize+= buf.length;
    // Example: with a limit of 1000 and 600 bytes held, returning 500 makes 1100, so the 600-byte
    // array is dropped and 500 remain. The new array is never larger than the limit, so the loop
    // stops before removing it.
    while (currentSize > sizeLimit) {
      currentSize-= buffers.remove(0).length;
    }
  }

}
