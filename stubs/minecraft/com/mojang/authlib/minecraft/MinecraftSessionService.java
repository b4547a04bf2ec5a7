// Stand-in for the game's session service (a sign-in service): it accepts every join without checking.
package com.mojang.authlib.minecraft;

import java.util.UUID;

public class MinecraftSessionService {
  public void joinServer(UUID profileId, String accessToken, String serverId) {}
}
