// Stand-in for Minecraft's ResourceKey: keys are interned, so the same registry and location give the same instance.
package net.minecraft.resources;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
    private static final ConcurrentHashMap<List<ResourceLocation>, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();

    private final ResourceLocation location;

    private ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceLocation registry, ResourceLocation location) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(List.of(registry, location), ignored -> new ResourceKey<>(location));
    }

    public ResourceLocation location() {
        return location;
    }
}
