// Stand-in for Minecraft's Player: an identity from its game profile.
package net.minecraft.world.entity.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

public abstract class Player {
    private final GameProfile gameProfile;

    protected Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public UUID getUUID() {
        return gameProfile.getId();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
