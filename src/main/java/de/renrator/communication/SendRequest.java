/*
 * Holds one job for the communication worker: the bytes to write, the receive timeout, and flags
 * for input flushing, answer expectation and answer checks. The three factories fix the flags, and
 * every factory sets seqNumChecked to false. The seven-argument constructor passes the payload
 * through ProtocolFunctions.getSeqNumUpdatedCmd and shortens the timeout by 50 ms. copyOf uses the
 * six-argument constructor, so a copy neither updates the payload again nor shortens the timeout
 * twice.
 */
package de.renrator.communication;

import de.renrator.protocols.ProtocolFunctions;

final class SendRequest {
     private final byte[] payload;
     private final int timeout;
     private final boolean flushInput;
     private final boolean seqNumChecked;
     private final boolean crcChecked;
     private final boolean expectAnswer;

     private SendRequest(byte[] payload, boolean incSeqNum, boolean seqNumChecked, int timeout, boolean flushInput, boolean crcChecked, boolean expectAnswer) {
          // For example, a timeout of 1000 is stored as 950; a null payload stays null.
          this(payload != null ? ProtocolFunctions.getSeqNumUpdatedCmd(payload, incSeqNum) : null, seqNumChecked, timeout - 50, flushInput, crcChecked, expectAnswer);
     }
     
     public int getTimeout() {
          return this.timeout;
     }

     public byte[] getPayload() {
          return this.payload;
     }

     public boolean shouldFlushInput() {
          return this.flushInput;
     }

     public boolean isSeqNumChecked() {
          return this.seqNumChecked;
     }

     public boolean expectsAnswer() {
          return this.expectAnswer;
     }

     public boolean isCrcChecked() {
          return this.crcChecked;
     }

     public static SendRequest createWithAnswer(byte[] data, boolean incSeqNum, boolean useCRC, int timeout) {
          return new SendRequest(data, incSeqNum, false, timeout, true, useCRC, true);
     }

     public static SendRequest createSendOnly(byte[] data, boolean incSeqNum) {
          // Timeout 0 is stored as -50 but is never used, since no answer is expected.
          return new SendRequest(data, incSeqNum, false, 0, false, true, false);
     }

     public static SendRequest createReceiveOnly(int timeout, boolean clearPrevious) {
          // Null payload, so the worker writes nothing and only receives.
          return new SendRequest(null, false, false, timeout, clearPrevious, true, true);
     }

     private SendRequest(byte[] payload, boolean seqNumChecked, int timeout, boolean flushInput, boolean crcChecked, boolean expectAnswer) {
          this.payload = payload;
          this.seqNumChecked = seqNumChecked;
          this.timeout = timeout;
          this.flushInput = flushInput;
          this.crcChecked = crcChecked;
          this.expectAnswer = expectAnswer;
     }

     public static SendRequest copyOf(SendRequest source) {
          return new SendRequest(source.payload, source.seqNumChecked, source.timeout, source.flushInput, source.crcChecked, source.expectAnswer);
     }
}
