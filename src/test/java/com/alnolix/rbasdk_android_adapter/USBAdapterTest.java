/*
 * Drives USBAdapter against the echoing IUsbTerminal device attached to Robolectric's UsbManager:
 * each test attaches a device, connects, and checks result codes, log lines and the data read
 * back. Because the terminal returns every written packet whole, the Receive results show how Send
 * split the data. Device matching by mode, the endpoint type check and the permission request are
 * covered too.
 */
package com.alnolix.rbasdk_android_adapter;

import static com.alnolix.rbasdk_android_adapter.RBASDKAdapterTest.NOT_AVAILABLE;
import static com.alnolix.rbasdk_android_adapter.RBASDKAdapterTest.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import iusb.IUsbTerminal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class USBAdapterTest
{
    static final int SUCCESS = ERROR_ID_AD.toInteger( ERROR_ID_AD.RESULT_SUCCESS );
    static final int IO_COMMUNICATION = ERROR_ID_AD.toInteger( ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION );

    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh adapter.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final USBAdapter adapter = new USBAdapter();

    @Before
    public void setUp()
    {
        // The context and activity are static fields shared by all adapters, so each test resets
        // them; a null activity makes the permission tests start without one.
        RBASDKAdapter.SetApplicationContext( ctx );
        RBASDKAdapter.SetActivity( null );
    }

    @Test
    public void connectOpensTheMatchingDeviceAndDisconnectClosesIt()
    {
        IUsbTerminal.attachDevice( ctx, 0x0B00, 0x0071, true );
        assertEquals( SUCCESS, adapter.Connect( 0x0B00, 0x0071, 0 ) );
        assertTrue( logged( "Claim device success" ) );
        assertEquals( SUCCESS, adapter.Disconnect() );
        assertEquals( IO_COMMUNICATION, adapter.SendByte( (byte) 1 ) );
    }

    @Test
    public void sendWritesPacketsOfHeaderAndPayloadAndReceiveReadsOneBack()
    {
        IUsbTerminal.attachDevice( ctx, 0x0B00, 0x0071, true );
        adapter.Connect( 0x0B00, 0x0071, 0 );
        byte[] data = new byte[150];
        for ( int i = 0; i < data.length; i++ )
        {
            data[i] = (byte) i;
        }
        // Each 64-byte packet carries 62 payload bytes beside its header, so 150 bytes go out as
        // 62 + 62 + 26 and come back as three separate Receive results.
        assertEquals( 150, adapter.Send( data ) );
        assertEquals( 1, adapter.SendByte( (byte) 0x7F ) );

        int offset = 0;
        for ( int expected : new int[] { 62, 62, 26 } )
        {
            assertEquals( expected, adapter.Receive() );
            assertArrayEquals( Arrays.copyOfRange( data, offset, offset + expected ), adapter.GetReceivedData() );
            offset += expected;
        }
        // The single byte from SendByte went out in its own packet, queued after the three from
        // Send.
        assertEquals( 1, adapter.Receive() );
        assertArrayEquals( new byte[] { 0x7F }, adapter.GetReceivedData() );
    }

    @Test
    public void aZeroLengthPacketKeepsTheDataFromBefore()
    {
        IUsbTerminal.attachDevice( ctx, 0x0B00, 0x0071, true );
        adapter.Connect( 0x0B00, 0x0071, 0 );
        byte[] hello = "hello".getBytes( StandardCharsets.US_ASCII );
        adapter.Send( hello );
        assertEquals( 5, adapter.Receive() );
        // With nothing pending, the terminal completes the read with a zero-length packet; Receive
        // then returns 0 and GetReceivedData still holds the five bytes read before.
        assertEquals( 0, adapter.Receive() );
        assertArrayEquals( hello, adapter.GetReceivedData() );
    }

    @Test
    public void sendAndReceiveNeedAConnection()
    {
        assertEquals( IO_COMMUNICATION, adapter.Send( new byte[] { 1 } ) );
        assertEquals( IO_COMMUNICATION, adapter.Receive() );
    }

    @Test
    public void modeZeroMatchesVendorAndProductAndModeOneEitherVendorIdOfTheCode()
    {
        IUsbTerminal.attachDevice( ctx, 0x1234, 0x0001, true );
        // Mode 1 ignores the requested ids: the 0x1234 device alone does not satisfy it.
        assertEquals( NOT_AVAILABLE, adapter.Connect( 0x1234, 0x0001, 1 ) );
        assertEquals( NOT_AVAILABLE, adapter.Connect( 0x1234, 0x0002, 0 ) );
        assertEquals( SUCCESS, adapter.Connect( 0x1234, 0x0001, 0 ) );

        for ( int vendor : new int[] { 0x0B00, 0x1000 } )
        {
            UsbDevice device = IUsbTerminal.attachDevice( ctx, vendor, 0x0002, true );
            assertEquals( SUCCESS, new USBAdapter().Connect( 0x1234, 0x0001, 1 ) );
            // Removing the device keeps the next pass from connecting through the vendor attached
            // in this one.
            shadowOf( ctx.getSystemService( UsbManager.class ) ).removeUsbDevice( device );
        }
    }

    @Test
    public void connectRefusesADeviceWhoseEndpointZeroIsNoInterruptEndpoint()
    {
        IUsbTerminal.attachDevice( ctx, 0x0B00, 0x0071, UsbConstants.USB_ENDPOINT_XFER_BULK, true );
        // The attached device has bulk endpoints, so Connect refuses it and logs why.
        assertEquals( NOT_AVAILABLE, adapter.Connect( 0x0B00, 0x0071, 0 ) );
        assertTrue( logged( "End point is not interruptible." ) );
    }

    @Test
    public void withoutPermissionConnectRequestsItThroughTheActivity()
    {
        IUsbTerminal.attachDevice( ctx, 0x0B00, 0x0071, false );
        // Without permission and without an activity, Connect cannot ask for permission and logs
        // that an activity must be set.
        assertEquals( NOT_AVAILABLE, adapter.Connect( 0x0B00, 0x0071, 0 ) );
        assertTrue( logged( "Set Activity by RBASDKAdapter.SetActivity(Activity act)" ) );

        Activity act = Robolectric.buildActivity( Activity.class ).get();
        RBASDKAdapter.SetActivity( act );
        assertEquals( NOT_AVAILABLE, adapter.Connect( 0x0B00, 0x0071, 0 ) );
        // FLAG_NO_CREATE only looks up a matching PendingIntent and returns null when none exists,
        // so a non-null result shows that Connect registered the permission request for this
        // package.
        assertMutableForThisPackage( PendingIntent.getBroadcast( act, 0, new Intent( USBAdapter.ACTION_REQUEST_USB_PERMISSION )
                .setPackage( act.getPackageName() ), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE ) );
    }

    /** Android 12 and later refuse a PendingIntent without a mutability flag. */
    static void assertMutableForThisPackage( PendingIntent intent )
    {
        assertNotNull( intent );
        // Masks the shadow's flags so that only the FLAG_MUTABLE bit is compared.
        assertEquals( PendingIntent.FLAG_MUTABLE, shadowOf( intent ).getFlags() & PendingIntent.FLAG_MUTABLE );
    }
}
