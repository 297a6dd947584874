/*
 * Checks v2 datagram encoding and parsing without any network. It covers header fields written and
 * read back, each command's body parsed into its own body class, short datagrams refused, and the
 * double and string helpers of MCastTools. datagram() builds a header for a command followed by
 * arbitrary body bytes, so the tests can feed bodies the EpDatagram factory methods don't produce.
 */
package de.evbelor.net.mcast.packets.v2;

import static de.evbelor.net.mcast.utils.MCastGlobals.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import de.evbelor.net.mcast.utils.MCastTools;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class EpDatagramTest {

    /**
     * The header type is always EPV3. The body starts right after the header's bytes.
     */
    private static byte[] datagram(short command, byte[] body) {
        byte[] header = Header.getInstance(command, BMX_MCAST_TYPE_EPV3).getBytes();
        byte[] data = Arrays.copyOf(header, header.length + body.length);
        System.arraycopy(body, 0, data, header.length, body.length);
        return data;
    }

    @Test
    public void headerBytesAreReadBackWhereTheyWereWritten() {
        Header header = Header.getInstance(BMX_MCAST_CMD_CONTROL, BMX_MCAST_TYPE_EPV3);
        header.setProperty(HEADER_MAC, new byte[] {1, 2, 3, 4, 5, 6});
        header.setProperty(HEADER_IP, new byte[] {10, (byte) 231, 0, 1});
        header.setProperty(HEADER_NETMASK, new byte[] {(byte) 255, (byte) 255, (byte) 255, 0});
        byte[] bytes = header.getBytes();
        // The written header is exactly HEADER_DATA_LENGTH bytes. The other tests rely on this
        // length as the body offset.
        assertEquals(HEADER_DATA_LENGTH, bytes.length);

        Header read = new Header(bytes, 0);
        assertEquals(BMX_MCAST_MAGIC, read.getPropertyInteger(HEADER_MAGIC));
        assertEquals(BMX_MCAST_VERSION, read.getPropertyInteger(HEADER_VERSION));
        assertEquals(BMX_MCAST_CMD_CONTROL, read.getPropertyShort(HEADER_COMMAND));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, read.getPropertyByteArray(HEADER_MAC));
        assertEquals(BMX_MCAST_TYPE_EPV3, read.getPropertyShort(HEADER_TYPE));
        // IP and netmask are stored as four raw bytes and read back as dotted strings.
        assertEquals("10.231.0.1", read.getPropertyIP(HEADER_IP));
        assertEquals("255.255.255.0", read.getPropertyIP(HEADER_NETMASK));
    }

    @Test
    public void bodiesAreParsedByCommand() throws Exception {
        // Beacon: the one this side sends, its name field holding this machine's host name.
        byte[] beaconBytes = EpDatagram.getBeaconDatagram(BMX_MCAST_TYPE_CONFIG).getBytes();
        // The beacon is built from BodyBeaconApplication but parsed by command into BodyBeaconEP.
        // The name check holds only while the host name fits BMX_MAX_SYSNAME_LENGTH, because
        // getInstance cuts longer names. Zero serial bytes read as "BT0000000000".
        EpDatagram beacon = new EpDatagram(beaconBytes, 0, beaconBytes.length);
        assertEquals(BMX_MCAST_TYPE_CONFIG, beacon.getHeader().getPropertyShort(HEADER_TYPE));
        BodyBeaconEP beaconBody = (BodyBeaconEP) beacon.getBody();
        assertEquals(InetAddress.getLocalHost().getHostName(), beaconBody.getPropertyString(BODY_BEACON_NAME));
        assertEquals("BT0000000000", beaconBody.getSerialNrString());
        // For the visu type, the beacon factory returns null instead of a datagram.
        assertNull(EpDatagram.getBeaconDatagram(BMX_MCAST_TYPE_VISU));

        byte[] controlBytes = EpDatagram.getControlDatagram(BMX_MCAST_TYPE_EPV3,
                BMX_MCAST_CONTROL_TYPE_SYSTEM, BODY_CONTROL_SYSTEM_WARMSTART).getBytes();
        // The control body carries the control type as a byte and the action as a short.
        BodyControl control = (BodyControl) new EpDatagram(controlBytes, 0, controlBytes.length).getBody();
        assertEquals(BMX_MCAST_CONTROL_TYPE_SYSTEM, control.getPropertyByte(BODY_CONTROL_TYPE));
        assertEquals(BODY_CONTROL_SYSTEM_WARMSTART, control.getPropertyShort(BODY_CONTROL_ACTION));

        // Config: version, type, four bytes, then the changed keys up to the datagram's length.
        byte[] config = EpDatagram.getConfigDatagram(BMX_MCAST_TYPE_EPV3, BMX_MCAST_CONFIG_TYPE_CHANGED, "visuData|userData").getBytes();
        // The changed keys are read as one string, with the separator kept.
        BodyConfig configBody = (BodyConfig) new EpDatagram(config, 0, config.length).getBody();
        assertEquals(BMX_MCAST_CONFIG_VERSION, configBody.getPropertyByte(BODY_CONFIG_VERSION));
        assertEquals(BMX_MCAST_CONFIG_TYPE_CHANGED, configBody.getPropertyByte(BODY_CONFIG_TYPE));
        assertEquals("visuData|userData", configBody.getPropertyString(BODY_CONFIG_CHANGED_KEYS));

        // The degree sign takes two UTF-8 bytes. BodyJSON decodes UTF-8, so the text round trips
        // unchanged.
        byte[] json = datagram(BMX_MCAST_CMD_JSON, "{\"temp\":\"21,5 °C\"}".getBytes(StandardCharsets.UTF_8));
        EpDatagram jsonDatagram = new EpDatagram(json, 0, json.length);
        assertEquals("{\"temp\":\"21,5 °C\"}", jsonDatagram.getBody().getPropertyString(BODY_JSON_DATA));
    }

    @Test
    public void datagramsTooShortAreRefused() {
        // One byte short of the header. The message tells it apart from the body check below.
        Exception header = assertThrows(Exception.class, () -> new EpDatagram(new byte[HEADER_DATA_LENGTH - 1], 0, HEADER_DATA_LENGTH - 1));
        assertEquals("Datagram too short for header", header.getMessage());
        // 143 is one byte below the 144-byte beacon body.
        byte[] beacon = datagram(BMX_MCAST_CMD_BEACON, new byte[143]);
        Exception body = assertThrows(Exception.class, () -> new EpDatagram(beacon, 0, beacon.length));
        assertEquals("Datagram too short for body", body.getMessage());
        byte[] control = datagram(BMX_MCAST_CMD_CONTROL, new byte[3]);
        // A control body of three bytes must be refused too; the exception message is not checked
        // here.
        assertThrows(Exception.class, () -> new EpDatagram(control, 0, control.length));
    }

    @Test
    public void doubleIsWrittenAsGetDoubleReadsIt() {
        byte[] data = new byte[10];
        // Written at offset 2 of ten bytes, so all eight bytes of the double fit. The delta of 0.0
        // demands the exact value back.
        MCastTools.setDouble(-273.15, data, 2);
        assertEquals(-273.15, MCastTools.getDouble(data, 2), 0.0);
    }

    @Test
    public void tooLongStringIsCutToItsField() {
        byte[] data = new byte[8];
        // The 9 at index 5 shows that setString writes nothing there.
        data[5] = 9;
        MCastTools.setString("Wohnzimmer", data, 1, 3);
        // The field holds three bytes from index 1, so "Wohnzimmer" becomes "Woh". Reading seven
        // bytes still yields "Woh", so the zero left at index 4 ends the read before the 9.
        assertEquals("Woh", MCastTools.getString(data, 1, 7));
        assertEquals(9, data[5]);
    }
}
