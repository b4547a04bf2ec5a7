/*
 * Guards the Player entry points for hitting and using entities. Each hook acts only when the
 * instance is a ServerPlayer, so client-side players pass through. Attacks are cancelled when
 * canAttack fails for that target, and entity interaction returns FAIL when canEdit fails.
 */
package kr.torrizo.moa.mixin;

import kr.torrizo.moa.MoaClient;
import kr.torrizo.moa.Rooms;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Blocks guest entity attacks and interaction when the room policy forbids them. */
@Mixin(Player.class)
public abstract class GuestEntityMixin {
	@Inject(method = "attack", at = @At("HEAD"), cancellable = true)
	private void moaAttack(Entity target, CallbackInfo ci) {
		Rooms r = MoaClient.ROOMS;
		// The type test runs before ROOMS is consulted. canAttack is the only check here that also
		// receives the target entity.
		if (((Object) this) instanceof ServerPlayer p && r != null && !r.canAttack(p, target)) ci.cancel();
	}

	@Inject(method = "interactOn", at = @At("HEAD"), cancellable = true)
	private void moaEntity(Entity target, InteractionHand hand, Vec3 pos,
			CallbackInfoReturnable<InteractionResult> ci) {
		Rooms r = MoaClient.ROOMS;
		// FAIL is returned at HEAD, so none of the vanilla interaction logic runs for that call.
		if (((Object) this) instanceof ServerPlayer p && r != null && !r.canEdit(p))
			ci.setReturnValue(InteractionResult.FAIL);
	}
}
