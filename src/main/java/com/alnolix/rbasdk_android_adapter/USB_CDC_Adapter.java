package com.alnolix.rbasdk_android_adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 *
 * <p>USB_CDC_Adapter</p>
 * <p>This Class implements the <code>RBASDKAdapter</code> Interface and connects the RBA API to an iUSB device
 * attached as USB accessory.</p>
 *
 */
public class USB_CDC_Adapter extends RBASDKAdapter
{
    /**
     * Same action string as USBAdapter.ACTION_REQUEST_USB_PERMISSION, so one receiver serves both
     * adapters.
     */
    public static final String ACTION_REQUEST_USB_PERMISSION = "RBA_SDK.REQUEST_USB_PERMISSION" ;

    ParcelFileDescriptor        m_fileDescriptor;
    FileInputStream             m_inputStream;
    FileOutputStream            m_outputStream;

    /**
     * Starts as a one-byte array so GetReceivedData never returns null before the first Receive
     * that finds data.
     */
    private byte []				m_recvdData = new byte[1];	// data of the last Receive
    private UsbAccessory        m_device;


    /**
    *
    * <p>Opens the last listed USB accessory, or requests the USB permission if it is not granted yet.
    *
    *</p>
    *
    */
	public int Connect()
    {
        Log.i( "USB_CDC_Adapter::Connect..."  , "-->" );

        if ( m_ctx  == null ) {
            Log.e( "USB_CDC_Adapter::Connect ... ", "Application Contect is not available"  );
            Log.e( "USB_CDC_Adapter::Connect ... ", "Set Context by RBASDKAdapter.SetApplicationContext(Context ctx)" );
            return ERROR_ID_AD.toInteger( ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE );
        }

        UsbManager mgr = (UsbManager) m_ctx.getSystemService(Context.USB_SERVICE);

        if (mgr == null) {
            Log.e("USB_CDC_Adapter::Connect ... ", "Context.USB_SERVICE is not available");
            Log.e("USB_CDC_Adapter::Connect ... ", "Try to include a <uses-feature> in manifest");
            Log.e("USB_CDC_Adapter::Connect ... ", "<uses-feature android:name=\"android.hardware.usb.host\" />");
            Log.e("USB_CDC_Adapter::Connect ... ", "<uses-sdk android:minSdkVersion=\"12\" />");
            return ERROR_ID_AD.toInteger( ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE );
        }

        UsbAccessory[] accessoryList = mgr.getAccessoryList();

        if(accessoryList==null)
        {
            Log.e("USB_CDC_Adapter::Connect ... ", "USB Device List is null");
            return ERROR_ID_AD.toInteger( ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE );
        }

        // Each entry overwrites m_device, so the last listed accessory is used. An empty list
        // leaves m_device as it was, which is null on a first call.
        for(UsbAccessory dev : accessoryList)
        {
            this.m_device = dev;
            Log.i("USB_CDC_Adapter::Connect ... ", "device=" + this.m_device);
        }

        if (m_device !=null)
        {
            if( mgr.hasPermission( m_device ) )
            {
                m_fileDescriptor = mgr.openAccessory(m_device);
                if (m_fileDescriptor != null)
                {
                    FileDescriptor fd = m_fileDescriptor.getFileDescriptor();
                    // Both streams wrap the one descriptor of the opened accessory, so reads and
                    // writes share it.
                    m_inputStream = new FileInputStream( fd );
                    m_outputStream = new FileOutputStream( fd );

                    Log.i( "USB_CDC_Adapter::Connect..."  , "Open Accessory success" );
                    return ERROR_ID_AD.toInteger( ERROR_ID_AD.RESULT_SUCCESS );
                }
                else
                {
                    Log.e("USBAdapter::Connect...", "Open Accessory error");
                    return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR);
                }
            }
            else
            {
                Log.e( "USB_CDC_Adapter::Connect..."  , "Request permition for USB" );

                if ( m_act  == null ) {
                    Log.e( "USB_CDC_Adapter::Connect ... ", "Application Activity is not available"  );
                    Log.e( "USB_CDC_Adapter::Connect ... ", "Set Activity by RBASDKAdapter.SetActivity(Activity act)" );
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

        Log.e( "USB_CDC_Adapter::Connect..."  , "Error: resources not available" );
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
			// Only the streams are closed. An exception from the input stream, or a stream that
			// Connect never opened, skips closing the output stream, and success is still returned.
			this.m_inputStream.close();
			this.m_outputStream.close();
		}
		catch (Exception ioEx)
        {			
		}
    	
        return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
    }


    /**
     *
     * <p>Sends a single byte of data  to an iUSB </p>
    *
    * @param data byte to send serially
    *
    * @return <code>1</code> if the byte was sent, or
    * <code>ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION</code> as integer if not connected or an
    * IOException occurs.
    *
    */
    public int SendByte( byte data )
    {
        try
        {
            // write(int) sends only the low eight bits, so the byte goes out unchanged.
            m_outputStream.write( data );
            return 1;
        }
        catch (Exception ioEx)
        {
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
        }
    }

    /**
     *
     * <p>Sends data to an iUSB </p>
    *
    * @param data The data array
    *
    * @return the length of <code>data</code> if it was sent, or
    * <code>ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION</code> as integer if not connected or an
    * IOException occurs.
    *
    */
    public int Send( byte[] data )
    {
        try
        {
            m_outputStream.write(data);
        }
        catch (Exception ioEx)
        {
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
        }
        // FileOutputStream.write either writes every byte or throws, so the full length is
        // returned on success.
        return data.length;
    }

    /**
    *
     * <p>Receives data from an iUSB </p>
    *
    */
    public int Receive()
    {
        try
        {
            int bytes;
            // available() does not block. When nothing is buffered, Receive returns 0 at once and
            // the data from the previous Receive stays in place.
            bytes = m_inputStream.available();
            if( bytes > 0)
            {
                 m_recvdData = new byte[bytes];
                m_inputStream.read(m_recvdData, 0, bytes);
            }
            return bytes;

        }
        catch (Exception ex)
        {
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
        }
    }

    /**
    *
     * <p>Gets data received from an iUSB </p>
    *
    */
    public byte[] GetReceivedData()
    {
        return m_recvdData;
    }
}
