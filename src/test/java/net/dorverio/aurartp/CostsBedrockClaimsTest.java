/*
 * Tests the teleport costs, Bedrock queues and claim avoidance. Each test sets costs, Bedrock
 * distances or the plugins present, scripts players' balances, levels and commands, and checks
 * charges, refusals and stored locations. The stored locations are read from the queue databases
 * through StandIn.stored. Where one test runs two servers, each gets its own subfolder of the
 * temporary directory so their data folders don't mix.
 */
package net.dorverio.aurartp;

import static net.dorverio.aurartp.StandIn.count;
import static net.dorverio.aurartp.StandIn.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CostsBedrockClaimsTest {

    @TempDir
    Path folder;

    @Test
    void playerWhoCanPayBothCostsIsChargedAndTeleported() throws Exception {
        // Rich has 100 money and 10 levels against costs of 25 and 5. The 8.5 s wait lets the
        // queue fill before the command.
        List<String> out = new StandIn(folder).set("AuraRTP.EconomyCost", 25.0).set("AuraRTP.ExpLevelsCost", 5)
                .run("join rich", "money rich 100", "level rich 10", "wait 8.5", "rich: /aurartp");

        // Money is taken before levels: 100 becomes 75, then 10 becomes 5, each followed by its
        // own message.
        assertEquals(List.of("* rich balance 75.00", "-> rich: [AuraRTP] Paid $25.00 for random teleportation.",
                "* rich level 5", "-> rich: [AuraRTP] Deducted 5 XP levels for random teleportation."),
                out.subList(out.indexOf("* rich balance 75.00"), out.indexOf("* rich balance 75.00") + 4));
        line(out, "\\* rich teleported to world .*");
    }

    @Test
    void anUnmetCostTakesNothingAndSkippedCostsAreNotAsked() throws Exception {
        List<String> out = new StandIn(folder.resolve("present")).set("AuraRTP.EconomyCost", 25.0).set("AuraRTP.ExpLevelsCost", 5)
                .run("join poor", "money poor 10", "level poor 10", "poor: /aurartp", "join unskilled", "money unskilled 50",
                        "level unskilled 2", "unskilled: /aurartp");

        // Poor has 10, below the 25 needed, so the money check refuses.
        line(out, "-> poor: \\[AuraRTP\\] You need at least \\$25\\.00 to use Random Teleport!");
        // Unskilled has enough money (50) but only 2 of the 5 levels.
        line(out, "-> unskilled: \\[AuraRTP\\] You need at least 5 XP levels to use Random Teleport!");
        // The only "* " lines are the level settings made by the script. Neither refused player
        // had money or levels taken.
        assertEquals(List.of("* poor level 10", "* unskilled level 2"), out.stream().filter(line -> line.startsWith("* ")).toList());
        // Neither refusal reached the queue, which prints the destabilized message when empty.
        count(out, ".*rift is destabilized.*", 0);

        // With UseExpLevels off and no Vault, neither cost is checked, so broke goes straight to
        // the still empty queue.
        out = new StandIn(folder.resolve("skipped")).set("AuraRTP.EconomyCost", 25.0).set("AuraRTP.ExpLevelsCost", 5)
                .set("AuraRTP.UseExpLevels", false).option("--without", "Vault").run("join broke", "broke: /aurartp");

        assertEquals(List.of("-> broke: [AuraRTP] The rift is destabilized! Recharging new coordinates..."),
                out.stream().filter(line -> line.matches("(->|\\*) broke.*")).toList());
    }

    @Test
    void bedrockPlayersDrawFromTheirOwnQueueAndRange() throws Exception {
        // The Bedrock range is MinDist 300 to MaxDist 4,000,000, with MaxQueue 1.
        StandIn server = new StandIn(folder).set("AuraRTP.SupportBedrock.Enabled", true).set("AuraRTP.Worlds.world.MinDist", 100)
                .set("AuraRTP.Worlds.world.Bedrock.MinDist", 300).set("AuraRTP.Worlds.world.Bedrock.MaxDist", 4000000)
                .set("AuraRTP.QueueSettings.MaxQueue", 1);
        // A 1400 border is a radius of 700.
        List<String> out = server.run("border world 1400", "join steve bedrock", "wait 10.5", "steve: /aurartp");

        // The first clamp brings 4,000,000 down to the 3,000,000 Bedrock cap.
        line(out, ".*Bedrock MaxDist \\(4000000\\) for world 'world' exceeds the hardcoded Bedrock cap \\(3000000\\)! Clamping to 3000000\\.");
        // The second clamp keeps 100 blocks inside the border: radius 700 gives 600.
        line(out, ".*Bedrock MaxDist \\(3000000\\) for world 'world' exceeds world border limits \\(Border Radius: 700\\)! "
                + "Automatically clamping to 600 for safety\\.");
        line(out, ".*STARTED sequentially for Bedrock queue of 'world' \\(MinDist=300, MaxDist=600\\)\\.");
        // Steve joined as a Bedrock player, so he draws from the Bedrock queue.
        Matcher used = line(out, ".*Player steve \\(Bedrock\\) used RTP for 'world'\\..*X=(-?\\d+), Y=\\d+, Z=(-?\\d+)");
        double distance = Math.hypot(Double.parseDouble(used.group(1)), Double.parseDouble(used.group(2)));
        // The one-block slack on each side allows for rounding of the printed coordinates.
        assertTrue(distance >= 299 && distance <= 601, "distance " + distance);
        // The Java queue still holds its one location, because steve used the Bedrock one.
        assertEquals(1, server.stored("world").size());
    }

    @Test
    void bedrockPlayersUseTheJavaQueueWithoutBedrockSupportOrFloodgate() throws Exception {
        // Bedrock support is off, so no Bedrock database exists and steve is served as a Java
        // player. Without a wait, the queue is still empty.
        List<String> out = new StandIn(folder.resolve("off")).run("join steve bedrock", "steve: /aurartp");

        count(out, ".*\\(bedrock_world\\.db\\).*", 0);
        line(out, ".*Player steve \\(Java\\) triggered RTP, but queue was EMPTY for world: world");

        // Bedrock support is on but floodgate is absent, so steve is still treated as Java.
        out = new StandIn(folder.resolve("absent")).set("AuraRTP.SupportBedrock.Enabled", true).option("--without", "floodgate")
                .run("join steve bedrock", "steve: /aurartp");

        line(out, ".*Player steve \\(Java\\) triggered RTP, but queue was EMPTY for world: world");
    }

    @Test
    void generatorAvoidsClaimsOfThePluginsThatArePresent() throws Exception {
        // WorldGuard is left out, so the region covering the whole area is ignored. The claim
        // covers x from -20000 to 0, so every stored x must be above 0.
        StandIn server = new StandIn(folder.resolve("guarded")).option("--without", "WorldGuard");
        server.run("region world -20000 -20000 20000 20000", "claim world -20000 -20000 0 20000", "wait 8.5");
        for (double[] location : server.stored("world")) {
            assertTrue(location[0] > 0, "inside the claim: " + location[0]);
        }
        assertEquals(2, server.stored("world").size());

        // GriefPrevention is left out, so the claim is ignored and only the region, covering z up
        // to 0, forces z above 0.
        server = new StandIn(folder.resolve("claimed")).option("--without", "GriefPrevention");
        server.run("claim world -20000 -20000 20000 20000", "region world -20000 -20000 20000 0", "wait 8.5");
        for (double[] location : server.stored("world")) {
            assertTrue(location[2] > 0, "inside the region: " + location[2]);
        }
        assertEquals(2, server.stored("world").size());
    }
}
