package com.garsaza.prbuilder;

import com.jcabi.github.Coordinates;
import com.jcabi.github.Github;
import com.jcabi.github.Pull;
import com.jcabi.github.Repo;
import com.jcabi.github.RtGithub;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.apache.maven.shared.invoker.InvocationResult;
import org.apache.maven.shared.invoker.Invoker;
import org.apache.maven.shared.invoker.MavenInvocationException;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class PRBuild {

    /**
     * Maven properties for the Glowkit install; javadoc skipping is set once in the static block
     * and shared by every build.
     */
    private static final Properties GLOWKIT_PROPERTIES = new Properties();
    /**
     * Relative path, so the distribution clone lives under the process's working directory; the
     * first checkDeploymentRepo call creates it.
     */
    private static final File DISTRIBUTION_LOCATION = new File("Distribution");

    static {
        GLOWKIT_PROPERTIES.setProperty("maven.javadoc.skip", "true");
    }

    private int glowkit;
    private int glowstone;
    private String githubProductHeader;
    private String githubApplicationKey;

    /**
     * Creates a new PR build
     *
     * @param glowkit PR to pull for Glowkit, can be 0 for master
     * @param glowstone PR to pull for Glowstone, can be 0 for master
     */
    public PRBuild(int glowkit, int glowstone, String productHeader, String appKey) {
        // Only negatives are rejected, so every later check treats 0 as master and any positive
        // value as a PR number.
        if (glowkit < 0) throw new IllegalArgumentException("Invalid PR: GlowstoneMC/Glowkit#" + glowkit);
        if (glowstone < 0) throw new IllegalArgumentException("Invalid PR: GlowstoneMC/Glowstone#" + glowstone);

        this.glowkit = glowkit;
        this.glowstone = glowstone;

        // A null header falls back to a fixed agent string; a null appKey later selects the
        // RtGithub constructor without a key.
        this.githubProductHeader = productHeader == null ? "PRBuilder-Agent" : productHeader;
        this.githubApplicationKey = appKey;
    }

    /**
     * Performs the build of the PR of Glowstone and Glowkit
     *
     * @param m2home maven home override (optional)
     * @param deploy push the build results to the distribution repository
     * @param deployUsername username for pushing to git
     * @param deployPassword password for pushing to git
     * @throws java.io.IOException if the build process or the distribution repository cannot be accessed
     */
    public void build(String m2home, boolean deploy, String deployUsername, String deployPassword) throws IOException {
        // stdOut is wrapped together with the old System.out and installed as the new System.out;
        // its bytes are what prepareLog later saves. System.err is never replaced, so error lines
        // are not part of that log.
        ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
        MultiOutputStream multiOut = new MultiOutputStream(System.out, stdOut);
        PrintStream stream = new PrintStream(multiOut);
        System.setOut(stream);

        System.out.println("Starting build...");

        // The API root can be overridden with the prbuilder.github.api system property.
        URI api = URI.create(System.getProperty("prbuilder.github.api", "https://api.github.com"));
        Github github = githubApplicationKey == null ? new RtGithub(api) : new RtGithub(githubApplicationKey, api);
        // Rebuilds the client on the same entry with its User-Agent header replaced by
        // githubProductHeader.
        github = new RtGithub(github.entry().reset("User-Agent").header("User-Agent", githubProductHeader));

        // Validate our PRs
        System.out.println("Checking Glowkit...");
        // A missing or closed PR ends the run before anything is cloned or built.
        if (glowkit > 0) {
            Repo repo = github.repos().get(new Coordinates.Simple("GlowstoneMC", "Glowkit"));
            Pull pull = repo.pulls().get(glowkit);
            if (pull == null) {
                System.err.println("Glowkit PR not found");
                System.exit(-1);
                return;
            }
            Pull.Smart real = new Pull.Smart(pull);
            if (!real.isOpen()) {
                System.err.println("Glowkit PR not open");
                System.exit(-1);
                return;
            }
        }

        System.out.println("Checking Glowstone...");
        // Same as glowstone > 0, because the constructor rejects negatives.
        if (glowstone != 0) {
            Repo repo = github.repos().get(new Coordinates.Simple("GlowstoneMC", "Glowstone"));
            Pull pull = repo.pulls().get(glowstone);
            if (pull == null) {
                System.err.println("Glowstone PR not found");
                System.exit(-1);
                return;
            }
            Pull.Smart real = new Pull.Smart(pull);
            if (!real.isOpen()) {
                System.err.println("Glowstone PR not open");
                System.exit(-1);
                return;
            }
        }

        // Create temp dir
        File tempPath = new File("temp", "Glowstone-" + System.nanoTime());
        // The nanoTime suffix keeps runs in separate directories; mkdirs returns false if the
        // directory exists or cannot be made, and either case stops the build.
        if (!tempPath.mkdirs()) {
            System.err.println("Could not create temporary directory");
            System.exit(-1);
            return;
        }
        // Made absolute so the gradlew path handed to ProcessBuilder below is a full path.
        tempPath = tempPath.getAbsoluteFile();
        tempPath.deleteOnExit();
        System.out.println("Temp = " + tempPath.getAbsolutePath());

        // Clone Glowkit
        System.out.println("Cloning Glowkit...");
        Git gkGit;
        try {
            // Both clones start on the remote's default branch; the PR steps below only move them
            // when a positive PR number was given.
            gkGit = Git.cloneRepository()
                    .setURI("https://github.com/GlowstoneMC/Glowkit.git")
                    .setDirectory(new File(tempPath, "Glowkit"))
                    .call();
        } catch (GitAPIException e) {
            System.err.println("Could not clone Glowkit");
            e.printStackTrace();
            System.exit(-1);
            // System.exit never returns, but the compiler cannot know that; these returns let it
            // treat gkGit, gsGit and result as definitely assigned afterwards.
            return;
        }

        // Clone Glowstone
        System.out.println("Cloning Glowstone...");
        Git gsGit;
        try {
            gsGit = Git.cloneRepository()
                    .setURI("https://github.com/GlowstoneMC/Glowstone.git")
                    .setDirectory(new File(tempPath, "Glowstone"))
                    .call();
        } catch (GitAPIException e) {
            System.err.println("Could not clone Glowstone");
            e.printStackTrace();
            System.exit(-1);
            return;
        }

        // Pull Glowkit
        System.out.println("Pulling Glowkit PR...");
        if (glowkit > 0) {
            try {
                // GitHub exposes each PR head as refs/pull/N/head; fetching it sets FETCH_HEAD,
                // and the checkout detaches onto that commit, e.g. glowkit 12 fetches
                // refs/pull/12/head.
                gkGit.fetch()
                        .setRefSpecs(new RefSpec("refs/pull/" + glowkit + "/head"))
                        .setRemote("origin")
                        .call();

                gkGit.checkout()
                        .setName("FETCH_HEAD")
                        .call();
            } catch (GitAPIException e) {
                System.err.println("Could not pull Glowkit PR");
                e.printStackTrace();
                System.exit(-1);
                return;
            }
        }

        // Pull Glowstone
        System.out.println("Pulling Glowstone PR...");
        if (glowstone > 0) {
            try {
                gsGit.fetch()
                        .setRefSpecs(new RefSpec("refs/pull/" + glowstone + "/head"))
                        .setRemote("origin")
                        .call();

                gsGit.checkout()
                        .setName("FETCH_HEAD")
                        .call();

                // Creates branch build at the checked-out PR commit and switches to it; only
                // Glowstone gets this, and Glowkit stays detached.
                gsGit.checkout()
                        .setCreateBranch(true)
                        .setName("build")
                        .call();
            } catch (GitAPIException e) {
                System.err.println("Could not pull Glowstone PR");
                e.printStackTrace();
                System.exit(-1);
                return;
            }
        }
        // Closing releases only the repository handles; the working trees stay on disk for the
        // builds below.
        gkGit.close();
        gsGit.close();

        // Compile Glowkit
        System.out.println("Building Glowkit...");
        // The install goal puts the Glowkit jar in its target directory, where the deploy step
        // later looks for it, and in the local Maven repository.
        InvocationRequest request = new DefaultInvocationRequest();
        request.setPomFile(new File(tempPath, "Glowkit" + File.separator + "pom.xml"));
        request.setGoals(Collections.singletonList("install"));
        request.setProperties(GLOWKIT_PROPERTIES);

        Invoker invoker = new DefaultInvoker();
        InvocationResult result;
        try {
            // With no m2home the invoker falls back to its own Maven home discovery.
            if (m2home != null) invoker.setMavenHome(new File(m2home));
            result = invoker.execute(request);
        } catch (MavenInvocationException e) {
            System.err.println("Failed to compile Glowkit");
            e.printStackTrace();
            System.exit(-1);
            return;
        }

        // execute throws only when Maven cannot be launched; a failed build shows up as a non-zero
        // exit code, so both cases are checked.
        if (result.getExitCode() != 0) {
            System.err.println("Failed to compile Glowkit. Exited with exit code " + result.getExitCode());
            System.exit(-1);
            return;
        }

        // Build glowstone
        System.out.println("Writing checkstyle patch file...");
        File checkstylePatch = new File(tempPath, "Glowstone" + File.separator + "checkstyle.patch");
        Main.copyToFile(PRBuild.class.getClassLoader().getResourceAsStream("checkstyle.patch"), checkstylePatch);

        System.out.println("Applying 'no checkstyle' patch to Glowstone...");
        try {
            applyNoCheckstyle(new File(tempPath, "Glowstone"));
        } catch (Exception e) {
            System.err.println("Failed to apply checkstyle patch to Glowstone");
            e.printStackTrace();
            System.exit(-1);
            return;
        }

        boolean problem = false;

        System.out.println("Building Glowstone...");
        // Picks gradlew.bat on Windows and the plain gradlew script everywhere else.
        String extension = System.getProperty("os.name").startsWith("Windows") ? ".bat" : "";
        String execLocation = new File(tempPath, "Glowstone" + File.separator + "gradlew" + extension).getAbsolutePath();
        File gradleOut = new File(tempPath, "gradlew.out");
        File gradleErr = new File(tempPath, "gradlew.err");
        // Output goes to files rather than pipes, so the child never blocks on a full pipe buffer
        // while waitFor waits; both files are echoed afterwards.
        Process process = new ProcessBuilder(execLocation, "remap").directory(new File(tempPath, "Glowstone"))
                .redirectOutput(gradleOut).redirectError(gradleErr).start();
        try {
            int exitCode = process.waitFor();
            if (exitCode != 0) throw new Exception("Got exit code " + exitCode + " when expecting 0");
        } catch (Exception e) {
            System.err.println("Could not compile Glowstone");
            e.printStackTrace();
            // A compile failure only sets problem, so Gradle's output is still echoed below before
            // the run exits.
            problem = true;
        }

        // Pull stdout
        try {
            String line;
            BufferedReader reader = new BufferedReader(new FileReader(gradleOut));
            while ((line = reader.readLine()) != null) {
                // Echoed through the replaced System.out, so Gradle's stdout becomes part of the
                // captured build log.
                System.out.println(line);
            }

            reader.close();
        } catch (IOException e) {
            System.err.println("Could not process Glowstone output stream");
            e.printStackTrace();
            System.exit(-1);
            return;
        }

        // Pull stderr
        try {
            String line;
            BufferedReader reader = new BufferedReader(new FileReader(gradleErr));
            while ((line = reader.readLine()) != null) {
                // Gradle's stderr goes to System.err, which is not captured, so these lines stay
                // out of the deployed log.
                System.err.println(line);
            }

            reader.close();
        } catch (IOException e) {
            System.err.println("Could not process Glowstone error stream");
            e.printStackTrace();
            System.exit(-1);
            return;
        }

        // Check if we have a problem
        if (problem) {
            // Halt now for compile error
            System.exit(-1);
            return;
        }

        if (deploy) {
            // The snapshot is taken before the deploy messages are printed, so those lines are
            // missing from the saved log.
            byte[] buildLog = stdOut.toByteArray();

            System.out.println("Preparing for deployment...");

            try {
                // Each prepare step first clones or pulls the distribution repository, then writes
                // into it. A false result or any exception stops the run before anything is
                // committed.
                if (!prepareLog(buildLog)) {
                    System.err.println("Failed to prepare build log for deployment");
                    System.exit(-1);
                    return;
                }

                // Both jar paths are fixed to the file names these builds produce; if the file is
                // absent, renameTo returns false and the run stops.
                if (!prepareGlowkitForDeploy(new File(tempPath, "Glowkit" + File.separator + "target" + File.separator + "glowkit-1.8-R1-SNAPSHOT.jar"), glowkit)) {
                    System.err.println("Failed to prepare Glowkit for deployment");
                    System.exit(-1);
                    return;
                }

                if (!prepareGlowstoneForDeploy(new File(tempPath, "Glowstone" + File.separator + "build" + File.separator + "libs" + File.separator + "glowstone-0.0.1-SNAPSHOT-remapped.jar"), glowstone)) {
                    System.err.println("Failed to prepare Glowstone for deployment");
                    System.exit(-1);
                    return;
                }
            } catch (Exception e) {
                System.err.println("Failed to prepare for deployment");
                e.printStackTrace();
                System.exit(-1);
                return;
            }

            System.out.println("Deploying...");
            // The "." pattern stages everything in the clone, not just the three files written for
            // this run.
            Git repo = Git.open(DISTRIBUTION_LOCATION);

            try {
                System.out.println("Adding files...");
                repo.add()
                        .addFilepattern(".")
                        .call();

                // E.g. glowstone 0 and glowkit 12 give the message "Add distribution materials for
                // Glowstone Master and GlowstoneMC/Glowkit#12".
                String gs = glowstone > 0 ? "GlowstoneMC/Glowstone#" + glowstone : "Glowstone Master";
                String gk = glowkit > 0 ? "GlowstoneMC/Glowkit#" + glowkit : "Glowkit Master";

                System.out.println("Committing...");
                repo.commit()
                        .setMessage("Add distribution materials for " + gs + " and " + gk)
                        .setAuthor("buildbot", "buildbot@mail.example")
                        .call();

                System.out.println("Pushing...");
                // Pushes with the given credentials; if this fails after the commit succeeded, the
                // local clone keeps an unpushed commit, hence the manual-fix message.
                repo.push()
                        .setRemote("origin")
                        .setCredentialsProvider(new UsernamePasswordCredentialsProvider(deployUsername, deployPassword))
                        .call();
            } catch (GitAPIException e) {
                System.err.println("Failed to prepare for deployment: Distribution repo problem (manual fix required)");
                e.printStackTrace();
                System.exit(-1);
                return;
            }
            repo.close();
        }

        System.out.println("Done!");
    }

    /**
     * Moves the jar into the distribution clone as Glowkit-master.jar for PR 0 or as
     * Glowkit-<pr>.jar otherwise, e.g. Glowkit-12.jar; it returns renameTo's result.
     */
    private boolean prepareGlowkitForDeploy(File artifact, int pr) throws GitAPIException, IOException {
        checkDeploymentRepo();
        return artifact.renameTo(new File(DISTRIBUTION_LOCATION, "Glowkit-" + (pr == 0 ? "master" : pr) + ".jar"));
    }

    /**
     * Same as prepareGlowkitForDeploy, using the Glowstone- prefix, e.g. PR 7 gives
     * Glowstone-7.jar.
     */
    private boolean prepareGlowstoneForDeploy(File artifact, int pr) throws GitAPIException, IOException {
        checkDeploymentRepo();
        return artifact.renameTo(new File(DISTRIBUTION_LOCATION, "Glowstone-" + (pr == 0 ? "master" : pr) + ".jar"));
    }

    /**
     * Writes the whole captured log to a new BUILD_<nanoTime>.log file. Failure surfaces only as a
     * thrown exception, so the returned true is constant.
     */
    private boolean prepareLog(byte[] log) throws GitAPIException, IOException {
        checkDeploymentRepo();
        String logName = "BUILD_" + System.nanoTime() + ".log";
        File destination = new File(DISTRIBUTION_LOCATION, logName);
        DataOutputStream stream = new DataOutputStream(new FileOutputStream(destination, false));
        stream.write(log, 0, log.length);
        stream.flush();
        stream.close();
        return true;
    }

    /**
     * Clones the distribution repository on first use and otherwise pulls origin master into the
     * existing clone. All three prepare calls repeat this, so the clone is refreshed before each
     * write.
     */
    private void checkDeploymentRepo() throws GitAPIException, IOException {
        if (!DISTRIBUTION_LOCATION.exists()) {
            Git.cloneRepository()
                    .setURI("https://github.com/prbuilder-bot/BuildDistribution.git")
                    .setDirectory(DISTRIBUTION_LOCATION)
                    .call()
                    .close();
        } else {
            try (Git repo = Git.open(DISTRIBUTION_LOCATION)) {
                repo.pull().setRemote("origin").setRemoteBranchName("master").call();
            }
        }
    }

    private void applyNoCheckstyle(File glowstoneDir) throws IOException {
        // Find build.gradle so we can patch it
        File build = new File(glowstoneDir, "build.gradle");
        List<String> lines = new ArrayList<String>();

        String line;
        BufferedReader reader = new BufferedReader(new FileReader(build));
        while ((line = reader.readLine()) != null) {
            lines.add(line);

            if (line.trim().equalsIgnoreCase("checkstyle {")) {
                lines.add("    ignoreFailures = true");
            }
        }
        reader.close();

        // Write the file out with line breaks
        BufferedWriter writer = new BufferedWriter(new FileWriter(build, false));
        for (String l : lines) {
            writer.write(l);
            writer.newLine();
        }
        writer.close();
    }
}
