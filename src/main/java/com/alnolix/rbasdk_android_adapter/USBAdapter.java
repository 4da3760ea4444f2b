package com.alnolix.rbasdk_android_adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * <p>USBAdapter</p>
 * <p>This Class implements the <code>RBASDKAdapter</code> Interface and connects the RBA API to an iUSB device
 * in USB host mode.</p>
 *
 */
public class USBAdapter extends RBASDKAdapter
{
    /**
     * The same action string is used by USB_CDC_Adapter, so a receiver registered for it gets
     * permission results from either adapter.
     */
    public static final String ACTION_REQUEST_USB_PERMISSION = "RBA_SDK.REQUEST_USB_PERMISSION" ;
    /**
     * Either vendor ID is accepted when Connect runs with mode 1.
     */
    private static final int IngenicoVendorId = 0x0B00;
    private static final int IngenicoVendorId2 = 0x1000;

    private UsbDeviceConnection m_connection;
    /**
     * Starts as a one-byte array so GetReceivedData never returns null before the first Receive;
     * it is replaced only when a packet carries a payload.
     */
    private byte []				m_recvdData = new byte[1];	// data of the last Receive
    /**
     * Passed to claimInterface so that a kernel driver bound to the interface is detached if
     * necessary.
     */
    private boolean             m_forceClaim = true;
    private UsbDevice           m_device = null;


    /**
    *
    * <p>Looks up the USB device and opens a connection to it, or requests the USB permission if it is not granted yet.</p>
    *
    * @param vendor	    The vendor ID on which device / data is to be filtered
    * @param product    The product ID on which device / data is to be filtered
    * @param mode       0 = match <code>vendor</code> and <code>product</code>,
     *                   1 = match any Ingenico vendor ID
    *
    * @return <code>ERROR_ID_AD.RESULT_SUCCESS, ERROR_ID_AD.RESULT_ERROR</code> or
    * <code>ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE</code> as integer
    *
    */
	public int Connect( int vendor , int product , int mode) {

        Log.i( "USBAdapter::Connect..."  , "-->" );

        if ( m_ctx  == null ) {
            Log.e( "USBAdapter::Connect ... ", "Application Contect is not available"  );
            Log.e( "USBAdapter::Connect ... ", "Set Context by RBASDKAdapter.SetApplicationContext(Context ctx)" );
            return ERROR_ID_AD.toInteger( ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE );
        }

        UsbManager mgr = (UsbManager) m_ctx.getSystemService(Context.USB_SERVICE);

        if (mgr == null) {
            Log.e("USBAdapter::Connect ... ", "Context.USB_SERVICE is not available");
            Log.e("USBAdapter::Connect ... ", "Try to include a <uses-feature> in manifest");
            Log.e("USBAdapter::Connect ... ", "<uses-feature android:name=\"android.hardware.usb.host\" />");
            Log.e("USBAdapter::Connect ... ", "<uses-sdk android:minSdkVersion=\"12\" />");
            return ERROR_ID_AD.toInteger( ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE );
        }

        HashMap<String, UsbDevice> deviceList = mgr.getDeviceList();

        if(deviceList==null)
        {
            Log.e("USBAdapter::Connect ... ", "USB Device List is null");
            return ERROR_ID_AD.toInteger( ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE );
        }

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext())
        {
            UsbDevice dev = deviceIterator.next();
            Log.i("USBAdapter::Connect ... ", "device=" + dev);

            // Mode values other than 0 and 1 match nothing. The first match in map order wins.
            // m_device is only replaced on a match, so a device picked by an earlier call stays
            // selected when none matches now.
            if (((mode == 1) && ((dev.getVendorId() == IngenicoVendorId) || (dev.getVendorId() == IngenicoVendorId2))) ||
                ((mode == 0) && (dev.getVendorId() == vendor) && (dev.getProductId() == product)))
            {
                this.m_device = dev;
                break;
            }
        }

