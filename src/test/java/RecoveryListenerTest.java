/*
 * Runs the real window over three backups made by TestBackup and checks what the user would see
 * and what recovery writes. One static window serves all tests; each test selects its backup
 * itself, since test order is not fixed. Scans and recoveries run on other threads, so the tests
 * poll labels and the status line through waitFor instead of asserting at once. openBackupFiles
 * reads /proc, so these tests need Linux.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real window over three made backups: an iPhone's, an encrypted one and an iPad's.
 */
class RecoveryListenerTest {

    static RecoveryListener window;

    @BeforeAll
    static void openWindow() throws Exception {
        // Removing the whole backup root first leaves exactly the three made backups for the
        // constructor to list.
        FileUtils.deleteDirectory(new File(PathSeparators.getBackupRoot()));
        TestBackup.make("iphone-backup", "Anna's iPhone", "iPhone7,2", false);
        TestBackup.make("encrypted-backup", "Old Phone", "iPhone5,1", true);
        TestBackup.make("ipad-backup", "Anna's iPad", "iPad4,1", false);
        window = new RecoveryListener();
    }

    @Test
    void listsBackupsAndShowsDetailsAndCounts() throws Exception {
        assertEquals(3, RecoveryListener.backupCount);
        assertEquals(3, window.backupList.getItemCount());
        // The item text begins with the device name followed by a bracketed part.
        assertTrue(itemText("Anna's iPhone").matches("Anna's iPhone \\(.+\\)"), itemText("Anna's iPhone"));

        // Two media because messages 3 and 7 each point to a media item; four messages from chat
        // sessions 1 and 2; three group messages, numbers 5 to 7 in session 3.
        select("Anna's iPhone", "2");
        assertEquals("Anna's iPhone", RecoveryListener.deviceNameLabel.getText());
        assertEquals("8.1", RecoveryListener.productVersionLabel.getText());
        assertEquals("352000111222333", RecoveryListener.imeiLabel.getText());
        assertEquals("Unencrypted", RecoveryListener.encryptionLabel.getText());
        assertEquals("3", RecoveryListener.contactsCountLabel.getText());
        assertEquals("4", RecoveryListener.messagesCountLabel.getText());
        assertEquals("3", RecoveryListener.groupMessagesCountLabel.getText());
        // The scan must leave no file under the backup root open.
        assertEquals(0, openBackupFiles());

        // An encrypted backup shows "--" for every count, the media count included.
        select("Old Phone", "--");
        assertEquals("Encrypted", RecoveryListener.encryptionLabel.getText());
        assertEquals("--", RecoveryListener.contactsCountLabel.getText());
        assertEquals("--", RecoveryListener.messagesCountLabel.getText());
        assertEquals("--", RecoveryListener.groupMessagesCountLabel.getText());
    }

    @Test
    void recoversOneItemOfEachKindUntilRegistered(@TempDir File out) throws Exception {
        // Refused, so the window stays limited for the recovery below.
        assertFalse(window.register("0123456789ABCDEF0123456789ABCDEF"));

        select("Anna's iPhone", "2");
        window.recover(out);
        waitFor(() -> status().contains("recovered into " + out.getPath()));
        assertTrue(status().contains("one item of each kind"), status());
        assertFalse(status().contains("could not be recovered"), status());
        assertEquals(0, openBackupFiles());

        List<String> csv = Files.readAllLines(new File(out, "WhatsApp-Contacts/WhatsApp-Contacts.csv").toPath());
        // A header and one contact row: the limited recovery writes only the first contact.
        assertEquals(List.of("Name,Contact Number", "Anna Berg,+49 170 1234567"), csv);
        assertEquals(1, new File(out, "WhatsApp-Contacts/vCards").list().length);
        assertEquals(1, new File(out, "Media").list().length);
        // TestBackup.photo writes each photo's local path as its bytes, so this proves the first
        // photo, not the second, was copied.
        assertEquals(TestBackup.FIRST_PHOTO, read(new File(out, "Media/beach.jpg")));

        // Only the first one-to-one conversation gets a page, with its first message escaped and
        // the reply left out.
        assertEquals(1, new File(out, "WhatsApp-Conversations").list((dir, name) -> name.endsWith(".html")).length);
        String page = read(new File(out, "WhatsApp-Conversations/Anna-491701234567.html"));
        assertTrue(page.contains("<div class='incoming'>Is 9 &lt; 10? &lt;b&gt;yes&lt;/b&gt;</div>"), page);
        assertFalse(page.contains("Sure"), page);

        // In the group, the first message, which is the user's own, is kept and the member's reply
        // is dropped.
        File[] groups = new File(out, "WhatsApp-Group-Conversations").listFiles((dir, name) -> name.endsWith(".html"));
        assertEquals(1, groups.length);
        String group = read(groups[0]);
        assertTrue(group.contains("<div class='group-chat-me'>I bring the drums</div>"), group);
        assertFalse(group.contains("Great"), group);

        // Recovery of the encrypted and the iPad backup must each end with a status message and
        // create no output folder.
        select("Old Phone", "--");
        window.recover(new File(out, "encrypted"));
        waitFor(() -> status().contains("encrypted"));

        select("Anna's iPad", "2");
        window.recover(new File(out, "ipad"));
        waitFor(() -> status().contains("Only iPhone backups can be recovered") && status().contains("iPad"));
        assertFalse(new File(out, "encrypted").exists() || new File(out, "ipad").exists());
    }

