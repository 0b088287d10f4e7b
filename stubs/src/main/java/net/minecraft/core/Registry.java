// Stand-in for Minecraft's Registry: the id of each registered value.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        ids.put(value, id);
        return value;
    }

    /** Null for a value that was never registered. */
    public synchronized ResourceLocation getKey(T value) {
        return ids.get(value);
    }
}
