// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.world.entity;

public class EntityType<T> {
    private final String id;

    public EntityType(String id) {
        this.id = id;
    }

    /** Its id, e.g. minecraft:zombie */
    @Override
    public String toString() {
        return id;
    }
}
