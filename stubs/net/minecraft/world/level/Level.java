// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** One dimension: its blocks (air where none was set), its entities, one biome and one light level. */
public class Level {
    private static final Block AIR = new Block("air");
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    public ResourceKey<Biome> biome = new ResourceKey<>(new ResourceLocation("plains"));
    public int light = 15;

    public Level(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /**
     * Ignores pos and gives the one biome field for every position, unlike Minecraft, where the
     * biome depends on the position.
     */
    public Holder<Biome> m_204166_(BlockPos pos) {
        return new Holder.Reference<>(biome);
    }

    /**
     * Ignores pos and gives the one light field everywhere, while Minecraft works light out per
     * position.
     */
    public int m_46803_(BlockPos pos) {
        return light;
    }

    public List<Entity> m_45933_(Entity except, AABB box) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && box.intersects(entity.m_20191_())) found.add(entity);
        }
        return found;
    }

    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(pos, AIR.m_49966_());
    }

    public void setBlock(BlockPos pos, Block block) {
        blocks.put(pos, block.m_49966_());
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }
}
