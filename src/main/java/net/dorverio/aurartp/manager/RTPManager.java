/*
 * Keeps per-world, per-edition stocks of pre-checked random teleport destinations and hands them
 * out to players. Stock sizes are always read back through the database manager. Any stock that
 * falls short is added to one FIFO of QueueTask entries, which processNextInQueue drains one at a
 * time, so only one world's generator timer runs at once; finishQueueGeneration clears the running
 * flag and schedules the next poll. Each generator tick looks for one coordinate: it scans a chunk
 * snapshot off the main thread, then checks border, biome and claims on the main thread before
 * storing the point. executeTeleport pops a stored location and moves the player in two steps,
 * then compares the remaining stock with the emergency and refill thresholds, locking a queue so
 * trigger resolution skips it until its generator finishes.
 */
package net.dorverio.aurartp.manager;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import me.ryanhamshire.GriefPrevention.GriefPrevention;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.dorverio.aurartp.AuraRTP;
import net.dorverio.aurartp.command.RTPCommand;
import net.dorverio.aurartp.database.DatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * The async generator timer and main-thread callers both touch the per-key maps, so those are
 * ConcurrentHashMaps. The methods that check and then change the generation FIFO together with the
 * running flag are synchronized on the instance.
 */
public class RTPManager {

    /**
     * Upper bound on the Bedrock distance range. checkAndClampWorldBorder lowers any larger
     * configured Bedrock MaxDist to it, and runSequentialGenerator caps both the configured value
     * and the cached effective value at it again.
     */
    public static final double BEDROCK_HARD_MAX_DIST = 3000000.0;

    private final AuraRTP plugin;
    
    // In-memory thread-safe status flags
    private final Map<String, Boolean> lockedQueues = new ConcurrentHashMap<>();
    /**
     * True while a generator timer for that queue key is active. Once a task is polled it has left
     * generationQueue, so checkAndRefillQueue consults this map to avoid enqueuing a key that is
     * generating right now.
     */
    private final Map<String, Boolean> generatingQueues = new ConcurrentHashMap<>();
    
    // Cache for calculated safe distance limits
    private final Map<String, Double> effectiveMaxDist = new ConcurrentHashMap<>();
    
    // Queue for sequential non-concurrent world generation
    private final Queue<QueueTask> generationQueue = new ConcurrentLinkedQueue<>();
    /**
     * Enforces the single-runner rule. It is set when a task is polled and cleared in
     * finishQueueGeneration. It is volatile because the async timer thread and the main thread
     * both read and write it.
     */
    private volatile boolean isGlobalGeneratorRunning = false;

    /**
     * One pending generation job. The duplicate scans compare only queueKey(), not the whole
     * record.
     */
    private record QueueTask(String worldName, boolean isBedrock) {
        /**
         * Derives the key on each call, so a task stores only the world name and the edition flag.
         */
        String queueKey() {
            return DatabaseManager.getQueueKey(worldName, isBedrock);
        }
    }
    
    // Serializer for formatted chat messages
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacyAmpersand();
    
    // Unsafe block materials to avoid spawning players on (includes fluids, bedrock, hazards, and vacuum blocks)
    private static final Set<Material> UNSAFE_FLOOR_BLOCKS = EnumSet.of(
        Material.WATER,
        Material.LAVA,
        Material.MAGMA_BLOCK,
        Material.CACTUS,
        Material.FIRE,
        Material.SOUL_FIRE,
        Material.CAMPFIRE,
        Material.SOUL_CAMPFIRE,
        Material.POWDER_SNOW,
        Material.SWEET_BERRY_BUSH,
        Material.WITHER_ROSE,
        Material.POINTED_DRIPSTONE,
        Material.BEDROCK,
        Material.AIR,
        Material.CAVE_AIR,
        Material.VOID_AIR
    );

