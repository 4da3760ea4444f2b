package com.alnolix.rbasdk_android_adapter;

/**
 *
 * <p>ERROR_ID_AD</p>
 * <p>Result codes of the adapters. Success is 0; the errors are negative, so that they never
 * stand for a byte count.</p>
 *
 */
public enum ERROR_ID_AD
{
    RESULT_SUCCESS( 0 ),
    RESULT_ERROR( -1 ),
    RESULT_ERROR_NOT_AVAILABLE( -2 ),
    RESULT_ERROR_IO_COMMUNICATION( -3 );

    private final int m_value;

    ERROR_ID_AD( int value )
    {
        m_value = value;
    }

    public static int toInteger( ERROR_ID_AD id )
    {
        return id.m_value;
    }
}
