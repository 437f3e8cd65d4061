/*
 * Pairs the response headers with the body's input stream. writeTo drains whatever is left of the
 * stream into another stream, and close releases the stream through IOUtils.closeQuietly.
 */
package tormeren;

import tormeren.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * Body of a response: its headers and the stream to read it from.
 *
 */
public class ResponseBody implements Closeable
{
  public final Headers      headers;
  public final InputStream  in;

  public ResponseBody(Headers headers, InputStream in)
  {
    this.headers= headers;
    this.in     = in;
  }

//visible methods ____________________________________________________________||

  /**
   * Copies the rest of the body to out; neither stream is closed.
   */
  public void writeTo(OutputStream out)
  throws IOException
  {
    IOUtils.copy(in, out);
  }

  @Override
  public void close(){
    // Being Closeable lets readers release the stream once they are done, as RespBodyJackson does
    // in its finally block.
    IOUtils.closeQuietly(in);
  }

}
