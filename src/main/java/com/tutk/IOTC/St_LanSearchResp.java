/*
 * Public fields: a 20-byte UID, a 17-byte IP and an int port.
 */
package com.tutk.IOTC;

public class St_LanSearchResp
{
    public byte[] UID = new byte[20];
    public byte[] IP = new byte[17];
    public int port;
}
