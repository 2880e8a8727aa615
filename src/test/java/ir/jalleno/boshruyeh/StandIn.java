package ir.jalleno.boshruyeh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Runs the stand-in server (stubs/standin.py) on port 443 for the tests and the starter, on a
 * fresh copy of a data folder that the caller may change between requests. The build points the
 * site's hosts at this machine (stubs/hosts) and trusts the server's certificate.
 */
public final class StandIn {
    private static Process process;

    private StandIn() {}

    /** Starts the server on a copy of stubs/data; returns the copy. */
    public static synchronized Path start() throws IOException, InterruptedException {
        stop();
        Path data = Files.createTempDirectory("standin");
        try (Stream<Path> files = Files.list(Paths.get("stubs/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, data.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        process = new ProcessBuilder("python3", "stubs/standin.py", data.toString(), "--host", System.getProperty("standin.ip", "127.0.0.1")).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("standin ready")) throw new IllegalStateException("stand-in did not start: " + line);
        Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (IOException ignored) { } });
        drain.setDaemon(true);
        drain.start();
        return data;
    }

    public static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { if (process != null) process.destroy(); }));
    }
}
