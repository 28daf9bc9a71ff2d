package MeltaNix;

/**
 * Frees what a client left behind when a new client connects.
 */
public interface IConnectionCleaner {
    void CleanUpOnConnection();
}
