/*
 * Formats a Calendar as an ISO 8601 date-time to the second in UTC; with zero offset the XXX
 * pattern writes Z.
 */
package de.renrator.iidservice.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ConvertFunctions
{
  public static String getDateTimeISOUTC(Calendar timestamp)
  {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(timestamp.getTime());
  }
}
