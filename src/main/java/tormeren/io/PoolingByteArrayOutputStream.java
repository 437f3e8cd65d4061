/*
 * Replaces ByteArrayOutputStream's own buffer handling with pooled arrays. The constructor takes a
 * pooled array of at least 256 bytes, and expand runs before every write to swap in a larger
 * pooled array and return the old one. close hands the last buffer back to the pool. The inherited
 * buf and count fields are used directly.
 */
package tormeren.io;

import java.io.ByteArrayOutputStream;

/**
 *
 * A ByteArrayOutputStream whose buffers come from a ByteArrayPool and go back to it on growth and
 * on close. Copy the bytes out (toByteArray) before closing.
 *
 */
public class PoolingByteArrayOutputStream extends ByteArrayOutputStream
{
  private static final int DEFAULT_SIZE= 256;

  private final ByteArrayPool pool;

  public PoolingByteArrayOutputStream(ByteArrayPool pool)
  {
    this(pool, DEFAULT_SIZE);
  }

  public PoolingByteArrayOutputStream(ByteArrayPool pool, int size)
  {
    // Passing 0 avoids allocating a buffer that would be replaced on the next line.
    super(0);
    this.pool= pool;
    this.buf = pool.getBuf(Math.max(size, DEFAULT_SIZE));
  }

//visible methods ____________________________________________________________||

  @Override
  public synchronized void write(byte[] b, int off, int len){
    // Making room first means the inherited write never grows buf itself, so every buffer comes
    // from and returns to the pool.
    expand(len);
    super.write(b, off, len);
  }

  @Override
  public synchronized void write(int b){
    expand(1);
    super.write(b);
  }

  @Override
  public void close(){
    pool.returnBuf(buf);
    // With buf cleared, a write or toByteArray after close throws a NullPointerException instead
    // of touching an array the pool may already have handed out.
    buf= null;
  }

  /**
   * Swaps in a pooled buffer twice the needed size when the current one is too small.
   */
  private void expand(int len)
  {
    // Pooled arrays can be longer than requested, so the real length of buf is checked.
    if (count + len <= buf.length) return;
    // Example: with count 250 in a 256-byte buffer, a 10-byte write asks the pool for 520 bytes.
    byte[] newbuf= pool.getBuf((count + len) * 2);
    System.arraycopy(buf, 0, newbuf, 0, count);
    // The old array goes back only after its bytes are copied, because the pool could otherwise
    // hand it straight out again.
    pool.returnBuf(buf);
    buf= newbuf;
  }

}
