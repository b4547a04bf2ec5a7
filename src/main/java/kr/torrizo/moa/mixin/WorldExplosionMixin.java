/*
 * Stops explosions in any server level whose server is protected, when policy.explosions() is
 * false, by cancelling explode before vanilla runs.
 */
package kr.torrizo.moa.mixin;

import kr.torrizo.moa.MoaClient;
import kr.torrizo.moa.Rooms;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels explosions in protected worlds when the room policy forbids them. */
@Mixin(ServerLevel.class)
public abstract class WorldExplosionMixin {
	@Inject(method = "explode", at = @At("HEAD"), cancellable = true)
	private void moaExplosion(CallbackInfo ci) {
		Rooms r = MoaClient.ROOMS;
		// Levels on unprotected servers, or any level when ROOMS is null, explode normally.
		if (r != null && r.protects(((ServerLevel) (Object) this).getServer()) && !r.policy.explosions())
			ci.cancel();
	}
}
