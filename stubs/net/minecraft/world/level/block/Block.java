// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final Holder.Reference<Block> holder;
    private final BlockState defaultState = new BlockState(this);

    /** id: "namespace:path", or a bare path in the minecraft namespace */
    public Block(String id) {
        holder = new Holder.Reference<>(new ResourceKey<>(new ResourceLocation(id)));
    }

    public Holder.Reference<Block> m_204297_() {
        return holder;
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }
}
