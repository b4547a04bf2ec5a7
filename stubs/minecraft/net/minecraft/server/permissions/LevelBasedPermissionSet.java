// Stand-in for the game: command permission levels.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet { ALL, GAMEMASTER }
