// Stand-in for the Fabric API: a mod's client entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
  void onInitializeClient();
}
