/*
 * Holds a media type, a byte payload and a gzip flag, all fixed at construction through create.
 * writeTo sends the payload to a stream, either unchanged or gzip compressed, and leaves the
 * stream open.
 */
package tormeren;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 *
 * Body of a request.
 *
 */
public class RequestBody
{
  public final String  mediaType;
  public final byte[]  data;
  /**
   * When true writeTo writes the data gzip compressed.
   */
  public final boolean gzip;

  private RequestBody(String mediaType, byte[] data, boolean gzip)
  {
    this.mediaType= mediaType;
    // The array is stored without a copy, so later changes the caller makes to it are sent by
    // writeTo.
    this.data     = data;
    this.gzip     = gzip;
  }

//visible methods ____________________________________________________________||

  public static RequestBody create(String mediaType, byte[] data, boolean gzip){
    return new RequestBody(mediaType, data, gzip);
  }

  public void writeTo(OutputStream out)
  throws IOException
  {
    if (gzip) {
      // The wrapper is never closed, so out stays usable and the caller keeps ownership of it,
      // including any flush.
      GZIPOutputStream zout= new GZIPOutputStream(out);
      zout.write(data);
      // finish() ends the gzip stream without closing out.
      zout.finish();
    }
    else {
      out.write(data);
    }
  }

}
