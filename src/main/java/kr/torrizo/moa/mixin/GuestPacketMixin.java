/*
 * Cancels selected incoming play packets at their handler's start whenever canEdit fails for the
 * connection's player. As a result, entity interaction, creative inventory slot writes and sign
 * text edits from that player are dropped.
 */
package kr.torrizo.moa.mixin;

import kr.torrizo.moa.MoaClient;
import kr.torrizo.moa.Rooms;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Server-side interact, creative slot and sign packet filters for players who cannot edit. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class GuestPacketMixin {
	@Shadow public ServerPlayer player;

	/**
	 * The lambda inside handleSignUpdate is hooked too, so the sign change is stopped in both the
	 * handler and its inner callback.
	 */
	@Inject(method = {"handleInteract", "handleSetCreativeModeSlot", "handleSignUpdate",
			"lambda$handleSignUpdate$0"}, at = @At("HEAD"), cancellable = true)
	private void moaReadonlyPackets(CallbackInfo ci) {
		Rooms r = MoaClient.ROOMS;
		if (r != null && !r.canEdit(this.player)) ci.cancel();
	}
}
