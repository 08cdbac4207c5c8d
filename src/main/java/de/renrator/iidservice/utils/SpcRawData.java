/*
 * A snapshot of received raw data with its reader ID, timestamped on construction; SpcInterface
 * expires it by that timestamp.
 */
package de.renrator.iidservice.utils;

import de.renrator.spc_control.RawDataReceived;

import java.util.Calendar;
import java.util.Locale;

public class SpcRawData implements Cloneable
{
  private final Calendar mTimestamp;
  private final int mReaderID;
  private final String mData;

  public SpcRawData(RawDataReceived dataReceived)
  {
    mTimestamp = Calendar.getInstance(Locale.getDefault());
    mReaderID = dataReceived.getReaderID();
    mData = dataReceived.getDataReceived();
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

  public String getData()
  {
    return mData;
  }
  
  /**
   * A shallow copy through Object.clone, so the copy shares the Calendar. The class implements
   * Cloneable, so the AssertionError branch is not expected to run.
   */
  @Override
  public SpcRawData clone()
  {
    try
    {
      return (SpcRawData)super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new AssertionError();
    }
  }
}
