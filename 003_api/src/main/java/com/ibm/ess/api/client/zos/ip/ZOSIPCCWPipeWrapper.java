/*
 * Runs a z/OS command over an IP socket connection taken from the monitor. The caller's buffer is
 * wrapped in a BHIMYTIH request tagged with the connection's user token, the request is sent, and
 * the code waits for the reply that matches that token. Reply data is copied back into the
 * caller's buffer in place, and the reply's return code is returned. When there is no connection,
 * no reply, or an I/O or encoding error, the method logs the problem and returns 100.
 */
package com.ibm.ess.api.client.zos.ip;

import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.tools.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ZOSIPCCWPipeWrapper implements IZOSCCWPipeWrapper
{
    private final ZOSSocketConnectionMonitor socketConnectionMonitor;

    public ZOSIPCCWPipeWrapper(ZOSSocketConnectionMonitor socketConnectionMonitor)
    {
        this.socketConnectionMonitor = socketConnectionMonitor;
    }

    /* (non-Javadoc)
     * @see com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper#sendzOSCommand(int, int, byte[])
     */
    @Override
    public int sendzOSCommand(int functionCode, int bufLen, byte[] zBuf)
    {
        // The whole buffer length is treated as input length.
        return sendzOSCommand(functionCode, bufLen, bufLen, zBuf);
    }

    /**
     * 
     * @return The socket connection monitor
     */
    public ZOSSocketConnectionMonitor getSocketConnectionMonitor()
    {
        return this.socketConnectionMonitor;
    }

    /* (non-Javadoc)
     * @see com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper#sendzOSCommand(int, int, int, byte[])
     */
    @Override
    public int sendzOSCommand(int functionCode, int bufLen, int inputLen, byte[] zBuf)
    {
        final String METHOD = "sendzOSCommand";

        try
        {
            // The connection is fetched again on every command, so a connection the monitor has
            // replaced is picked up on the next call.
            ZOSSocketConnection connection = socketConnectionMonitor.getConnection();
            if (connection == null)
            {
                Logger.error(this, METHOD, "Connection is null");
                return 100;
            }

            UserToken userToken = connection.getUserToken();
            // UnsupportedEncodingException is a subclass of IOException, so the inner catch takes
            // it from the send or the wait. Only exceptions raised before the inner try reach the
            // outer catch.
            BHIMYTIH inputBuffer = new BHIMYTIH(zBuf, functionCode, bufLen, inputLen, userToken.getByteArray());
            try
            {
                connection.sendPacket(inputBuffer);
                // The reply is matched by the same user token that was put into the request.
                BHIMYTOH outputBuffer = connection.waitForResponse(userToken);
                if (outputBuffer == null)
                {
                    Logger.error(this, METHOD, "Output Buffer is null");
                    return 100;
                }
                if (outputBuffer.hasData())
                {
                    byte[] buffer = outputBuffer.getData();
                    // The copy is cut to the shorter length. A 100-byte reply into a 64-byte
                    // buffer copies 64 bytes. A 10-byte reply leaves bytes 10 onward of zBuf
                    // unchanged.
                    System.arraycopy(buffer, 0, zBuf, 0, Math.min(buffer.length, zBuf.length));
                }
                return outputBuffer.getReturnCode();
            }
            catch (IOException e)
            {
                Logger.exception(this, METHOD, e);
                return 100;
            }
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.exception(this, METHOD, e);
            return 100;
        }
    }

}
