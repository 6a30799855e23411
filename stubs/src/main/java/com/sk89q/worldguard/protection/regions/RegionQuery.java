// Stand-in for WorldGuard's RegionQuery: finds the regions that hold a point.
package com.sk89q.worldguard.protection.regions;

import java.util.List;
import java.util.stream.Collectors;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

public class RegionQuery {

    private final List<ProtectedRegion> regions;

    RegionQuery(List<ProtectedRegion> regions) {
        this.regions = regions;
    }

    public ApplicableRegionSet getApplicableRegions(Location location) {
        return new ApplicableRegionSet(regions.stream().filter(region -> region.contains(location)).collect(Collectors.toSet()));
    }
}
