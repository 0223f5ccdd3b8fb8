/*
 * Reads the "docs" of a Solr JSON response, as an array or as a list of maps.
 */
package ru.normevel.core.utils;

import java.util.List;
import java.util.Map;

public class SolrUtils {

  /**
   * An empty string or any exception, including a structure other than response.docs as an
   * Object[], gives an empty array.
   */
  public static Object[] parseSolrResponse(String response)
  {
    if (StringHelper.isEmpty(response)) return new Object[0];
    try
    {
      Map resp = (Map)JSON.parse(response);
      return ((Object[]) ((Map) resp.get("response")).get("docs"));
    } catch (Exception e)
    {
      return new Object[0];
    }
  }

  public static List<Map<String, Object>> parseSolrResponseToList(String response)
  {
    return Utils.transformCollection(parseSolrResponse(response), new ObjectConverter<Object, Map<String, Object>>()
    {
      public Map<String, Object> convert(Object value)
      {
        return ((Map<String, Object>) value);
      }
    });
  }

}
