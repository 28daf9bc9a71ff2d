package Communication;

import java.util.HashMap;

/**
 * Maps Java class names to the names the client knows them by.
 */
public final class CommunicationClassMapping {
    private static final HashMap<String, String> __JavaToNetNames = new HashMap<>();

    private CommunicationClassMapping() {
    }

    /**
     * @throws CommunicationException when javaName is already mapped to another name
     */
    public static synchronized void Map(String javaName, String netName)
            throws CommunicationException {
        String mapped = __JavaToNetNames.putIfAbsent(javaName, netName);
        if (mapped != null && !mapped.equals(netName)) {
            throw new CommunicationException(javaName + " is already mapped to " + mapped);
        }
    }

    /**
     * @return the client's name of the class, or javaName when it is not mapped
     */
    public static synchronized String NetName(String javaName) {
        return __JavaToNetNames.getOrDefault(javaName, javaName);
    }
}