    /**
     * Shared items that a sender named with markup and non-Latin letters: a contact in the
     * one-to-one conversation and a location in the group, then the other way round.
     */
    @Test
    void recoversSharedContactsAndLocationsEscapedInUtf8(@TempDir File out) throws Exception {
        // Spliced into the UPDATE statements: run 0 gives message 1 the vCard item 3 and group
        // message 5 the URL item 4, run 1 swaps them.
        String[] kinds = {"4, ZMEDIAITEM = 3", "5, ZMEDIAITEM = 4"};
        for (int i = 0; i < 2; i++) {
            // Each run gets its own backup; it is made after the window was built, so it is not in
            // the list and is passed to WhatsAppRecovery directly.
            File backup = TestBackup.make("shared-backup-" + i, "Ben's iPhone", "iPhone7,2", false);
            TestBackup.sql(new File(backup, TestBackup.WHATSAPP_DB),
                "UPDATE ZWACHATSESSION SET ZPARTNERNAME = 'Band <i>Practice</i>' WHERE Z_PK = 3",
                "INSERT INTO ZWAMEDIAITEM VALUES (3, NULL, NULL, 'FN:Зоя', 'Зоя <i>Z</i>', NULL), (4, NULL, 'https://maps.example/?q=1''\"><b>', NULL, 'Кафе <b>Zürich</b>', NULL)",
                "UPDATE ZWAMESSAGE SET ZTEXT = NULL, ZMESSAGETYPE = " + kinds[i] + " WHERE Z_PK = 1",
                "UPDATE ZWAMESSAGE SET ZTEXT = NULL, ZMESSAGETYPE = " + kinds[1 - i] + " WHERE Z_PK = 5");
            File dir = new File(out, "run" + i);
            // run() is called on the test thread, so the output is complete when it returns and no
            // waiting is needed.
            new WhatsAppRecovery(backup.getPath(), dir.getPath(), true, window).run();

            // Both pages are joined so the checks hold whichever page received the contact and
            // whichever the location.
            String pages = read(new File(dir, "WhatsApp-Conversations/Anna-491701234567.html"))
                + read(new File(dir, "WhatsApp-Group-Conversations").listFiles((d, name) -> name.endsWith(".html"))[0]);
            assertTrue(pages.contains("<h2 style='text-align: center;'>Group Conversations for Band &lt;i&gt;Practice&lt;/i&gt;</h2>"), pages);
            assertTrue(pages.contains("' target='_blank'>Link to Shared Contact - Зоя &lt;i&gt;Z&lt;/i&gt;</a>"), pages);
            // The URL keeps its apostrophe, quote and markup only as entities inside the href, and
            // the name is escaped as text, with ü as &uuml;; Cyrillic letters stay unescaped.
            assertTrue(pages.contains("<a href='https://maps.example/?q=1&#39;&quot;&gt;&lt;b&gt;' target='_blank'>Link to Shared Location - Кафе &lt;b&gt;Z&uuml;rich&lt;/b&gt;</a>"), pages);
            // The vCard file lands in Media of the folder whose conversation held the contact, and
            // its bytes are the vCard string read as UTF-8.
            File[] cards = new File(dir, (i == 0 ? "WhatsApp-Conversations" : "WhatsApp-Group-Conversations") + "/Media").listFiles();
            assertEquals("FN:Зоя", read(cards[0]));
        }
    }

    private static String itemText(String deviceName) {
        for (int i = 0; i < window.backupList.getItemCount(); i++) {
            // Matching on the name plus " (" keeps one device name from matching an item that
            // merely starts with it.
            if (window.backupList.getItemAt(i).startsWith(deviceName + " (")) {
                return window.backupList.getItemAt(i);
            }
        }
        throw new AssertionError(deviceName + " is not listed");
    }

    /**
     * Chooses a backup as the user would, then waits for its scan to end: the media count, set
     * last, shows the value given, and the scan has cleared the status line.
     */
    private static void select(String deviceName, String mediaCount) throws Exception {
        // Setting a status first means the empty status waited for below is cleared by the new
        // scan, not left over from an earlier one.
        window.setStatus("Choosing " + deviceName);
        window.backupList.setSelectedItem(itemText(deviceName));
        // The media count alone could already match from an earlier selection, which is why the
        // cleared status is also required.
        waitFor(() -> RecoveryListener.mediaCountLabel.getText().equals(mediaCount) && status().isEmpty());
    }

    /**
     * How many files under the backup root this process holds open, from Linux's /proc.
     */
    private static long openBackupFiles() throws Exception {
        // try-with-resources closes the directory listing; each entry is a link to a file the
        // process has open.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    // Links that cannot be read, such as descriptors closed meanwhile, count as
                    // not open.
                    return Files.readSymbolicLink(fd).toString().startsWith(PathSeparators.getBackupRoot());
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    private static String status() {
        return window.statusLabel.getText();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds, failing with the current status text once time
        // is up.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out; status: " + status());
            Thread.sleep(50);
        }
    }

}
