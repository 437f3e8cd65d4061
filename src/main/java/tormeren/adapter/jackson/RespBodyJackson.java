/*
 * Reads a ResponseBody's stream into a value with a preconfigured Jackson ObjectReader, then
 * always closes the body, so each body can be parsed only once.
 */
package tormeren.adapter.jackson;

import com.fasterxml.jackson.databind.ObjectReader;

import tormeren.ResponseBody;
import tormeren.adapter.RespBodyAdapter;

/**
 *
 * Reads a JSON body with Jackson.
 *
 */
public class RespBodyJackson<V> implements RespBodyAdapter<V>
{
  private final ObjectReader reader;

  public RespBodyJackson(ObjectReader reader)
  {
    this.reader= reader;
  }

  @Override
  public V parse(ResponseBody body)
  throws Exception
  {
    // The body is closed whether or not the JSON could be read.
    try {
      // The result type is the one the reader was configured for, returned as V.
      return reader.readValue(body.in);
    }
    finally {
      body.close();
    }
  }

}
