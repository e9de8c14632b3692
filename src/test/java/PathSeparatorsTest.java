/*
 * Checks the System Identifier that PathSeparators derives from this machine's id, and that
 * made-up licence keys are refused. The first test needs a readable machine id and deletes the
 * real identifier folder under the user's home.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The System Identifier and the licence checks, on this machine's id (stubs/ioreg off OS X).
 */
class PathSeparatorsTest {

    @Test
    void resolveSidIsStableAndRewritesAChangedSidFile() throws Exception {
        // Deleting this folder under the real home removes any identifier stored there before the
        // test runs.
        File sidFile = new File(System.getProperty("user.home") + "/Library/Application Support/MyPhoneData/WhatsAppExtractor/sid.txt");
        FileUtils.deleteDirectory(sidFile.getParentFile());
        assertNotEquals("false", PathKeys.getMachineId());

        PathSeparators.switchSidPathToAppSupport();
        String sid = PathSeparators.resolveSid();
        // Twenty uppercase hex digits followed by WA70OSX; the file holds exactly that one line,
        // and a second call returns the same value.
        assertTrue(sid.matches("[0-9A-F]{20}WA70OSX"), sid);
        assertEquals(List.of(sid), Files.readAllLines(sidFile.toPath()));
        assertEquals(sid, PathSeparators.resolveSid());

        // A well-formed but different identifier written into the file is not trusted: resolveSid
        // returns the computed one and rewrites the file with it.
        Files.write(sidFile.toPath(), List.of("0123456789ABCDEF0123WA70OSX"));
        assertEquals(sid, PathSeparators.resolveSid());
        assertEquals(List.of(sid), Files.readAllLines(sidFile.toPath()));
    }

    @Test
    void refusesMadeUpKeys() {
        // 64 hex digits, the length HashUtil.hash produces.
        String key = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        assertFalse(PathSeparators.isSidValidWithSuffix(key));
        assertFalse(PathSeparators.isSidValidForPath(key, "/Applications/WhatsAppRecovery.app"));
    }

}
