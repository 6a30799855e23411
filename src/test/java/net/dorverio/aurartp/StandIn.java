package net.dorverio.aurartp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * Runs the stand-in server in-process, as stubs/run-server does, with the plugin from target/classes and a small
 * test config.yml in its data folder: only world enabled, MaxQueue 2, EmergencyThreshold 0, no settle delay, no
 * chunk radius and no Bedrock support, unless a test sets otherwise.
 */
final class StandIn {

    private final Path folder;
    private Map<String, Object> config;
    private final List<String> options = new ArrayList<>();

    StandIn(Path folder) {
        this.folder = folder;
        try {
            config = new Yaml().load(Files.readString(Path.of("src/main/resources/config.yml")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        set("AuraRTP.Worlds.nether.Enabled", false).set("AuraRTP.Worlds.end.Enabled", false)
                .set("AuraRTP.QueueSettings.MaxQueue", 2).set("AuraRTP.QueueSettings.EmergencyThreshold", 0)
                .set("AuraRTP.QueueSettings.SettleDelay", 0).set("AuraRTP.QueueSettings.ChunkGenRadius", 0)
                .set("AuraRTP.SupportBedrock.Enabled", false);
    }

    /** Leaves the data folder without a config.yml, so the plugin writes its default. */
    StandIn defaultConfig() {
        config = null;
        return this;
    }

    @SuppressWarnings("unchecked")
    StandIn set(String path, Object value) {
        Map<String, Object> section = config;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            section = (Map<String, Object>) section.get(parts[i]);
        }
        section.put(parts[parts.length - 1], value);
        return this;
    }

    StandIn option(String... words) {
        options.addAll(List.of(words));
        return this;
    }

    /** Writes the config now, e.g. between console lines before a reload. */
    Runnable writeConfig() {
        return () -> {
            try {
                Files.createDirectories(folder.resolve("plugins/AuraRTP"));
                Files.writeString(folder.resolve("plugins/AuraRTP/config.yml"), new Yaml().dump(config));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /** Feeds the console lines, then stop; a Runnable among them runs when the console reaches it. */
    List<String> run(Object... steps) throws Exception {
        if (config != null) {
            writeConfig().run();
        }
        List<Object> all = new ArrayList<>(List.of(steps));
        all.add("stop");
        Iterator<Object> next = all.iterator();
        BufferedReader console = new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() {
                while (next.hasNext()) {
                    Object step = next.next();
                    if (!(step instanceof Runnable action)) {
                        return (String) step;
                    }
                    action.run();
                }
                return null;
            }
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<String> args = new ArrayList<>(List.of(folder.toString()));
        args.addAll(options);
        StandInServer.run(args.toArray(new String[0]), List.of(new File("target/classes")), console,
                new PrintStream(bytes, true, StandardCharsets.UTF_8));
        return bytes.toString(StandardCharsets.UTF_8).lines().toList();
    }

    /** The x, y, z of each location stored in that queue's database, e.g. "world" or "bedrock_world". */
    List<double[]> stored(String queue) throws SQLException {
        String url = "jdbc:sqlite:" + folder.resolve("plugins/AuraRTP/queues/" + queue + ".db");
        try (Connection connection = DriverManager.getConnection(url);
             ResultSet rows = connection.createStatement().executeQuery("SELECT x, y, z FROM rtp_queue ORDER BY id")) {
            List<double[]> locations = new ArrayList<>();
            while (rows.next()) {
                locations.add(new double[]{rows.getDouble(1), rows.getDouble(2), rows.getDouble(3)});
            }
            return locations;
        }
    }

    /** The first printed line that matches the pattern as a whole; fails with the output when none does. */
    static Matcher line(List<String> out, String regex) {
        Pattern pattern = Pattern.compile(regex);
        for (String line : out) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.matches()) {
                return matcher;
            }
        }
        return fail("No line matches " + regex + " in:\n" + String.join("\n", out));
    }

    static int index(List<String> out, String regex) {
        return out.indexOf(line(out, regex).group());
    }

    static void count(List<String> out, String regex, long expected) {
        assertEquals(expected, out.stream().filter(line -> line.matches(regex)).count(),
                () -> "Lines matching " + regex + " in:\n" + String.join("\n", out));
    }
}
