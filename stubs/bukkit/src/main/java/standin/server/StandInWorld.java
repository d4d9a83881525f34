// Stand-in server (not Minecraft): the world "world", all AIR until a block is set.
package standin.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

class StandInWorld implements World {
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "world";
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        String key = x + "," + y + "," + z;
        // Two blocks fetched for one spot are separate objects without equals here, unlike a
        // Bukkit server's blocks, which compare equal by world and position.
        return new Block() {
            @Override
            public Material getType() {
                return blocks.getOrDefault(key, Material.AIR);
            }

            @Override
            public Location getLocation() {
                return new Location(StandInWorld.this, x, y, z);
            }
        };
    }

    void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(x + "," + y + "," + z);
        else blocks.put(x + "," + y + "," + z, type);
    }
}
