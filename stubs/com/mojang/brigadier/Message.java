// Stand-in of Mojang's Brigadier (not served by any registry here): own code written from the mod's calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
