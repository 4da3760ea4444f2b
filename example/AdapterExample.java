/*
 * Example: both adapters used as an app uses them, under Robolectric (the Android host) and
 * against the stand-in iUSB terminal of stubs/, which echoes what it is sent. It prints each
 * result code, the message as it comes back, and the adapters' own log lines. It asserts
 * nothing and is no test. Run it with
 *   mvn -B -q test -Dtest=AdapterExample -Dmessage="..."
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Activity;
import android.content.Context;

import com.alnolix.rbasdk_android_adapter.RBASDKAdapter;
import com.alnolix.rbasdk_android_adapter.USBAdapter;
import com.alnolix.rbasdk_android_adapter.USB_CDC_Adapter;
import iusb.IUsbTerminal;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith( RobolectricTestRunner.class )
public class AdapterExample
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        String message = System.getProperty( "message", "Hello, terminal" );

        Context ctx = RuntimeEnvironment.getApplication();
        RBASDKAdapter.SetApplicationContext( ctx );
        RBASDKAdapter.SetActivity( Robolectric.buildActivity( Activity.class ).get() );
        IUsbTerminal.attachDevice( ctx, 0x0B00, 0x0071, true );
        IUsbTerminal.attachAccessory( ctx, true );

        USBAdapter usb = new USBAdapter();
        echo( "USBAdapter.Connect(0x0B00, 0x0071, 0)", usb.Connect( 0x0B00, 0x0071, 0 ), usb, message );
        echo( "USBAdapter.Connect(0, 0, 1)", usb.Connect( 0, 0, 1 ), usb, message );
        USB_CDC_Adapter cdc = new USB_CDC_Adapter();
        echo( "USB_CDC_Adapter.Connect()", cdc.Connect(), cdc, message );
    }

    private static void echo( String connect, int result, RBASDKAdapter adapter, String message )
    {
        System.out.println( "== " + connect + " = " + result );
        byte[] data = message.getBytes( UTF_8 );
        System.out.println( "Send(" + data.length + " bytes) = " + adapter.Send( data ) );
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        int count = 1;
        while ( back.size() < data.length && count > 0 )
        {
            count = adapter.Receive();
            System.out.println( "Receive() = " + count + ", GetReceivedData() = \""
                    + new String( adapter.GetReceivedData(), UTF_8 ) + "\"" );
            if ( count > 0 )
            {
                back.write( adapter.GetReceivedData(), 0, count );
            }
        }
        System.out.println( "came back: \"" + back.toString( UTF_8 ) + "\"" );
        System.out.println( "Disconnect() = " + adapter.Disconnect() );
    }
}
