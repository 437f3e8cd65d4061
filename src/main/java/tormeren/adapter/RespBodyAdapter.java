/*
 * Single-method contract that reads a value from a ResponseBody and may throw any exception.
 */
package tormeren.adapter;

import tormeren.ResponseBody;

/**
 *
 * Reads a value from a response body.
 *
 */
public interface RespBodyAdapter<V>
{
  V parse(ResponseBody body) throws Exception;
}
