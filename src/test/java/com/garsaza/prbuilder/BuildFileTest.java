package com.garsaza.prbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildFileTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static Process validator;

    @BeforeClass
    public static void startValidator() throws Exception {
        int port = StandIn.freePort();
        // Runs the single-file Validator source with this JVM's own java launcher, and start
        // returns only once the port answers, so no test races the server's startup.
        validator = StandIn.start(port, FOLDER.newFile("validator.log"),
                System.getProperty("java.home") + "/bin/java", "stubs/validator/Validator.java", String.valueOf(port));
        System.setProperty("prbuilder.validator", "http://127.0.0.1:" + port + "/validator.php");
    }

    @AfterClass
    public static void stopValidator() {
        // Clearing the property before stopping keeps it from leaking into later test classes in
        // the same JVM.
        System.clearProperty("prbuilder.validator");
        validator.destroy();
    }

    @Test
    public void acceptedBuildFileIsPrinted() {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured with autoflush and restored in finally, so a throwing constructor
        // cannot leave System.out redirected.
        System.setOut(new PrintStream(printed, true));
        try {
            new BuildFile(new ByteArrayInputStream("clean\ninstall\n".getBytes()));
        } finally {
            System.setOut(console);
        }
        // Expects each LF ending to come back as CRLF, followed by one platform line separator, as
        // a println of the whole text would add.
        assertEquals("clean\r\ninstall\r\n" + System.lineSeparator(), printed.toString());
    }

    @Test
    public void refusedBuildFiles() {
        try {
            new BuildFile(new ByteArrayInputStream("\n   \n".getBytes()));
            fail("blank build file accepted");
        } catch (IllegalArgumentException e) {
            // For blank text, the validator's refusal is expected as the cause of the
            // IllegalArgumentException, and its message must name the empty file.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Empty build file"));
        }
        try {
            new BuildFile(new ByteArrayInputStream(new byte[0]));
            fail("empty build file accepted");
        } catch (IllegalArgumentException e) {
            // A zero-byte stream must be refused without a cause attached, which the message reads
            // as no request having been sent.
            assertNull("empty build file was sent", e.getCause());
        }
    }
}