    public RTPManager(AuraRTP plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Checks if Bedrock support is enabled in the configuration.
     */
    public boolean isBedrockConfigEnabled() {
        // Defaults to enabled when the key is missing from the config.
        return plugin.getConfig().getBoolean("AuraRTP.SupportBedrock.Enabled", true);
    }
    
    /**
     * Checks if the player is a Bedrock player using Floodgate's API.
     */
    public boolean isBedrockPlayer(Player player) {
        // With the Bedrock setting off, every player counts as Java and draws from the Java queue.
        if (!isBedrockConfigEnabled() || player == null) return false;
        // FloodgateApi is only queried while the floodgate plugin is enabled.
        if (!Bukkit.getPluginManager().isPluginEnabled("floodgate")) return false;
        try {
            // Catching Throwable also covers linkage errors if the Floodgate classes cannot be
            // loaded; any failure counts the player as Java.
            return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
        } catch (Throwable ignored) {
            return false;
        }
    }
    
    /**
     * Schedules a sequential fill of the RTP queues.
     */
    public synchronized void startInitialFill() {
        // A missing Worlds section returns before anything is reset, so the generator state stays
        // as it was.
        ConfigurationSection worldsSec = plugin.getConfig().getConfigurationSection("AuraRTP.Worlds");
        if (worldsSec == null) return;
        
        // Clear the generation queue to prevent duplicates or backlogs
        generationQueue.clear();
        // Empties the pending FIFO and the per-key running flags, so the fill builds its task list
        // from scratch. A generator timer that is already running keeps the global flag and starts
        // the first task of this fill from its finishQueueGeneration.
        generatingQueues.clear();
        
        boolean bedrockEnabled = isBedrockConfigEnabled();

        for (String key : worldsSec.getKeys(false)) {
            // A world counts as enabled when its Enabled key is absent.
            boolean enabled = plugin.getConfig().getBoolean("AuraRTP.Worlds." + key + ".Enabled", true);
            if (!enabled) continue;
            
            // WorldName may differ from the section key. The key is still what
            // checkAndClampWorldBorder receives, so it reads the right config block, and the
            // configured WorldName stays the queue's name, as for teleports and the databases.
            String worldName = plugin.getConfig().getString("AuraRTP.Worlds." + key + ".WorldName", key);
            World world = resolveWorld(worldName);
            
            if (world == null) {
                plugin.getLogger().warning("[AuraRTP] World '" + worldName + "' not loaded yet or invalid. Skipping initial fill for this world.");
                continue;
            }
            
            // 1. Java Queue Check
            checkAndClampWorldBorder(key, world, false);
            // Clamping runs before enqueuing so that effectiveMaxDist holds this queue's limit
            // before its generator task can read it.
            enqueueWorldIfNeeded(worldName, false);

            // 2. Bedrock Queue Check
            if (bedrockEnabled) {
                checkAndClampWorldBorder(key, world, true);
                enqueueWorldIfNeeded(worldName, true);
            }
        }

        // Kick off the generation of the first item in line
        processNextInQueue();
    }

    /**
     * Decides at startup whether one queue needs generating. Example with EmergencyThreshold 2 and
     * MaxQueue 10: a stored size of 2 both locks and enqueues, 7 only enqueues, and 10 does
     * neither.
     */
    private void enqueueWorldIfNeeded(String worldName, boolean isBedrock) {
        String queueKey = DatabaseManager.getQueueKey(worldName, isBedrock);
        // Read from config on each call, default 2.
        int emergThresh = plugin.getConfig().getInt("AuraRTP.QueueSettings.EmergencyThreshold", 2);
        
        // Lock the world if its queue is already in emergency state
        int currentSize = plugin.getDatabaseManager().loadQueue(worldName, isBedrock).size();
        // The <= means a stock exactly at the threshold also counts as an emergency. Nothing in
        // this method unlocks a queue that sits above it.
        if (currentSize <= emergThresh) {
            setQueueLocked(queueKey, true);
        }
        
        // Add to generation queue if it is not already there and below max size
        int maxQueue = plugin.getConfig().getInt("AuraRTP.QueueSettings.MaxQueue", 10);
        // Only full queues are skipped here. Unlike checkAndRefillQueue, this path does not
        // consult RefillThreshold.
        if (currentSize < maxQueue) {
            boolean alreadyInQueue = false;
            // A linear scan of the FIFO by key keeps at most one pending task per queue.
            for (QueueTask task : generationQueue) {
                if (task.queueKey().equals(queueKey)) {
                    alreadyInQueue = true;
                    break;
                }
            }
            if (!alreadyInQueue) {
                generationQueue.add(new QueueTask(worldName, isBedrock));
                // The edition label carries its own trailing space, so the Java version of the
                // message reads without a double gap.
                plugin.getLogger().info(String.format("[AuraRTP] Queued %sfor world '%s' for coordinate generation. Current size: %d/%d",
                    isBedrock ? "Bedrock queue " : "", worldName, currentSize, maxQueue));
            }
        }
    }
    
    /**
     * Resolves a configured world name by exact name, case-insensitive name or namespaced key.
     */
    public World resolveWorld(String configuredName) {
        // Null or blank names resolve to no world and never reach the Bukkit lookups.
        if (configuredName == null || configuredName.isBlank()) return null;
        
        // The exact-name lookup is tried first.
        World direct = Bukkit.getWorld(configuredName);
        if (direct != null) return direct;
        
        // The second pass accepts a case-insensitive match on the world name, on the key's path
        // part alone, or on the full namespace:path string of the key. The first world that
        // matches wins.
        for (World w : Bukkit.getWorlds()) {
            if (w.getName().equalsIgnoreCase(configuredName)
                    || w.getKey().getKey().equalsIgnoreCase(configuredName)
                    || w.getKey().toString().equalsIgnoreCase(configuredName)) {
                return w;
            }
        }
        
        // Fall back to a minecraft: namespaced key lookup
        try {
            // NamespacedKey.minecraft throws on characters outside its allowed set, and the catch
            // turns that into null.
            NamespacedKey nsKey = NamespacedKey.minecraft(configuredName.toLowerCase(Locale.ROOT));
            return Bukkit.getWorld(nsKey);
        } catch (Exception ignored) {
            return null;
        }
    }
    
    /**
     * Re-calculates and clamps the max RTP range based on world border and safety limits.
     */
    private void checkAndClampWorldBorder(String configKey, World world, boolean isBedrock) {
        String worldName = plugin.getConfig().getString("AuraRTP.Worlds." + configKey + ".WorldName", configKey);
        String queueKey = DatabaseManager.getQueueKey(worldName, isBedrock);
        
        // WorldBorder.getSize is the full side length, so half of it is the distance from the
        // centre to an edge. Example: a border 20000 wide gives radius 10000 and a limit of 9900,
        // while a border 150 wide gives 75, and the max with 100 keeps the limit at 100.
        double borderRadius = world.getWorldBorder().getSize() / 2.0;
        // Keep a safe margin of 100 blocks from the very edge of the border
        double safeLimit = Math.max(100.0, borderRadius - 100.0);
        
        if (isBedrock) {
            // Bedrock reads its own MaxDist key and falls back to the hard cap, not to the Java
            // MaxDist.
            double configuredBedrockMax = plugin.getConfig().getDouble("AuraRTP.Worlds." + configKey + ".Bedrock.MaxDist", BEDROCK_HARD_MAX_DIST);
            double effective = configuredBedrockMax;
            // The hard cap is applied before the border limit. A configured 4000000 with a border
            // 60000000 wide ends at 3000000; the same value with a border 2000 wide ends at 900.
            if (effective > BEDROCK_HARD_MAX_DIST) {
                plugin.getLogger().warning(String.format("[AuraRTP] WARNING: Bedrock MaxDist (%.0f) for world '%s' exceeds the hardcoded Bedrock cap (%.0f)! Clamping to %.0f.",
                    configuredBedrockMax, worldName, BEDROCK_HARD_MAX_DIST, BEDROCK_HARD_MAX_DIST));
                effective = BEDROCK_HARD_MAX_DIST;
            }
            if (effective > safeLimit) {
                plugin.getLogger().warning(String.format("[AuraRTP] WARNING: Bedrock MaxDist (%.0f) for world '%s' exceeds world border limits (Border Radius: %.0f)! Automatically clamping to %.0f for safety.",
                    effective, worldName, borderRadius, safeLimit));
                effective = safeLimit;
            }
            // Cached per queue key for runSequentialGenerator. Only startInitialFill calls this
            // method, so the cache is refreshed only there.
            effectiveMaxDist.put(queueKey, effective);
            return;
        }

        // The Java path defaults to 10000 and is clamped only by the border limit.
        double configuredMax = plugin.getConfig().getDouble("AuraRTP.Worlds." + configKey + ".MaxDist", 10000.0);
        if (configuredMax > safeLimit) {
            plugin.getLogger().warning(String.format("[AuraRTP] WARNING: MaxDist (%.0f) for world '%s' exceeds world border limits (Border Radius: %.0f)! Automatically clamping MaxDist to %.0f for safety.",
                configuredMax, worldName, borderRadius, safeLimit));
            effectiveMaxDist.put(queueKey, safeLimit);
        } else {
            effectiveMaxDist.put(queueKey, configuredMax);
        }
    }
    
    /**
     * Checks if a world queue is locked due to emergency low-stock state.
     */
    public boolean isWorldLocked(String worldName, boolean isBedrock) {
        // Keys that were never set count as unlocked.
        return lockedQueues.getOrDefault(DatabaseManager.getQueueKey(worldName, isBedrock), false);
    }
    
    /**
     * Forcefully sets the lock status of a queue (used during emergency transitions).
     */
    public void setQueueLocked(String queueKey, boolean locked) {
        // Not synchronized; the concurrent map itself handles writes from several threads.
        lockedQueues.put(queueKey, locked);
    }
    
    /**
     * Checks if a world's queue needs refilling. If so, appends it to the sequential queue and triggers it.
     * @param lockWorld if true, locks the world during refilling (if refilling due to emergency depletion).
     */
    public synchronized void checkAndRefillQueue(String worldName, boolean isBedrock, boolean lockWorld) {
        // Bedrock requests are dropped completely while the Bedrock setting is off.
        if (isBedrock && !isBedrockConfigEnabled()) return;
        
        String queueKey = DatabaseManager.getQueueKey(worldName, isBedrock);
        int refillThreshold = plugin.getConfig().getInt("AuraRTP.QueueSettings.RefillThreshold", 5);
        
        // Stock is reloaded from the database on every call rather than cached.
        List<Location> currentQueue = plugin.getDatabaseManager().loadQueue(worldName, isBedrock);
        // A forced lock bypasses the threshold, so an emergency refill is queued even when stock
        // is at or above RefillThreshold.
        if (currentQueue.size() < refillThreshold || lockWorld) {
            // Lock if requested (e.g. at emergency stock depletion to hide the refill process)
            if (lockWorld) {
                setQueueLocked(queueKey, true);
            }
            
            boolean alreadyInQueue = false;
            for (QueueTask task : generationQueue) {
                if (task.queueKey().equals(queueKey)) {
                    alreadyInQueue = true;
                    break;
                }
            }
            // A key is skipped if it is already waiting in the FIFO or currently generating, so
            // repeated calls for the same queue collapse into one task.
            if (!alreadyInQueue && !generatingQueues.getOrDefault(queueKey, false)) {
                generationQueue.add(new QueueTask(worldName, isBedrock));
            }
            
            // Try running the next one in line (which might be this one or an existing backlog item)
            processNextInQueue();
        }
    }
    
    /**
     * Picks and executes the next world's queue task from the sequential queue.
     */
    private synchronized void processNextInQueue() {
        // Returns while a generator is active. That generator's finishQueueGeneration schedules
        // this method again, so pending tasks wait their turn instead of running in parallel.
        if (isGlobalGeneratorRunning) return;
        
        // FIFO order: the oldest pending queue is served first.
        QueueTask nextTask = generationQueue.poll();
        if (nextTask == null) {
            // An empty FIFO leaves the generator idle until the next enqueue calls this method
            // again.
            isGlobalGeneratorRunning = false;
            return;
        }
        
        // The flag is set inside this synchronized method before the timer starts, so a concurrent
        // caller cannot start a second generator.
        isGlobalGeneratorRunning = true;
        runSequentialGenerator(nextTask);
    }
    
    /**
     * Idle fill: checks if players are online, and if not, fills non-full Java and Bedrock queues.
     */
    public synchronized void checkIdleRefill() {
        // Idle filling only happens on an empty server. While anyone is online, refills come only
        // from the threshold checks in executeTeleport.
        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            return; // Players are online, do not fill idle queues
        }
        
        ConfigurationSection worldsSec = plugin.getConfig().getConfigurationSection("AuraRTP.Worlds");
        if (worldsSec == null) return;
        
        int maxQueue = plugin.getConfig().getInt("AuraRTP.QueueSettings.MaxQueue", 10);
        boolean bedrockEnabled = isBedrockConfigEnabled();
        
        for (String key : worldsSec.getKeys(false)) {
            boolean enabled = plugin.getConfig().getBoolean("AuraRTP.Worlds." + key + ".Enabled", true);
            if (!enabled) continue;
            
            // This uses the configured WorldName as written, without resolveWorld, so the queue
            // key is built from that string.
            String worldName = plugin.getConfig().getString("AuraRTP.Worlds." + key + ".WorldName", key);
            
            // Refill Java
            if (plugin.getDatabaseManager().loadQueue(worldName, false).size() < maxQueue) {
                // Enqueued as at startup, whatever RefillThreshold says, so every non-full queue
                // is topped up.
                enqueueWorldIfNeeded(worldName, false);
            }
            
            // Refill Bedrock
            if (bedrockEnabled && plugin.getDatabaseManager().loadQueue(worldName, true).size() < maxQueue) {
                enqueueWorldIfNeeded(worldName, true);
            }
        }
        processNextInQueue();
    }
    
