// Stand-in for the game: the login state handed to placeNewPlayer.
package net.minecraft.server.network;

public record CommonListenerCookie() {}
