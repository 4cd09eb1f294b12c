/*
 * Base class for the end-to-end tests. Each test gets its own temporary server folder. start loads
 * the plug-in and runs the server's loop on its own thread, and run submits console lines and
 * returns the output they produced. All output goes into one in-memory buffer: printed() holds
 * everything since the first start, and run cuts out only its own part. stop, or the AfterEach
 * hook, ends the loop so that no thread outlives its test.
 */
package com.yourname.graceplugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Runs the stand-in server in a temporary folder, loading the plug-in from its plugin.yml in
 * target/classes, and drives it through console lines.
 */
abstract class ServerTest {
    static final String WORLD = "worlds: {world: {grace-enabled: true, duration: 300}}";
    /** Alice's id, as an offline-mode server gives it. */
    static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();

    @TempDir
    Path dir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Console console;
    private Thread ticks;

    /** Starts the server; config.yml is written with these lines first when any are given. */
    void start(String... config) throws IOException {
        if (config.length > 0) {
            write("config.yml", config);
        }
        // The stream flushes on every println and uses UTF-8, so printed() sees each line as soon
        // as it is written.
        console = new Console(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        console.load(new File("target/classes"));
        // The loop runs on its own thread, so timed tasks keep going while a test sleeps.
        ticks = new Thread(console::run);
        ticks.start();
    }

    /** Runs console lines and returns what was printed meanwhile. */
    String run(String... lines) {
        // Anything printed by timed tasks while these lines run also lands in the returned text.
        int from = printed().length();
        for (String line : lines) {
            console.submit(line);
        }
        return printed().substring(from);
    }

    String printed() {
        return output.toString(StandardCharsets.UTF_8);
    }

    void stop() throws InterruptedException {
        run("stop");
        // Waits for the loop thread to finish after the stop line.
        ticks.join();
    }

    @AfterEach
    void stopIfRunning() throws InterruptedException {
        // Does nothing for tests that never started or that already stopped.
        if (ticks != null && ticks.isAlive()) {
            stop();
        }
    }

    void write(String file, String... lines) throws IOException {
        // Creates the data folder first, so files can be written before the first start.
        Files.createDirectories(dir.resolve("plugins/GracePlugin"));
        Files.write(dir.resolve("plugins/GracePlugin/" + file), List.of(lines));
    }

    String read(String file) throws IOException {
        return Files.readString(dir.resolve("plugins/GracePlugin/" + file));
    }

    static void waitSeconds(double seconds) throws InterruptedException {
        Thread.sleep((long) (seconds * 1000));
    }
}
