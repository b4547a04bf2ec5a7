/*
 * Changes how the integrated server opens to LAN and how it treats joining players whenever
 * MoaClient.ROOMS protects this server. When protected, publishing binds the listener to loopback
 * and skips the LAN pinger. The player cap comes from the hosted room data. Every joiner other
 * than the singleplayer owner gets a permission set chosen by room policy. If the server is
 * unprotected or ROOMS is null, each hook leaves vanilla behavior alone.
 */
package kr.torrizo.moa.mixin;

import java.net.InetAddress;

import kr.torrizo.moa.MoaClient;
import kr.torrizo.moa.Rooms;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.server.LanServerPinger;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies guest LAN policy at the integrated-server boundary. */
@Mixin(IntegratedServer.class)
public abstract class IntegratedServerMixin {
	/**
	 * Swaps the address passed to startTcpServerListener, so a protected server listens only on
	 * the loopback interface instead of the requested address.
	 */
	@ModifyArg(method = "publishServer(Lnet/minecraft/server/MinecraftServer$MultiplayerScope;I)Z",
			at = @At(value = "INVOKE",
			target = "Lnet/minecraft/server/network/ServerConnectionListener;startTcpServerListener(Ljava/net/InetAddress;I)V"),
			index = 0)
	private InetAddress moaLoopback(InetAddress address) {
		return MoaClient.ROOMS != null && MoaClient.ROOMS.protects((IntegratedServer) (Object) this)
				? InetAddress.getLoopbackAddress() : address;
	}

	/**
	 * Replaces the pinger's start call. The pinger runs only for unprotected servers, so a
	 * protected world is not announced on the local network.
	 */
	@Redirect(method = "publishServer(Lnet/minecraft/server/MinecraftServer$MultiplayerScope;I)Z",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/server/LanServerPinger;start()V"))
	private void moaNoBroadcast(LanServerPinger pinger) {
		if (MoaClient.ROOMS == null || !MoaClient.ROOMS.protects((IntegratedServer) (Object) this)) pinger.start();
	}

	@Inject(method = "getMaxPlayers", at = @At("HEAD"), cancellable = true)
	private void moaCapacity(CallbackInfoReturnable<Integer> ci) {
		Rooms rooms = MoaClient.ROOMS;
		// Needs hosted data as well as protection. The capacity entry is read as an int, so a
		// hosted capacity of 4 makes getMaxPlayers return 4.
		if (rooms != null && rooms.protects((IntegratedServer) (Object) this) && rooms.hosted != null)
			ci.setReturnValue(rooms.hosted.get("capacity").getAsInt());
	}

	@Inject(method = "getProfilePermissions", at = @At("HEAD"), cancellable = true)
	private void moaGuestCommands(NameAndId identity, CallbackInfoReturnable<LevelBasedPermissionSet> ci) {
		IntegratedServer server = (IntegratedServer) (Object) this;
		Rooms rooms = MoaClient.ROOMS;
		// The singleplayer owner always keeps vanilla permissions.
		if (rooms == null || !rooms.protects(server) || server.isSingleplayerOwner(identity)) return;
		// A guest gets GAMEMASTER only when allowed for that id and guestCommands is set.
		// Otherwise the guest gets the ALL set.
		ci.setReturnValue(rooms.allowed(identity.id()) && rooms.guestCommands
				? LevelBasedPermissionSet.GAMEMASTER : LevelBasedPermissionSet.ALL);
	}
}
