/*
 * Tests the physical trigger buttons and the command embargo. It places buttons, scripts clicks,
 * payments, permissions and commands, and checks the chat and teleport lines. Some tests change
 * the config mid-run with a Runnable before "aurartp reload" and check the new behaviour. It also
 * checks that the idle refill starts only once the last player has left.
 */
package net.dorverio.aurartp;

import static net.dorverio.aurartp.StandIn.count;
import static net.dorverio.aurartp.StandIn.index;
import static net.dorverio.aurartp.StandIn.line;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RTPListenerTest {

    /**
     * The reply given while a target queue is locked for refilling.
     */
    private static final String RECHARGING = "-> alice: \\[AuraRTP\\] The teleport rift is currently recharging safe coordinates\\. Please try again shortly!";

    @TempDir
    Path folder;

    @Test
    void triggerBlockTeleportsWithTheCooldownAndCosts() throws Exception {
        // The button at 0 70 3 is the configured trigger. Alice pays 25 and is teleported, and her
        // second click meets the cooldown. Carol has no money.
        List<String> out = new StandIn(folder).set("AuraRTP.EconomyCost", 25.0).run("setblock world 0 70 3 PALE_OAK_BUTTON",
                "join alice", "money alice 100", "join carol", "wait 8.5", "click alice world 0 70 3", "click alice world 0 70 3",
                "click carol world 0 70 3");

        line(out, "\\* alice teleported to world .*");
        count(out, "\\* alice balance 75\\.00", 1);
        // Depending on the time elapsed, the remaining cooldown prints as 1m 5Xs or 2m.
        line(out, "-> alice: \\[AuraRTP\\] You must wait (1m 5\\ds|2m) before using Random Teleport again!");
        line(out, "-> carol: \\[AuraRTP\\] You need at least \\$25\\.00 to use Random Teleport!");
    }

    @Test
    void triggerTargetsSkipLockedWorldsAndRefuseWhenNoneIsOpen() throws Exception {
        // There are three triggers. The first uses "World" and "any"; the second targets world and
        // "Nether"; the third targets end, which StandIn disables. The mixed case shows that world
        // keys and trigger worlds match regardless of case.
        List<String> out = new StandIn(folder).set("AuraRTP.Worlds.nether.Enabled", true).set("AuraRTP.PhysicalTriggers.Triggers", List.of(
                        Map.of("World", "World", "X", 0, "Y", 70, "Z", 3, "TeleportTo", "any"),
                        Map.of("World", "world", "X", 2, "Y", 70, "Z", 3, "TeleportTo", List.of("world", "Nether")),
                        Map.of("World", "world", "X", 4, "Y", 70, "Z", 3, "TeleportTo", "end")))
                .run("setblock world 0 70 3 PALE_OAK_BUTTON", "setblock world 2 70 3 PALE_OAK_BUTTON", "setblock world 4 70 3 PALE_OAK_BUTTON",
                        "join alice", "join bob", "perm bob aurartp.rtp.use false", "click bob world 0 70 3",
                        "click alice world 4 70 3", "wait 6", "click alice world 0 70 3", "click alice world 2 70 3",
                        "wait 2.5", "click alice world 2 70 3");

        line(out, "-> bob: \\[AuraRTP\\] You do not have permission to random teleport\\.");
        // The end trigger has no enabled target.
        line(out, "-> alice: \\[AuraRTP\\] No enabled worlds are currently available for this trigger\\.");
        // At 6 s both the "any" and the world-or-nether triggers meet locked queues.
        count(out, RECHARGING, 2);
        // At 8.5 s world is full and open while world_nether is still locked for its fill.
        line(out.subList(index(out, RECHARGING), out.size()), "\\* alice teleported to world .*");
    }

    @Test
    void clicksThatDoNotMatchATriggerDoNothing() throws Exception {
        StandIn server = new StandIn(folder);
        // The steps are a stone button, a pale oak button off the trigger spot, a left click and
        // an offhand click on the trigger, one real click, and a click after triggers are disabled
        // and reloaded. Only the real click answers, with a refusal, because alice lacks
        // aurartp.rtp.use.
        List<String> out = server.run("join alice", "perm alice aurartp.rtp.use false",
                "setblock world 0 70 3 STONE_BUTTON", "click alice world 0 70 3",
                "setblock world 1 70 3 PALE_OAK_BUTTON", "click alice world 1 70 3",
                "setblock world 0 70 3 PALE_OAK_BUTTON", "click alice world 0 70 3 left", "click alice world 0 70 3 offhand",
                "click alice world 0 70 3",
                (Runnable) () -> server.set("AuraRTP.PhysicalTriggers.Enabled", false).writeConfig().run(),
                "aurartp reload", "click alice world 0 70 3");

        assertEquals(List.of("-> alice: [AuraRTP] You do not have permission to random teleport."),
                out.stream().filter(line -> line.startsWith("-> alice:")).toList());
    }

    @Test
    void embargoBlocksBlacklistedCommandsUntilTurnedOff() throws Exception {
        // EmbargoExcluded exempts tpahere and warp from the embargo.
        StandIn server = new StandIn(folder).set("AuraRTP.EmbargoExcluded", List.of("tpahere", "warp"));
        // After her teleport, alice tries /home and /essentials:HOME (a namespaced, upper-case
        // form), then excluded and unrelated commands. /spawn comes after the embargo is switched
        // off.
        List<String> out = server.run("join alice", "wait 8.5", "alice: /aurartp", "alice: /home", "alice: /essentials:HOME bed",
                "alice: /tpahere bob", "alice: /warp", "alice: /list",
                (Runnable) () -> server.set("AuraRTP.RTPSettings.EmbargoEnabled", false).writeConfig().run(),
                "aurartp reload", "alice: /spawn");

        // Both /home forms are blocked. The remaining time prints as 9m 5Xs or 10m depending on
        // elapsed time.
        count(out, "-> alice: \\[AuraRTP\\] You are bound to the wild! Escape teleports are locked for another (9m 5\\ds|10m)\\.", 2);
        count(out, "-> alice: \\(You can still use /tpahere to invite players to you!\\)", 2);
        // "Unknown command" is the server's reply to a command that got through: /tpahere, /warp,
        // /list and the later /spawn.
        count(out, "-> alice: Unknown command\\.", 4);
    }

    @Test
    void lastPlayerLeavingStartsTheIdleRefill() throws Exception {
        // The queue is cleared while two players are online. Alice quits first, then bob.
        List<String> out = new StandIn(folder).run("join alice", "join bob", "wait 8.5", "aurartp queue clear",
                "quit alice", "wait 1", "aurartp queue status", "quit bob", "wait 1");

        // This status line is the one after alice quit: the queue is still 0/2 because bob is
        // online.
        int idle = index(out, "-> console: \\[RTP Queue - world\\] Size: 0/2 \\| Status: Unlocked");
        // No refill starts while any player remains.
        count(out.subList(index(out, ".*Queues cleared by CONSOLE\\."), idle), ".*STARTED.*", 0);
        // Once bob, the last player, leaves, the refill starts.
        line(out.subList(idle, out.size()), ".*STARTED sequentially for 'world'.*");
    }
}
