/*
 * Static helpers for three jobs: system separators, a machine-bound identifier (SID), and reading
 * iPhone backup folders into labels. resolveSid calls loadSidFromFile to fill cachedSid from
 * sid.txt. It then calls readStoredSid, which compares that value with hashSid of the current
 * machine id, and only if that fails derives a new SID and writes it back. hashSid and resolveSid
 * use the same interleave, salt and 20-character truncation, so a freshly written SID matches what
 * isStoredSidValid later recomputes on the same machine. switchSidPathToAppSupport must run before
 * resolveSid for the new location to take effect.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This class retrieves some file path separator characters from the system,
 * derives the machine-bound System Identifier used for licence checks,
 * and reads iPhone backup details.
 *
 */
public final class PathSeparators {

    /**
     * Both separators are read once, when the class loads.
     */
    protected static String lineSeparator = System.getProperty("line.separator");
    protected static String fileSeparator = System.getProperty("file.separator");
    /**
     * By default this is relative to the working directory; switchSidPathToAppSupport replaces it
     * on non-Windows systems.
     */
    private static String sidFilePath = "./sid.txt";
    /**
     * Holds the upper-cased first line of the SID file, once loadSidFromFile accepts it.
     */
    private static String cachedSid = "";
    /**
     * Returned when hashing or writing the SID fails.
     */
    private static String fallbackSid = "Yjc1YmZhMGI3NTRkZTYzNzllNmI0NjR";
    protected static String spareTextC = "Bf<>";
    protected static String spareTextD = "CRn";
    protected static String spareTextE = "w";
    protected static String spareTextF = "5uc%p";
    protected static String spareTextG = "9&e";
    protected static String spareTextH = "fM";
    protected static String spareTextI = "vG+#]Bf<>";
    protected static String spareTextJ = "u?@[[M4";
    protected static String spareTextK = "u{uT";
    protected static String spareTextL = "9<,NP";
    private static String userHome = System.getProperty("user.home");

    /**
     * On Windows the relative path is kept; elsewhere the file moves under the user's
     * Library/Application Support folder.
     */
    protected static void switchSidPathToAppSupport() {
        if (isWindows())
            return;
        sidFilePath = userHome + "/Library/Application Support/MyPhoneData/WhatsAppExtractor/sid.txt";
    }

