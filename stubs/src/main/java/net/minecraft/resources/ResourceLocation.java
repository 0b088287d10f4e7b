// Stand-in for Minecraft's ResourceLocation (only what the mod and the stand-in server use).
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /** "namespace:path"; without a namespace the id is Minecraft's own. */
    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", id)
                : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
