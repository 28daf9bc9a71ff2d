package Hashing;

/**
 * Hash algorithms, each with its MessageDigest name.
 */
public enum HashType {
    MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256");

    private final String __DigestName;

    HashType(String digestName) {
        this.__DigestName = digestName;
    }

    public String DigestName() {
        return this.__DigestName;
    }
}
