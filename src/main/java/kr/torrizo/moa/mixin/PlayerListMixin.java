/*
 * Ties logins to room peers and applies room settings on join. Before a login is accepted on a
 * protected server, the connecting address must map to a known peer whose UUID and name match the
 * login identity. After join setup finishes, every new player is passed to applyPlayer.
 */
package kr.torrizo.moa.mixin;

import java.net.SocketAddress;

import kr.torrizo.moa.MoaClient;
import kr.torrizo.moa.Rooms;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Identity check on login and room policy assignment on join. */
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {
	/**
	 * Shadowed so the login hook can ask whether this list's server is protected.
	 */
	@Shadow public abstract MinecraftServer getServer();

	@Inject(method = "canPlayerLogin", at = @At("HEAD"), cancellable = true)
	private void moaIdentity(SocketAddress address, NameAndId identity,
			CallbackInfoReturnable<Component> ci) {
		Rooms rooms = MoaClient.ROOMS;
		if (rooms == null || !rooms.protects(getServer())) return;
		// The peer is looked up by socket address, so the login is checked against whoever the
		// room recorded for that connection.
		Rooms.Peer peer = rooms.peer(address);
		// Any one of four cases rejects the login: the room is locked, no peer is found, the UUID
		// differs, or the name differs ignoring case. For example, a peer named Steve still
		// accepts the login name steve. Returning a message refuses the login with that text.
		if (rooms.locked || peer == null || !peer.uuid().equals(identity.id())
				|| !peer.name().equalsIgnoreCase(identity.name()))
			ci.setReturnValue(Component.literal("Moa 계정 인증과 일치하지 않는 연결입니다."));
	}

	/**
	 * Injected at RETURN so applyPlayer sees a fully placed player. Unlike the login check, this
	 * runs even when the server is not protected.
	 */
	@Inject(method = "placeNewPlayer", at = @At("RETURN"))
	private void moaNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie,
			CallbackInfo ci) {
		Rooms rooms = MoaClient.ROOMS;
		if (rooms != null) rooms.applyPlayer(player);
	}
}
