// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    Optional<ResourceKey<T>> m_203543_();

    record Reference<T>(ResourceKey<T> key) implements Holder<T> {
        public ResourceKey<T> m_205785_() {
            return key;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }
    }
}
