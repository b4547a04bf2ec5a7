/*
 * Hooks the server player's menu-opening methods at their start and, when MoaClient.ROOMS is set
 * and its canOpenContainer check fails for this player, stops the menu from opening. Generic menus
 * return an empty window id without running the vanilla body, while horse and nautilus inventories
 * are cancelled outright. When ROOMS is null, every hook does nothing and vanilla behavior runs.
 */
package kr.torrizo.moa.mixin;

import java.util.OptionalInt;

import kr.torrizo.moa.MoaClient;
import kr.torrizo.moa.Rooms;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Blocks guest menus, containers and mount inventories when the room policy forbids them. */
@Mixin(ServerPlayer.class)
public abstract class GuestContainerMixin {
	@Inject(method = "openMenu", at = @At("HEAD"), cancellable = true)
	private void moaContainer(MenuProvider provider, CallbackInfoReturnable<OptionalInt> ci) {
		Rooms r = MoaClient.ROOMS;
		// The (Object) cast lets this mixin instance be treated as the ServerPlayer it is merged
		// into.
		if (r != null && !r.canOpenContainer((ServerPlayer) (Object) this)) {
			// A failed container check alone does not block a generic menu. It is blocked only if
			// the player also fails allowed(uuid), or if the provider is itself a Container. For
			// example, an allowed player can still open a provider that is not a Container, while
			// a chest block entity, which is a Container, stays shut.
			if (!r.allowed(((ServerPlayer) (Object) this).getUUID()) || provider instanceof Container)
				ci.setReturnValue(OptionalInt.empty());
		}
	}

	/**
	 * Mount inventories have no allowed() exception, so any failed container check cancels the
	 * open.
	 */
	@Inject(method = "openHorseInventory", at = @At("HEAD"), cancellable = true)
	private void moaHorse(AbstractHorse horse, Container inventory, CallbackInfo ci) {
		Rooms r = MoaClient.ROOMS;
		if (r != null && !r.canOpenContainer((ServerPlayer) (Object) this)) ci.cancel();
	}

	@Inject(method = "openNautilusInventory", at = @At("HEAD"), cancellable = true)
	private void moaNautilus(AbstractNautilus animal, Container inventory, CallbackInfo ci) {
		Rooms r = MoaClient.ROOMS;
		if (r != null && !r.canOpenContainer((ServerPlayer) (Object) this)) ci.cancel();
	}
}