    protected static String resolveSid() {
        // A stored SID is returned only if the file's first line carries a platform suffix and
        // also matches the SID recomputed for this machine.
        boolean hasStoredSid = loadSidFromFile();
        if (hasStoredSid) {
            String storedSid = readStoredSid();
            if (!storedSid.equalsIgnoreCase("false") && !cachedSid.equalsIgnoreCase(""))
                return storedSid;
        }

        String sid = "";
        try {
            String raw;
            if (isWindows()) {
                raw = BackupSource.getMachineIdPart() + BackupSuffix.getMachineIdPart();
            } else {
                raw = PathKeys.getMachineId();
            }
            // Interleave characters from the front with characters from the back
            String reversed = "";
            int length = raw.length();
            boolean flag = true;
            for (int i = 0; i < length; i++) {
                if (flag) {
                    flag = false;
                    reversed = reversed + raw.charAt(i);
                } else {
                    flag = true;
                    reversed = reversed + raw.charAt(length - i);
                }
            }
            sid = HashUtil.hash(reversed + HashUtil.salt);
        } catch (Exception e) {
            // If the machine id cannot be read, a fixed message is returned and nothing is written
            // to the file.
            ErrorLog.log(e.getMessage());
            return "Error identifying the computer";
        }

        try {
            File file = new File(sidFilePath);
            // Creates any missing parent folders, which matters once the path has moved under
            // Application Support.
            file.getParentFile().mkdirs();
            file.createNewFile();
            // Opening with append false replaces any earlier content of the file.
            FileWriter fstream = new FileWriter(file, false);
            BufferedWriter out = new BufferedWriter(fstream);
            // A hash longer than 20 characters is cut to its first 20, then gets "WA70WIN" or
            // "WA70OSX" and is upper-cased; a 40-character hash becomes a 27-character SID.
            if (sid != null && sid.length() > 20) {
                if (isWindows()) {
                    out.write(sid.substring(0, 20).concat("WA70WIN").toUpperCase());
                    out.close();
                    return sid.substring(0, 20).concat("WA70WIN").toUpperCase();
                } else {
                    out.write(sid.substring(0, 20).concat("WA70OSX").toUpperCase());
                    out.close();
                    return sid.substring(0, 20).concat("WA70OSX").toUpperCase();
                }
            } else {
                if (isWindows()) {
                    out.write(sid.concat("WA70WIN").toUpperCase());
                    out.close();
                    return sid.concat("WA70WIN").toUpperCase();
                } else {
                    out.write(sid.concat("WA70OSX").toUpperCase());
                    out.close();
                    return sid.concat("WA70OSX").toUpperCase();
                }
            }
        } catch (Exception e) {
            try {
                ErrorLog.log(e.getMessage());
                // If the write failed, a value of 11 to 23 characters is cut to 20 characters; one
                // shorter than 20 makes substring throw, and the inner catch then returns
                // fallbackSid upper-cased without a suffix.
                if (sid != null && sid.length() <= 23 && sid.length() > 10) {
                    if (isWindows()) {
                        return sid.substring(0, 20).concat("WA70WIN").toUpperCase();
                    } else {
                        return sid.substring(0, 20).concat("WA70OSX").toUpperCase();
                    }
                } else {
                    if (isWindows()) {
                        return fallbackSid.concat("WA70WIN").toUpperCase();
                    } else {
                        return fallbackSid.concat("WA70OSX").toUpperCase();
                    }
                }
            } catch (Exception ex) {
                ErrorLog.log(ex.getMessage());
                return fallbackSid.toUpperCase();
            }
        }
    }

    /**
     * Only the first line of the file is examined, because later lines are skipped by the count
     * check. A missing file returns false. A first line lacking both suffixes causes the file to
     * be emptied, and false is returned.
     */
    private static boolean loadSidFromFile() {
        boolean hasValue = false;
        try {
            File file = new File(sidFilePath);
            if (!file.exists())
                return false;

            FileInputStream fis = new FileInputStream(file);
            DataInputStream in = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            int count = 0;
            String strLine;
            while ((strLine = br.readLine()) != null) {
                count++;
                if (count != 1)
                    continue;
                if (!strLine.toUpperCase().endsWith("WA70OSX") && !strLine.toUpperCase().endsWith("WA70WIN")) {
                    FileWriter fstream = new FileWriter(file, false);
                    BufferedWriter out = new BufferedWriter(fstream);
                    out.write("");
                    out.close();
                    continue;
                }
                // Stored upper-cased so later case-insensitive comparisons and returns are
                // consistent.
                cachedSid = strLine.toUpperCase();
                hasValue = true;
            }
            br.close();
        } catch (Exception ignored) {}
        return hasValue;
    }

