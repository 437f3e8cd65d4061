/*
 * Serializes a value to JSON bytes with a preconfigured Jackson ObjectWriter and wraps them in an
 * uncompressed RequestBody.
 */
package tormeren.adapter.jackson;

import com.fasterxml.jackson.databind.ObjectWriter;

import tormeren.RequestBody;
import tormeren.adapter.ReqBodyAdapter;

/**
 *
 * Writes a value as a JSON body with Jackson.
 *
 */
public class ReqBodyJackson<V> implements ReqBodyAdapter<V>
{
  private final ObjectWriter writer;

  public ReqBodyJackson(ObjectWriter writer)
  {
    this.writer= writer;
  }

  @Override
  public RequestBody parse(V value)
  throws Exception
  {
    // Jackson's writeValueAsBytes encodes as UTF-8, which matches the declared charset, and gzip
    // false makes writeTo send the bytes unchanged.
    return RequestBody.create("application/json; charset=UTF-8", writer.writeValueAsBytes(value), false);
  }

}
