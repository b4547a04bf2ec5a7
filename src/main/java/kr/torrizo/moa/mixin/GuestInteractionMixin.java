/*
 * Applies room policy inside ServerPlayerGameMode, the per-player object that handles game-mode
 * changes, block breaking and item use on the server. The game-mode and break hooks use the
 * shadowed player field to name the owner. The item hooks use the player passed in. Every hook
 * falls back to vanilla when MoaClient.ROOMS is null.
 */
package kr.torrizo.moa.mixin;

import kr.torrizo.moa.MoaClient;
import kr.torrizo.moa.Rooms;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Server-side guest policy for game mode, block/item use and break. */
@Mixin(ServerPlayerGameMode.class)
public abstract class GuestInteractionMixin {
	/**
	 * Shadow of the vanilla field holding the player this game-mode object belongs to.
	 */
	@Shadow @Final protected ServerPlayer player;

	/**
	 * Rewrites the first GameType argument before either method's body runs, so the mode actually
	 * applied is whatever modeFor returns for the requested one.
	 */
	@ModifyVariable(method = {"setGameModeForPlayer", "changeGameModeForPlayer"}, at = @At("HEAD"),
			argsOnly = true, ordinal = 0)
	private GameType moaApprovalMode(GameType requested) {
		Rooms r = MoaClient.ROOMS;
		return r == null ? requested : r.modeFor(this.player, requested);
	}

	@Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
	private void moaBreak(BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
		Rooms r = MoaClient.ROOMS;
		// Returning false at HEAD reports the break as failed, and the vanilla removal never runs.
		if (r != null && !r.canBreak(this.player, pos)) ci.setReturnValue(false);
	}

	@Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
	private void moaUse(ServerPlayer p, Level level, ItemStack stack, InteractionHand hand,
			CallbackInfoReturnable<InteractionResult> ci) {
		Rooms r = MoaClient.ROOMS;
		if (r != null && !r.canEdit(p)) ci.setReturnValue(InteractionResult.FAIL);
	}

	@Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
	private void moaUseOn(ServerPlayer p, Level level, ItemStack stack, InteractionHand hand,
			BlockHitResult hit, CallbackInfoReturnable<InteractionResult> ci) {
		Rooms r = MoaClient.ROOMS;
		// Because && binds tighter than ||, the use fails when canEdit fails, or when
		// canOpenContainer fails and the clicked block's entity is a Container. For example, a
		// player who can edit but not open containers may still use items on plain blocks, but not
		// on a chest.
		if (r != null && (!r.canEdit(p) || !r.canOpenContainer(p)
				&& level.getBlockEntity(hit.getBlockPos()) instanceof Container))
			ci.setReturnValue(InteractionResult.FAIL);
	}
}
