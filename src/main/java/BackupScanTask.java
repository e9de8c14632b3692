/*
 * Scans one iPhone backup folder on its own thread and fills the count labels on RecoveryListener.
 * It sets the device icon from Info.plist, blanks the labels and marks the window busy. It then
 * reads Manifest.plist and, if the backup is encrypted, shows "--" everywhere and skips the rest.
 * Otherwise four query blocks each open a SQLite file from the backup through openDatabase, write
 * one count, and call closeDatabase in finally. Because each block reopens into the shared
 * dbConnection field, every open must be paired with a close before the next block runs.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

/**
 * This class represents the thread that scans the contacts and WhatsApp databases
 * of an iPhone backup for availability and volume of different types of data.
 *
 */
public final class BackupScanTask implements Runnable {

    /**
     * Set by openDatabase on a successful connect and reset to null by closeDatabase after every
     * query block, so a null value right after openDatabase means the connect failed.
     */
    private Connection dbConnection = null;
    /**
     * Reused by every query block; neither it nor statement is closed on its own, only through the
     * connection close in closeDatabase.
     */
    private ResultSet resultSet = null;
    private Statement statement = null;
    private String backupPath = null;
    /**
     * Receives status text, the busy flag and the device icon; the count labels themselves are
     * static fields on RecoveryListener.
     */
    private RecoveryListener mainWindow = null;

    /**
     * Only stores its arguments; no file is touched until run.
     */
    protected BackupScanTask(String backupFolder, RecoveryListener mainWindow) {
        this.backupPath = backupFolder;
        this.mainWindow = mainWindow;
    }

