package com.renroria;

import standin.StandInHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Test helper: runs the stand-in host on a fresh data folder and feeds it lines. */
public final class HostHarness {
    private final StandInHost host;

    private HostHarness(StandInHost host) {
        this.host = host;
    }

    /** Deletes mods/ (unless keep is set), writes the given config lines, and starts the host. */
    public static HostHarness start(boolean keep, String configJson, String... plugins) throws Exception {
        Path data = Path.of("mods", "Renroria_Renroria");
        if (!keep && Files.exists(Path.of("mods"))) {
            try (Stream<Path> files = Files.walk(Path.of("mods"))) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        if (configJson != null) {
            Files.createDirectories(data);
            Files.writeString(data.resolve("RenroriaConfig.json"), configJson);
        }
        StandInHost host = new StandInHost(List.of(plugins));
        host.start();
        return new HostHarness(host);
    }

    /** Runs the lines and returns what was printed while they ran. */
    public String run(String... lines) {
        int from = StandInHost.transcript().length();
        for (String line : lines) {
            host.execute(line);
        }
        return StandInHost.transcript().substring(from);
    }

    public void stop() {
        host.stop();
    }

    public static String transcript() {
        return StandInHost.transcript();
    }
}
