// Stand-in for the game: the signed-in account, as the launcher passes it.
package net.minecraft.client;

import java.util.UUID;

public class User {
  private final String name, accessToken;
  private final UUID profileId;

  public User(String name, UUID profileId, String accessToken) { this.name = name; this.profileId = profileId; this.accessToken = accessToken; }
  public String getName() { return name; }
  public UUID getProfileId() { return profileId; }
  public String getAccessToken() { return accessToken; }
}
