/*
 * Drives USB_CDC_Adapter against the accessory that IUsbTerminal attaches, whose file reads back
 * what is written to it. The tests cover connecting and disconnecting, send results, reading
 * everything available in one Receive, and the refusals when no accessory or no permission is
 * present.
 */
package com.alnolix.rbasdk_android_adapter;

import static com.alnolix.rbasdk_android_adapter.RBASDKAdapterTest.NOT_AVAILABLE;
import static com.alnolix.rbasdk_android_adapter.RBASDKAdapterTest.logged;
import static com.alnolix.rbasdk_android_adapter.USBAdapterTest.IO_COMMUNICATION;
import static com.alnolix.rbasdk_android_adapter.USBAdapterTest.SUCCESS;
import static com.alnolix.rbasdk_android_adapter.USBAdapterTest.assertMutableForThisPackage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import iusb.IUsbTerminal;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class USB_CDC_AdapterTest
{
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final USB_CDC_Adapter adapter = new USB_CDC_Adapter();

    @Before
    public void setUp()
    {
        // The static context and activity are shared by all adapters; each test resets them so
        // that a test never sees an activity set by another.
        RBASDKAdapter.SetApplicationContext( ctx );
        RBASDKAdapter.SetActivity( null );
    }

    @Test
    public void connectOpensTheAccessoryAndDisconnectClosesIt() throws Exception
    {
        IUsbTerminal.attachAccessory( ctx, true );
        assertEquals( SUCCESS, adapter.Connect() );
        assertTrue( logged( "Open Accessory success" ) );
        assertEquals( SUCCESS, adapter.Disconnect() );
    }

    @Test
    public void sendReturnsTheLengthSentUntilDisconnect() throws Exception
    {
        IUsbTerminal.attachAccessory( ctx, true );
        adapter.Connect();
        assertEquals( 3, adapter.Send( new byte[] { 1, 2, 3 } ) );
        assertEquals( 1, adapter.SendByte( (byte) 4 ) );
        adapter.Disconnect();
        // After Disconnect the adapter reports IO_COMMUNICATION for both send calls.
        assertEquals( IO_COMMUNICATION, adapter.Send( new byte[] { 1 } ) );
        assertEquals( IO_COMMUNICATION, adapter.SendByte( (byte) 1 ) );
    }

    @Test
    public void receiveReadsAllThatIsAvailableAndKeepsItWhenNothingCame() throws Exception
    {
        // Receive before any Connect has nothing open to read from.
        assertEquals( IO_COMMUNICATION, adapter.Receive() );
        IUsbTerminal.attachAccessory( ctx, true );
        adapter.Connect();
        adapter.Send( "hello".getBytes( StandardCharsets.US_ASCII ) );
        adapter.SendByte( (byte) '!' );
        // The five bytes from Send and the one from SendByte sit together in the pipe, so one
        // Receive returns all 6.
        assertEquals( 6, adapter.Receive() );
        // A second Receive finds nothing and returns 0, leaving the six bytes in GetReceivedData.
        assertEquals( 0, adapter.Receive() );
        assertArrayEquals( "hello!".getBytes( StandardCharsets.US_ASCII ), adapter.GetReceivedData() );
    }

    @Test
    public void withoutAnAccessoryOrPermissionConnectOpensNothing() throws Exception
    {
        assertEquals( NOT_AVAILABLE, adapter.Connect() );
        // Disconnect succeeds even though Connect opened nothing.
        assertEquals( SUCCESS, adapter.Disconnect() );
        assertEquals( IO_COMMUNICATION, adapter.Send( new byte[] { 1 } ) );
        assertEquals( IO_COMMUNICATION, adapter.SendByte( (byte) 1 ) );

        IUsbTerminal.attachAccessory( ctx, false );
        // With an accessory that lacks permission and no activity set, Connect fails and logs that
        // an activity is needed.
        assertEquals( NOT_AVAILABLE, adapter.Connect() );
        assertTrue( logged( "Set Activity by RBASDKAdapter.SetActivity(Activity act)" ) );

        Activity act = Robolectric.buildActivity( Activity.class ).get();
        RBASDKAdapter.SetActivity( act );
        assertEquals( NOT_AVAILABLE, adapter.Connect() );
        // Same check as for USBAdapter: the permission request PendingIntent must exist for this
        // package and be mutable.
        assertMutableForThisPackage( PendingIntent.getBroadcast( act, 0, new Intent( USB_CDC_Adapter.ACTION_REQUEST_USB_PERMISSION )
                .setPackage( act.getPackageName() ), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE ) );
    }
}
