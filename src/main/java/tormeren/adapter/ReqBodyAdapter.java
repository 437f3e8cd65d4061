/*
 * Single-method contract that turns a value into a RequestBody and may throw any exception.
 */
package tormeren.adapter;

import tormeren.RequestBody;

/**
 *
 * Writes a value as a request body.
 *
 */
public interface ReqBodyAdapter<V>
{
  RequestBody parse(V value) throws Exception;
}
