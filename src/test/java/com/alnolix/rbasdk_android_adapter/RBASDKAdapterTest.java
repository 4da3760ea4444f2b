/*
 * Checks that the Connect call of both adapters depends on the static context handed to
 * RBASDKAdapter, and shares the NOT_AVAILABLE code and the logged helper with the other adapter
 * tests.
 */
package com.alnolix.rbasdk_android_adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith( RobolectricTestRunner.class )
public class RBASDKAdapterTest
{
    static final int NOT_AVAILABLE = ERROR_ID_AD.toInteger( ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE );

    static boolean logged( String message )
    {
        // Compares exactly against every message ShadowLog has captured since the last clear, so a
        // longer or reworded log line does not count.
        return ShadowLog.getLogs().stream().anyMatch( item -> item.msg.equals( message ) );
    }

    @Test
    public void connectNeedsTheContextThatSetApplicationContextHandsOn()
    {
        RBASDKAdapter.SetApplicationContext( null );
        assertEquals( NOT_AVAILABLE, new USBAdapter().Connect( 0x0B00, 1, 0 ) );
        assertEquals( NOT_AVAILABLE, new USB_CDC_Adapter().Connect() );
        assertTrue( logged( "Set Context by RBASDKAdapter.SetApplicationContext(Context ctx)" ) );

        // Clearing first makes the next checks see only the logs of the connects made with a
        // context.
        ShadowLog.clear();
        RBASDKAdapter.SetApplicationContext( RuntimeEnvironment.getApplication() );
        new USBAdapter().Connect( 0x0B00, 1, 0 );
        new USB_CDC_Adapter().Connect();
        assertTrue( logged( "-->" ) );
        assertFalse( logged( "Application Contect is not available" ) );
    }
}
