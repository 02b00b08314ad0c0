/*
 * Reads a build definition from a stream into one string and posts it to an HTTP validator. It
 * accepts the input only when the validator's first reply line is exactly OK, then prints it. Any
 * read, network or validation failure reaches the caller as IllegalArgumentException.
 */
package com.garsaza.prbuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sun.security.provider.certpath.BuildStep;

public class BuildFile {

    private List<BuildStep> steps = new ArrayList<BuildStep>();
    private Map<String, String> artifacts = new HashMap<String, String>();

    public BuildFile(InputStream stream) {
        if (stream == null) throw new IllegalArgumentException();
        String contents = "";
        try {
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            // Every line is rejoined with CRLF whatever its original terminator, so the input
            // "a\nb" becomes "a\r\nb\r\n".
            while ((line = reader.readLine()) != null) {
                contents += line + "\r\n";
            }

            reader.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to read stream", e);
        }
        // Only a stream with no lines at all is rejected here; a single blank line yields "\r\n"
        // and passes.
        if (contents.length() == 0) throw new IllegalArgumentException();

        // Send to the remote validator, which answers "OK" for a valid build file
        try {
            // The endpoint comes from the prbuilder.validator system property, falling back to a
            // built-in default.
            URL validator = new URL(System.getProperty("prbuilder.validator", "https://pr.buildhost.example/validator.php"));
            URLConnection connection = validator.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();

            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(contents);
            writer.flush();
            writer.close();

            BufferedReader response = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = response.readLine();
            response.close();
            // The catch below rewraps this, so a null or non-OK reply reaches the caller as
            // IllegalArgumentException with this as its cause.
            if (line == null || !line.equals("OK")) throw new Exception("Invalid build file: " + line);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid build file", e);
        }

        System.out.println(contents);
    }
}
