/*
 * Debug helpers turn exceptions, stack traces and byte buffers into text lines and pass each one
 * to devLog(String). That method's body is empty, so none of them produces output. The two flag
 * methods return fixed values, and only devLogReceivedBytes reads one of them, to decide whether a
 * reception with no bytes is still logged.
 */
package de.renrator;

import java.util.Arrays;

public class InternalDev {
     public static boolean isDevDebugNoDataReceivedEnabled() {
          return true;
     }

     public static boolean isDevDebugEnabled() {
          return false;
     }

     /**
      * Logs the class name, then the message, then the stack trace; a null exception logs nothing.
      */
     public static void devLog(Exception e) {
          if (e != null) {
               try {
                    devLog(e.getClass().getName());
               } catch (Exception e2) {
               }
               devLog(e.getMessage());
               devLog(e.getStackTrace());
          }
     }

     public static void devLog(StackTraceElement[] stackTraceElements) {
          if (stackTraceElements != null) {
               devLog(Arrays.toString(stackTraceElements));
          }
     }

     public static void devLogStacktrace() {
          try {
               devLog(Thread.currentThread().getStackTrace());
          } catch (Exception e) {
          }
     }

     public static void devLogSentBytes(byte[] data) {
          if (data != null) {
               StringBuilder sb = new StringBuilder();
               for (byte b : data) {
                    // Each byte becomes two uppercase hex digits. Adding 256 forces a three-digit
                    // result whose leading 1 is dropped, so 10 gives 266, then "10a", then "0A",
                    // and -1 gives 511, then "FF".
                    sb.append(" ").append(Integer.toString((b & 255) + 256, 16).substring(1).toUpperCase());
               }
               devLog("-->> " + sb);
          }
     }

     public static void devLogReceivedBytes(byte[] data, int dataLen, long startTimeMillis) {
          // Only the first dataLen bytes are formatted, followed by the time since
          // startTimeMillis. With no bytes, only the elapsed time is logged, because the flag
          // method returns true.
          if (dataLen > 0) {
               StringBuilder sb = new StringBuilder();
               for (int i = 0; i < dataLen; i++) {
                    byte b = data[i];
                    sb.append(" ").append(Integer.toString((b & 255) + 256, 16).substring(1).toUpperCase());
               }
               devLog("<<-- " + sb + " (" + (System.currentTimeMillis() - startTimeMillis) + "ms)");
               return;
          }else if(isDevDebugNoDataReceivedEnabled()) {
               devLog("<<-- (" + (System.currentTimeMillis() - startTimeMillis) + "ms)");
          }
     }

     public static void devLog(String data) {
          // Development log output is disabled
     }
}
