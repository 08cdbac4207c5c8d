/*
 * Wraps one RFIDFunctions reader handle and adds connection control, retried scans and checked
 * settings on top of it. Most methods pass straight through to the current handle, which
 * updateConnectionSettings may replace while the reader is disconnected. initialize starts a
 * CheckReaderConnectionThread and blocks on a semaphore until that thread has waited out the
 * connecting phase and tried to read the reader ID. The thread then keeps that ID fresh in a
 * static field shared by all instances, and getReaderInfo serves it before asking the reader.
 */
package de.renrator.iidservice.readerinterfaces;

import android.content.Context;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions;
import de.renrator.functions.subfunctions.ISO18000_6_v4;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.UHF_ScanResults;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class DocInterface {
  public int getInterfaceType() {
    return mFunctionsInstance.getInterfaceType();
  }

  public int getProtocolType(){
    return mFunctionsInstance.getProtocolType();
  }

  public int getPortType() {
    return mFunctionsInstance.getPortType();
  }

  public String getPortName() {
    return mFunctionsInstance.getPortName();
  }

  /**
   * Static, so one cached reader ID is shared by every instance; the check thread writes it and
   * terminate resets it to null.
   */
  private static ReaderIDInfo mLastResultReaderID = null;
  private CheckReaderConnectionThread mReaderCheckThread;
  private RFIDFunctions mFunctionsInstance;
  private final Context mAppContext;

  public DocInterface(Context context, int interfaceType, int protocolType, int portType, String portName) {
    mAppContext = context;
    mFunctionsInstance = new RFIDFunctions(context, portType);
    mFunctionsInstance.setInterfaceType(interfaceType);
    mFunctionsInstance.setProtocolType(protocolType);
    mFunctionsInstance.setPortName(portName);
    // The retry loops of identifyUhf and getLegicPersonalBadge compare this value with elapsed
    // milliseconds.
    mFunctionsInstance.setTimeout(2000);
  }

  Semaphore mInitSemaphore = null;

  public boolean initialize() {
    // A call made while a connection is open or pending returns false and leaves the thread as it
    // is.
    if (mFunctionsInstance.isConnected() || mFunctionsInstance.isConnecting()) {
      return false;
    } else {
      try {
        mFunctionsInstance.initialize();

        // The earlier check thread is told to end its connect loop; cancel also releases that
        // thread's own semaphore.
        if(mReaderCheckThread != null){
          mReaderCheckThread.cancel();
        }

        // With zero permits, acquire below blocks until the new thread releases one. That happens
        // after the connecting phase and up to ten ID reads spaced 200 ms apart.
        mInitSemaphore = new Semaphore(0);

        mReaderCheckThread = new CheckReaderConnectionThread(mFunctionsInstance, mInitSemaphore);
        mReaderCheckThread.start();

        mInitSemaphore.acquire();
        // The result is the connection state at wake-up, so a reader that failed to connect gives
        // false.
        return isConnected();
      } catch (MssException | InterruptedException e) {
        e.printStackTrace();
        return false;
      }
    }
  }

  public boolean terminate() {
    if(mReaderCheckThread != null){
      mReaderCheckThread.cancel();
    }

    mFunctionsInstance.terminate();
    mLastResultReaderID = null;
    return true;
  }

  public byte[] identify() {
    try {
      return mFunctionsInstance.identify();
    } catch (MssException e) {
      e.printStackTrace();
    }
    return null;
  }

  public boolean isConnected() {
    return mFunctionsInstance.isConnected();
  }

  public void setTimeout(int timeout){
    mFunctionsInstance.setTimeout(timeout);
  }

  public int getTimeout(){
    return mFunctionsInstance.getTimeout();
  }

  public ReaderIDInfo getReaderInfo() {
    // The cached ID avoids a round trip to the reader; the reader is queried only while the cache
    // is null.
    if(mLastResultReaderID != null){
      return mLastResultReaderID;
    }
    return mFunctionsInstance.readReaderID();
  }

  public UHF_ScanResults identifyUhf() {
    int loopTimeout = mFunctionsInstance.getTimeout();
    long startRecord = System.currentTimeMillis();

    // do-while makes at least one attempt even with a zero timeout. With 2000 it retries null
    // results and MssExceptions until two seconds have passed, then returns null.
    do {
      try {
        UHF_ScanResults scanResults = ISO18000_6_v4.readUIIs_AntennaRssi(mFunctionsInstance.getCommunicationHandle());
        if (scanResults != null) {
          return scanResults;
        }
      } catch (MssException e) {
        e.printStackTrace();
      }
    } while ((System.currentTimeMillis() - startRecord) < loopTimeout);
    return null;
  }

  public byte[] readBytes(String id, int page, int address, int numOfBytes) throws MssException {
    // The page set on the handle is not restored, so it also applies to later reads and writes.
    // Spaces are removed before hex conversion, so 04 A1 and 04A1 give the same bytes.
    mFunctionsInstance.setPage(page);
    return mFunctionsInstance.readBytes(HelperFunctions.hexStrToBytes(id.replace(" ", "")), address, numOfBytes);
  }

  public boolean writeBytes(String id, int page, int address, String value) throws MssException {
    mFunctionsInstance.setPage(page);
    return mFunctionsInstance.writeBytes(HelperFunctions.hexStrToBytes(id.replace(" ", "")), address, HelperFunctions.hexStrToBytes(value), false);
  }

  public TELIDSensorInfo getSensorData(int page) throws MssException {
    return mFunctionsInstance.getSensorData(page);
  }

  public String getLegicPersonalBadge() {
    int interfaceType = getInterfaceType();
    int protocolType = getProtocolType();

    // Interface type, protocol type and page are saved here and reapplied after the scan. The scan
    // itself runs with 1356 / 4098, page 0 and one extra system mask bit.
    int page = mFunctionsInstance.getPage();
    setScanParameters(1356, 4098);
    modifySystemMask(1073741824, true);
    mFunctionsInstance.setPage(0);

    String ret = "";
    int loopTimeout = mFunctionsInstance.getTimeout();
    long startRecord = System.currentTimeMillis();

    do {
      try {
        byte[] id = mFunctionsInstance.identify();
        if (id != null) {
          byte[] idReturn = mFunctionsInstance.readBytes(id, 0, 7);
          if (idReturn != null) {

            // Pad to 8 bytes so the leading part can be read as a long
            ByteBuffer buf = ByteBuffer.allocate(4 + idReturn.length).put(new byte[]{0, 0, 0, 0}).put(idReturn);
            ((Buffer) buf).position(0);
            // ByteBuffer reads big-endian, so the long is the first four read bytes taken as an
            // unsigned number. With fewer than four bytes, getLong underflows and the silent catch
            // retries.
            StringBuilder tmp = new StringBuilder(buf.getLong() + " | ");

            // The remaining bytes follow as unpadded hex, so 00 00 01 02 0A 0B 0C gives 258 | ABC.
            // %X prints a negative byte as its unsigned value, so 0xAB gives AB.
            for (int i = 4; i < idReturn.length; i++) {
              tmp.append(String.format("%X", idReturn[i]));
            }
            ret = tmp.toString();

          }
        }
      } catch (Exception ignored) {
      }
    } while (((System.currentTimeMillis() - startRecord) < loopTimeout) && ret.equals(""));

    // Runs whether or not a badge was found: the bit is cleared, then the saved types and page are
    // put back.
    modifySystemMask(1073741824, false);
    setScanParameters(interfaceType, protocolType);
    mFunctionsInstance.setPage(page);

    return ret;
  }

  /**
   * When connected, only the same port name and type are accepted. When disconnected, a new
   * RFIDFunctions instance replaces the old one. In both cases the interface and protocol types
   * are then validated and applied; when they are refused, the old instance is put back.
   */
  public void updateConnectionSettings(String portName, int portType, int interfaceType, int protocolType) throws Exception {
    // Kept so that settings refused below leave the reader as it was.
    RFIDFunctions previous = mFunctionsInstance;
    // While a port is open or opening, the handle is kept, and only a request naming the same port
    // and type reaches the type check below.
    if (mFunctionsInstance.isConnecting() || mFunctionsInstance.isConnected()) {
      if (mFunctionsInstance.getPortName().compareTo(portName) != 0) {
        throw new Exception("Port open! Cannot change connection settings");
      } else if (mFunctionsInstance.getPortType() != portType) {
        throw new Exception("Port open! Cannot change connection settings");
      }
    } else {

      if (portType != 0
          && portType != 2
          && portType != 52
          && portType != 4
          && portType != 5) {
        JSONObject returnObj = new JSONObject();
        try {
          returnObj.put("interfaceType", "ok");
          returnObj.put("portType", "error");
          returnObj.put("portName", "ok");
          returnObj.put("protocolType", "ok");
        } catch (Exception e) {
        }
        throw new IllegalArgumentException(returnObj.toString());
      } else {

        // The new handle starts without interface and protocol types; setScanParameters below
        // supplies them.
        mFunctionsInstance = new RFIDFunctions(mAppContext, portType);
        mFunctionsInstance.setPortName(portName);

        mFunctionsInstance.setTimeout(2000);
      }
    }

    try {
      setScanParameters(interfaceType, protocolType);
    } catch (IllegalArgumentException illegalArg) {
      // setScanParameters checks both values before applying either, so putting previous back
      // undoes the swap and no field of the old handle has changed.
      mFunctionsInstance = previous;
      JSONObject returnObj = new JSONObject();
      try {
        returnObj.put("interfaceType", "ok");
        returnObj.put("portType", "ok");
        returnObj.put("portName", "ok");
        returnObj.put("protocolType", "ok");
        // The exception message names the rejected field, so this overwrites that key:
        // interfaceType 900 yields interfaceType error and the other three ok.
        returnObj.put(Objects.requireNonNull(illegalArg.getMessage()), "error");
      } catch (Exception e) {
      }
      throw new IllegalArgumentException(returnObj.toString());
    }

  }

  private void setScanParameters(int interfaceType, int protocolType) throws IllegalArgumentException {
    // Integer.MIN_VALUE marks "no mask", so this overload leaves the current system mask alone.
    // That value itself can never be set as a mask through the three-argument form.
    setScanParameters(interfaceType, protocolType, Integer.MIN_VALUE);
  }

  private void setScanParameters(int interfaceType, int protocolType, int systemFlag) throws IllegalArgumentException {

    // Interface type must be 868 or 1356, and protocol type 3, 4 or 4098. The exception message is
    // the name of the failing field, which updateConnectionSettings uses as a JSON key.
    if ((interfaceType != 868) && (interfaceType != 1356)) {
      throw new IllegalArgumentException("interfaceType");
    } else if ((protocolType != 3) && (protocolType != 4) && (protocolType != 4098)) {
      throw new IllegalArgumentException("protocolType");
    } else {

      mFunctionsInstance.setInterfaceType(interfaceType);
      mFunctionsInstance.setProtocolType(protocolType);

      if (systemFlag != Integer.MIN_VALUE) {
        mFunctionsInstance.setSystemMask(systemFlag);
      }
    }

  }

  /**
   * Turning on ORs the value into the mask, and turning off ANDs the mask with the value's
   * complement. With mask 5 and value 4, on keeps 5 and off gives 1; other bits stay as they are.
   */
  public void modifySystemMask(int extendedSystemMaskValue, boolean turnOn) {
    if (turnOn) {
      mFunctionsInstance.setSystemMask(mFunctionsInstance.getSystemMask() | extendedSystemMaskValue);
    } else {
      // Wenn Bit gesetzt ist loeschen
      mFunctionsInstance.setSystemMask(mFunctionsInstance.getSystemMask() & ~extendedSystemMaskValue);
    }
  }

  /**
   * Runs in two phases. First, a connect loop that ends through cancel and releases the semaphore
   * initialize waits on; then a refresh loop that lasts as long as the reader stays connected.
   */
  private static class CheckReaderConnectionThread extends Thread {
    private final RFIDFunctions reader;
    private final Semaphore semaphore;
    private boolean loop;

    CheckReaderConnectionThread(RFIDFunctions functions, Semaphore waitSemaphore) {
      reader = functions;
      semaphore = waitSemaphore;
      loop = true;
    }

    @Override
    public void run() {
      while (loop) {
        if (reader.isConnecting()) {
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        } else {

          if (reader.isConnected()) {

            // Up to ten ID reads spaced 200 ms apart, about two seconds in all; the first non-null
            // result is cached.
            for (int i = 10; i > 0; i--) {

              ReaderIDInfo readerIDInfo = reader.readReaderID();
              if (readerIDInfo != null) {
                mLastResultReaderID = readerIDInfo;
                break;
              }

              try {
                Thread.sleep(200);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }

          // Ends the connect loop whether or not the reader connected, so a failed connection
          // still wakes initialize.
          cancel();
        }
      }

      semaphore.release();

      long startTime = System.currentTimeMillis();

      // Refresh the cached reader ID every 10 seconds while connected
      while (reader.isConnected()) {
        // Checks every 100 ms and reads the ID again once 10 seconds have passed. A null read
        // replaces the cache, after which getReaderInfo asks the reader directly. cancel does not
        // end this loop; only a lost connection does.
        if ((System.currentTimeMillis() - startTime) < 10000) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        } else {
          mLastResultReaderID = reader.readReaderID();
          startTime = System.currentTimeMillis();
        }
      }
    }

    /**
     * Releasing here lets a caller blocked in initialize wake even when the stop comes from
     * another thread.
     */
    public void cancel() {
      loop = false;
      semaphore.release();
    }

  }
}
