/*
 * Exercises the plugin's update check from the console: each test starts a StandIn in a fresh
 * temporary folder, sometimes with a --modrinth version list or a config value, runs console
 * lines, and matches the printed output against regular expressions with line and count. The cases
 * are a newer version, an up-to-date version, no --modrinth option, and CheckForUpdates set to
 * false.
 */
package net.dorverio.aurartp;

import static net.dorverio.aurartp.StandIn.count;
import static net.dorverio.aurartp.StandIn.line;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckerTest {

    /**
     * Takes one String.format argument, the player's name. Dots and brackets are escaped because
     * every check is a regular expression.
     */
    private static final String NOTICE = "-> %s: \\[AuraRTP\\] A new update is available on Modrinth: v1\\.1\\.0";

    @TempDir
    Path folder;

    @Test
    void newerVersionIsLoggedAtStartRepliedOnUpdateAndShownToAdminsWhoJoin() throws Exception {
        List<String> out = new StandIn(folder).option("--modrinth", "1.1.0,1.0.0").run("join admin op",
                "perm carol aurartp.admin true", "join carol", "join bob", "aurartp update", "wait 1");

        line(out, "\\[WARNING\\] \\[AuraRTP\\] A new update is available! v1\\.1\\.0 \\(Current: v1\\.0\\.0\\)");
        line(out, String.format(NOTICE, "admin"));
        line(out, String.format(NOTICE, "carol"));
        // bob joined without op or aurartp.admin, so no line addressed to him may appear.
        count(out, "-> bob: .*", 0);
        line(out, "-> console: Checking Modrinth for updates\\.\\.\\.");
        line(out, "-> console: A new update is available on Modrinth: v1\\.1\\.0 \\(Current: v1\\.0\\.0\\)");
    }

    @Test
    void runningVersionIsUpToDateAndNobodyIsTold() throws Exception {
        List<String> out = new StandIn(folder).option("--modrinth", "1.0.0").run("join admin op", "aurartp update", "wait 1");

        line(out, "-> console: AuraRTP is up to date! \\(v1\\.0\\.0\\)");
        count(out, ".*new update.*", 0);
    }

    @Test
    void unreachableModrinthIsLoggedAndReported() throws Exception {
        List<String> out = new StandIn(folder).run("aurartp update", "wait 1");

        line(out, "\\[INFO\\] \\[AuraRTP\\] Could not check for updates: .*");
        line(out, "-> console: Could not check for updates\\. Check console for details\\.");
    }

    @Test
    void disabledCheckingAsksNothingAndTellsNobody() throws Exception {
        // The --modrinth list still offers 1.1.0. So a zero count shows that the disabled setting,
        // not a lack of newer versions, keeps the notice away.
        List<String> out = new StandIn(folder).set("CheckForUpdates", false).option("--modrinth", "1.1.0")
                .run("join admin op", "aurartp update", "wait 1");

        line(out, "-> console: Update checking is disabled in the configuration\\.");
        count(out, ".*update.*available.*", 0);
    }
}
