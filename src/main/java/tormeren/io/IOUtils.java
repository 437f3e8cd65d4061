/*
 * Copies and reads streams with byte buffers borrowed from the shared POOL. Each method returns
 * its buffer in a finally block, so the pool gets it back even when a read or write throws.
 * copy(File, ...) closes only the file it opens; streams passed in are left open.
 */
package tormeren.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * Input / Output utilities.
 *
 */
@SuppressWarnings({"WeakerAccess","unused"})
public final class IOUtils
{
  public static final ByteArrayPool POOL= new ByteArrayPool(4096);

  private IOUtils() {}

//visible methods ____________________________________________________________||

//copy

  public static void copy(File file, OutputStream out)
  throws IOException
  {
    byte[] buf=null;
    FileInputStream in=null;
    try {
      int max= 1024*1024;
      in = new FileInputStream(file);
      // Each chunk is what available() reports, capped at 1 MiB (1048576 bytes), so a 3 MiB file
      // is usually written in three chunks. When available() is 0, read is asked for 0 bytes and
      // returns 0, which ends the loop; an empty file writes nothing.
      int nb = Math.min(in.available(), max);
      buf= POOL.getBuf(nb);
      int pos= in.read(buf, 0, nb);
      while( pos > 0) {
        out.write(buf, 0, pos);
        //
        nb  = Math.min(in.available(), max);
        pos = in.read(buf, 0, nb);
      }
    }
    finally {
      POOL.returnBuf(buf);
      closeQuietly(in);
    }
  }//()

  public static void copy(InputStream in, OutputStream out)
  throws IOException
  {
    if(in==null) throw new IOException("source == null");

    final byte[] buf= POOL.getBuf(1024);
    //
    try {
      // Reads until end of stream (-1); a read that returns 0 just loops again.
      int nbytes= in.read(buf);
      while(nbytes != -1) {
        out.write(buf, 0, nbytes);
        nbytes= in.read(buf);
      }
    }
    finally {
      POOL.returnBuf(buf);
    }
    //
  }//()

  //read

  public static PoolingByteArrayOutputStream arrayOutputStream(){
    return new PoolingByteArrayOutputStream(POOL);
  }

  public static PoolingByteArrayOutputStream arrayOutputStream(int initialSize){
    return new PoolingByteArrayOutputStream(POOL, initialSize);
  }

  public static byte[] toByteArray(InputStream in)
  throws IOException
  {
    return toByteArray(in, 1024);
  }

  public static byte[] toByteArray(InputStream in, int bufferSize)
  throws IOException
  {
    if(in==null) throw new IOException("source == null");
    //
    PoolingByteArrayOutputStream out= arrayOutputStream( in.available() );
    byte[] buf= POOL.getBuf(bufferSize);
    //
    try {
      int nbytes= in.read(buf);
      while(nbytes != -1) {
        out.write(buf, 0, nbytes);
        nbytes= in.read(buf);
      }
      return out.toByteArray();
    }
    finally {
      POOL.returnBuf(buf);
      out.close();
    }
  }// ()

  //close

  public static void closeQuietly(Closeable c){
    if(c==null) return;
    // Only IOException is swallowed; null is ignored and unchecked exceptions still propagate.
    try { c.close(); } catch (IOException e) {  }//ignore
  }

}
