/**
 * This class reads the first half of the Windows machine id that the System Identifier is
 * derived from: the computer system product's UUID.
 *
 */
public final class BackupSource {

    /**
     * Returns the UUID that "wmic csproduct get uuid" prints, or "false" when it cannot be read.
     */
    protected static String getMachineIdPart() {
        return PathKeys.readWmicValue("wmic", "csproduct", "get", "uuid");
    }

}
