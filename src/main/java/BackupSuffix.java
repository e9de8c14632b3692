/**
 * This class reads the second half of the Windows machine id that the System Identifier is
 * derived from: the BIOS serial number.
 *
 */
public final class BackupSuffix {

    /**
     * Returns the serial number that "wmic bios get serialnumber" prints, or "false" when it
     * cannot be read.
     */
    protected static String getMachineIdPart() {
        return PathKeys.readWmicValue("wmic", "bios", "get", "serialnumber");
    }

}
