package de.renrator.spc_control;

import static org.junit.Assert.assertEquals;

import de.renrator.protocols.ProtocolFunctions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpcInterfaceControlTest {

    private final List<String> received = new ArrayList<>();

    private final SpcInterfaceCallback callback = new SpcInterfaceCallback() {
        @Override
        public void spcReaderHeartbeatReceived(ReaderHeartbeat heartbeat) {
            received.add("beat " + heartbeat.getReaderID() + " " + heartbeat.getBatStatus());
        }

        @Override
        public void spcRawDataReceived(RawDataReceived dataReceived) {
            received.add(dataReceived.getReaderID() + ":" + dataReceived.getDataReceived());
        }
    };

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int length = all.length;
            all = Arrays.copyOf(all, length + part.length);
            System.arraycopy(part, 0, all, length, part.length);
        }
        return all;
    }

    @Test
    public void rawBytesSplitIntoItemsAndHeartbeats() {
        SpcInterfaceControl control = new SpcInterfaceControl(RuntimeEnvironment.getApplication(), callback, 52, "serial", false);
        control.setDataPrefix("<");
        control.setDataSuffix(">\r\n");
        byte[] heartbeat = ProtocolFunctions.getCmd(0x80, new byte[] {0x00, 0x00, 0x00, 0x07, 0x01});
        byte[] badCrc = heartbeat.clone();
        badCrc[badCrc.length - 1] ^= 1;

        // Noise before the prefix, an item split by a heartbeat frame, a frame split over two reads
        control.handleRaw(concat("xx<AB".getBytes(StandardCharsets.US_ASCII), heartbeat, "C>\r\n<D".getBytes(StandardCharsets.US_ASCII),
                Arrays.copyOf(heartbeat, 3)));
        control.handleRaw(concat(Arrays.copyOfRange(heartbeat, 3, heartbeat.length), "E>\r\n".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(Arrays.asList("beat 7 LOW", "7:ABC", "beat 7 LOW", "7:DE"), received);

        // A frame with a bad CRC is no heartbeat: its bytes stay in the text
        received.clear();
        control.handleRaw(concat("<".getBytes(StandardCharsets.US_ASCII), badCrc, ">\r\n".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(1, received.size());
        assertEquals("7:" + new String(badCrc, StandardCharsets.US_ASCII), received.get(0));

        // Without a suffix each read is one item
        received.clear();
        control.setDataSuffix("");
        control.handleRaw("<F1".getBytes(StandardCharsets.US_ASCII));
        assertEquals(Arrays.asList("7:F1"), received);

        // The one-character item "=" after an STX prefix reads as a frame start (LEN 0x0D0A): held
        // until a poll brings nothing, then text, and what follows still gets through
        received.clear();
        control.setDataPrefix("\u0002");
        control.setDataSuffix("\r\n");
        control.handleRaw("\u0002=\r\n".getBytes(StandardCharsets.US_ASCII));
        control.handleRaw(new byte[0]);
        control.handleRaw(concat("\u0002NEXT=\r\n".getBytes(StandardCharsets.US_ASCII), heartbeat));
        assertEquals(Arrays.asList("7:=", "beat 7 LOW", "7:NEXT="), received);
    }

    @Test
    public void protocolFramesBecomeHeartbeatsAndData() {
        SpcInterfaceControl control = new SpcInterfaceControl(RuntimeEnvironment.getApplication(), callback, 52, "serial", true);
        control.handleFrame(new byte[] {(byte) 0x80, 0x00, 0x00, 0x01, 0x00, 0x02});
        control.handleFrame(new byte[] {(byte) 0x81, 0x00, 0x00, 0x01, 0x00, 'O', 'K'});
        control.handleFrame(new byte[] {0x20, 0x00});
        assertEquals(Arrays.asList("beat 256 EMPTY", "256:OK"), received);
    }
}
