/*
 * Starts PeerPhone's test in a separate JVM and lets a test talk to it over that JVM's standard
 * streams. A daemon thread echoes every output line, with standard error merged in, and queues it;
 * expect consumes that queue until a line matches a prefix, and commands are written to the
 * child's standard input. close asks the child to quit before it resorts to killing it.
 */
package com.dramerel.elephant;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The tests' handle on a PeerPhone running in a JVM of its own. */
final class PeerProcess implements Closeable {
    private final Process process;
    private final PrintWriter commands;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    PeerProcess() throws Exception {
        // The Surefire test class path comes first, so the child sees the same classes under
        // Maven; otherwise it falls back to this JVM's class path.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The child runs on the same java executable as this JVM. Merging standard error means the
        // one reader below also sees the child's failures.
        process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Drobolectric.usePreinstrumentedJars=false", "--add-opens=java.base/java.io=ALL-UNNAMED", "-cp", classPath, PeerPhone.class.getName())
                .redirectErrorStream(true).start();
        // Autoflush makes each println reach the child at once, without an explicit flush.
        commands = new PrintWriter(process.getOutputStream(), true);
        // The loop ends when the child's output closes, which is when the child exits.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    System.out.println("[peer] " + line);
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The rest of the next line the peer prints that starts with the prefix. */
    String expect(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            String line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            // Lines that don't match are consumed and dropped, so a later expect cannot see them.
            if (line != null && line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        // Reached once the deadline passes without a matching line.
        throw new AssertionError("the peer printed no " + prefix.trim());
    }

    /** A fresh pairing QR from the peer's server screen. */
    String qr() throws InterruptedException {
        commands.println("qr");
        return expect("QR ", 20000);
    }

    void command(String command) {
        commands.println(command);
    }

    @Override
    public void close() {
        // "quit" ends PeerPhone's command loop, which then stops the child's services.
        commands.println("quit");
        try {
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                // A child still alive after twenty seconds is killed, and the call waits until it
                // has gone.
                process.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
        }
    }
}
