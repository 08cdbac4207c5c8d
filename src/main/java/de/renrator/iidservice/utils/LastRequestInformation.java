/*
 * Records one handled REST request and its result for display. The constructor stamps the creation
 * time and flattens the parameter map into key=value lines. toString renders a text report, which
 * shows the request as still running while the result code is Integer.MIN_VALUE.
 */
package de.renrator.iidservice.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LastRequestInformation
{
  private final Calendar mTimestamp;
  private final String mUri;
  private final String mApiKey;
  private final String mMethod;
  private final String[] mParameters;
  private final int mResultCode;
  private final String mResultBody;
  
  public LastRequestInformation(String uri, String apiKey, String method, Map<String, List<String>> parameters, int resultCode, String resultBody)
  {
    mTimestamp = Calendar.getInstance();
    mUri = uri;
    mApiKey = apiKey;
    mMethod = method;
    // Only the first value of each key is kept, in the map's key order. A key with a null or empty
    // list gives key= with nothing after it.
    if ((parameters != null) && (parameters.size() > 0))
    {
      List<String> params = new ArrayList<>();
      for (String key : parameters.keySet())
      {
        List<String> value = parameters.get(key);
        String line = key + "=";
        if ((value != null) && (value.size() > 0))
        {
          line += value.get(0);
        }
        params.add(line);
      }
      mParameters = params.toArray(new String[0]);
    }
    else
    {
      mParameters = new String[0];
    }
    mResultCode = resultCode;
    mResultBody = resultBody;
  }
  
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("URI: ")
      .append(mUri)
      .append("\nApiKey: ");
    if (mApiKey != null)
    {
      sb.append(mApiKey);
    }
    sb.append("\nMethod: ")
      .append(mMethod)
      .append("\n");
    if ((mParameters != null) && (mParameters.length > 0))
    {
      sb.append("Parameters:\n");
      for (String param : mParameters)
      {
        sb.append("\t")
          .append(param)
          .append("\n");
      }
    }
    // An unfinished request is shown with Running... in front and no result code, body or
    // timestamp.
    if (mResultCode == Integer.MIN_VALUE)
    {
      sb.insert(0, "Running...\n");
    }
    else
    {
      sb.append("ResultCode: ")
        .append(mResultCode)
        .append("\n");
      try
      {
        // A body that parses as a JSON object is pretty-printed with a two-space indent, and every
        // line is shifted by a tab. Otherwise the JSONException branch writes the body raw.
        String bodyJsonStr = "\t" + new JSONObject(mResultBody).toString(2).replace("\n", "\n\t");
        sb.append("ResultBody:\n")
          .append(bodyJsonStr)
          .append("\n");
      }
      catch (JSONException e)
      {
        sb.append("ResultBody:\n\t")
          .append(mResultBody)
          .append("\n");
      }
      // The completion time is the construction timestamp, formatted in local time to the
      // millisecond.
      sb.insert(0, "Completed: " +
                   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(mTimestamp.getTime()) +
                   "\n");
    }
    
    return sb.toString();
  }
}
