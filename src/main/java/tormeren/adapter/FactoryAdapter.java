/*
 * Abstract factory that returns, for a given class, the adapter that reads a value from a
 * ResponseBody and the adapter that writes one as a RequestBody.
 */
package tormeren.adapter;

import java.util.Map;

/**
 *
 * Creates the adapters between values of a class and HTTP bodies.
 *
 */
public abstract class FactoryAdapter
{
  public abstract <V> RespBodyAdapter<V> newOtherRespBodyAdapter(Class<V> cls);

  public abstract <V> ReqBodyAdapter<V> newOtherReqBodyAdapter(Class<V> cls);

  /**
   * The value's properties by name.
   */
  public abstract <V> Map<String,Object> toMap(V value);
}
