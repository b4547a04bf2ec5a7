// Stand-in for the game: a player's game mode, sent to the player when it is set; block and item use do nothing.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
  protected final ServerPlayer player;
  private GameType gameModeForPlayer = GameType.SURVIVAL;

  public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

  /**
   * Returns true even when the mode is unchanged, where the game returns false and changes
   * nothing.
   */
  public boolean changeGameModeForPlayer(GameType mode) {
    setGameModeForPlayer(mode, gameModeForPlayer);
    return true;
  }

  protected void setGameModeForPlayer(GameType mode, GameType previous) {
    gameModeForPlayer = mode;
    player.connection.send("게임 모드: " + mode.getShortDisplayName().getString());
  }

  public boolean destroyBlock(BlockPos pos) { return true; }
  public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) { return InteractionResult.PASS; }
  public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
}
