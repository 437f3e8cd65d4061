/*
 * Builds Jackson-backed request and response adapters for any class from one ObjectMapper that
 * they all share, and turns objects into maps through that same mapper.
 */
package tormeren.adapter.jackson;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import tormeren.adapter.FactoryAdapter;
import tormeren.adapter.ReqBodyAdapter;
import tormeren.adapter.RespBodyAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Factory to create adapters for Jackson.
 *
 */
public class JacksonFactoryAdapter extends FactoryAdapter
{
  public final ObjectMapper mapper;

  public JacksonFactoryAdapter(ObjectMapper mapper)
  {
    this.mapper= mapper;
  }

//visible methods ___________________________________________________________||

  @Override
  public <V> RespBodyAdapter<V> newOtherRespBodyAdapter(Class<V> cls) {
    return new RespBodyJackson<>(mapper.readerFor(cls));
  }

  @Override
  public <V> ReqBodyAdapter<V> newOtherReqBodyAdapter(Class<V> cls) {
    return new ReqBodyJackson<>(mapper.writerFor(cls));
  }

  @Override
  @SuppressWarnings({"unchecked"})
  public <V> Map<String,Object> toMap(V value) {
    if(value==null) return null;
    try {
      // The anonymous subclass keeps the generic type at run time, so convertValue targets
      // HashMap<String,Object>.
      TypeReference<HashMap<String,Object>> tr = new TypeReference<HashMap<String,Object>>(){};
      return mapper.convertValue(value, tr);
    }
    catch (IllegalArgumentException e) {
      // A value that cannot become a map, such as one that serializes to a JSON array, makes
      // convertValue throw IllegalArgumentException; it is rethrown unchecked with the same
      // message and cause.
      throw new RuntimeException(e.getMessage(), e);
    }
  }

}
