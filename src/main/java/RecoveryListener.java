/*
 * Builds the main window and hands the user's actions to background threads. The constructor asks
 * PathSeparators for the backup folders and keeps only those that describeBackup can describe,
 * adding each to backupList and backupNames in step so that one index names the same backup in
 * both. Choosing an item fills the details through PathSeparators.showBackupDetails and starts a
 * BackupScanTask thread; Recover starts a WhatsAppRecovery thread with the limited flag as it is
 * at that moment. Both threads are given this window, and setStatus, setBusy, setDeviceIcon and
 * the on... methods are the calls they can make on it. The static labels are never written in this
 * class, and the tests read them through the class name.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This class is the main window. It lists the iPhone backups on this computer, shows one
 * backup's details and counts, recovers its WhatsApp data into a folder the user picks, and
 * registers a licence key. It is the listener that the scan and the recovery report to.
 *
 */
public final class RecoveryListener extends JFrame {

    protected static Font labelFont = new Font("Arial", Font.PLAIN, 12);
    /**
     * Static and never reset here; the constructor reads it once, after the list is built, to
     * choose the no-backup message.
     */
    protected static int backupCount = 0;
    /**
     * These labels are static, so every window in the process shares one set; the details grid
     * shows the nine from deviceNameLabel to mediaCountLabel.
     */
    protected static StyledLabel deviceNameLabel = new StyledLabel("");
    protected static StyledLabel backupDateLabel = new StyledLabel("");
    protected static StyledLabel productVersionLabel = new StyledLabel("");
    protected static StyledLabel imeiLabel = new StyledLabel("");
    protected static StyledLabel encryptionLabel = new StyledLabel("");
    protected static StyledLabel contactsCountLabel = new StyledLabel("");
    protected static StyledLabel messagesCountLabel = new StyledLabel("");
    protected static StyledLabel groupMessagesCountLabel = new StyledLabel("");
    protected static StyledLabel mediaCountLabel = new StyledLabel("");
    /**
     * Written by the scan, but shown nowhere.
     */
    protected static StyledLabel firstSpareCountLabel = new StyledLabel("");
    /**
     * Like firstSpareCountLabel, these three are never added to any panel of this window.
     */
    protected static StyledLabel secondSpareCountLabel = new StyledLabel("");
    protected static StyledLabel thirdSpareCountLabel = new StyledLabel("");
    protected static StyledLabel fourthSpareCountLabel = new StyledLabel("");

    protected StyledLabel statusLabel = new StyledLabel(" ");
    private StyledLabel deviceIconLabel = new StyledLabel("");
    private JProgressBar progressBar = new JProgressBar();
    /**
     * Items show describeBackup's text; backupNames holds the folder name at the same index.
     */
    protected JComboBox<String> backupList = new JComboBox<String>();
    private ArrayList<String> backupNames = new ArrayList<String>();
    private String systemId;
    /**
     * True until a licence key is accepted.
     */
    private boolean limited = true;

