import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class appends error messages, each with its date and time, to ErrorLog.txt in the
 * user's home folder.
 *
 */
public final class ErrorLog {

    /**
     * A null message is logged as "null". Failures to write are ignored, so this never throws.
     */
    protected static synchronized void log(String message) {
        try {
            FileWriter writer = new FileWriter(System.getProperty("user.home") + PathSeparators.fileSeparator + "ErrorLog.txt", true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message + PathSeparators.lineSeparator);
            writer.close();
        } catch (Exception ignored) {}
    }

}
