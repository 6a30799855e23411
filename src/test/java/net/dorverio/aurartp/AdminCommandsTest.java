/*
 * Drives the plugin's admin subcommands (reload, queue, unembargo, help and tab completion)
 * through a StandIn server and checks the printed lines. Each test builds a StandIn on a temporary
 * folder, overrides config keys, and feeds console and player lines in order. It then matches the
 * output with the shared line, index and count helpers. Where a test must change the config
 * mid-run, a Runnable among the steps writes the new config.yml before the following "aurartp
 * reload" line is read.
 */
package net.dorverio.aurartp;

import static net.dorverio.aurartp.StandIn.count;
import static net.dorverio.aurartp.StandIn.index;
import static net.dorverio.aurartp.StandIn.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandsTest {

    @TempDir
    Path folder;

    @Test
    void reloadRereadsTheConfigReopensTheDatabasesAndRefills() throws Exception {
        StandIn server = new StandIn(folder).set("AuraRTP.Worlds.nether.Enabled", true);
        // The Runnable runs only when the console reaches it, after the one-second wait. So the
        // rewritten config, with MaxQueue 3 and nether disabled, is on disk before reload reads
        // it.
        List<String> out = server.run("wait 1",
                (Runnable) () -> server.set("AuraRTP.QueueSettings.MaxQueue", 3).set("AuraRTP.Worlds.nether.Enabled", false).writeConfig().run(),
                "aurartp reload", "aurartp queue status");

        int reload = index(out, "-> console: \\[AuraRTP\\] Configuration and queues reloaded\\.");
        // The slice runs from the first enable line up to the reload reply. The counts below
        // expect world.db exactly once inside it, so startup's own database lines fall before that
        // enable line and only reload's reopening is counted.
        List<String> after = out.subList(index(out, ".*AuraRTP has been successfully enabled!"), reload);
        count(after, ".*Successfully initialized SQLite queue database \\(world\\.db\\).*", 1);
        count(after, ".*Successfully initialized SQLite queue database \\(world_nether\\.db\\).*", 0);
        // The "/3" shows that the refill after reload used the new MaxQueue rather than the
        // original 2.
        line(after, ".*Queued for world 'world' for coordinate generation\\. Current size: 0/3");
        line(after, ".*STARTED sequentially for 'world'.*");
        // Just after reload the refill has begun and the queue is empty, so status reports it
        // locked.
        line(out, "-> console: \\[RTP Queue - world\\] Size: 0/3 \\| Status: Locked \\(Recharging\\)");
        count(out, ".*Queued for world 'world_nether'.*", 0);
    }

    @Test
    void queueShowsFillsAndClearsEveryWorld() throws Exception {
        // With Bedrock support on, each of the three world keys has a Java and a Bedrock queue, so
        // status prints six lines.
        List<String> out = new StandIn(folder).set("AuraRTP.SupportBedrock.Enabled", true).run(
                "aurartp queue fill", "wait 3", "aurartp queue", "aurartp queue clear", "aurartp queue status", "aurartp queue bogus");

        line(out, "-> console: \\[RTP Queue\\] Triggered queue refill check for all enabled worlds\\.");
        // These are the first six status lines, from "aurartp queue" at 3 s. Only world's Java
        // queue has filled, to 2/2, while its Bedrock queue is still locked recharging. Nether and
        // end are disabled by StandIn's defaults and stay empty and unlocked.
        assertEquals(List.of(
                "-> console: [RTP Queue - world] Size: 2/2 | Status: Unlocked",
                "-> console: [RTP Queue - world Bedrock] Size: 0/2 | Status: Locked (Recharging)",
                "-> console: [RTP Queue - nether] Size: 0/2 | Status: Unlocked",
                "-> console: [RTP Queue - nether Bedrock] Size: 0/2 | Status: Unlocked",
                "-> console: [RTP Queue - end] Size: 0/2 | Status: Unlocked",
                "-> console: [RTP Queue - end Bedrock] Size: 0/2 | Status: Unlocked"),
                out.stream().filter(line -> line.startsWith("-> console: [RTP Queue - ")).toList().subList(0, 6));
        int cleared = index(out, "-> console: \\[RTP Queue\\] All world queues cleared and unlocked\\.");
        // The console log line directly follows the reply to the clear.
        assertEquals("[INFO] [AuraRTP] Queues cleared by CONSOLE.", out.get(cleared + 1));
        // After the clear, the Bedrock queue that was locked is reported unlocked.
        line(out.subList(cleared, out.size()), "-> console: \\[RTP Queue - world Bedrock\\] Size: 0/2 \\| Status: Unlocked");
        // An unknown queue action such as "bogus" prints the usage line.
        line(out, "-> console: Usage: /aurartp queue <status\\|fill\\|clear>");
    }

    @Test
    void unembargoClearsAnActiveEmbargoForOnlineAndOfflinePlayers() throws Exception {
        // TriggerCooldown 0 lets bob run /aurartp a second time right after the first. The steps
        // cover these cases in turn: unembargo before any teleport, unembargo with no name,
        // unembargo while bob is online, and unembargo after bob has quit.
        List<String> out = new StandIn(folder).set("AuraRTP.RTPSettings.TriggerCooldown", 0).run(
                "join bob", "aurartp unembargo bob", "aurartp unembargo", "wait 8.5", "bob: /aurartp", "aurartp unembargo bob",
                "bob: /aurartp", "quit bob", "aurartp unembargo bob");

        line(out, "-> console: bob does not currently have an active RTP embargo\\.");
        line(out, "-> console: Usage: /aurartp unembargo <player>");
        // Two successes: one online, one offline. Only the online clear also messages bob, hence
        // one player line.
        count(out, "-> console: Successfully cleared RTP command embargo for bob\\.", 2);
        count(out, "-> bob: Your RTP command embargo has been lifted by an administrator!", 1);
    }

    @Test
    void adminSubcommandsAndHelpLinesAreForAdminsOnly() throws Exception {
        // Bob has no admin permission; carol is granted aurartp.admin.
        List<String> out = new StandIn(folder).run("join bob", "join carol", "perm carol aurartp.admin true",
                "bob: /aurartp reload", "bob: /aurartp update", "bob: /aurartp queue", "bob: /aurartp unembargo carol",
                "bob: /aurartp help", "carol: /aurartp help", "carol: /aurartp queue");

        // Bob's four admin subcommands (reload, update, queue, unembargo) are each refused.
        count(out, "-> bob: You do not have permission to execute this command\\.", 4);
        // Bob's help has two command lines and carol's has six, so four help lines are shown only
        // to admins.
        count(out, "-> bob: /aurartp .*", 2);
        count(out, "-> carol: /aurartp .*", 6);
        line(out, "-> carol: \\[RTP Queue - world\\] Size: 0/2 \\| Status: Unlocked");
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() throws Exception {
        // Bob has aurartp.rtp.end removed, and admin joins as an operator.
        List<String> out = new StandIn(folder).run("join admin op", "join bob", "perm bob aurartp.rtp.end false",
                "tab bob aurartp ", "tab admin aurartp ", "tab admin aurartp RE", "tab admin aurartp queue c",
                "tab bob aurartp queue ", "tab admin aurartp unembargo b", "tab console aurartp unembargo ");

        // The expected lines follow the tab steps in order. Bob is offered only the worlds he may
        // use, with no admin subcommands. "RE" completes to reload regardless of case. Bob gets
        // nothing after "queue ". The console's unembargo offers every online player.
        assertEquals(List.of("tab: world, nether", "tab: world, nether, end, reload, update, queue, unembargo", "tab: reload",
                "tab: clear", "tab: ", "tab: bob", "tab: admin, bob"),
                out.stream().filter(line -> line.startsWith("tab:")).toList());
        // Completion must not log any warning.
        assertTrue(out.stream().noneMatch(line -> line.startsWith("[WARNING]")));
    }
}
