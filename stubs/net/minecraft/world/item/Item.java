// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.world.item;

public class Item {
    private final String id;

    public Item(String id) {
        this.id = id;
    }

    /** Its id path, e.g. diamond_sword */
    @Override
    public String toString() {
        return id;
    }
}
