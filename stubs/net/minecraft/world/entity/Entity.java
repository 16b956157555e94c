// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType<?> type;
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    public volatile double x, y, z;
    public Vec3 deltaMovement = new Vec3(0, 0, 0);
    public boolean onGround = true;
    /** fallDistance */
    public float f_19789_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public Entity setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Component m_7755_() {
        return Component.m_237113_(new ResourceLocation(type.toString()).m_135815_());
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public boolean m_20096_() {
        return onGround;
    }

    public UUID m_20148_() {
        return uuid;
    }

    /** 0.6 wide and 1.8 high for every entity */
    public AABB m_20191_() {
        // Minecraft sizes this box from each entity type's own dimensions, so most mobs differ
        // from it there.
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public Level m_20193_() {
        return level;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public CommandSourceStack m_20203_() {
        // Every entity gets level 0 here, players included; in Minecraft a player's source takes
        // that player's op level.
        return new CommandSourceStack(level.getServer(), m_7755_().getString(), 0);
    }
}
