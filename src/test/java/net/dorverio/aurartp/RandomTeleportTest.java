/*
 * Tests the queue generator and the random teleport command against a StandIn server. It fills the
 * queue databases, then checks every stored location for range, safe footing and biome. Runs that
 * use /aurartp check its refusals, its landing height and settle, the cooldown and cost order, and
 * the refill lock thresholds. Most runs wait about 8.5 s so that world's queue of two is full
 * before a player acts.
 */
package net.dorverio.aurartp;

import static net.dorverio.aurartp.StandIn.count;
import static net.dorverio.aurartp.StandIn.index;
import static net.dorverio.aurartp.StandIn.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomTeleportTest {

    /** A teleport line, with the X, Y and Z it prints. */
    private static final String TELEPORTED = "\\* alice teleported to %s (-?[\\d.]+) ([\\d.]+) (-?[\\d.]+)";

    @TempDir
    Path folder;

    @Test
    void fillsEachEnabledQueueInTurnWithSafeLocationsInRange() throws Exception {
        // Enabling nether gives two queues to fill.
        StandIn server = new StandIn(folder).set("AuraRTP.Worlds.nether.Enabled", true);
        List<String> out = server.run("wait 12");

        // Queues fill one after the other: world reports full before nether's fill starts.
        assertTrue(index(out, ".*Queue is FULL \\(2/2\\)\\. Unlocked\\.") < index(out, ".*STARTED sequentially for 'world_nether'.*"));
        line(out, ".*\\[world_nether\\] Generated location 2/2: .*");
        for (String queue : List.of("world", "world_nether")) {
            List<double[]> stored = server.stored(queue);
            assertEquals(2, stored.size(), queue);
            World world = Bukkit.getWorld(queue);
            boolean nether = world.getEnvironment() == World.Environment.NETHER;
            for (double[] location : stored) {
                double distance = Math.hypot(location[0], location[2]);
                // The default range is 1000 to 10000, with one block of slack for rounding.
                assertTrue(distance >= 1000 && distance <= 10001, queue + " distance " + distance);
                // Math.floor maps a negative coordinate to its block: -3.5 gives -4, where an int
                // cast would give -3.
                int x = (int) Math.floor(location[0]);
                int y = (int) location[1];
                int z = (int) Math.floor(location[2]);
                Material floor = world.getBlockType(x, y - 1, z);
                // The stored Y is where the player stands, so the block below must be a solid
                // floor that isn't bedrock.
                assertTrue(floor.isSolid() && floor != Material.BEDROCK, queue + " floor " + floor);
                // The nether needs four clear blocks of air, the other worlds three.
                for (int above = 0; above < (nether ? 4 : 3); above++) {
                    assertTrue(world.getBlockType(x, y + above, z).isAir(), queue + " air at " + (y + above));
                }
                // In the nether the Y must be in 33..121.
                assertTrue(!nether || (y > 32 && y <= 121), "nether y " + y);
            }
        }
    }

    @Test
    void randomTeleportGoesToAnEnabledWorld() throws Exception {
        List<String> out = new StandIn(folder).run("join alice", "wait 8.5", "alice: /aurartp");

        line(out, String.format(TELEPORTED, "world"));
    }

    @Test
    void randomTeleportIsRefusedToTheConsoleWithoutPermissionAndWithoutEnabledWorlds() throws Exception {
        // Disabling world leaves no enabled world. Each case needs its own refusal: the console,
        // alice with no world, and bob, who lacks aurartp.rtp.random.
        List<String> out = new StandIn(folder).set("AuraRTP.Worlds.world.Enabled", false).run(
                "aurartp", "join alice", "alice: /aurartp", "join bob", "perm bob aurartp.rtp.random false", "bob: /aurartp");

        line(out, "-> console: Only players can use random teleportation\\.");
        line(out, "-> alice: \\[AuraRTP\\] No enabled worlds are currently configured\\.");
        // Bob gets the permission refusal, not the no-world one, so permission is checked before
        // world availability.
        line(out, "-> bob: \\[AuraRTP\\] You do not have permission to use random teleport\\.");
    }

    @Test
    void teleportByWorldKeyLandsTwoAboveInTheNetherAndRefusesWhatItMay() throws Exception {
        // Nether is the only enabled world. Alice tries end (disabled), nether without permission,
        // an unknown key, then nether with permission.
        List<String> out = new StandIn(folder).set("AuraRTP.Worlds.world.Enabled", false).set("AuraRTP.Worlds.nether.Enabled", true)
                .run("join alice", "wait 8.5", "alice: /aurartp end", "perm alice aurartp.rtp.nether false", "alice: /aurartp nether",
                        "alice: /aurartp nosuchworld", "perm alice aurartp.rtp.nether true", "alice: /aurartp nether");

        line(out, "-> alice: \\[AuraRTP\\] Random teleportation is currently disabled for that world\\.");
        line(out, "-> alice: \\[AuraRTP\\] You do not have permission to random teleport to nether\\.");
        // An unknown world key shows the help list, without admin lines for a non-admin.
        line(out, "-> alice: === AuraRTP Commands ===");
        count(out, "-> alice: /aurartp reload.*", 0);
        int storedY = Integer.parseInt(line(out, ".*used RTP for 'world_nether'.*Y=(\\d+), Z=.*").group(1));
        // In the nether the player lands 2 above the stored Y, e.g. stored 64 gives 66.0.
        assertEquals(storedY + 2.0, Double.parseDouble(line(out, String.format(TELEPORTED, "world_nether")).group(2)));
    }

    @Test
    void teleportTakesTheOldestLocationThenSettlesOnItAndStoresTheEmbargo() throws Exception {
        List<String> out = new StandIn(folder).run("join alice", "wait 8.5", "alice: /aurartp world", "wait 1.5",
                "aurartp unembargo alice");

        // The first generated location is the oldest, and the teleport takes it.
        Matcher oldest = line(out, ".*\\[world\\] Generated location 1/2: X=(-?\\d+), Y=(\\d+), Z=(-?\\d+)");
        int first = index(out, String.format(TELEPORTED, "world"));
        Matcher landing = line(out.subList(first, first + 1), String.format(TELEPORTED, "world"));
        // The landing keeps the stored X and Z to within half a block, and is 3 above the stored
        // Y.
        assertEquals(Double.parseDouble(oldest.group(1)), Double.parseDouble(landing.group(1)), 0.5);
        assertEquals(Double.parseDouble(oldest.group(2)) + 3, Double.parseDouble(landing.group(2)));
        assertEquals(Double.parseDouble(oldest.group(3)), Double.parseDouble(landing.group(3)), 0.5);
        // The five lines after the teleport give effects, messages and sound in this order.
        assertEquals(List.of(
                "* alice gets resistance for 200 ticks (amplifier 4)",
                "* alice gets slow_falling for 100 ticks (amplifier 0)",
                "-> alice: [AuraRTP] No turning back now. Welcome to the wild.",
                "-> alice: (/home, /spawn, and /back disabled for 10m!)",
                "* alice hears entity.enderman.teleport"), out.subList(first + 1, first + 6));
        // The player is then set down at the stored Y plus 0.5 with the same X and Z, e.g. stored
        // Y 64 gives a landing of 67 and a settle at 64.5.
        String settled = String.format("* alice teleported to world %s %.1f %s", landing.group(1),
                Double.parseDouble(oldest.group(2)) + 0.5, landing.group(3));
        assertTrue(out.subList(first + 6, out.size()).contains(settled), settled);
        line(out, "-> console: Successfully cleared RTP command embargo for alice\\.");
    }

    @Test
    void cooldownRefusesWithoutChargingAndARefusedPaymentStartsNone() throws Exception {
        // Alice has 100 against a cost of 25. Bob starts with nothing, then gets 30.
        List<String> out = new StandIn(folder).set("AuraRTP.EconomyCost", 25.0).run(
                "join alice", "join bob", "money alice 100", "wait 8.5", "alice: /aurartp", "alice: /aurartp",
                "bob: /aurartp", "money bob 30", "bob: /aurartp");

        line(out, "-> alice: \\[AuraRTP\\] You must wait (1m 5\\ds|2m) before using Random Teleport again!");
        // Alice's second try is refused by the cooldown before any charge, so her balance changes
        // once.
        count(out, "\\* alice balance .*", 1);
        line(out, "-> bob: \\[AuraRTP\\] You need at least \\$25\\.00 to use Random Teleport!");
        // Bob's first try was refused for money, which started no cooldown, so his second try is
        // charged: 30 - 25 = 5.
        line(out, "\\* bob balance 5\\.00");
        // Bob never sees a cooldown refusal.
        count(out, "-> bob: .*You must wait.*", 0);
    }

    @Test
    void generatorClampsToTheBorderAndSkipsBlacklistedBiomes() throws Exception {
        // The blacklist entries differ in case and padding. Every stored location must be a
        // desert, so plains and forest are skipped after trimming and case folding.
        StandIn server = new StandIn(folder).set("AuraRTP.Worlds.world.MinDist", 100)
                .set("AuraRTP.RTPSettings.BiomeBlacklist", List.of("plains", " FOREST "));
        // A 2400 border is a radius of 1200, clamped 100 inside to 1100.
        List<String> out = server.run("border world 2400", "wait 10");

        line(out, ".*MaxDist \\(10000\\) for world 'world' exceeds world border limits \\(Border Radius: 1200\\)! "
                + "Automatically clamping MaxDist to 1100 for safety\\.");
        line(out, ".*STARTED sequentially for 'world' \\(MinDist=100, MaxDist=1100\\)\\.");
        List<double[]> stored = server.stored("world");
        assertEquals(2, stored.size());
        for (double[] location : stored) {
            assertTrue(Math.hypot(location[0], location[2]) <= 1100);
            assertEquals(Biome.DESERT, Bukkit.getWorld("world").getBiome((int) Math.floor(location[0]), (int) location[1], (int) Math.floor(location[2])));
        }
    }

    @Test
    void generatorFillsARingWhoseMinDistIsCloseToItsMaxDist() throws Exception {
        // A ring only 50 blocks wide, 950 to 1000, must still fill both slots.
        StandIn server = new StandIn(folder).set("AuraRTP.Worlds.world.MinDist", 950).set("AuraRTP.Worlds.world.MaxDist", 1000);
        List<String> out = server.run("wait 10");

        line(out, ".*Queue refill process FINISHED for 'world'\\. Queue is FULL \\(2/2\\)\\. Unlocked\\.");
        for (double[] location : server.stored("world")) {
            double distance = Math.hypot(location[0], location[2]);
            assertTrue(distance >= 949 && distance <= 1001, "distance " + distance);
        }
    }

    @Test
    void aWorldNamedByItsNamespacedKeyIsFilledWithItsSettingsAndTeleportedTo() throws Exception {
        // Naming world by its namespaced key is logged under that key, but the world is still
        // teleported to as "world".
        List<String> out = new StandIn(folder).set("AuraRTP.Worlds.world.WorldName", "minecraft:overworld")
                .set("AuraRTP.Worlds.world.MinDist", 500).run("join alice", "wait 8.5", "alice: /aurartp world");

        line(out, ".*STARTED sequentially for 'minecraft:overworld' \\(MinDist=500, MaxDist=10000\\)\\.");
        line(out, String.format(TELEPORTED, "world"));
    }

    @Test
    void queueLocksAtTheEmergencyThresholdAndRefillsBelowTheRefillThreshold() throws Exception {
        // MaxQueue 3, emergency lock at 1 left, refill below 3, a 1 s buffer before the refill and
        // no cooldown.
        List<String> out = new StandIn(folder).set("AuraRTP.QueueSettings.MaxQueue", 3)
                .set("AuraRTP.QueueSettings.EmergencyThreshold", 1).set("AuraRTP.QueueSettings.RefillThreshold", 3)
                .set("AuraRTP.QueueSettings.TpBufferDelay", 1).set("AuraRTP.RTPSettings.TriggerCooldown", 0)
                .run("join alice", "join bob", "wait 6", "aurartp queue status", "wait 3", "aurartp queue status",
                        "alice: /aurartp", "wait 3", "alice: /aurartp", "bob: /aurartp", "bob: /aurartp", "wait 3", "aurartp queue status");

        // The three statuses come at 6 s (locked, 1/3), at 9 s (full) and at the end (full again).
        List<String> status = out.stream().filter(line -> line.startsWith("-> console: [RTP Queue - world]")).toList();
        assertEquals(List.of("-> console: [RTP Queue - world] Size: 1/3 | Status: Locked (Recharging)",
                "-> console: [RTP Queue - world] Size: 3/3 | Status: Unlocked",
                "-> console: [RTP Queue - world] Size: 3/3 | Status: Unlocked"), status);
        // After the first teleport 2 are left: a refill TpBufferDelay later, without a lock.
        int firstUse = index(out, ".*Player alice \\(Java\\) used RTP.*remaining in queue: 2.*");
        // The refill after that first use starts later than the use itself.
        assertTrue(index(out.subList(firstUse, out.size()), ".*STARTED sequentially for 'world'.*") > 0);
        // Two more bring it to 1: locked at once, so bob's next try is refused until it is full again.
        line(out, ".*Emergency queue threshold reached for 'world' \\(1 remaining\\)\\. Locking for refill\\.");
        line(out, "-> bob: \\[AuraRTP\\] The teleport rift is currently recharging safe coordinates\\. Please try again shortly!");
        // Three fills in total: at startup, after alice's first use, and after the emergency lock.
        count(out, ".*STARTED sequentially for 'world'.*", 3);
    }

    @Test
    void anEmptyQueueDestabilizesAndRefillsAtOnce() throws Exception {
        // With no wait the queue is still empty when alice asks.
        List<String> out = new StandIn(folder).run("join alice", "join bob", "alice: /aurartp", "bob: /aurartp", "wait 1");

        line(out, "-> alice: \\[AuraRTP\\] The rift is destabilized! Recharging new coordinates\\.\\.\\.");
        line(out, "\\[WARNING\\] \\[AuraRTP\\] Player alice \\(Java\\) triggered RTP, but queue was EMPTY for world: world");
        line(out, ".*STARTED sequentially for 'world'.*");
        // Alice's empty draw locks the queue for its refill, so bob is refused at once.
        line(out, "-> bob: \\[AuraRTP\\] The teleport rift is currently recharging safe coordinates\\. Please try again shortly!");
    }
}