    /**
     * Executes the asynchronous coordinate generation for a single queue task.
     */
    private void runSequentialGenerator(QueueTask task) {
        final String worldName = task.worldName();
        final boolean isBedrock = task.isBedrock();
        final String queueKey = task.queueKey();
        
        // The key is marked as generating before anything else, so checkAndRefillQueue does not
        // enqueue it again while its timer runs.
        generatingQueues.put(queueKey, true);
        
        // Find config key for this world name
        String worldConfigKey = worldName;
        // Reverse lookup from the world name back to its config section key. If no section maps to
        // the name, the name itself is used as the key, and the config reads below fall back to
        // their defaults unless a section has that name.
        ConfigurationSection worldsSec = plugin.getConfig().getConfigurationSection("AuraRTP.Worlds");
        if (worldsSec != null) {
            for (String key : worldsSec.getKeys(false)) {
                String mappedName = plugin.getConfig().getString("AuraRTP.Worlds." + key + ".WorldName", key);
                // Case-sensitive comparison against the configured WorldName.
                if (mappedName.equals(worldName)) {
                    worldConfigKey = key;
                    break;
                }
            }
        }
        final int maxQueue = plugin.getConfig().getInt("AuraRTP.QueueSettings.MaxQueue", 10);
        
        final int minDist;
        final int maxDist;
        if (isBedrock) {
            // Bedrock MinDist falls back to the Java MinDist, and then to 1000.
            int rawMinDist = plugin.getConfig().getInt("AuraRTP.Worlds." + worldConfigKey + ".Bedrock.MinDist",
                plugin.getConfig().getInt("AuraRTP.Worlds." + worldConfigKey + ".MinDist", 1000));
            double configuredBedrockMax = plugin.getConfig().getDouble("AuraRTP.Worlds." + worldConfigKey + ".Bedrock.MaxDist", BEDROCK_HARD_MAX_DIST);
            double clampedBedrockMax = Math.min(configuredBedrockMax, BEDROCK_HARD_MAX_DIST);
            // Prefers the cached border-clamped value. With no cache entry it uses the configured
            // Bedrock max, already capped at the hard limit. intValue drops any fractional part.
            int rawMaxDist = Math.min(effectiveMaxDist.getOrDefault(queueKey, clampedBedrockMax).intValue(), (int) BEDROCK_HARD_MAX_DIST);
            // If the range is empty or inverted, the minimum is pulled to 100 below the maximum,
            // floored at 0. Example: MinDist 5000 with MaxDist 900 gives a range of 800 to 900.
            minDist = rawMinDist >= rawMaxDist ? Math.max(0, rawMaxDist - 100) : rawMinDist;
            maxDist = rawMaxDist;
        } else {
            int rawMinDist = plugin.getConfig().getInt("AuraRTP.Worlds." + worldConfigKey + ".MinDist", 1000);
            // The Java maximum falls back to the configured MaxDist, default 10000, when the key
            // has no cached value.
            int rawMaxDist = effectiveMaxDist.getOrDefault(queueKey, plugin.getConfig().getDouble("AuraRTP.Worlds." + worldConfigKey + ".MaxDist", 10000.0)).intValue();
            minDist = rawMinDist >= rawMaxDist ? Math.max(0, rawMaxDist - 100) : rawMinDist;
            maxDist = rawMaxDist;
        }
        
        // Radius in chunks around an accepted point that is loaded before the point is saved; 3
        // gives a 7 by 7 block of chunks.
        final int chunkRadius = plugin.getConfig().getInt("AuraRTP.QueueSettings.ChunkGenRadius", 3);
        // Seconds converted to milliseconds. The sleep further down never waits more than 2000 ms
        // whatever this value is.
        final long settleDelayMillis = plugin.getConfig().getLong("AuraRTP.QueueSettings.SettleDelay", 10L) * 1000L;
        // The origin shifts the whole search area, and distances are measured from it.
        final double originX = plugin.getConfig().getDouble("AuraRTP.Worlds." + worldConfigKey + ".Origin.X", 0.0);
        final double originZ = plugin.getConfig().getDouble("AuraRTP.Worlds." + worldConfigKey + ".Origin.Z", 0.0);
        
        plugin.getLogger().info(String.format("[AuraRTP] Queue generation STARTED sequentially for %s'%s' (MinDist=%d, MaxDist=%d).",
            isBedrock ? "Bedrock queue of " : "", worldName, minDist, maxDist));
        
        // Background coordinate processor
        new BukkitRunnable() {
            // Each tick of this timer stores at most one location. The timer only stops through
            // the two cancel branches below, which also release the global generator.
            @Override
            public synchronized void run() {
                // A run can outlast the one-second period, so runs wait for each other, and one
                // that waited past the run that cancelled the timer does nothing.
                if (isCancelled()) return;
                // Fetched again on every tick, so an unloaded world or a disabled plugin ends the
                // task.
                World world = resolveWorld(worldName);
                if (world == null || !plugin.isEnabled()) {
                    finishQueueGeneration(queueKey);
                    cancel();
                    return;
                }
                
                // Gatekeeper check for respecting maxQueue exactly
                List<Location> queue = plugin.getDatabaseManager().loadQueue(worldName, isBedrock);
                // The fullness test sits at the start of each tick. The tick after the one that
                // stores the MaxQueue-th location is the one that unlocks the queue and moves on.
                if (queue.size() >= maxQueue) {
                    plugin.getLogger().info(String.format("[AuraRTP] Queue refill process FINISHED for %s'%s'. Queue is FULL (%d/%d). Unlocked.",
                        isBedrock ? "Bedrock queue of " : "", worldName, queue.size(), maxQueue));
                    finishQueueGeneration(queueKey);
                    cancel();
                    return;
                }
                
                // Try to find exactly one safe, legal coordinate
                Random rand = new Random();
                World.Environment env = world.getEnvironment();
                Location candidateLoc = null;
                
                int attempts = 0;
                // Up to 25 tries per tick. A tick that finds nothing stores nothing, and the next
                // tick tries again.
                while (candidateLoc == null && attempts < 25) {
                    attempts++;
                    
                    // 1. Pick a random direction and a random distance between minDist and maxDist.
                    // The distance is drawn so that points spread evenly over the area of the ring,
                    // which is never empty, however close MinDist is to MaxDist.
                    double angle = rand.nextDouble() * 2 * Math.PI;
                    double radius = Math.sqrt((double) minDist * minDist + rand.nextDouble() * ((double) maxDist * maxDist - (double) minDist * minDist));
                    int x = (int) Math.round(Math.cos(angle) * radius);
                    int z = (int) Math.round(Math.sin(angle) * radius);
                    
                    double spawnX = originX + x;
                    double spawnZ = originZ + z;
                    
                    // Rounding to whole blocks can put a point just outside the ring, and that try
                    // is spent.
                    double dist = Math.hypot(spawnX - originX, spawnZ - originZ);
                    if (dist > maxDist || dist < minDist) {
                        continue;
                    }
                    
                    // An arithmetic shift of the floored block coordinate gives the chunk index
                    // and works for negatives: block -1 lands in chunk -1, not 0.
                    int cx = (int) Math.floor(spawnX) >> 4;
                    int cz = (int) Math.floor(spawnZ) >> 4;
                    // The low four bits give the 0 to 15 column inside the chunk, also for
                    // negatives under two's complement: -1 gives 15.
                    int localX = (int) Math.floor(spawnX) & 0xF;
                    int localZ = (int) Math.floor(spawnZ) & 0xF;
                    
                    // 2. Load chunk ONLY for this generated coordinate and get snapshot
                    try {
                        // This runs on the async timer thread, so it requests the chunk load and
                        // blocks for the result for up to 3 seconds. The snapshot includes the
                        // height map that getHighestBlockYAt needs, but no biome or temperature
                        // data.
                        ChunkSnapshot snapshot = world.getChunkAtAsync(cx, cz, true)
                            .thenApply(chunk -> chunk.getChunkSnapshot(true, false, false))
                            .get(3L, TimeUnit.SECONDS);
                        
                        // The snapshot is a detached copy of block data, which is why the column
                        // scan can run off the main thread.
                        Integer safeY = findSafeYInSnapshot(snapshot, world, env, localX, localZ);
                        if (safeY != null) {
                            // The point is centred on the block with +0.5 on X and Z. Y is the
                            // first air block above the floor.
                            Location tempLoc = new Location(world, 
                                Math.floor(spawnX) + 0.5, 
                                safeY, 
                                Math.floor(spawnZ) + 0.5);
                            
                            // 3. Schedule sync biome and claim checks on the primary thread
                            boolean validAndUnclaimed = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
                                // This lambda runs on the main thread through callSyncMethod while
                                // the timer thread waits up to 2 seconds. Border, biome and claims
                                // are checked in that order, and the first failure stops the
                                // checks.
                                if (!world.getWorldBorder().isInside(tempLoc)) return false;
                                if (isBiomeBlacklisted(tempLoc)) return false;
                                if (isLocationClaimed(tempLoc)) return false;
                                return true;
                            }).get(2L, TimeUnit.SECONDS);
                            
                            // An exception from the chunk load, a timeout on either wait, or a
                            // failed sync call is swallowed by the catch below and costs only that
                            // attempt.
                            if (validAndUnclaimed) {
                                candidateLoc = tempLoc;
                            }
                        }
                    } catch (Exception e) {
                        // Just skip this attempt
                    }
                }
                
                // Nothing below runs when all 25 tries fail.
                if (candidateLoc != null) {
                    // 4. Multi-chunk preload area and wait for settle delay ONLY for the single candidate location
                    int cx = candidateLoc.getBlockX() >> 4;
                    int cz = candidateLoc.getBlockZ() >> 4;
                    List<CompletableFuture<Chunk>> futures = new ArrayList<>();
                    // Requests (2r+1)² chunks around the point with generation allowed, for
                    // example 49 for a radius of 3.
                    for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                        for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                            futures.add(world.getChunkAtAsync(cx + dx, cz + dz, true));
                        }
                    }
                    
