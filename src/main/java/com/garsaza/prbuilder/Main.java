/*
 * Parses the command line and runs one PRBuild with the result. The two pull request numbers come
 * first, and any flags follow in any order. A bad or missing argument prints the usage and exits
 * with status 1 before any build starts.
 */
package com.garsaza.prbuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Main {

    private static final String USAGE = "Usage: java -jar prbuilder.jar GLOWKIT_PR GLOWSTONE_PR (0 = master)"
            + " [--m2home DIR] [--header NAME] [--key TOKEN] [--deploy USERNAME PASSWORD]";

    public static void main(String[] args) throws IOException {
        int glowkit;
        int glowstone;
        String m2home = null;
        String productHeader = null;
        String appKey = null;
        boolean deploy = false;
        String deployUsername = null;
        String deployPassword = null;

        try {
            // Missing positional arguments throw ArrayIndexOutOfBoundsException and non-numbers
            // throw NumberFormatException, a subclass of IllegalArgumentException, so both reach
            // the usage handler below.
            glowkit = Integer.parseInt(args[0]);
            glowstone = Integer.parseInt(args[1]);
            for (int i = 2; i < args.length; i++) {
                if (args[i].equals("--m2home")) {
                    // ++i consumes the option's value, so a trailing option without its value
                    // indexes past the array and ends in the usage message.
                    m2home = args[++i];
                } else if (args[i].equals("--header")) {
                    productHeader = args[++i];
                } else if (args[i].equals("--key")) {
                    appKey = args[++i];
                } else if (args[i].equals("--deploy")) {
                    deploy = true;
                    deployUsername = args[++i];
                    deployPassword = args[++i];
                } else {
                    throw new IllegalArgumentException("Unknown option " + args[i]);
                }
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            System.err.println(USAGE);
            System.exit(1);
            // Never reached after exit, but it lets the compiler treat glowkit and glowstone as
            // definitely assigned on the line that follows.
            return;
        }

        new PRBuild(glowkit, glowstone, productHeader, appKey).build(m2home, deploy, deployUsername, deployPassword);
    }

    /**
     * Copies a stream into a file, replacing the file, and closes the stream
     */
    public static void copyToFile(InputStream stream, File file) throws IOException {
        try {
            // REPLACE_EXISTING overwrites any file already at the path, and the finally closes the
            // stream even when the copy throws.
            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            stream.close();
        }
    }
}
