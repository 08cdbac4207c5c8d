/*
 * Runs a request-and-answer exchange over one of five port kinds, chosen at construction, through
 * a single worker thread that owns the port. Callers use sendAndReceive, sendOnly or receiveOnly,
 * which post a SendRequest to the worker. Except for send-only, they then block on a semaphore
 * until the worker stores an answer or the wait times out. The worker is created and started by
 * the port's connection callback, and it ends when disconnect sets disconnecting and cancels it.
 * Received bytes are either collected raw or framed by ProtocolFunctions: four header bytes first,
 * then the announced length, then the answer checks.
 */
package de.renrator.communication;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.exceptions.AnswerCrcError;
import de.renrator.exceptions.AnswerSeqNumError;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocols.ProtocolFunctions;
import de.renrator.utils.HelperFunctions;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AND_CommHandler implements CommunicationInterface {
     /**
      * Worker that owns all port reads and writes. A caller stores one request in nextRequest,
      * releases sendAndRcvLock and waits on waitAnswerLock. The worker handles the request, stores
      * the result in answer and releases waitAnswerLock. isInSync is true from the moment the
      * worker takes a request, or sendOnly2 posts one, until the worker loops back, and callers
      * treat that as busy.
      */
     final class ConnectedThread extends Thread {
          /**
           * Latest reception result, guarded by answerLock. It is set to null when each request is
           * taken and is read by the waiting caller after its permit arrives.
           */
          private byte[] answer;
          private ComPortInterface comPort;
          /**
           * Receive buffer of 4096 bytes, reused for every request; the raw and length-driven
           * paths cap each read by its free space.
           */
          private byte[] rxBuffer = new byte[4096];
          /**
           * Its current length caps block reads. It starts at 16 and is then replaced by whatever
           * array the last read returned.
           */
          private byte[] lastRcvBlk = new byte[16];
          /**
           * Both semaphores are fair and start with no permits: sendAndRcvLock wakes the worker
           * for a request, and waitAnswerLock wakes the caller for its answer.
           */
          private final Semaphore sendAndRcvLock = new Semaphore(0, true);
          private final Semaphore waitAnswerLock = new Semaphore(0, true);
          private final Object answerLock = new Object();
          /**
           * Volatile because callers test it without holding any lock.
           */
          private volatile boolean isInSync = false;
          /**
           * Single pending-request slot guarded by requestLock; a new post overwrites it, and the
           * worker clears it when taking it.
           */
          private SendRequest nextRequest;
          private final Object requestLock = new Object();

          ConnectedThread(ComPortInterface comPort) {
              this.comPort = comPort;
              this.isInSync = false;
              InternalDev.devLog("ConnectedThread. Constructor completed");
          }


          /**
           * Runs only when a port is present; otherwise the thread ends at once. Each loop pass
           * serves one request. The loop exits when disconnecting is seen, when a request is taken
           * during a disconnect, or on any exception.
           */
          public final void run() {
               SendRequest sendRequest;
               int expectedLength;
               long startTime;
               if (this.comPort != null) {
                    connected = true;
                    try {
                         InternalDev.devLog("ConnectedThread. Thread running");
                         // Raises DTR through the handler, then pauses 100 ms before serving the
                         // first request.
                         setDTR();
                         try {
                              Thread.sleep(100);
                         } catch (InterruptedException e) {
                              InternalDev.devLog(e);
                         }
                         while (!disconnecting) {
                              // Marked idle before blocking, so callers can post.
                              this.isInSync = false;
                              InternalDev.devLog("ConnectedThread. StartSendLock Acquire");
                              // Blocks until a caller posts or cancel wakes the worker.
                              this.sendAndRcvLock.acquire();
                              synchronized (this.answerLock) {
                                   // Cleared so that a request that receives nothing valid leaves
                                   // the caller a null answer.
                                   this.answer = null;
                              }

                              this.isInSync = true;
                              // Taken and cleared under the lock, so each posted request is served
                              // at most once and a wake from cancel finds no request.
                              synchronized (this.requestLock) {
                                   if (this.nextRequest != null) {
                                        sendRequest = SendRequest.copyOf(this.nextRequest);
                                   } else {
                                        sendRequest = null;
                                   }
                                   this.nextRequest = null;
                              }

                              if (sendRequest != null) {
                                   if (!disconnecting) {
                                        // Answered requests, and receive-only requests that ask
                                        // for it, drop stale input first so old bytes are not read
                                        // as the answer.
                                        if (sendRequest.shouldFlushInput()) {
                                             this.comPort.clearInput();
                                        }
                                        if (sendRequest.getPayload() != null && sendRequest.getPayload().length > 0) {
                                             // On a failed write the loop continues without
                                             // releasing waitAnswerLock, so the caller's wait ends
                                             // only at its own timeout and returns null.
                                             if (!this.comPort.write(sendRequest.getPayload()))
                                             {
                                                  // A failed write is logged as an empty send.
                                                  InternalDev.devLogSentBytes(new byte[0]);
                                                  continue;
                                             }

                                             InternalDev.devLogSentBytes(sendRequest.getPayload());
                                        }
                                        // Send-only requests skip reception and, by the release
                                        // condition below, leave no permit.
                                        if (sendRequest.expectsAnswer()) {
                                             int totalRx = 0;
                                             this.rxBuffer[0] = (byte) -1;
                                             this.rxBuffer[1] = (byte) -1;
                                             this.rxBuffer[2] = (byte) -1;
                                             this.rxBuffer[3] = (byte) -1;
                                             startTime = System.currentTimeMillis();

                                             // The body runs at least once, even for a timeout of
                                             // zero or less. Each pass drains what is available,
                                             // and the loop condition stops reception once the
                                             // request's timeout has passed.
                                             do {
                                                  InternalDev.devLog("ConnectedThread. Receive LOOP");
                                                  if (disconnecting) {
                                                       break;
                                                  } else if (disableProtocolCheck) {
                                                       while (this.comPort.getAvailable() > 0) {
                                                            InternalDev.devLog("ConnectedThread. Available > 0");
                                                            int blkLen = this.comPort.getAvailable();
                                                            if (blkLen > this.lastRcvBlk.length) {
                                                                 blkLen = this.lastRcvBlk.length;
                                                            }
                                                            if (blkLen > this.rxBuffer.length - totalRx) {
                                                                 blkLen = this.rxBuffer.length - totalRx;
                                                            }
                                                            if (blkLen <= 0) {
                                                                 break;
                                                            }
                                                            this.lastRcvBlk = this.comPort.read(blkLen);
                                                            for (byte rxByte : this.lastRcvBlk) {
                                                                 if (totalRx >= this.rxBuffer.length) {
                                                                      break;
                                                                 }
                                                                 this.rxBuffer[totalRx] = rxByte;
                                                                 totalRx++;
                                                            }
                                                       }
                                                       // Logged on every pass, including passes that
                                                       // received nothing.
                                                       InternalDev.devLogReceivedBytes(this.rxBuffer, totalRx, startTime);
                                                       synchronized (this.answerLock) {
                                                            // The answer is rebuilt from rxBuffer and totalRx on
                                                            // each pass, so a partial reception still reaches
                                                            // the caller.
                                                            this.answer = HelperFunctions.getSubArray(this.rxBuffer, totalRx);
                                                       }
                                                       // Ends once bytes have come; until then the
                                                       // receive goes on for the request timeout.
                                                       if (totalRx > 0) {
                                                            break;
                                                       }
                                                  } else if (totalRx < 4) {
                                                       while (this.comPort.getAvailable() > 0) {
                                                            InternalDev.devLog("ConnectedThread. Available > 0");
                                                            int blkLen = 4 - totalRx;
                                                            if (blkLen <= 0) {
                                                                 break;
                                                            }
                                                            int available = this.comPort.getAvailable();
                                                            if (blkLen > available) {
                                                                 blkLen = available;
                                                            }
                                                            if (blkLen > 0) {
                                                                 this.lastRcvBlk = this.comPort.read(blkLen);
                                                                 for (byte rxByte : this.lastRcvBlk) {
                                                                      this.rxBuffer[totalRx] = rxByte;
                                                                      totalRx++;
                                                                 }
                                                            }
                                                       }
                                                       InternalDev.devLogReceivedBytes(this.rxBuffer, totalRx, startTime);
                                                  } else {
                                                       // Once the four header bytes are in, the answer
                                                       // length is taken from ProtocolFunctions and
                                                       // recomputed on every pass.
                                                       expectedLength = ProtocolFunctions.getAnswerLength(this.rxBuffer, totalRx, sendRequest.isSeqNumChecked());
                                                       InternalDev.devLog("<<-- [Expected length " + expectedLength + "]");
                                                       while (this.comPort.getAvailable() > 0) {
                                                            InternalDev.devLog("ConnectedThread. Available > 0");
                                                            // Reads up to the announced length. With
                                                            // expectedLength 20, totalRx 4 and 30 bytes
                                                            // available, blkLen starts at 16 and is then cut to
                                                            // lastRcvBlk's length and the free buffer space.
                                                            int blkLen = expectedLength - totalRx;
                                                            int available = this.comPort.getAvailable();
                                                            if (blkLen > available) {
                                                                 blkLen = available;
                                                            }
                                                            if (blkLen > this.lastRcvBlk.length) {
                                                                 blkLen = this.lastRcvBlk.length;
                                                            }
                                                            if (blkLen > this.rxBuffer.length - totalRx) {
                                                                 blkLen = this.rxBuffer.length - totalRx;
                                                            }
                                                            if (blkLen <= 0) {
                                                                 break;
                                                            }
                                                            this.lastRcvBlk = this.comPort.read(blkLen);
                                                            for (byte rxByte : this.lastRcvBlk) {
                                                                 if (totalRx >= this.rxBuffer.length) {
                                                                      break;
                                                                 }
                                                                 this.rxBuffer[totalRx] = rxByte;
                                                                 totalRx++;
                                                            }
                                                       }
                                                       InternalDev.devLogReceivedBytes(this.rxBuffer, totalRx, startTime);
                                                       // A length of -1 ends reception with answer still
                                                       // null.
                                                       if (expectedLength == -1) {
                                                            break;
                                                       } else {
                                                            try {
                                                                 // A null result means the answer is not yet
                                                                 // complete, so the worker sleeps 10 ms and makes
                                                                 // another pass. A complete answer is stored and ends
                                                                 // reception.
                                                                 byte[] answerBytes = ProtocolFunctions.getAnswerBytes(this.rxBuffer, totalRx, sendRequest.isSeqNumChecked(), sendRequest.isCrcChecked());
                                                                 if (answerBytes != null) {
                                                                      synchronized (this.answerLock) {
                                                                           this.answer = answerBytes;
                                                                      }
                                                                      break;
                                                                 } else {
                                                                      Thread.sleep(10);
                                                                 }
                                                            } catch (AnswerCrcError | AnswerSeqNumError crcError) {
                                                                 InternalDev.devLog(crcError);
                                                                 break;
                                                            }
                                                       }
                                                  }

                                                  InternalDev.devLog("ConnectedThread. Receive LOOP. Elapsed: " + (System.currentTimeMillis() - startTime));
                                             } while (System.currentTimeMillis() - startTime < sendRequest.getTimeout());
                                        } else {
                                             InternalDev.devLog("<<-- [NO RECEIVE]");
                                        }
                                   } else {
                                        // A request taken after a disconnect began ends the
                                        // worker; cancel releases the waiting caller.
                                        break;
                                   }
                              } else {
                                   // Woken without a request: wait again without signalling an answer
                                   continue;
                              }

                              InternalDev.devLog("ConnectedThread. WaitAnswerLock Release");
                              // Released for every finished request that a caller waits for,
                              // including timeout, disconnect and checksum failure, so the caller
                              // may read a null answer. A send-only caller does not wait, and a
                              // permit left over would end the next caller's wait early.
                              if (sendRequest.expectsAnswer()) {
                                   this.waitAnswerLock.release();
                              }
                         }
                    } catch (Exception e) {
                         // Any exception ends the worker, including an interrupt while waiting on
                         // acquire.
                         InternalDev.devLog("ConnectedThread. Exception in run");
                         InternalDev.devLog(e);
                    }
                    InternalDev.devLog("ConnectedThread. Disconnecting: " + disconnecting);
                    // Both flags are reset when the worker ends, which lets a pending connect stop
                    // waiting.
                    connected = false;
                    disconnecting = false;
                    InternalDev.devLog("ConnectedThread. COMPLETED");
               }
          }

          /**
           * Closes the port, drops any pending request and wakes both the worker and a waiting
           * caller. Each step has its own try, so a failure does not skip the later releases. A
           * caller woken here returns whatever answer then holds.
           */
          final void cancel() {
               try {
                    clearDTR();
                    this.comPort.disconnect();
                    InternalDev.devLog("ConnectedThread. Cancel completed without Exception");
               } catch (Exception e) {
                    InternalDev.devLog(e);
               }
               try {
                    synchronized (this.requestLock) {
                         this.nextRequest = null;
                    }
                    this.sendAndRcvLock.release();
               } catch (Exception e) {
                    InternalDev.devLog(e);
               }
               try {
                    this.waitAnswerLock.release();
               } catch (Exception e) {
                    InternalDev.devLog(e);
               }
          }

          /**
           * Synchronized on the worker, so the three request methods serve one caller at a time. A
           * busy worker causes a 10 ms pause and then CommunicationPortBusyException. When not
           * connected, or when the wait times out or is interrupted, the result is null.
           */
          final synchronized byte[] sendAndReceive2(byte[] data, boolean incSeqNum, boolean useCRC, int timeout) throws CommunicationPortBusyException {
               if (connected) {
                    if (isInSync) {
                         try {
                              Thread.sleep(10);
                         } catch (InterruptedException e) {
                              InternalDev.devLog(e);
                         }
                         throw new CommunicationPortBusyException();
                    }

                    synchronized (this.requestLock) {
                         this.nextRequest = SendRequest.createWithAnswer(data, incSeqNum, useCRC, timeout);
                    }
                    // A permit left by an answer whose caller had stopped waiting would end this
                    // wait before this request's own answer.
                    this.waitAnswerLock.drainPermits();
                    this.sendAndRcvLock.release();

                    try {
                         // The caller waits 50 ms past its timeout while the worker receives for
                         // 50 ms less, leaving 100 ms of margin. A timeout of 1000 gives 950 ms of
                         // reception and a 1050 ms wait.
                         if (this.waitAnswerLock.tryAcquire(timeout + 50, TimeUnit.MILLISECONDS)) {
                              synchronized (this.answerLock) {
                                   return this.answer;
                              }
                         }
                    } catch (Exception e) {
                         InternalDev.devLog(e);
                    }
               }
               return null;
          }

          /**
           * Posts without waiting. Setting isInSync here marks the worker busy at once, so a
           * second call before the worker takes the request throws instead of overwriting it.
           */
          final synchronized void sendOnly2(byte[] data, boolean incSeqNum) throws CommunicationPortBusyException {
               if (connected) {
                    if (!this.isInSync) {
                         synchronized (this.requestLock) {
                              this.nextRequest = SendRequest.createSendOnly(data, incSeqNum);
                         }
                         this.isInSync = true;
                         this.sendAndRcvLock.release();
                    } else {
                         try {
                              Thread.sleep(10);
                         } catch (InterruptedException e) {
                              InternalDev.devLog(e);
                         }
                         throw new CommunicationPortBusyException();
                    }
               }
          }

          /**
           * Waits for bytes without sending; resetRxBuff makes the worker drop pending input
           * first. Busy, timeout and result handling match sendAndReceive2.
           */
          final synchronized byte[] receiveOnly2(int timeout, boolean resetRxBuff) throws CommunicationPortBusyException {
               if (connected) {
                    if (this.isInSync) {
                         try {
                              Thread.sleep(10);
                         } catch (InterruptedException e) {
                              InternalDev.devLog(e);
                         }
                         throw new CommunicationPortBusyException();
                    }

                    synchronized (this.requestLock) {
                         this.nextRequest = SendRequest.createReceiveOnly(timeout, resetRxBuff);
                    }
                    this.waitAnswerLock.drainPermits();
                    this.sendAndRcvLock.release();

                    try {
                         if (this.waitAnswerLock.tryAcquire(timeout + 50, TimeUnit.MILLISECONDS)) {
                              synchronized (this.answerLock) {
                                   return this.answer;
                              }
                         }
                    } catch (Exception e) {
                         InternalDev.devLog(e);
                    }
               }
               return null;
          }
     }

     /**
      * Current worker. It is set by the connection callback and cleared by disconnect, so callers
      * copy it to a local before use.
      */
     private ConnectedThread connectedThread;
     /**
      * Selects raw reception in the worker: bytes are taken without framing or answer checks.
      */
     private boolean disableProtocolCheck = false;
     /**
      * Set by the callback and the worker and cleared when the worker ends; while it is false,
      * request methods return null or do nothing.
      */
     private volatile boolean connected = false;
     /**
      * Set by disconnect and cleared when the worker ends; connect waits while it is set.
      */
     private volatile boolean disconnecting = false;
     private final ComPortInterface comPort;
     /**
      * Default request timeout in milliseconds.
      */
     private int timeout = 1000;
     /**
      * Called by the port when its connection completes; each call builds and starts a fresh
      * worker on the same port.
      */
     private ComPortInterface.ComPortConnectedCallback connectCallback = new ComPortInterface.ComPortConnectedCallback() {
          public final void connectCompleted() {
               AND_CommHandler.this.connectedThread = new ConnectedThread(
                       comPort);
               AND_CommHandler.this.connected = true;
               AND_CommHandler.this.connectedThread.start();
          }
     };

     /**
      * Selects the port implementation from the type code; getPortType maps the same codes back,
      * and any other code throws IllegalArgumentException.
      */
     public AND_CommHandler(Context context, int portType) {
          switch (portType) {
               case 2:
                    this.comPort = new BluetoothComPort(context, this.connectCallback);
                    return;
               case 52:
                    this.comPort = new SerialComPort(context, this.connectCallback);
                    return;
               case 4:
                    this.comPort = new UsbComPort(context, this,
                            this.connectCallback);
                    return;
               case 5:
                    this.comPort = new BleComPort(context, this.connectCallback);
                    return;
               case 0:
                    this.comPort = new ConeComPort(context,
                            this.connectCallback);
                    return;
               default:
                    throw new IllegalArgumentException("Port Type not supported");
          }
     }

     /**
      * Waits in 10 ms steps while a disconnect is still ending and returns if the handler or port
      * is already connected. Otherwise it asks the port to connect, and the worker starts later
      * through the callback.
      */
     public void connect(String address) throws MssException {
          while (this.disconnecting) {
               try {
                    Thread.sleep(10);
               } catch (InterruptedException e) {
                    e.printStackTrace();
               }
          }
          if (this.connected || this.comPort.isConnected()) {
               return;
          }

          this.comPort.connect(address);
     }

     public boolean isBtInterface() {
          return this.comPort.isBluetooth();
     }

     /**
      * Sets disconnecting before cancel so the woken worker leaves its loop. Without a worker,
      * only the port is disconnected.
      */
     public void disconnect() {
          if (this.connectedThread != null) {
               InternalDev.devLog("ConnectedThread != null");
               this.disconnecting = true;
               this.connectedThread.cancel();
               // A worker that has already ended, for example on an exception, cannot reset the
               // flag itself.
               if (!this.connectedThread.isAlive()) {
                    this.disconnecting = false;
               }
               // Cleared at once, so request methods return null without waiting for the worker to
               // end.
               this.connectedThread = null;
               return;
          }
          this.comPort.disconnect();
     }

     /**
      * True while a worker is serving, not merely while the port link is up.
      */
     public boolean isConnected() {
          return this.connected;
     }

     /**
      * Port link state; connected turns true once the port reports its connection complete.
      */
     public boolean isConnecting() {
          return this.comPort.isConnected();
     }

     /**
      * The larger of the argument and the handler's timeout is used, so the argument can only
      * lengthen it: 300 with the default of 1000 gives 1000.
      */
     public byte[] sendAndReceive(byte[] data, boolean incSeqNum, boolean useCRC, int timeout) throws CommunicationPortBusyException {
          if (this.connected) {
               // Local copy, since disconnect may null the field between the check and the call.
               ConnectedThread thread = this.connectedThread;
               if (thread != null) {
                    return thread.sendAndReceive2(data, incSeqNum, useCRC, Math.max(timeout, this.timeout));
               }
          }
          return null;
     }

     public byte[] sendAndReceive(byte[] data, boolean incSeqNum, boolean useCRC) throws CommunicationPortBusyException {
          if (this.connected) {
               ConnectedThread thread = this.connectedThread;
               if (thread != null) {
                    return thread.sendAndReceive2(data, incSeqNum, useCRC, this.timeout);
               }
          }
          return null;
     }

     /**
      * Does nothing when not connected or when there is no worker.
      */
     public void sendOnly(byte[] data, boolean incSeqNum) throws CommunicationPortBusyException {
          if (this.connected) {
               ConnectedThread thread = this.connectedThread;
               if (thread != null) {
                    thread.sendOnly2(data, incSeqNum);
               }
          }
     }

     /**
      * Uses the handler's timeout; the flag makes the worker drop pending input before waiting.
      */
     public byte[] receiveOnly(boolean clearPendingInputData) throws CommunicationPortBusyException {
          if (this.connected) {
               ConnectedThread thread = this.connectedThread;
               if (thread != null) {
                    return thread.receiveOnly2(this.timeout, clearPendingInputData);
               }
          }
          return null;
     }

     public int getTimeout() {
          return this.timeout;
     }

     /**
      * Affects later requests only; a request already posted keeps the timeout it was built with.
      */
     public void setTimeout(int timeout) {
          this.timeout = timeout;
     }

     /**
      * The DTR and RTS methods call the port's opposite-named methods: setDTR calls clearDtr,
      * clearDTR calls setDtr and isDTR returns isDtrCleared. setRTS and clearRTS are paired the
      * same way, and isRTS returns the opposite of isRtsSet.
      */
     public boolean isDTR() {
          return this.comPort.isDtrCleared();
     }

     public void setDTR() {
          this.comPort.clearDtr();
     }

     public void clearDTR() {
          this.comPort.setDtr();
     }

     public boolean isRTS() {
          return !this.comPort.isRtsSet();
     }

     public void setRTS() {
          this.comPort.clearRts();
     }

     public void clearRTS() {
          this.comPort.setRts();
     }

     public int getBaudrate() {
          return this.comPort.getBaudrate();
     }

     public void setBaudrate(int baudrate) {
          this.comPort.setBaudrate(baudrate);
     }

     /**
      * Matches the exact class, so a subclass of any port type yields -1.
      */
     public int getPortType() {
          Class<? extends ComPortInterface> comPortType = this.comPort.getClass();

          if (comPortType == UsbComPort.class) {
               return 4;
          }
          if (comPortType == BleComPort.class) {
               return 5;
          }
          if (comPortType == BluetoothComPort.class) {
               return 2;
          }
          if (comPortType == ConeComPort.class) {
               return 0;
          }
          if (comPortType == SerialComPort.class) {
               return 52;
          }
          return -1;
     }

     /**
      * The worker reads the flag on each receive pass, so a change applies even during a running
      * reception.
      */
     public void setDisableProtocolCheck(boolean disableProtocolCheck) {
          this.disableProtocolCheck = disableProtocolCheck;
     }
}
