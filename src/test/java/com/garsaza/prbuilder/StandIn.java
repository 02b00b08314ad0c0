package com.garsaza.prbuilder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts a stand-in from stubs/ on a free port and waits until it answers there
 */
final class StandIn {

    private StandIn() {
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Process start(int port, File log, String... command) throws Exception {
        // Stdout and stderr are merged into the log, which becomes the error message if startup
        // fails.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Polls every 200 ms for up to 60 seconds and gives up early if the process has already
        // exited.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    process.destroy();
                    throw new IllegalStateException("Stand-in did not start: " + new String(Files.readAllBytes(log.toPath())));
                }
                Thread.sleep(200);
            }
        }
    }
}
