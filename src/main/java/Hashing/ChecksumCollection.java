/*
 * Keeps a list of checksums, each pairing a hash type with its text and byte forms. Add appends an
 * entry without checking for an existing type, and Set rewrites the entries of a type in place.
 */
package Hashing;

import java.util.ArrayList;
import java.util.HexFormat;

/**
 * Checksums of one hashing run, one a hash type.
 */
public class ChecksumCollection {
    private final ArrayList<Checksum> __Checksums = new ArrayList<>();

    private static class Checksum {
        private final HashType __HashType;
        private String __Checksum;
        private byte[] __ChecksumBytes;

        private Checksum(HashType hashType) {
            this.__HashType = hashType;
        }
    }

    public void Add(HashType hashType, String checksum, byte[] checksumBytes) {
        Checksum item = new Checksum(hashType);
        item.__Checksum = checksum;
        item.__ChecksumBytes = checksumBytes;
        this.__Checksums.add(item);
    }

    /**
     * Sets the checksum of hashType, lowercase hex, and its bytes.
     */
    public void Set(HashType hashType, String checksum) {
        for (Checksum item : this.__Checksums) {
            // Every entry of that type is rewritten, so duplicates that Add appended all take the
            // new value.
            if (item.__HashType == hashType) {
                item.__Checksum = checksum;
                // The bytes are always derived again from the text. A string that is not
                // even-length hex makes parseHex throw after the text has already been replaced.
                item.__ChecksumBytes = HexFormat.of().parseHex(checksum);
            }
        }
    }
}