    /**
     * Returns the literal "false" unless cachedSid matches this machine, and resolveSid tests for
     * exactly that string.
     */
    private static String readStoredSid() {
        String result = "false";
        try {
            boolean valid = isStoredSidValid(cachedSid);
            if (valid) {
                result = cachedSid;
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Returns true only when the stored value equals hashSid of the current machine id, ignoring
     * case. A machine id reported as "false" counts as unavailable, and any exception also returns
     * false.
     */
    private static boolean isStoredSidValid(final String storedSid) {
        String computerSid = "";
        try {
            if (isWindows()) {
                computerSid = BackupSource.getMachineIdPart() + BackupSuffix.getMachineIdPart();
            } else {
                computerSid = PathKeys.getMachineId();
            }
            if (computerSid.equalsIgnoreCase("false")) {
                return false;
            }
            String hashed = hashSid(computerSid);
            if (storedSid.equalsIgnoreCase(hashed)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Expects the provided SID to be HashUtil.hash applied to hashSid's output, with no salt in
     * the second stage.
     */
    protected static boolean isSidValid(final String providedSid) {
        String currentSid = "";
        try {
            if (isWindows()) {
                currentSid = BackupSource.getMachineIdPart() + BackupSuffix.getMachineIdPart();
            } else {
                currentSid = PathKeys.getMachineId();
            }
            if (currentSid.equalsIgnoreCase("false")) {
                return false;
            }
            String hashed = HashUtil.hash(hashSid(currentSid));
            if (!providedSid.equalsIgnoreCase(hashed)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same check as isSidValid, except that HashUtil.salt is appended before the second hash, so
     * the two accept different values.
     */
    protected static boolean isSidValidWithSuffix(final String providedSid) {
        String currentSid = "";
        try {
            if (isWindows()) {
                currentSid = BackupSource.getMachineIdPart() + BackupSuffix.getMachineIdPart();
            } else {
                currentSid = PathKeys.getMachineId();
            }
            if (currentSid.equalsIgnoreCase("false")) {
                return false;
            }
            String hashed = HashUtil.hash(hashSid(currentSid) + HashUtil.salt);
            if (!providedSid.equalsIgnoreCase(hashed)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Binds the check to a path: the expected value is HashUtil.hash of computeSidForPath for that
     * path and this machine's id.
     */
    protected static boolean isSidValidForPath(final String providedSid, String path) {
        String currentSid = "";
        try {
            if (isWindows()) {
                currentSid = BackupSource.getMachineIdPart() + BackupSuffix.getMachineIdPart();
            } else {
                currentSid = PathKeys.getMachineId();
            }
            if (currentSid.equalsIgnoreCase("false")) {
                return false;
            }
            String expected = computeSidForPath(path, currentSid);
            if (!providedSid.equalsIgnoreCase(HashUtil.hash(expected))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hashes path, salt and hashSid output with both MD5 and SHA. It takes 31 characters
     * alternately from the two digests, upper-cases them and Base64-encodes the 31 bytes into 44
     * characters. Both digest strings need at least 31 characters, or charAt throws into the
     * caller's catch, which returns false.
     */
    private static String computeSidForPath(String path, String sid) {
        String input = path + HashUtil.salt + hashSid(sid);
        String md5 = HashUtil.md5(input);
        String sha = HashUtil.sha(input);
        // Alternate characters from the two digests
        String result = "";
        boolean flag = true;
        // For i=1 the loop takes md5[0], for i=2 sha[1], for i=3 md5[2], and so on, so even
        // positions come from MD5 and odd positions from SHA.
        for (int i = 1; i < 32; i++) {
            if (flag) {
                flag = false;
                result = result + md5.charAt(i - 1);
            } else {
                flag = true;
                result = result + sha.charAt(i - 1);
            }
        }
        byte[] bytes = Base64.encodeBase64(result.toUpperCase().getBytes());
        return new String(bytes);
    }

    /**
     * Applies the same interleave, salt, hash and 20-character truncation as resolveSid, so both
     * produce identical SIDs for the same machine id.
     */
    private static String hashSid(String sid) {
        String currentSid = "Yjc1YmZhMGI3NTRkZTYzNzllNmI0NjRiZDMzYmQ4Mg==";
        try {
            String raw = sid.toString();
            String reversed = "";
            int length = raw.length();
            boolean flag = true;
            for (int i = 0; i < length; i++) {
                if (flag) {
                    flag = false;
                    reversed = reversed + raw.charAt(i);
                } else {
                    flag = true;
                    reversed = reversed + raw.charAt(length - i);
                }
            }
            currentSid = HashUtil.hash(reversed + HashUtil.salt);
        } catch (Exception e) {
            try {
                ErrorLog.log(e.getMessage());
                // After a failed hash, currentSid still holds its initial literal, which is longer
                // than 23 characters, so this branch returns fallbackSid with the platform suffix.
                if (currentSid.length() > 23 || currentSid.length() <= 10) {
                    if (isWindows()) {
                        return fallbackSid.concat("WA70WIN").toUpperCase();
                    } else {
                        return fallbackSid.concat("WA70OSX").toUpperCase();
                    }
                } else {
                    if (isWindows()) {
                        return currentSid.substring(0, 20).concat("WA70WIN").toUpperCase();
                    } else {
                        return currentSid.substring(0, 20).concat("WA70OSX").toUpperCase();
                    }
                }
            } catch (Exception ex) {
                ErrorLog.log(ex.getMessage());
                return fallbackSid.toUpperCase();
            }
        }

        if (currentSid != null && currentSid.length() > 20) {
            if (isWindows()) {
                return currentSid.substring(0, 20).concat("WA70WIN").toUpperCase();
            } else {
                return currentSid.substring(0, 20).concat("WA70OSX").toUpperCase();
            }
        } else {
            if (isWindows()) {
                return currentSid.concat("WA70WIN").toUpperCase();
            } else {
                return currentSid.concat("WA70OSX").toUpperCase();
            }
        }
    }

    /**
     * Returns the names, not the full paths, of the subfolders in the MobileSync Backup root, or
     * an empty array when the root does not exist. On Windows it uses APPDATA when that value
     * contains "Data", and otherwise the XP or later layout under the user home.
     */
    protected static String[] listBackupFolders() {
        ArrayList<String> result = new ArrayList<String>();
        String userHome = System.getProperty("user.home");
        String backupPath = "";
        if (isWindows()) {
            String appData = System.getenv("APPDATA");
            if (appData != null && appData.contains("Data")) {
                backupPath = appData + "\\Apple Computer\\MobileSync\\Backup\\";
            } else if (isWindowsXp()) {
                backupPath = userHome + "\\Application Data\\Apple Computer\\MobileSync\\Backup\\";
            } else {
                backupPath = userHome + "\\AppData\\Roaming\\Apple Computer\\MobileSync\\Backup\\";
            }
        } else {
            backupPath = userHome + "/Library/Application Support/MobileSync/Backup/";
        }
        File backupDir = new File(backupPath);
        boolean hasBackupDir = backupDir.exists();
        if (!hasBackupDir && !backupDir.isDirectory()) {
            return result.toArray(new String[result.size()]);
        }
        File[] entries = backupDir.listFiles();
        if (entries != null && entries.length > 0) {
            for (int i = 0; i < entries.length; i++) {
                // Plain files in the root, such as stray plist files, fail the isDirectory test
                // and are left out.
                File candidate = new File(backupPath + entries[i].getName());
                if (candidate.exists() && candidate.isDirectory()) {
                    result.add(entries[i].getName());
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    protected static boolean isWindows() {
        String os = System.getProperty("os.name").toLowerCase();
        // True for any os.name containing "win" after lower-casing, for example "Windows 10".
        if (os.indexOf("win") >= 0) {
            return true;
        }
        return false;
    }

    private static boolean isWindowsXp() {
        String os = System.getProperty("os.name").toLowerCase();
        // Matches os.name values ending in "xp", such as "Windows XP".
        if (os.endsWith("xp")) {
            return true;
        }
        return false;
    }

    /**
     * Builds the same roots as listBackupFolders but never consults APPDATA, so on Windows the two
     * can point to different folders.
     */
    protected static String getBackupRoot() {
        String userHome = System.getProperty("user.home");
        String backupPath = "";
        if (isWindows()) {
            if (isWindowsXp()) {
                backupPath = userHome + "\\Application Data\\Apple Computer\\MobileSync\\Backup\\";
            } else {
                backupPath = userHome + "\\AppData\\Roaming\\Apple Computer\\MobileSync\\Backup\\";
            }
        } else {
            backupPath = userHome + "/Library/Application Support/MobileSync/Backup/";
        }
        return backupPath;
    }

    /**
     * Returns "deviceName (date)" for a backup folder, or the string "false" if either plist is
     * missing or Info.plist cannot be parsed or lacks Device Name.
     */
    protected static String describeBackup(String folderName, boolean count) {
        String backupPath = getBackupRoot();
        File infoPlist = new File(backupPath + folderName + "/Info.plist");
        File manifestPlist = new File(backupPath + folderName + "/Manifest.plist");
        if (!infoPlist.exists() || !manifestPlist.exists()) {
            return "false";
        }
        String backupDate = "";
        String deviceName;
        try {
            if (count) {
                // Incremented before parsing, so a backup whose Info.plist then fails to parse is
                // still counted.
                RecoveryListener.backupCount++;
            }
            NSDictionary dict = (NSDictionary) PropertyListParser.parse(infoPlist);
            try {
                backupDate = dict.objectForKey("Last Backup Date").toString();
                // The raw date string is kept when this pattern, the layout of
                // java.util.Date.toString, fails to parse it; otherwise it is reformatted as a
                // short locale date and time.
                SimpleDateFormat originalFormat = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy");
                Date originalDate = originalFormat.parse(dict.objectForKey("Last Backup Date").toString());
                backupDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(originalDate);
            } catch (Exception e) {
            }
            deviceName = dict.objectForKey("Device Name").toString();
        } catch (Exception e) {
            return "false";
        }
        return deviceName + " (" + backupDate + ")";
    }

    protected static void showBackupDetails(String backupFolder) {
        File infoPlist = new File(backupFolder + "/Info.plist");
        File manifestPlist = new File(backupFolder + "/Manifest.plist");
        // If either plist fails to parse, all five labels are blanked. Inside, each field has its
        // own try, so a single missing key shows "--" on that label only.
        try {
            NSDictionary infoDict = (NSDictionary) PropertyListParser.parse(infoPlist);
            NSDictionary manifestDict = (NSDictionary) PropertyListParser.parse(manifestPlist);
            try {
                RecoveryListener.deviceNameLabel.setText(infoDict.objectForKey("Device Name").toString());
            } catch (Exception e) {
                RecoveryListener.deviceNameLabel.setText("--");
            }
            try {
                SimpleDateFormat originalFormat = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy");
                Date originalDate = originalFormat.parse(infoDict.objectForKey("Last Backup Date").toString());
                String backupDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(originalDate);
                RecoveryListener.backupDateLabel.setText(backupDate);
            } catch (Exception e) {
                RecoveryListener.backupDateLabel.setText("--");
            }
            try {
                RecoveryListener.productVersionLabel.setText(infoDict.objectForKey("Product Version").toString());
            } catch (Exception e) {
                RecoveryListener.productVersionLabel.setText("--");
            }
            try {
                RecoveryListener.imeiLabel.setText(infoDict.objectForKey("IMEI").toString());
            } catch (Exception e) {
                RecoveryListener.imeiLabel.setText("--");
            }
            try {
                // Any value other than "false", ignoring case, is treated as encrypted and shown
                // in red.
                boolean encrypted = !manifestDict.objectForKey("IsEncrypted").toString().equalsIgnoreCase("false");
                if (encrypted) {
                    RecoveryListener.encryptionLabel.setForeground(Color.RED);
                } else {
                    RecoveryListener.encryptionLabel.setForeground(Color.BLACK);
                }
                RecoveryListener.encryptionLabel.setText(encrypted ? "Encrypted" : "Unencrypted");
            } catch (Exception e) {
                RecoveryListener.encryptionLabel.setText("--");
            }
        } catch (Exception e) {
            RecoveryListener.deviceNameLabel.setText("");
            RecoveryListener.backupDateLabel.setText("");
            RecoveryListener.productVersionLabel.setText("");
            RecoveryListener.imeiLabel.setText("");
            RecoveryListener.encryptionLabel.setText("");
        }
    }

    /**
     * Checks only that Info.plist exists, not that it parses.
     */
    protected static boolean hasInfoPlist(String backupPath) {
        boolean result = false;
        File infoPlist = new File(backupPath + "/Info.plist");
        if (infoPlist.exists()) {
            result = true;
        }
        return result;
    }

    /**
     * Escapes the text as a Java string literal before trimming, so "  line" followed by a newline
     * becomes the literal text "line\n"; null yields an empty string.
     */
    protected static String escapeJavaText(String text) {
        if (text != null)
            return StringEscapeUtils.escapeJava(text).trim();
        else return "";
    }

}
