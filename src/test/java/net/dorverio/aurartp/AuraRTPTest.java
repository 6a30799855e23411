/*
 * Checks plugin startup and shutdown in two setups. The first lets the plugin write its default
 * config, then asserts the data files, the six queue databases and the final disable line, and
 * that no SQLite write-ahead files remain. The second leaves Vault out and expects a warning while
 * the plugin still enables and answers queue status.
 */
package net.dorverio.aurartp;

import static net.dorverio.aurartp.StandIn.count;
import static net.dorverio.aurartp.StandIn.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuraRTPTest {

    @TempDir
    Path folder;

    @Test
    void enablesWithTheDefaultConfigAndDisablesCleanly() throws Exception {
        // With no config.yml written, the plugin's default applies: all three worlds with Bedrock
        // queues and MaxQueue 10, as the status line below shows.
        List<String> out = new StandIn(folder).defaultConfig().run("aurartp queue status");

        Path data = folder.resolve("plugins/AuraRTP");
        assertTrue(Files.exists(data.resolve("config.yml")));
        assertTrue(Files.exists(data.resolve("aurartp_data.db")));
        // Each world gets a Java database and one with a "bedrock_" prefix.
        for (String queue : List.of("world", "bedrock_world", "world_nether", "bedrock_world_nether", "world_the_end", "bedrock_world_the_end")) {
            assertTrue(Files.exists(data.resolve("queues/" + queue + ".db")), queue);
        }
        count(out, ".*Successfully initialized SQLite queue database.*", 6);
        line(out, "-> console: \\[RTP Queue - end Bedrock\\] Size: 0/10 \\| Status: Unlocked");
        count(out, ".*Vault not found.*", 0);
        // The last output line being the disable message shows shutdown ran to the end after the
        // appended "stop".
        assertEquals("[INFO] [AuraRTP] AuraRTP has been disabled.", out.get(out.size() - 1));
        // Closing the last connection removes SQLite's write-ahead log files.
        try (Stream<Path> files = Files.walk(data)) {
            assertEquals(List.of(), files.filter(file -> file.toString().endsWith("-wal")).toList());
        }
    }

    @Test
    void warnsAndStillEnablesWithoutVault() throws Exception {
        // "--without Vault" starts the server without Vault, so economy costs are switched off and
        // not charged.
        List<String> out = new StandIn(folder).option("--without", "Vault").run("aurartp queue status");

        line(out, "\\[WARNING\\] \\[AuraRTP\\] Vault not found! Economy costs will be disabled\\.");
        line(out, ".*AuraRTP has been successfully enabled!");
        line(out, "-> console: \\[RTP Queue - world\\] Size: 0/2 \\| Status: Unlocked");
    }
}
