import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * This class reads the machine id that the System Identifier is derived from on systems other
 * than Windows: the platform serial number, as OS X's ioreg prints it.
 *
 */
public final class PathKeys {

    /**
     * Returns the value of the "IOPlatformSerialNumber" line, or "false" when it cannot be read.
     */
    protected static String getMachineId() {
        for (String line : runCommand("ioreg", "-rd1", "-c", "IOPlatformExpertDevice")) {
            // The line reads:  "IOPlatformSerialNumber" = "C02ABCDEFGH"
            String[] parts = line.split("\"");
            if (parts.length >= 4 && parts[1].equals("IOPlatformSerialNumber") && parts[3].trim().length() > 0) {
                return parts[3].trim();
            }
        }
        return "false";
    }

    /**
     * Returns the first value below the header line of a Windows wmic query, or "false".
     */
    protected static String readWmicValue(String... command) {
        List<String> lines = runCommand(command);
        for (int i = 1; i < lines.size(); i++) {
            if (lines.get(i).trim().length() > 0) {
                return lines.get(i).trim();
            }
        }
        return "false";
    }

    /**
     * Runs a command and returns what it printed, line by line. A command that cannot be started
     * or that fails gives an empty list.
     */
    protected static List<String> runCommand(String... command) {
        List<String> lines = new ArrayList<String>();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // wmic waits for its input to close before it exits.
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            if (process.waitFor() != 0) {
                lines.clear();
            }
        } catch (Exception e) {
            lines.clear();
        }
        return lines;
    }

}
