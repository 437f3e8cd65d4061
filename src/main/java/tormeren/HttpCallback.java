/*
 * Contract for receiving the result of a call: onResponse gets the result and may throw, and
 * onFailure gets the exception.
 */
package tormeren;

/**
 *
 * Receives the result of a call, or its failure.
 *
 */
public interface HttpCallback<T>
{
  void onResponse(T result) throws Exception;

  void onFailure(Exception e);
}