    @Override
    public final void run() {
        // Runs before the scan so the icon changes first; its boolean result is ignored and is
        // true on every path anyway.
        readProductType();
        // Blanks results left from a previously scanned backup; the four spare labels are blanked
        // here and set to "--" for encrypted backups, but no query below fills them.
        RecoveryListener.contactsCountLabel.setText("  ");
        RecoveryListener.messagesCountLabel.setText("  ");
        RecoveryListener.mediaCountLabel.setText("  ");
        RecoveryListener.groupMessagesCountLabel.setText("  ");
        RecoveryListener.firstSpareCountLabel.setText("  ");
        RecoveryListener.secondSpareCountLabel.setText("  ");
        RecoveryListener.fourthSpareCountLabel.setText("  ");
        RecoveryListener.thirdSpareCountLabel.setText("  ");
        // Busy is set before the one-second pause so the window shows activity during the wait.
        mainWindow.setBusy(true);
        mainWindow.setStatus("Scanning...");
        try {
            // An interrupt during the pause is swallowed and the scan continues.
            Thread.sleep(1000);
        } catch (Exception ex) {
        }

        String backupFolder = backupPath;
        File manifestPlistFile = new File(backupFolder + "/Manifest.plist");
        // Encrypted backups are not scanned
        scan: {
            try {
                // Any failure here, such as an unreadable manifest or a missing IsEncrypted key,
                // is swallowed, so such a backup is scanned as if it were unencrypted.
                NSDictionary manifestPlistDict = (NSDictionary) PropertyListParser.parse(manifestPlistFile);
                if (manifestPlistDict.objectForKey("IsEncrypted").toString().equalsIgnoreCase("true")) {
                    RecoveryListener.contactsCountLabel.setText("--");
                    RecoveryListener.messagesCountLabel.setText("--");
                    RecoveryListener.mediaCountLabel.setText("--");
                    RecoveryListener.groupMessagesCountLabel.setText("--");
                    RecoveryListener.firstSpareCountLabel.setText("--");
                    RecoveryListener.secondSpareCountLabel.setText("--");
                    RecoveryListener.fourthSpareCountLabel.setText("--");
                    RecoveryListener.thirdSpareCountLabel.setText("--");
                    break scan;
                }
            } catch (Exception ex) {}

            try {
                File addressBookFile = new File(backupFolder + PathSeparators.fileSeparator + "171b11a9861861624f4681d61751ca7d6c7a2bf7");
                if (addressBookFile.exists()) {
                    // openDatabase leaves dbConnection null when the connect fails, which sends
                    // this block to the "--" branch.
                    Connection conn = openDatabase(backupFolder + PathSeparators.fileSeparator + "171b11a9861861624f4681d61751ca7d6c7a2bf7");
                    if (dbConnection != null) {
                        statement = conn.createStatement();
                        // The left join keeps contacts that have no phone rows, and DISTINCT stops
                        // a contact from being counted once per phone; a contact with three phones
                        // yields three joined rows but adds one to the count.
                        resultSet = statement.executeQuery("SELECT COUNT(DISTINCT cont.Z_PK) AS Contacts FROM ZWACONTACT cont LEFT OUTER JOIN ZWAPHONE phone ON phone.ZCONTACT = cont.Z_PK");
                        String contactCount = resultSet.getString("Contacts");
                        RecoveryListener.contactsCountLabel.setText(contactCount);
                    } else {
                        RecoveryListener.contactsCountLabel.setText("--");
                    }
                } else {
                    RecoveryListener.contactsCountLabel.setText("--");
                }
            } catch (Exception ex) {
                RecoveryListener.contactsCountLabel.setText("--");
                ErrorLog.log("Database corrupted or encrypted. Could not recover contact information.");
            } finally {
                // Closing in finally, even after a failure, guarantees the next block starts with
                // dbConnection null.
                closeDatabase();
            }

            try {
                File whatsAppFile = new File(backupFolder + PathSeparators.fileSeparator + "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
                if (whatsAppFile.exists()) {
                    // The same WhatsApp file is opened separately for each of the next three
                    // counts.
                    Connection conn = openDatabase(backupFolder + PathSeparators.fileSeparator + "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
                    if (dbConnection != null) {
                        statement = conn.createStatement();
                        // Counts only messages whose chat session does not appear in ZWAGROUPINFO,
                        // the complement of the group count that follows.
                        resultSet = statement.executeQuery("SELECT COUNT(*) AS Texts FROM ZWAMESSAGE WHERE ZCHATSESSION NOT IN (SELECT DISTINCT ZCHATSESSION FROM ZWAGROUPINFO)");
                        String whatsAppMessageCount = resultSet.getString("Texts");
                        RecoveryListener.messagesCountLabel.setText(whatsAppMessageCount);
                    } else {
                        RecoveryListener.messagesCountLabel.setText("--");
                    }
                } else {
                    RecoveryListener.messagesCountLabel.setText("--");
                }
            } catch (Exception ex) {
                RecoveryListener.messagesCountLabel.setText("--");
                ErrorLog.log("Database corrupted or encrypted. Could not recover WhatsApp Conversations information.");
            } finally {
                closeDatabase();
            }

            try {
                File whatsAppFile = new File(backupFolder + PathSeparators.fileSeparator + "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
                if (whatsAppFile.exists()) {
                    Connection conn = openDatabase(backupFolder + PathSeparators.fileSeparator + "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
                    if (dbConnection != null) {
                        statement = conn.createStatement();
                        // Counts messages whose chat session does appear in ZWAGROUPINFO.
                        resultSet = statement.executeQuery("SELECT COUNT(*) AS GroupConversations FROM ZWAMESSAGE WHERE ZCHATSESSION IN (SELECT DISTINCT ZCHATSESSION FROM ZWAGROUPINFO)");
                        String groupMessageCount = resultSet.getString("GroupConversations");
                        RecoveryListener.groupMessagesCountLabel.setText(groupMessageCount);
                    } else {
                        RecoveryListener.groupMessagesCountLabel.setText("--");
                    }
                } else {
                    RecoveryListener.groupMessagesCountLabel.setText("--");
                }
            } catch (Exception ex) {
                RecoveryListener.groupMessagesCountLabel.setText("--");
                ErrorLog.log("Database corrupted or encrypted. Could not recover notes information.");
            } finally {
                closeDatabase();
            }

            try {
                // Used as a set of file names; the stored value 0 is never read.
                HashMap<String, Integer> photos = new HashMap<String, Integer>();
                File whatsAppFile = new File(backupFolder + PathSeparators.fileSeparator + "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
                if (whatsAppFile.exists()) {
                    Connection conn = openDatabase(backupFolder + PathSeparators.fileSeparator + "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0");
                    if (dbConnection != null) {
                        statement = conn.createStatement();
                        resultSet = statement.executeQuery("SELECT DISTINCT ZMEDIALOCALPATH AS Media FROM ZWAMEDIAITEM WHERE ZMEDIALOCALPATH IS NOT NULL");
                        // Count distinct media file names
                        while (resultSet.next()) {
                            String address = resultSet.getString("Media");
                            // Only the last path segment is kept, so "Media/a/IMG_1.jpg" and
                            // "Media/b/IMG_1.jpg" share the key "IMG_1.jpg" and count as one item.
                            String[] strings = address.split("/");
                            photos.put(strings[strings.length - 1], 0);
                        }
                        // A backup with no media shows "--" rather than "0".
                        if (photos.size() > 0) {
                            RecoveryListener.mediaCountLabel.setText(Integer.toString(photos.size()));
                        } else {
                            RecoveryListener.mediaCountLabel.setText("--");
                        }
                    } else {
                        RecoveryListener.mediaCountLabel.setText("--");
                    }
                } else {
                    RecoveryListener.mediaCountLabel.setText("--");
                }
            } catch (Exception ex) {
                RecoveryListener.mediaCountLabel.setText("--");
                ErrorLog.log("Database corrupted or encrypted. Could not recover call history information.");
            } finally {
                closeDatabase();
            }
        }

        // Reached after all four blocks and also after break scan, so the window is never left
        // busy.
        mainWindow.setStatus("");
        mainWindow.setBusy(false);
    }

    /**
     * Chooses the icon from the prefix of the Product Type value: "iPod" and "iPad" get their own
     * icons, and any other value gets "iphone". If Info.plist cannot be parsed or the key is
     * absent, no icon is set and the failure is logged.
     */
    private boolean readProductType() {
        File infoPlistFile = new File(backupPath + "/Info.plist");

        try {
            NSDictionary infoPlistDict = (NSDictionary) PropertyListParser.parse(infoPlistFile);
            String productName = infoPlistDict.objectForKey("Product Type").toString();
            if (productName.startsWith("iPod")) {
                mainWindow.setDeviceIcon("ipod");
            } else if (productName.startsWith("iPad")) {
                mainWindow.setDeviceIcon("ipad");
            } else {
                mainWindow.setDeviceIcon("iphone");
            }
        } catch (Exception ex) {
            ErrorLog.log("iPhone's backup is incomplete or corrupted.");
        }
        return true;
    }


    /**
     * Loads the SQLite JDBC driver by class name and connects with a "jdbc:sqlite:" URL. On
     * failure it logs and leaves dbConnection unchanged, which is null after closeDatabase. It
     * returns the field, so the caller's conn and dbConnection are the same object.
     */
    private Connection openDatabase(String dbLocation) {
        try {
            Class.forName("org.sqlite.JDBC");
            dbConnection = DriverManager.getConnection("jdbc:sqlite:" + dbLocation);
        } catch (Exception ex) {
            ErrorLog.log("Could not connect to the database. iPhone Database corrupted or encrypted.");
        }
        return dbConnection;
    }

    /**
     * Closes the connection that openDatabase opened, with its statements and result sets, and
     * clears dbConnection.
     */
    private void closeDatabase() {
        try {
            if (dbConnection != null) {
                dbConnection.close();
            }
        } catch (Exception ex) {
        }
        // Cleared even when close throws, so a later failed openDatabase is still seen as null.
        dbConnection = null;
    }

}
