package com.alnolix.rbasdk_android_adapter;

import android.app.Activity;
import android.content.Context;

/**
 *
 * <p>RBASDKAdapter</p>
 * <p>Base of the adapters that connect the RBA API to an iUSB device. It holds the application
 * context and activity that all adapters use, and declares the calls that the SDK makes on
 * either adapter. <code>Connect</code> differs between the adapters and is declared by each.</p>
 *
 */
public abstract class RBASDKAdapter
{
    protected static Context    m_ctx = null;
    protected static Activity   m_act = null;

    /**
     * <p>Hands all adapters the application context. <code>Connect</code> needs it.</p>
     */
    public static void SetApplicationContext( Context ctx )
    {
        m_ctx = ctx;
    }

    /**
     * <p>Hands all adapters the activity, needed to request the USB permission.</p>
     */
    public static void SetActivity( Activity act )
    {
        m_act = act;
    }

    public abstract int Disconnect();

    public abstract int SendByte( byte data );

    public abstract int Send( byte[] data );

    public abstract int Receive();

    public abstract byte[] GetReceivedData();
}