        if (m_device !=null)
        {
            // Only interface 0 is used. Send writes to its endpoint 0 and Receive reads from its
            // endpoint 1.
            UsbInterface usbIntf = this.m_device.getInterface(0);

            UsbEndpoint outEndPt = usbIntf.getEndpoint(0);
            // Connect only accepts a device whose endpoint 0 is an interrupt endpoint.
            if ( outEndPt.getType() != UsbConstants.USB_ENDPOINT_XFER_INT )
            {
                Log.w( "USBAdapter::Connect..."  , "End point is not interruptible." );
                return ERROR_ID_AD.toInteger( ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE );
            }

            if( mgr.hasPermission( m_device ) )
            {
                m_connection = mgr.openDevice( this.m_device );
                if( m_connection != null && m_connection.claimInterface( usbIntf, m_forceClaim ) )
                {
                    Log.i( "USBAdapter::Connect..."  , "Claim device success" );
                    return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
                }
                else
                {
                    Log.e("USBAdapter::Connect...", "Claim device error");
                    if ( m_connection != null )
                    {
                        m_connection.close();
                    }
                    return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR);
                }
            }
            else
            {
                Log.e( "USBAdapter::Connect..."  , "Request permition for USB" );

                if ( m_act  == null ) {
                    Log.e( "USBAdapter::Connect ... ", "Application Activity is not available"  );
                    Log.e( "USBAdapter::Connect ... ", "Set Activity by RBASDKAdapter.SetActivity(Activity act)" );
                    return ERROR_ID_AD.toInteger( ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE );
                }

                // Requesting permission opens nothing. The method falls through to
                // RESULT_ERROR_NOT_AVAILABLE, and Connect has to run again once permission is
                // granted. The intent is mutable so that the system can add its extras to it, and
                // names this app's package, as Android 14 and later ask of a mutable one.
                PendingIntent intent = PendingIntent.getBroadcast( m_act , 0, new Intent( ACTION_REQUEST_USB_PERMISSION ).setPackage( m_act.getPackageName() ), PendingIntent.FLAG_MUTABLE);
                mgr.requestPermission( this.m_device , intent );

            }
        }

        Log.e( "USBAdapter::Connect..."  , "Error: resources not available" );
        return ERROR_ID_AD.toInteger( ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE );
	}

    /**
     *
     *
     * <p>Helper function to free iUSB resources.</p>
     *
     * @return <code>ERROR_ID_AD.RESULT_SUCCESS</code> as integer; exceptions during disconnect are ignored.
     *
     *
     */
    public int Disconnect()
    {
		try
		{
			// The interface is released before the connection is closed. Any exception is
			// swallowed and success is still returned. m_device is cleared only if both calls
			// complete.
			this.m_connection.releaseInterface(m_device.getInterface(0));
			this.m_connection.close();
            this.m_device = null;
		}
		catch (Exception ioEx)
		{			
		}
    	
        return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
    }

    public int SendByte(  byte b )
    {
		return Send(new byte[]{b});
    }

    /**
    *
    * <p>Sends data to iUSB on blocking-mode with 1000ms timeout.</p>
    *
    * @param data The data array
    *
    * @return the number of data bytes sent, the negative result of a failed bulk transfer, or
    * <code>ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION</code> as integer if endpoint 0 is no OUT
    * endpoint or an exception occurs.
    *
    */
    public int Send( byte[] data )
    {
        try
        {
            UsbInterface usbIntf = this.m_device.getInterface(0);

            UsbEndpoint outEndPt = usbIntf.getEndpoint(0);
            if ( outEndPt.getDirection() != UsbConstants.USB_DIR_OUT )
            {
                Log.i("USBAdapter::Send ... ", "ep.GetDirection() != UsbConstants.USB_DIR_OUT");
                return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
            }

            int pkgSize = outEndPt.getMaxPacketSize();

            int dataLength = data.length;
            byte []dataPkg= new byte[pkgSize];

            int sentBytes = 0;
            while (sentBytes < dataLength)
            {
                // The two header bytes leave at most pkgSize-2 payload bytes per packet. With a
                // 64-byte endpoint, 150 bytes go out as 62, 62 and 26 bytes, and 150 is returned.
                int payloadLength = pkgSize-2;
                if(payloadLength > (dataLength - sentBytes))
                {
                    payloadLength = (dataLength - sentBytes);
                }
                // each packet starts with 0x02 and the length of the payload in this packet
                dataPkg[0] = 2;
                dataPkg[1] = (byte)payloadLength;
                System.arraycopy(data, sentBytes, dataPkg, 2, payloadLength);

                // The full pkgSize buffer is sent every time. The receiver takes the payload
                // length from byte 1.
                int transferredBytes = m_connection.bulkTransfer( outEndPt, dataPkg, dataPkg.length, 1000 );
                if(transferredBytes < 0)
                {
                    // A negative transfer result is returned unchanged, even if earlier packets of
                    // this call were already sent.
                    return transferredBytes;
                }

                sentBytes += payloadLength;
            }

            return sentBytes;
        }
        catch (Exception ioEx)
        {
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
        }
    }

    /**
    *
    * <p>Reads data from iUSB</p>
    *
    */
    public int Receive()
    {
        try
        {
            UsbInterface usbIntf = this.m_device.getInterface(0);

            UsbEndpoint inEndPt = usbIntf.getEndpoint(1);

            if ( inEndPt.getDirection() != UsbConstants.USB_DIR_IN )
            {
                Log.e("USBAdapter::Receive ... ", "ep.GetDirection() != UsbConstants.USB_DIR_IN");
                return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
            }

            int pkgSize = inEndPt.getMaxPacketSize();
            ByteBuffer buffer = ByteBuffer.allocate(pkgSize);

            // Each call queues one request for a single packet. A payload longer than pkgSize-2
            // bytes therefore arrives over several calls.
            UsbRequest reader = new UsbRequest();
            if ( reader.initialize(m_connection, inEndPt)== false )
            {
                Log.e("USBAdapter::Receive ... ", "<-- UsbRequest initialize error" );
                return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
            }
            else
            {
                reader.queue(buffer, pkgSize);
            }

            int dataLength;

            // requestWait blocks until any queued request on the connection completes. The buffer
            // is read only when the completed request is this one.
            if (m_connection.requestWait() == reader)
            {
                // second byte holds the payload length, the payload follows it
                dataLength = buffer.get(1);
                // A zero length returns 0 and leaves the data from the previous Receive in place.
                if(dataLength > 0)
                {
                    m_recvdData = new byte[dataLength];
                    for(int i=0; i < dataLength; i++)
                    {
                        m_recvdData[i] = buffer.get(i+2);
                    }
                }
                reader.close();
            }
            else
            {
                Log.e( "USBAdapter::Receive..."  , "requestWait failed" );
                dataLength = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
            }
            return dataLength;
        }
        catch (Exception ex)
        {
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
        }
    }

    /**
    *
    * <p>Gets data received from iUSB</p>
    *
    */
    public byte[] GetReceivedData()
    {
        return m_recvdData;
    }

}
