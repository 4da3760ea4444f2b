/*
 * Stand-in for the iUSB terminal, a device this machine lacks; it is no terminal firmware and
 * speaks no payment protocol. It attaches a device or an accessory to Robolectric's UsbManager
 * and echoes what the adapters write:
 * - host mode: each packet written to the device comes back whole as the next packet read from
 *   it; with nothing pending, a read gets a zero-length packet at once (the shadows below, which
 *   robolectric.properties registers);
 * - accessory mode: Robolectric opens the accessory as one file, which is made a named pipe here,
 *   so its one file descriptor reads back what was written to it.
 */
package iusb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;

public final class IUsbTerminal
{
    public static final int PACKET_SIZE = 64;

    /**
     * Attaches a terminal whose interface 0 holds an OUT endpoint 0 and an IN endpoint 1, both of
     * the given transfer type (UsbConstants.USB_ENDPOINT_XFER_*), with PACKET_SIZE packets.
     */
    public static UsbDevice attachDevice( Context ctx, int vendor, int product, int endpointType, boolean permitted )
    {
        UsbInterface intf = new UsbInterface( 0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0 );
        intf.setEndpoints( new Parcelable[] {
                new UsbEndpoint( UsbConstants.USB_DIR_OUT | 1, endpointType, PACKET_SIZE, 1 ),
                new UsbEndpoint( UsbConstants.USB_DIR_IN | 1, endpointType, PACKET_SIZE, 1 ) } );
        UsbConfiguration config = new UsbConfiguration( 1, null, 0, 50 );
        config.setInterfaces( new Parcelable[] { intf } );
        UsbDevice device = new UsbDevice.Builder( "iusb-" + vendor + "-" + product, vendor, product, 0, 0, 0,
                null, "iUSB", "1.0", new UsbConfiguration[] { config }, null, false, false, false, false, false )
                .build( new IUsbSerialReader.Default() );
        manager( ctx ).addOrUpdateUsbDevice( device, permitted );
        return device;
    }

    public static UsbDevice attachDevice( Context ctx, int vendor, int product, boolean permitted )
    {
        return attachDevice( ctx, vendor, product, UsbConstants.USB_ENDPOINT_XFER_INT, permitted );
    }

    public static UsbAccessory attachAccessory( Context ctx, boolean permitted ) throws Exception
    {
        // the file that Robolectric's UsbManager.openAccessory opens
        Path file = RuntimeEnvironment.getTempDirectory().createIfNotExists( "usb-accessory" ).resolve( "usb-accessory-file" );
        Files.deleteIfExists( file );
        if ( new ProcessBuilder( "mkfifo", file.toString() ).inheritIO().start().waitFor() != 0 )
        {
            throw new IllegalStateException( "mkfifo failed for " + file );
        }
        UsbAccessory accessory = new UsbAccessory( "iUSB", "iUSB", null, "1.0", null, "1" );
        manager( ctx ).setAttachedUsbAccessory( accessory );
        if ( permitted )
        {
            manager( ctx ).grantPermission( accessory );
        }
        return accessory;
    }

    private static ShadowUsbManager manager( Context ctx )
    {
        return shadowOf( ctx.getSystemService( UsbManager.class ) );
    }

    /** Keeps each packet written to the terminal until a request reads it. */
    @Implements( UsbDeviceConnection.class )
    public static class Connection extends ShadowUsbDeviceConnection
    {
        final Deque<byte[]> m_packets = new ArrayDeque<>();

        @Implementation
        protected int bulkTransfer( UsbEndpoint endpoint, byte[] buffer, int length, int timeout )
        {
            m_packets.add( Arrays.copyOf( buffer, length ) );
            return length;
        }
    }

    /** Completes at once with the oldest packet written, or with a zero-length packet. */
    @Implements( UsbRequest.class )
    public static class Request extends ShadowUsbRequest
    {
        private Connection m_connection;

        @Implementation
        protected boolean initialize( UsbDeviceConnection connection, UsbEndpoint endpoint )
        {
            m_connection = Shadow.extract( connection );
            return super.initialize( connection, endpoint );
        }

        @Implementation
        protected boolean queue( ByteBuffer buffer, int length )
        {
            byte[] packet = m_connection.m_packets.poll();
            if ( packet != null )
            {
                buffer.put( packet, 0, Math.min( packet.length, length ) );
            }
            return true;
        }
    }
}
