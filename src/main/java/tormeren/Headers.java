/*
 * Wraps the header map of an HTTP response for case-insensitive lookup and extracts a download's
 * file name from Content-Disposition. The constructor copies the entries into a TreeMap ordered by
 * CASE_INSENSITIVE_ORDER, so get works with any spelling of a header name.
 */
package tormeren;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 * Response headers, looked up by name without regard to case.
 *
 */
public class Headers
{
  private final Map<String, List<String>> map= new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  /**
   * Takes the fields as HttpURLConnection.getHeaderFields() gives them; the null key of the status
   * line is left out.
   */
  public Headers(Map<String, List<String>> fields)
  {
    for (Map.Entry<String, List<String>> e : fields.entrySet()) {
      if (e.getKey() != null) map.put(e.getKey(), e.getValue());
    }
  }

//visible methods ____________________________________________________________||

  /**
   * The first value of the header, or null.
   */
  public String get(String name){
    List<String> values= map.get(name);
    // A header that is present but has no values is treated like a missing one.
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  /**
   * The file name of the Content-Disposition header, or null. An encoded "filename*" (RFC 5987,
   * such as UTF-8''a%C3%B1o.csv) wins over a plain "filename".
   */
  public String getFileName()
  {
    String cd= get("Content-Disposition");
    if (cd == null) return null;
    String name= null;
    for (String param : cd.split(";")) {
      int eq= param.indexOf('=');
      if (eq < 0) continue;
      String key  = param.substring(0, eq).trim().toLowerCase(Locale.ROOT);
      String value= param.substring(eq + 1).trim();
      // The charset ends at the first pair of single quotes. pos > 0 requires a non-empty charset
      // before them; otherwise the parameter is ignored.
      int pos= value.indexOf("''");
      if (key.equals("filename*") && pos > 0) {
        try {
          // URLDecoder turns '+' into a space, so '+' is escaped first to keep it literal. For
          // example, UTF-8''a+b.csv gives a+b.csv. Returning at once makes this value win over a
          // plain filename in any position.
          return URLDecoder.decode(value.substring(pos + 2).replace("+", "%2B"), value.substring(0, pos));
        }
        catch (UnsupportedEncodingException e) {
          //unknown charset: keep the plain name
        }
      }
      else if (key.equals("filename")) {
        // Strips one pair of surrounding double quotes. A later filename parameter overwrites an
        // earlier one.
        name= value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")
            ? value.substring(1, value.length() - 1) : value;
      }
    }
    return name;
  }

}
