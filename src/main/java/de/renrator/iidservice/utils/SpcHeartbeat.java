/*
 * An immutable snapshot of a reader heartbeat, timestamped when it is built and not from the
 * heartbeat itself. The battery status is kept as its toString text, and SpcInterface passes its
 * reader name as scriptName. SpcInterface uses the timestamp for its heartbeat timeout.
 */
package de.renrator.iidservice.utils;

import de.renrator.spc_control.ReaderHeartbeat;

import java.util.Calendar;
import java.util.Locale;

public class SpcHeartbeat
{
  private final Calendar mTimestamp;
  private final int mReaderID;
  private final String mBatteryStatusText;
  private final String mScriptName;
  
  public SpcHeartbeat(ReaderHeartbeat heartbeat, String scriptName)
  {
    mTimestamp = Calendar.getInstance(Locale.getDefault());
    mReaderID = heartbeat.getReaderID();
    mBatteryStatusText = heartbeat.getBatStatus().toString();
    mScriptName = scriptName;
  }
  
  public long getTimestampInMs()
  {
    return mTimestamp.getTimeInMillis();
  }
  
  public String getTimestampText()
  {
    return ConvertFunctions.getDateTimeISOUTC(mTimestamp);
  }
  
  public int getReaderID()
  {
    return mReaderID;
  }
  
  public String getBatteryStatus()
  {
    return mBatteryStatusText;
  }
  
  public String getScriptName()
  {
    return mScriptName;
  }
}