                    // Wait for chunk loads
                    try {
                        // Waits at most 5 seconds for all loads, then sleeps the settle delay
                        // capped at 2 seconds. Any exception, including a timeout, is ignored and
                        // the location is still saved.
                        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).get(5L, TimeUnit.SECONDS);
                        if (settleDelayMillis > 0) {
                            Thread.sleep(Math.min(settleDelayMillis, 2000L));
                        }
                    } catch (Exception e) {}
                    
                    // 5. Request unloading of the preloaded chunks
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Runs on the main thread and only asks the server to unload each chunk of
                        // the area that is still loaded.
                        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                                if (world.isChunkLoaded(cx + dx, cz + dz)) {
                                    world.unloadChunkRequest(cx + dx, cz + dz);
                                }
                            }
                        }
                    });
                    
                    // 6. Save to the database queue
                    plugin.getDatabaseManager().addLocation(worldName, candidateLoc, isBedrock);
                    // Read again after the insert so the log line shows the new count.
                    int currentSize = plugin.getDatabaseManager().loadQueue(worldName, isBedrock).size();
                    plugin.getLogger().info(String.format("[AuraRTP] [%s] Generated location %d/%d: X=%.0f, Y=%.0f, Z=%.0f", 
                        queueKey, currentSize, maxQueue, candidateLoc.getX(), candidateLoc.getY(), candidateLoc.getZ()));
                }
            }
        }.runTaskTimerAsynchronously(plugin, 10L, 20L); // Run once every second (20 ticks)
    }
    
    /**
     * Called from the timer thread. It is synchronized with processNextInQueue so the running flag
     * and the FIFO change together. The unlock here is what lets resolveTriggerTargetWorld pick
     * this queue again.
     */
    private synchronized void finishQueueGeneration(String queueKey) {
        generatingQueues.put(queueKey, false);
        setQueueLocked(queueKey, false);
        
        // Mark global as ready, then kick off next item in the sequential generator queue
        isGlobalGeneratorRunning = false;
        // The next task starts from a main-thread task 20 ticks later rather than on the finishing
        // timer thread.
        Bukkit.getScheduler().runTaskLater(plugin, this::processNextInQueue, 20L); // wait 1 second
    }
    
    /**
     * localX and localZ are the 0 to 15 columns inside the chunk, not chunk indices. Returns the Y
     * for the player's feet, or null when the column has no usable spot.
     */
    private Integer findSafeYInSnapshot(ChunkSnapshot snapshot, World world, World.Environment env, int localX, int localZ) {
        // The Nether branch scans downward from 120 to 32 instead of using the highest block. It
        // takes the first solid floor that is not in the unsafe set and has clear air above it.
        if (env == World.Environment.NETHER) {
            // High-speed snapshot scanning for Nether safe spots (Y=120 to 32)
            for (int y = 120; y >= 32; y--) {
                Material floor = snapshot.getBlockType(localX, y, localZ);
                if (floor.isSolid() && !UNSAFE_FLOOR_BLOCKS.contains(floor)) {
                    // This branch needs four air blocks above the floor, where the other branch
                    // needs three.
                    if (isClearColumn(snapshot, localX, localZ, y + 1, 4)) {
                        return y + 1;
                    }
                }
            }
            return null;
        } else {
            // High-speed top block search using chunk snapshot's highest block method
            int minFloor = (env == World.Environment.THE_END) ? world.getMinHeight() + 10 : 49;
            return findHighestClearY(snapshot, world, minFloor, localX, localZ);
        }
    }
    
    /**
     * Only the topmost block of the column is tried. If it is unsafe or covered, the column is
     * rejected instead of being searched lower.
     */
    private Integer findHighestClearY(ChunkSnapshot snapshot, World world, int minFloor, int localX, int localZ) {
        int highest = snapshot.getHighestBlockYAt(localX, localZ);
        // Rejects columns with nothing above minFloor and columns within 5 blocks of the build
        // limit. With a max height of 320, a highest block at 315 or above fails.
        if (highest <= minFloor || highest >= world.getMaxHeight() - 5) return null;
        
        Material floor = snapshot.getBlockType(localX, highest, localZ);
        // isSolid already rules out fluids and air, so the set mostly adds solid hazards such as
        // magma blocks and bedrock.
        if (!floor.isSolid() || UNSAFE_FLOOR_BLOCKS.contains(floor)) return null;
        
        // Three air blocks above the floor.
        if (isClearColumn(snapshot, localX, localZ, highest + 1, 3)) {
            return highest + 1;
        }
        return null;
    }
    
    /**
     * isAir is true for air, cave air and void air alike. Any other block, water included, fails
     * the column.
     */
    private boolean isClearColumn(ChunkSnapshot snapshot, int localX, int localZ, int startY, int height) {
        for (int i = 0; i < height; i++) {
            Material mat = snapshot.getBlockType(localX, startY + i, localZ);
            if (!mat.isAir()) return false;
        }
        return true;
    }
    
    private boolean isBiomeBlacklisted(Location loc) {
        // The list is read from config on each call, so edits apply to the next check. An empty
        // list skips the biome lookup entirely.
        List<String> blackList = plugin.getConfig().getStringList("AuraRTP.RTPSettings.BiomeBlacklist");
        if (blackList.isEmpty() || loc.getWorld() == null) return false;
        
        // The biome is sampled in 3D at the standing block, so underground biomes count.
        Biome biome = loc.getWorld().getBiome(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        // Only the key's path part is compared, upper-cased. Entries match ignoring case and
        // surrounding spaces, but they must be bare paths without a namespace.
        String biomeKey = biome.getKey().getKey().toUpperCase(Locale.ROOT);
        
        for (String b : blackList) {
            if (biomeKey.equals(b.trim().toUpperCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isLocationClaimed(Location loc) {
        // Check WorldGuard
        if (Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) {
            // Any region WorldGuard returns for the point makes it count as claimed, whatever the
            // region's flags or owners.
            try {
                com.sk89q.worldedit.util.Location wgLoc = BukkitAdapter.adapt(loc);
                RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
                RegionQuery query = container.createQuery();
                // If this query throws, the catch lets the check fall through to GriefPrevention.
                if (!query.getApplicableRegions(wgLoc).getRegions().isEmpty()) {
                    return true;
                }
            } catch (Exception ignored) {}
        }
        
        // Check GriefPrevention
        if (Bukkit.getPluginManager().isPluginEnabled("GriefPrevention")) {
            // A GriefPrevention failure falls through to unclaimed, so the location can still be
            // accepted.
            try {
                // ignoreHeight true makes a claim count at any Y.
                return GriefPrevention.instance.dataStore.getClaimAt(loc, true, null) != null;
            } catch (Exception ignored) {}
        }
        
        return false;
    }
    
    // --- PLAYER TRIGGER LOGIC ---

    /**
     * Deducts Vault Economy/ExpLevels from the player if configured.
     */
    public boolean processCosts(Player player) {
        // Both flags default to on but both costs default to 0, so nothing is charged unless a
        // cost is set.
        boolean useEco = plugin.getConfig().getBoolean("AuraRTP.UseEconomy", true);
        double ecoCost = plugin.getConfig().getDouble("AuraRTP.EconomyCost", 0.0);
        boolean useExp = plugin.getConfig().getBoolean("AuraRTP.UseExpLevels", true);
        int expCost = plugin.getConfig().getInt("AuraRTP.ExpLevelsCost", 0);
        
        // Check Vault Economy
        if (useEco && ecoCost > 0 && AuraRTP.getEconomy() != null) {
            // Every requirement is checked before anything is deducted, so a player short on XP is
            // not charged money.
            if (!AuraRTP.getEconomy().has(player, ecoCost)) {
                player.sendMessage(LEGACY_SERIALIZER.deserialize(
                    String.format("&6[AuraRTP] &cYou need at least &e$%.2f &cto use Random Teleport!", ecoCost)));
                return false;
            }
        }
        
        // Check Exp Levels
        if (useExp && expCost > 0) {
            if (player.getLevel() < expCost) {
                player.sendMessage(LEGACY_SERIALIZER.deserialize(
                    String.format("&6[AuraRTP] &cYou need at least &e%d XP levels &cto use Random Teleport!", expCost)));
                return false;
            }
        }
        
        // Deduct costs
        if (useEco && ecoCost > 0 && AuraRTP.getEconomy() != null) {
            // The withdrawal result is not inspected; the has() check above is the only guard.
            AuraRTP.getEconomy().withdrawPlayer(player, ecoCost);
            player.sendMessage(LEGACY_SERIALIZER.deserialize(
                String.format("&6[AuraRTP] &7Paid &e$%.2f &7for random teleportation.", ecoCost)));
        }
        if (useExp && expCost > 0) {
            // Only whole levels are removed; progress toward the next level is unchanged.
            player.setLevel(player.getLevel() - expCost);
            player.sendMessage(LEGACY_SERIALIZER.deserialize(
                String.format("&6[AuraRTP] &7Deducted &e%d XP levels &7for random teleportation.", expCost)));
        }
        
        // false means a requirement was not met and nothing was deducted. true is also returned
        // when no cost applies.
        return true;
    }

    /**
     * Safely pops a location and teleports the player.
     */
    public void executeTeleport(Player player, String worldName) {
        // The player's edition decides which queue is used, both for the pop and for the follow-up
        // refill checks.
        boolean isBedrock = isBedrockPlayer(player);
        
        // 1. Pop safe location from the queue
        Location targetLoc = plugin.getDatabaseManager().popLocation(worldName, isBedrock);
        
        // Empty stock: the player is told, and an emergency refill is queued with the lock set, so
        // trigger resolution avoids this world for this edition until generation finishes.
        if (targetLoc == null) {
            player.sendMessage(LEGACY_SERIALIZER.deserialize("&6[AuraRTP] &cThe rift is destabilized! Recharging new coordinates..."));
            plugin.getLogger().warning("[AuraRTP] Player " + player.getName() + " (" + (isBedrock ? "Bedrock" : "Java") + ") triggered RTP, but queue was EMPTY for world: " + worldName);
            checkAndRefillQueue(worldName, isBedrock, true);
            return;
        }
        
        // 2. Validate world
        World targetWorld = targetLoc.getWorld();
        // A stored location may come back without a world. It is then rebound by world name, and
        // the teleport stops only if that world is not loaded either.
        if (targetWorld == null) {
            targetWorld = Bukkit.getWorld(worldName);
            if (targetWorld == null) {
                player.sendMessage(LEGACY_SERIALIZER.deserialize("&6[AuraRTP] &cTarget world is no longer loaded."));
                return;
            }
            targetLoc.setWorld(targetWorld);
        }
        // Effectively final copy for use inside the async callback.
        final World resolvedWorld = targetWorld;
        
        int remainingCount = plugin.getDatabaseManager().loadQueue(worldName, isBedrock).size();
        plugin.getLogger().info(String.format("[AuraRTP] Player %s (%s) used RTP for '%s'. Locations remaining in queue: %d | Location: X=%.0f, Y=%.0f, Z=%.0f", 
            player.getName(), (isBedrock ? "Bedrock" : "Java"), worldName, remainingCount, targetLoc.getX(), targetLoc.getY(), targetLoc.getZ()));
        
        // 3. Load the target chunk
        resolvedWorld.getChunkAtAsync(targetLoc, true).thenAccept(chunk -> {
            // The chunk callback may run after the player logs out or the plugin stops; either
            // case ends the teleport without a message.
            if (!player.isOnline() || !plugin.isEnabled()) return;
            
            // 4. Offset landing spot: small hover above ground to avoid clipping
            double initialOffset = (resolvedWorld.getEnvironment() == World.Environment.NETHER) ? 2.0 : 3.0;
            // The player lands 2 blocks up in the Nether and 3 elsewhere. Resistance and Slow
            // Falling soften that drop until the second teleport.
            Location initialLoc = targetLoc.clone().add(0, initialOffset, 0);
            
            // Perform teleportation immediately to the offset position
            player.teleport(initialLoc);
            
            // Apply trip status: 10s Resistance 5 & 5s Slow Falling (amplifier 0)
            player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 10 * 20, 4, false, false));
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 5 * 20, 0, false, false));
            
            // Messages & feedback
            String msg = plugin.getConfig().getString("AuraRTP.TpMessage", "&6[AuraRTP] &cNo turning back now. &7Welcome to the wild.");
            player.sendMessage(LEGACY_SERIALIZER.deserialize(msg));
            // Duration in seconds, formatted by RTPCommand.formatSeconds for the message.
            long embargoDurationSec = plugin.getConfig().getLong("AuraRTP.RTPSettings.EmbargoDuration", 600L);
            String formattedTime = RTPCommand.formatSeconds(embargoDurationSec);
            player.sendMessage(LEGACY_SERIALIZER.deserialize("&8(&c/home, /spawn, and /back disabled for " + formattedTime + "!&8)"));
            player.playSound(player.getLocation(), "entity.enderman.teleport", 1.0f, 0.8f);
            // Apply embargo duration/restriction
            if (plugin.getConfig().getBoolean("AuraRTP.RTPSettings.EmbargoEnabled", true)) {
                long durationSec = plugin.getConfig().getLong("AuraRTP.RTPSettings.EmbargoDuration", 600L);
                // Stored as an absolute millisecond time that getRemainingEmbargo compares with
                // the clock. The default 600 seconds adds 600000 ms.
                plugin.getDatabaseManager().setEmbargoUntil(player.getUniqueId(), System.currentTimeMillis() + durationSec * 1000L);
            }
            
            // After 1 second, teleport down to exact landing spot (+0.5 Y so the player stands on exact block coordinates)
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // After 20 ticks the player is put at the stored Y plus 0.5. This step is skipped
                // if they have left.
                if (player.isOnline()) {
                    player.teleport(targetLoc.clone().add(0, 0.5, 0));
                }
            }, 20L); // 20 ticks = 1 second
        });
        
        // 5. Trigger refill and check emergency depletion state
        String queueKey = DatabaseManager.getQueueKey(worldName, isBedrock);
        // This runs right after the load is requested, not inside the callback, so stock is
        // counted with the popped location already gone.
        int emergThresh = plugin.getConfig().getInt("AuraRTP.QueueSettings.EmergencyThreshold", 2);
        
        int currentSize = plugin.getDatabaseManager().loadQueue(worldName, isBedrock).size();
        // Example with the defaults EmergencyThreshold 2 and RefillThreshold 5: 2 left locks the
        // queue and refills at once, 4 left refills after TpBufferDelay, and 5 or more does
        // nothing.
        if (currentSize <= emergThresh) {
            // Critical depletion! Immediately lock the queue
            plugin.getLogger().warning(String.format("[AuraRTP] WARNING: Emergency queue threshold reached for '%s' (%d remaining). Locking for refill.", queueKey, currentSize));
            // Locked here and again inside checkAndRefillQueue. The lock holds until
            // finishQueueGeneration runs for this key or clearWorldQueue is called.
            setQueueLocked(queueKey, true);
            checkAndRefillQueue(worldName, isBedrock, true);
        } else {
            int refillThresh = plugin.getConfig().getInt("AuraRTP.QueueSettings.RefillThreshold", 5);
            if (currentSize < refillThresh) {
                // Reaching low refill threshold - refill after the buffer delay
                long bufferDelayTicks = plugin.getConfig().getLong("AuraRTP.QueueSettings.TpBufferDelay", 60L) * 20L;
                // TpBufferDelay is in seconds and is turned into ticks; the default 60 gives 1200.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // If the queue was locked in the meantime, a refill is already pending or
                    // running, so this one is skipped.
                    if (!isWorldLocked(worldName, isBedrock)) { // only refill if not locked!
                        checkAndRefillQueue(worldName, isBedrock, false);
                    }
                }, bufferDelayTicks);
            }
        }
    }

    /**
     * Result of resolving a trigger target world set.
     * @param worldName Selected unlocked world or null if none is available
     * @param allLocked True when at least one candidate world exists but all candidates are locked
     */
    public record TriggerTargetResult(String worldName, boolean allLocked) {}

    /**
     * Resolves one trigger target world, honoring "any" and choosing randomly among unlocked worlds.
     */
    public TriggerTargetResult resolveTriggerTargetWorld(List<String> teleportTo, boolean isBedrock) {
        // A null world with allLocked false means no enabled world matched. allLocked true means
        // matches exist but every one is locked for this edition.
        ConfigurationSection worldsSec = plugin.getConfig().getConfigurationSection("AuraRTP.Worlds");
        if (worldsSec == null) return new TriggerTargetResult(null, false);

        // This list is only used as a non-empty guard and for the any case.
        List<String> allEnabledWorlds = new ArrayList<>();
        for (String key : worldsSec.getKeys(false)) {
            if (!plugin.getConfig().getBoolean("AuraRTP.Worlds." + key + ".Enabled", true)) continue;
            String actualName = plugin.getConfig().getString("AuraRTP.Worlds." + key + ".WorldName", key);
            allEnabledWorlds.add(actualName);
        }
        if (allEnabledWorlds.isEmpty()) return new TriggerTargetResult(null, false);

        // A null or empty list, or any entry equal to any after trimming and ignoring case,
        // selects every enabled world.
        boolean useAny = teleportTo == null || teleportTo.isEmpty();
        if (!useAny) {
            for (String entry : teleportTo) {
                if (entry != null && entry.trim().equalsIgnoreCase("any")) {
                    useAny = true;
                    break;
                }
            }
        }

        List<String> eligibleWorlds = new ArrayList<>();
        if (useAny) {
            eligibleWorlds.addAll(allEnabledWorlds);
        } else {
            // Each target matches an enabled section by its WorldName or by its section key,
            // ignoring case. Duplicates are dropped, so a world listed twice is not picked twice
            // as often.
            for (String target : teleportTo) {
                if (target == null || target.isBlank()) continue;
                String trimmed = target.trim();
                for (String key : worldsSec.getKeys(false)) {
                    if (!plugin.getConfig().getBoolean("AuraRTP.Worlds." + key + ".Enabled", true)) continue;
                    String actualName = plugin.getConfig().getString("AuraRTP.Worlds." + key + ".WorldName", key);
                    if (actualName.equalsIgnoreCase(trimmed) || key.equalsIgnoreCase(trimmed)) {
                        if (!eligibleWorlds.contains(actualName)) {
                            eligibleWorlds.add(actualName);
                        }
                    }
                }
            }
        }

        if (eligibleWorlds.isEmpty()) {
            return new TriggerTargetResult(null, false);
        }

        List<String> unlockedWorlds = new ArrayList<>();
        for (String worldName : eligibleWorlds) {
            // Lock state is kept per edition, so a world can be open to Java and closed to Bedrock
            // at the same time.
            if (!isWorldLocked(worldName, isBedrock)) {
                unlockedWorlds.add(worldName);
            }
        }

        if (unlockedWorlds.isEmpty()) {
            return new TriggerTargetResult(null, true);
        }
        // Uniform pick among the unlocked matches.
        String chosen = unlockedWorlds.get(new Random().nextInt(unlockedWorlds.size()));
        return new TriggerTargetResult(chosen, false);
    }

    /**
     * Checks remaining trigger cooldown in seconds.
     */
    public long getRemainingCooldown(UUID uuid) {
        // The database returns an absolute millisecond timestamp. A timestamp at or before now
        // means no cooldown.
        long expiry = plugin.getDatabaseManager().getCooldownUntil(uuid);
        long now = System.currentTimeMillis();
        if (expiry <= now) return 0L;
        // Integer division rounds down: 1999 ms left reports 1 second, and 999 ms reports 0.
        return (expiry - now) / 1000L;
    }

    public void setCooldown(UUID uuid) {
        // Default 120 seconds, stored as now plus 120000 ms.
        long cooldownSec = plugin.getConfig().getLong("AuraRTP.RTPSettings.TriggerCooldown", 120L);
        plugin.getDatabaseManager().setCooldownUntil(uuid, System.currentTimeMillis() + cooldownSec * 1000L);
    }
    
    /**
     * Checks remaining spawn/home embargo in seconds.
     */
    public long getRemainingEmbargo(UUID uuid) {
        // Same arithmetic as getRemainingCooldown, applied to the embargo timestamp that
        // executeTeleport sets.
        long expiry = plugin.getDatabaseManager().getEmbargoUntil(uuid);
        long now = System.currentTimeMillis();
        if (expiry <= now) return 0L;
        return (expiry - now) / 1000L;
    }
    
    /**
     * Removes the player's embargo from the database.
     */
    public boolean removeEmbargo(UUID uuid) {
        // Returns whatever the database manager reports for the clear.
        return plugin.getDatabaseManager().clearEmbargo(uuid);
    }

    /**
     * Gets an enabled world name at random.
     */
    public String getRandomEnabledWorld() {
        // Unlike resolveTriggerTargetWorld, this ignores lock state and does not check whether the
        // world is loaded.
        ConfigurationSection worldsSec = plugin.getConfig().getConfigurationSection("AuraRTP.Worlds");
        if (worldsSec == null) return null;
        
        List<String> enabledWorlds = new ArrayList<>();
        for (String key : worldsSec.getKeys(false)) {
            if (plugin.getConfig().getBoolean("AuraRTP.Worlds." + key + ".Enabled", true)) {
                enabledWorlds.add(plugin.getConfig().getString("AuraRTP.Worlds." + key + ".WorldName", key));
            }
        }
        
        if (enabledWorlds.isEmpty()) return null;
        return enabledWorlds.get(new Random().nextInt(enabledWorlds.size()));
    }

    /**
     * Clears all waiting locations for a world and resets its generation state.
     */
    public synchronized void clearWorldQueue(String worldName, boolean isBedrock) {
        String queueKey = DatabaseManager.getQueueKey(worldName, isBedrock);
        // Clears the stored stock first, then resets the running flag and lock for this key and
        // removes its pending tasks.
        plugin.getDatabaseManager().clearQueue(worldName, isBedrock);
        generatingQueues.put(queueKey, false);
        setQueueLocked(queueKey, false);
        // Clean up the global sequential queue to allow immediate refill
        generationQueue.removeIf(task -> task.queueKey().equals(queueKey));
        // processNextInQueue starts the next pending task at once only when no generator timer is
        // running; a running one keeps the global flag, fills its queue up again and then moves on.
        processNextInQueue();
    }
}
