// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.withSize(36, ItemStack.EMPTY);
    /** 0 feet .. 3 head */
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.withSize(1, ItemStack.EMPTY);
    public int selected;

    public ItemStack m_36052_(int slot) {
        return armor.get(slot);
    }

    public ItemStack m_36056_() {
        return f_35974_.get(selected);
    }

    public boolean m_216874_(Predicate<ItemStack> predicate) {
        for (List<ItemStack> compartment : List.of(f_35974_, armor, f_35976_)) {
            for (ItemStack stack : compartment) {
                if (predicate.test(stack)) return true;
            }
        }
        return false;
    }

    /** Puts the stack into the first empty slot of the items. */
    public void add(ItemStack stack) {
        int slot = f_35974_.indexOf(ItemStack.EMPTY);
        if (slot >= 0) f_35974_.set(slot, stack);
    }
}
