/*
 * Checked exception for communication failures; TcpCommunicationException extends it.
 */
package Communication;

public class CommunicationException extends Exception {
    public CommunicationException(String message) {
        super(message);
    }
}
