package org.mitre.zefram.toolkit.websockets.server;

public interface ServerHost {
    
    /**
     * This is a command that MUST be shared by any class that wants to listen
     * to traffic from a websocket server.  It is used to refresh the server when
     * it has closed
     */
    public void resetServer();
    
}
