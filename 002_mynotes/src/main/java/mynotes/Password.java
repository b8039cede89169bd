package mynotes;

/**
 * The login password, kept in the settings as its MD5 hash.
 */
public class Password {

    /** @return the stored hash, or the hash of "" (no password) when none is set. */
    public String getPasswordHash() {
        String hash = MyNotes.properties.getStringValue("password");
        return hash == null ? Utils.getMD5Hash("".getBytes()) : hash;
    }

    public void savePassword(String plain) {
        MyNotes.properties.addPair("password", Utils.getMD5Hash(plain.getBytes()), Properties.T_STRING);
    }
}
