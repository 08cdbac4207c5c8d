/*
 * Runs a one-time background check of the connected reader. The static flag lets only one check
 * run across all instances, and a thread started while another check is running ends at once. The
 * check waits while the handler reports connecting, then tries up to 10 times to read reader
 * information through Reader_v4. If the hardware info equals a fixed string, it starts a
 * DisableHotspotThread. A successful read ends the check whether or not the string matched.
 */
package de.renrator.communication;

import android.content.Context;

import de.renrator.InternalDev;
import de.renrator.exceptions.CommunicationPortBusyException;
import de.renrator.exceptions.MssException;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.android.DisableHotspotThread;

import java.util.concurrent.atomic.AtomicBoolean;

final class ReaderHotspotChecker extends Thread {
     private static final AtomicBoolean checkInProgress = new AtomicBoolean();
     private final CommunicationInterface commHandler;
     private final Context context;

     public ReaderHotspotChecker(Context context, CommunicationInterface commHandler) {
          this.context = context;
          this.commHandler = commHandler;
     }
     
     public final void run() {
          if (checkInProgress.compareAndSet(false, true)) {
               int tryCount = 0;
               int busyCount = 0;
               InternalDev.devLog("CheckForTC77USThread. STARTED");
               try {
                    // Spins in 5 ms steps until isConnecting returns false.
                    while (this.commHandler.isConnecting()) {
                         try {
                              Thread.sleep(5);
                         } catch (Exception e) {
                         }
                    }
                    while (true) {
                         // Stops after 10 counted tries or once the handler is disconnected.
                         if (tryCount >= 10 || !this.commHandler.isConnected()) {
                              break;
                         }
                         try {
                              InternalDev.devLog("CheckForTC77USThread. Try " + tryCount);
                              InternalDev.devLog("CheckForTC77USThread. Trying to read ReaderInformation");
                              if (Reader_v4.getReaderInformation(this.commHandler).getHwInfo().compareTo("D3.22") == 0) {
                                   new DisableHotspotThread(this.context).start();
                              }
                              InternalDev.devLog("CheckForTC77USThread. ReaderInformation read --> BREAK");
                              break;
                         } catch (CommunicationPortBusyException e) {
                              // Busy answers do not count at first. Since busy exceptions do not
                              // reset busyCount, from the eleventh in a row onward each one counts
                              // as a try.
                              busyCount++;
                              InternalDev.devLog("CheckForTC77USThread. CommunicationPortBusyException " + busyCount);
                              if (busyCount > 10) {
                                   tryCount++;
                              }
                         } catch (MssException e) {
                              // Other MssException failures count as a try, reset the busy count
                              // and wait up to 100 ms, or less if the handler disconnects.
                              busyCount = 0;
                              tryCount++;
                              InternalDev.devLog("CheckForTC77USThread. Waiting before next try...");
                              long timestamp = System.currentTimeMillis();
                              while (System.currentTimeMillis() - timestamp < 100 && commHandler.isConnected()) {
                              }
                         }
                    }
               } catch (Exception e) {
                    // Any other exception ends the check.
                    InternalDev.devLog(e);
               }
               InternalDev.devLog("CheckForTC77USThread. COMPLETED");
               // Cleared after any outcome, so a later checker can run.
               checkInProgress.set(false);
          }
     }
}
