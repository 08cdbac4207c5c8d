/*
 * Wraps one SpcInterfaceControl reader connection and caches the newest heartbeat and raw data
 * that its callback delivers. The cache, reader name and protocol flag are static, so every
 * instance shares them under mLockAccessObject. initialize opens the port and blocks on a
 * semaphore until CheckConnectionThread sees the port open and has tried to read the reader name,
 * or sees the open fail. Only then does it start CleanupThread, which expires stale cache entries.
 */
package de.renrator.iidservice.readerinterfaces;

import android.content.Context;

import de.renrator.exceptions.MssException;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.iidservice.utils.SpcHeartbeat;
import de.renrator.iidservice.utils.SpcRawData;
import de.renrator.spc_control.RawDataReceived;
import de.renrator.spc_control.ReaderHeartbeat;
import de.renrator.spc_control.SpcInterfaceCallback;
import de.renrator.spc_control.SpcInterfaceControl;
import de.renrator.utils.HelperFunctions;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class SpcInterface
{
  /**
   * These are age limits checked by CleanupThread every 100 ms against each entry's receive
   * timestamp: a heartbeat is dropped when older than 5000 ms, raw data when older than 1000 ms.
   */
  private static final int HeartbeatTimeoutMs = 5000;
  private static final int DataTimeoutMs = 1000;
  
  private static SpcHeartbeat mLastHeartbeat;
  private static SpcRawData mLastData;
  /**
   * The reader name is read after each connect and stamped into every heartbeat as it arrives. It
   * stays empty until a read succeeds and keeps its earlier value if every try fails.
   */
  private static String mSpcName = "";
  private static final Object mLockAccessObject = new Object();

  Semaphore mInitSemaphore = null;
  /**
   * Each event replaces the cached value under the lock, so only the newest heartbeat and the
   * newest data are kept.
   */
  private final SpcInterfaceCallback mCallback = new SpcInterfaceCallback()
      {
    @Override
    public void spcReaderHeartbeatReceived(ReaderHeartbeat heartbeat)
    {
      synchronized (mLockAccessObject)
      {
        mLastHeartbeat = new SpcHeartbeat(heartbeat, mSpcName);
      }
    }

    @Override
    public void spcRawDataReceived(RawDataReceived dataReceived)
    {
      synchronized (mLockAccessObject)
      {
        mLastData = new SpcRawData(dataReceived);
      }
    }
  };
  
  private final Context mAppContext;
  private SpcInterfaceControl mSpcControlInstance;
  private CleanupThread mCleanupThread;
  private CheckConnectionThread mConnectedCheckThread;
  
  private String mPortName;
  private int mPortType;

  /**
   * This flag is static, so the last getNewInstance call from any instance sets it, and initialize
   * compares against it.
   */
  private static boolean mUseProtocol = false;

  public SpcInterface(Context ctx, int portType, String portName, boolean useProtocol)
  {
    mAppContext = ctx;
    mSpcControlInstance = getNewInstance(ctx, portType, portName, useProtocol);
  }

  private SpcInterfaceControl getNewInstance(Context ctx, int portType, String portName, boolean useProtocol)
  {
    SpcInterfaceControl instance = new SpcInterfaceControl(ctx, mCallback, portType, portName, useProtocol);
    mPortName = portName;
    mPortType = portType;
    mUseProtocol = useProtocol;
    return instance;
  }

  public int getPortType()
  {
    return mPortType;
  }

  public String getPortName()
  {
    return mPortName;
  }

  /**
   * Returns false at once if the port is open or opening, and false on MssException or interrupt.
   * Otherwise it blocks until the connection check ends and returns whether the port is then open.
   */
  public boolean initialize(String prefix, String suffix, boolean useProtocol)
  {
    if (mSpcControlInstance.getIsCommunicationPortOpen() || 
        mSpcControlInstance.getIsCommunicationPortOpening())
      return false;

    // The protocol flag is passed in at construction, so a different flag needs a new control.
    if (useProtocol != mUseProtocol)
    {
      mSpcControlInstance = getNewInstance(mAppContext, mPortType, mPortName, useProtocol);
    }
    try
    {
      if (prefix != null)
      {
        mSpcControlInstance.setDataPrefix(prefix);
      }
      if (suffix != null)
      {
        mSpcControlInstance.setDataSuffix(suffix);
      }
      
      mSpcControlInstance.openCommunicationPort();
      
      // Earlier threads are stopped before new ones start. Cancelling an old checker releases its
      // own semaphore, not the one created below.
      if (mConnectedCheckThread != null)
      {
        mConnectedCheckThread.cancel();
      }
      if (mCleanupThread != null)
      {
        mCleanupThread.cancel();
      }
      mInitSemaphore = new Semaphore(0);
      mConnectedCheckThread = new CheckConnectionThread(mSpcControlInstance, mInitSemaphore);
      mConnectedCheckThread.start();

      // Returns once the checker releases a permit, either after the name read or after a failed
      // open.
      mInitSemaphore.acquire();
      mCleanupThread = new CleanupThread();
      mCleanupThread.start();
      
      return isConnected();
    }
    catch (MssException | InterruptedException e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Closes the port and stops cleanup. Cached heartbeat and data are left as they are. Always
   * returns true.
   */
  public boolean terminate()
  {
    mSpcControlInstance.closeCommunicationPort();
    
    if (mCleanupThread != null)
    {
      mCleanupThread.cancel();
    }
    
    return true;
  }
  
  public SpcHeartbeat getLastHeartbeat()
  {
    synchronized (mLockAccessObject)
    {
      return mLastHeartbeat;
    }
  }
  
  /**
   * The read consumes the data: it returns a copy and clears the cache, so the next call returns
   * null until new data arrives.
   */
  public SpcRawData getLastRawData()
  {
    synchronized (mLockAccessObject)
    {
      if (mLastData == null)
      {
        return null;
      }
      SpcRawData ret = mLastData.clone();
      mLastData = null;
      return ret;
    }
  }
  
  public void sendSpcRequestAscii(String data) throws MssException
  {
    mSpcControlInstance.sendSpcRequest(data);
  }
  
  public void sendSpcRequestHex(String data) throws MssException
  {
    mSpcControlInstance.sendSpcRequest(HelperFunctions.hexStrToBytes(data));
  }

  public boolean isConnected()
  {
    return mSpcControlInstance.getIsCommunicationPortOpen();
  }
  
  /**
   * Rejected while the port is open or opening. Port types 0, 2, 52, 4 and 5 rebuild the control
   * with the current protocol flag. Any other type throws IllegalArgumentException whose message
   * is a JSON object marking portType as error.
   */
  public void updateConnectionSettings(String portName, int portType) throws Exception
  {
    if (mSpcControlInstance.getIsCommunicationPortOpening() || 
        mSpcControlInstance.getIsCommunicationPortOpen())
    {
      throw new Exception("Port open! Cannot change connection settings");
    }
    else if ((portType == 0) || (portType == 2) || (portType == 52) || (portType == 4) || (portType == 5))
    {
      mSpcControlInstance = getNewInstance(mAppContext, portType, portName, mUseProtocol);
    }
    else
    {
      JSONObject result = new JSONObject();
      try
      {
        result.put("interfaceType", "ok");
        result.put("portType", "error");
        result.put("portName", "ok");
        result.put("protocolType", "ok");
      }
      catch (Exception e)
      {
      }
      throw new IllegalArgumentException(result.toString());
    }
  }

  /**
   * The thread is static and so works on the shared cache; the lock is held only for the checks,
   * not during the sleep.
   */
  private static class CleanupThread extends Thread
  {
    private boolean loop;
    
    CleanupThread()
    {
      loop = true;
    }
    
    public void run()
    {
      while (loop)
      {
        synchronized (mLockAccessObject)
        {
          Calendar now = Calendar.getInstance(Locale.getDefault());
          if ((mLastHeartbeat != null) && 
              ((now.getTimeInMillis() - mLastHeartbeat.getTimestampInMs()) > HeartbeatTimeoutMs))
          {
            mLastHeartbeat = null;
          }
          if ((mLastData != null) &&
              ((now.getTimeInMillis() - mLastData.getTimestampInMs()) > DataTimeoutMs))
          {
            mLastData = null;
          }
        }
        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
    
    public void cancel()
    {
      loop = false;
    }
  }
  
  /**
   * Polls until the port is open, reads the reader name once, then ends and releases the
   * semaphore. It also ends when the port is neither open nor opening, as after a failed open.
   */
  private static class CheckConnectionThread extends Thread
  {
    private final SpcInterfaceControl intControl;
    private final Semaphore semaphore;

    private boolean loop;

    CheckConnectionThread(SpcInterfaceControl intControl, Semaphore semaphore)
    {
      this.intControl = intControl;
      this.semaphore = semaphore;
      this.loop = true;
    }

    public void run()
    {
      while (loop)
      {
        if (intControl.getIsCommunicationPortOpening())
        {
          try
          {
            Thread.sleep(200);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }

        // This is not an else branch, so after the 200 ms sleep the same pass checks again whether
        // the port has opened.
        if (intControl.getIsCommunicationPortOpen())
        {
          // Without the protocol, the protocol check is turned on only for the name read below and
          // turned off again after it.
          if (!mUseProtocol)
          {
            intControl.getCommunicationHandle().setDisableProtocolCheck(false);
          }

          // Obtain SPC name
          for (int i = 10; i > 0; i--)
          {
            try
            {
              // Makes up to ten tries, 20 ms apart, skipping null results and exceptions. The
              // first non-null 16 bytes become the name in the platform default charset.
              byte[] data = Reader_v4.readBytesEEPROM(intControl.getCommunicationHandle(), 4720, 16);
              if (data != null)
              {
                mSpcName = new String(data);
                break;
              }
            }
            catch(Exception e)
            {
            }
            try
            {
              Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }

          if (!mUseProtocol)
          {
            intControl.getCommunicationHandle().setDisableProtocolCheck(true);
          }

          cancel();
        }
        else if (!intControl.getIsCommunicationPortOpening() && !intControl.getIsCommunicationPortOpen())
        {
          // The port failed to open: nothing to wait for. Open is read again after opening,
          // because a connect that completes in between sets open before it clears opening.
          cancel();
        }
      }
      // Releases on every exit from the loop, in addition to the release done in cancel.
      semaphore.release();
    }

    public void cancel()
    {
      loop = false;
      semaphore.release();
    }
  }
}
