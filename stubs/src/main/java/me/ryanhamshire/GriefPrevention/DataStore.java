// Stand-in for GriefPrevention's DataStore: the claims added with the console's claim line.
package me.ryanhamshire.GriefPrevention;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;

public class DataStore {

    private final List<Claim> claims = new CopyOnWriteArrayList<>();

    public void addClaim(Claim claim) {
        claims.add(claim);
    }

    /** The claim that holds the point, or null; every claim covers all heights. */
    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        for (Claim claim : claims) {
            if (claim.contains(location)) {
                return claim;
            }
        }
        return null;
    }
}
