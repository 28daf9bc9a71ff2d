/*
 * Subtype of CommunicationException for the TCP transport, so callers may catch either type.
 */
package Communication.Tcp;

import Communication.CommunicationException;

public class TcpCommunicationException extends CommunicationException {
    public TcpCommunicationException(String message) {
        super(message);
    }
}
