/*
 * Writes a small backup folder: Info.plist and Manifest.plist as XML, two SQLite databases filled
 * by plain SQL, and one file per photo named by a SHA-1 hash. make returns the folder so tests can
 * change its data with sql. Every statement is executed in order through one connection per
 * database, which is closed again before make returns.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Builds a small iPhone backup under the backup root of the tests' user.home: three contacts,
 * one-to-one messages with two people, a group whose first message is mine, and two photos.
 */
final class TestBackup {

    /**
     * File names of the two databases inside the backup folder, used as they stand.
     */
    static final String CONTACTS_DB = "171b11a9861861624f4681d61751ca7d6c7a2bf7";
    static final String WHATSAPP_DB = "1b6b187a1b60b9ae8b720c79e2c67f472bab09c0";
    /**
     * Local path of media item 1, which message 3 points to; it is also the content of its photo
     * file.
     */
    static final String FIRST_PHOTO = "Media/491701234567@s.whatsapp.net/a/b/beach.jpg";

    /**
     * The databases are created with plain CREATE TABLE, so calling make again for an existing
     * folder fails; the tests delete the backup root or use new folder names.
     */
    static File make(String folder, String deviceName, String productType, boolean encrypted) throws Exception {
        File dir = new File(PathSeparators.getBackupRoot() + folder);
        dir.mkdirs();
        NSDictionary info = new NSDictionary();
        info.put("Device Name", deviceName);
        info.put("Product Type", productType);
        info.put("Product Version", "8.1");
        info.put("IMEI", "352000111222333");
        // A fixed time in milliseconds, so the backup date is the same on every run.
        info.put("Last Backup Date", new Date(1420000000000L));
        PropertyListParser.saveAsXML(info, new File(dir, "Info.plist"));
        NSDictionary manifest = new NSDictionary();
        // The databases below are written even when this is true, so an encrypted backup still
        // holds readable data and only this flag marks it.
        manifest.put("IsEncrypted", encrypted);
        PropertyListParser.saveAsXML(manifest, new File(dir, "Manifest.plist"));

        sql(new File(dir, CONTACTS_DB),
            "CREATE TABLE ZWACONTACT (Z_PK INTEGER PRIMARY KEY, ZFULLNAME TEXT, ZINDEXNAME TEXT)",
            "CREATE TABLE ZWAPHONE (Z_PK INTEGER PRIMARY KEY, ZCONTACT INTEGER, ZPHONE TEXT, ZWHATSAPPID TEXT)",
            "CREATE TABLE ZWASTATUS (Z_PK INTEGER PRIMARY KEY, ZTEXT TEXT, ZPICTUREPATH TEXT, ZWHATSAPPID TEXT)",
            "INSERT INTO ZWACONTACT VALUES (1, 'Anna Berg', 'Anna'), (2, 'Jonas Falk', 'Jonas'), (3, 'Lena Ohm', 'Lena')",
            "INSERT INTO ZWAPHONE VALUES (1, 1, '+49 170 1234567', '491701234567'), (2, 2, '+49 170 7654321', '491707654321'), (3, 3, '+49 171 5550000', '491715550000')");
        // Messages 1 to 3 belong to session 1 and 4 to session 2; 5 to 7 are in group session 3,
        // where 5 is the user's own and 6 and 7 come from group member 1; messages 3 and 7 point
        // to media items 1 and 2.
        sql(new File(dir, WHATSAPP_DB),
            "CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZPARTNERNAME TEXT)",
            "CREATE TABLE ZWAGROUPINFO (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION INTEGER, ZPICTUREPATH TEXT)",
            "CREATE TABLE ZWAGROUPMEMBER (Z_PK INTEGER PRIMARY KEY, ZMEMBERJID TEXT, ZCONTACTNAME TEXT)",
            "CREATE TABLE ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZMEDIALOCALPATH TEXT, ZMEDIAURL TEXT, ZVCARDSTRING TEXT, ZVCARDNAME TEXT, ZTHUMBNAILLOCALPATH TEXT)",
            "CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZISFROMME INTEGER, ZTOJID TEXT, ZFROMJID TEXT, ZSTANZAID TEXT, ZTEXT TEXT, ZMESSAGEDATE REAL, ZMEDIAITEM INTEGER, ZMESSAGETYPE INTEGER, ZGROUPMEMBER INTEGER, ZCHATSESSION INTEGER, ZPUSHNAME TEXT)",
            "INSERT INTO ZWACHATSESSION VALUES (1, 'Anna Berg'), (2, 'Jonas Falk'), (3, 'Band Practice')",
            "INSERT INTO ZWAGROUPINFO VALUES (1, 3, NULL)",
            "INSERT INTO ZWAGROUPMEMBER VALUES (1, '491707654321@s.whatsapp.net', 'Jonas Falk')",
            "INSERT INTO ZWAMEDIAITEM VALUES (1, '" + FIRST_PHOTO + "', NULL, NULL, NULL, NULL), (2, 'Media/1203@g.us/c/d/stage.jpg', NULL, NULL, NULL, NULL)",
            "INSERT INTO ZWAMESSAGE VALUES"
                + " (1, 0, NULL, '491701234567@s.whatsapp.net', 'a1', 'Is 9 < 10? <b>yes</b>', 440000000.5, NULL, 0, NULL, 1, NULL),"
                + " (2, 1, '491701234567@s.whatsapp.net', NULL, 'a2', 'Sure', 440000100, NULL, 0, NULL, 1, NULL),"
                + " (3, 0, NULL, '491701234567@s.whatsapp.net', 'a3', NULL, 440000200, 1, 1, NULL, 1, NULL),"
                + " (4, 0, NULL, '491707654321@s.whatsapp.net', 'b1', 'Tomorrow?', 440001000, NULL, 0, NULL, 2, NULL),"
                + " (5, 1, '1203@g.us', NULL, 'g1', 'I bring the drums', 440002000, NULL, 0, NULL, 3, NULL),"
                + " (6, 0, NULL, '1203@g.us', 'g2', 'Great', 440002100, NULL, 0, 1, 3, 'Jonas'),"
                + " (7, 0, NULL, '1203@g.us', 'g3', NULL, 440002200, 2, 1, 1, 3, 'Jonas')");
        photo(dir, FIRST_PHOTO);
        photo(dir, "Media/1203@g.us/c/d/stage.jpg");
        return dir;
    }

    /**
     * The backup stores each file under the SHA-1 of its domain and path.
     */
    static void photo(File dir, String localPath) throws Exception {
        // For FIRST_PHOTO the name is the SHA-1 hex of the domain prefix joined with that path;
        // the file holds the path itself, so tests can tell which photo was copied.
        String name = DigestUtils.sha1Hex("AppDomain-net.whatsapp.WhatsApp-Library/" + localPath);
        Files.write(new File(dir, name).toPath(), localPath.getBytes(StandardCharsets.UTF_8));
    }

    static void sql(File db, String... statements) throws Exception {
        // The SQLite driver creates the file if it is missing; both resources are closed
        // afterwards, so no file under the backup root stays open.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db); Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

}
