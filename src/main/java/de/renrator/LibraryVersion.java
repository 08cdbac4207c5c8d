/*
 * Reports the library version as a fixed string.
 */
package de.renrator;

public class LibraryVersion {
     public static String getVersionNumber() {
          return "6.9";
     }
}
