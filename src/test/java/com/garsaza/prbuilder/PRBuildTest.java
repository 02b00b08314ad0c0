package com.garsaza.prbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Main as a user does, in a child java process, against the GitHub stand-in of stubs/github
 */
public class PRBuildTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static File githubDir;
    private static File apiLog;
    private static String api;
    private static Process github;

    /**
     * These hold only the last run's captured streams; each run overwrites them, so a test must
     * assert on them before it runs again.
     */
    private String out;
    private String err;

    @BeforeClass
    public static void startGithub() throws Exception {
        // The same folder is passed to start.sh and as the child's user.home, and the test later
        // finds the distribution repository under it.
        githubDir = FOLDER.newFolder("github");
        apiLog = FOLDER.newFile("github.log");
        int port = StandIn.freePort();
        api = "http://127.0.0.1:" + port;
        github = StandIn.start(port, apiLog, "bash", "stubs/github/start.sh", githubDir.getPath(), String.valueOf(port));
    }

    @AfterClass
    public static void stopGithub() {
        github.destroy();
    }

    private int run(File dir, String... args) throws Exception {
        // Reuses this JVM's java binary and class path, so the child runs the classes under test;
        // the -D properties go before the main class name and the given args after it.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + githubDir, "-Dprbuilder.github.api=" + api,
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        File outFile = new File(dir, "out.txt");
        File errFile = new File(dir, "err.txt");
        Process process = new ProcessBuilder(command).directory(dir).redirectOutput(outFile).redirectError(errFile).start();
        // A hung build fails the test after five minutes instead of blocking it; exitValue is read
        // only after the wait has succeeded.
        assertTrue("build timed out", process.waitFor(5, TimeUnit.MINUTES));
        out = new String(Files.readAllBytes(outFile.toPath()));
        err = new String(Files.readAllBytes(errFile.toPath()));
        return process.exitValue();
    }

    @Test
    public void buildsAndDeploysPullRequests() throws Exception {
        File dir = FOLDER.newFolder();
        assertEquals(err, 0, run(dir, "1", "2", "--header", "my-agent", "--deploy", "bot", "secret"));
        assertTrue(out, out.trim().endsWith("Done!"));
        assertTrue(new String(Files.readAllBytes(apiLog.toPath())).contains("/repos/GlowstoneMC/Glowstone/pulls/2 User-Agent: my-agent"));

        try (Git distribution = Git.open(new File(githubDir, "prbuilder-bot/BuildDistribution.git"))) {
            Repository repository = distribution.getRepository();
            RevCommit head = distribution.log().setMaxCount(1).call().iterator().next();
            assertEquals("Add distribution materials for GlowstoneMC/Glowstone#2 and GlowstoneMC/Glowkit#1", head.getFullMessage());

            List<String> files = new ArrayList<>();
            String log = null;
            TreeWalk walk = new TreeWalk(repository);
            walk.addTree(head.getTree());
            while (walk.next()) {
                files.add(walk.getPathString());
                // The walk is not recursive, so only top-level entries are listed; if several
                // names match BUILD_digits.log, the last one walked is kept.
                if (walk.getPathString().matches("BUILD_\\d+\\.log")) log = new String(repository.open(walk.getObjectId(0)).getBytes());
            }
            assertTrue(files.toString(), files.containsAll(Arrays.asList("Glowkit-1.jar", "Glowstone-2.jar")));
            // The committed log must be a prefix of the console output, so the same text went to
            // both.
            assertTrue(files.toString(), log != null && log.contains(":remap") && out.startsWith(log));
            assertTrue("Gradle output lost", log.contains("Remapping class 4000 of 4000"));
        }
    }

    @Test
    public void buildStopsOnErrors() throws Exception {
        File dir = FOLDER.newFolder();
        // PR 3 must be reported as not open before anything is cloned into temp.
        assertNotEquals(0, run(dir, "0", "3"));
        assertTrue(err, err.contains("Glowstone PR not open"));
        assertFalse("cloned a closed PR", new File(dir, "temp").exists());

        // With --m2home pointing at the scratch folder, the Glowkit compile is expected to fail,
        // and no Distribution folder may appear afterwards.
        assertNotEquals(0, run(dir, "1", "0", "--m2home", dir.getPath()));
        assertTrue(err, err.contains("Failed to compile Glowkit"));
        assertFalse("deployed a failed build", new File(dir, "Distribution").exists());

        // The same folder is reused, so out.txt and err.txt are overwritten; a non-numeric PR
        // number must take the usage path, which exits with exactly 1.
        assertEquals(1, run(dir, "1", "x"));
        assertTrue(err, err.startsWith("Usage:"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativePullRequestIsRefused() {
        new PRBuild(0, -1, null, null);
    }
}