    /**
     * switchSidPathToAppSupport runs before resolveSid, the same order PathSeparatorsTest uses
     * before it checks the sid.txt that resolveSid writes under Application Support.
     */
    protected RecoveryListener() {
        super("WhatsApp Recovery");
        PathSeparators.switchSidPathToAppSupport();
        systemId = PathSeparators.resolveSid();

        for (String name : PathSeparators.listBackupFolders()) {
            String description = PathSeparators.describeBackup(name, true);
            // A backup whose description is "false" goes into neither list, which keeps
            // backupNames and the combo box items at the same indexes.
            if (!description.equals("false")) {
                backupNames.add(name);
                backupList.addItem(description);
            }
        }
        // Adding the first item to an empty combo box selects it, so this clears the selection;
        // because the listener is attached only afterwards, no scan starts when the window opens.
        backupList.setSelectedIndex(-1);
        // Also fires when the selection is cleared, passing -1, which showBackup ignores.
        backupList.addActionListener(e -> showBackup(backupList.getSelectedIndex()));

        // Zero rows means as many rows as needed, two columns: a caption and its value label per
        // row.
        JPanel details = new JPanel(new GridLayout(0, 2, 10, 4));
        String[] names = {"Device", "Backup date", "iOS version", "IMEI", "Encryption", "Contacts", "Messages", "Group messages", "Media"};
        StyledLabel[] values = {deviceNameLabel, backupDateLabel, productVersionLabel, imeiLabel, encryptionLabel, contactsCountLabel, messagesCountLabel, groupMessagesCountLabel, mediaCountLabel};
        // The loop runs over names.length, so names and values must keep the same length and
        // order, or captions pair with the wrong labels or the index overflows values.
        for (int i = 0; i < names.length; i++) {
            details.add(new StyledLabel(names[i] + ":"));
            details.add(values[i]);
        }

        JButton recoverButton = new JButton("Recover");
        recoverButton.addActionListener(e -> chooseOutputFolder());
        JButton registerButton = new JButton("Register");
        registerButton.addActionListener(e -> askForLicenceKey());

        JPanel top = new JPanel(new BorderLayout(10, 0));
        top.add(new StyledLabel("Backup:"), BorderLayout.WEST);
        top.add(backupList, BorderLayout.CENTER);
        JPanel center = new JPanel(new BorderLayout(10, 0));
        center.add(deviceIconLabel, BorderLayout.WEST);
        center.add(details, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(registerButton);
        buttons.add(recoverButton);
        JPanel bottom = new JPanel(new BorderLayout(0, 4));
        bottom.add(buttons, BorderLayout.NORTH);
        bottom.add(statusLabel, BorderLayout.CENTER);
        bottom.add(progressBar, BorderLayout.SOUTH);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(top, BorderLayout.NORTH);
        content.add(center, BorderLayout.CENTER);
        content.add(bottom, BorderLayout.SOUTH);
        setContentPane(content);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // The path is shown as getBackupRoot returns it, the same root the backup folder names are
        // appended to.
        if (backupCount == 0) {
            setStatus("No iPhone backup was found in " + PathSeparators.getBackupRoot());
        }
        setSize(600, 480);
    }

    public static void main(String[] args) {
        // The window is built and shown on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            RecoveryListener window = new RecoveryListener();
            window.setLocationRelativeTo(null);
            window.setVisible(true);
        });
    }

    /**
     * Fills the details labels and starts the scan for the counts.
     */
    private void showBackup(int index) {
        // -1 arrives when the selection is cleared.
        if (index < 0) {
            return;
        }
        // The folder name is appended directly, with no separator added, exactly as in recover and
        // in TestBackup.make.
        String backupFolder = PathSeparators.getBackupRoot() + backupNames.get(index);
        // The details are filled at once on the event thread; the counts come later from the scan
        // thread, and each selection starts a new thread.
        PathSeparators.showBackupDetails(backupFolder);
        new Thread(new BackupScanTask(backupFolder, this)).start();
    }

    private void chooseOutputFolder() {
        // This check is the only guard: recover itself reads the selected index without checking
        // it, so callers must have a backup selected, as the tests do.
        if (backupList.getSelectedIndex() < 0) {
            setStatus("Choose a backup first.");
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Recover WhatsApp data into");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Cancelling or closing the chooser returns another option, and nothing happens.
        if (chooser.showDialog(this, "Recover") == JFileChooser.APPROVE_OPTION) {
            recover(chooser.getSelectedFile());
        }
    }

    /**
     * Recovers the chosen backup into outputFolder, limited until a licence key is accepted.
     */
    protected void recover(File outputFolder) {
        String backupFolder = PathSeparators.getBackupRoot() + backupNames.get(backupList.getSelectedIndex());
        // limited is passed by value, so registering while this recovery runs does not change it;
        // onComplete later receives the value the recovery started with.
        new Thread(new WhatsAppRecovery(backupFolder, outputFolder.getPath(), limited, this)).start();
    }

    private void askForLicenceKey() {
        JTextField systemIdField = new JTextField(systemId);
        systemIdField.setEditable(false);
        // showInputDialog stacks each element of the array: the caption, the read-only field
        // holding the System ID so it can be selected and copied, then the caption for the input
        // box.
        Object[] message = {"System ID:", systemIdField, "Licence key:"};
        String answer = JOptionPane.showInputDialog(this, message, "Register", JOptionPane.PLAIN_MESSAGE);
        // null means the dialog was cancelled; an empty answer is still checked and refused or
        // accepted by register.
        if (answer != null) {
            register(answer);
        }
    }

    /**
     * Accepts the key only when it is valid for this computer. Returns whether it was accepted.
     */
    protected boolean register(String answer) {
        // The typed text goes through escapeJavaText before the check; PathSeparatorsTest shows a
        // made-up 64-hex-digit key refused, and RecoveryListenerTest a 32-digit one.
        boolean accepted = PathSeparators.isSidValid(PathSeparators.escapeJavaText(answer));
        if (accepted) {
            // Only this field changes, so acceptance lasts as long as this window object and
            // nothing here sets limited back to true.
            limited = false;
            setStatus("Thank you for registering. Recoveries are no longer limited.");
        } else {
            setStatus("This licence key is not valid for System ID " + systemId + ".");
        }
        return accepted;
    }

    protected void setBusy(boolean busy) {
        // An indeterminate bar animates without a value; setBusy(false) stops it.
        progressBar.setIndeterminate(busy);
    }

    /**
     * The text wraps at the window's width.
     */
    protected void setStatus(String text) {
        // Empty text clears the label, which RecoveryListenerTest.select waits for; other text is
        // HTML-escaped before being wrapped, so "Is 9 < 10?" shows as typed rather than being read
        // as markup.
        statusLabel.setText(text.isEmpty() ? "" : "<html><body style='width: 430px'>" + StringEscapeUtils.escapeHtml4(text) + "</body></html>");
    }

    /**
     * name is "iphone", "ipad" or "ipod".
     */
    protected void setDeviceIcon(String name) {
        // The image is loaded from the class path root, for example /iphone.png; if it is missing,
        // getResource gives null and ImageIcon cannot be built from it.
        deviceIconLabel.setIcon(new ImageIcon(RecoveryListener.class.getResource("/" + name + ".png")));
    }

    protected void onEncrypted() {
        setStatus("This backup is encrypted and can't be recovered. Make an unencrypted backup in iTunes and try again.");
    }

    protected void onUnsupportedDevice(String deviceType) {
        setStatus("Only iPhone backups can be recovered. Device type of this backup: " + deviceType);
    }

    /**
     * limited here is the parameter, the flag the recovery started with, not this window's current
     * field.
     */
    protected void onComplete(String outputPath, boolean limited, boolean success) {
        String text = "The WhatsApp data was recovered into " + outputPath + ".";
        if (limited) {
            text += " This unregistered copy recovers one item of each kind; register to recover everything.";
        }
        if (!success) {
            text += " Some data could not be recovered (see ErrorLog.txt in your home folder).";
        }
        setStatus(text);
    }

}
