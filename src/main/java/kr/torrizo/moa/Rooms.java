/*
 * Lets the player host the current singleplayer world to relay guests, or join another player's
 * room as a guest. To host, create checks its inputs, backs up the world and publishes the
 * integrated server on a free loopback port with authentication forced on, then registers the room
 * with the API. A daemon thread polls the room every two seconds for heartbeats, approvals,
 * pending guests and periodic backups. Each pending guest gets a virtual thread that bridges a
 * relay tunnel to the local server port. The permission checks map players back to those peers and
 * approvals. closeHost tears everything down and bumps a generation counter so that any create
 * still in progress aborts.
 */
package kr.torrizo.moa;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

public final class Rooms implements AutoCloseable {
    /**
     * A guest connection as announced by the room API; tunnel holds the pending entry id that the
     * relay was opened for.
     */
    public record Peer(UUID uuid, String name, String room, String tunnel) {}
    /**
     * Guest rights chosen at create; DEFAULT requires approval and grants no edits or container
     * access.
     */
    public record Policy(boolean approval, boolean edits, boolean containers, boolean explosions) {
        public static final Policy DEFAULT = new Policy(true, false, false, false);
    }
    /**
     * color is an ARGB value shown with the title and detail.
     */
    public record HostNotice(String title, String detail, int color) {}

    public final Api api;
    /**
     * Room JSON from the API, or null while not hosting; its "id" builds every room endpoint, and
     * heartbeat and lock responses replace it.
     */
    public volatile JsonObject hosted;
    public volatile JsonArray members = new JsonArray();
    public volatile HostNotice hostNotice = new HostNotice("월드 닫힘",
            "설정을 고른 뒤 현재 싱글플레이 월드를 열어 주세요. 연결은 암호화 중계를 사용합니다.", 0xFF8B949E);
    public volatile IntegratedServer world;
    /**
     * secured stays true from the moment create forces authentication on until closeHost's
     * client-thread step restores the server; locked blocks allowed() and new tunnels, and
     * closeHost also sets it.
     */
    public volatile boolean secured, locked;
    public volatile GameType guestGameMode = GameType.SURVIVAL;
    public volatile boolean guestCommands;
    public volatile Policy policy = Policy.DEFAULT;
    public volatile Path lastBackup;
    /**
     * opening keeps create single-flight; backingUp makes a second concurrent backup fail
     * immediately instead of queueing.
     */
    private final AtomicBoolean opening = new AtomicBoolean(), backingUp = new AtomicBoolean();
    /**
     * Bumped by create and closeHost; create keeps its own value and aborts at each checkpoint
     * once the counter has moved, so closing mid-open cancels the open.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Completes when the latest closeHost has finished restoring the server; create waits on it
     * before reopening.
     */
    private volatile CompletableFuture<Void> closing = CompletableFuture.completedFuture(null);
    private volatile boolean previousAuth;
    /**
     * Keyed by the local address of the host's loopback socket, which is the remote address the
     * integrated server sees for that guest.
     */
    private final Map<SocketAddress, Peer> peers = new ConcurrentHashMap<>();
    private record Approval(String room, String tunnel) {}
    /**
     * A guest counts as approved only while its room and tunnel match a live entry in peers; see
     * allowed.
     */
    private final Map<UUID, Approval> approved = new ConcurrentHashMap<>();
    private final Set<Socket> hostSockets = ConcurrentHashMap.newKeySet();
    /**
     * Pending ids already handed to accept; each id is kept for 30 seconds after accept returns so
     * repeated polls start no duplicate threads.
     */
    private final Set<String> handling = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        var t = new Thread(r, "Moa room monitor"); t.setDaemon(true); return t; });
    private volatile long lastHeartbeat, lastSuccess, lastBackupTime;
    private volatile ServerSocket guestListener;
    private volatile Socket guestTunnel;

    /**
     * Fixed delay, so a slow API call pushes back the next poll instead of overlapping it.
     */
    public Rooms(Api api) { this.api = api; scheduler.scheduleWithFixedDelay(this::poll, 2, 2, TimeUnit.SECONDS); }

    // 제목이 바뀔 때만 사용자에게 알린다.
    private void hostNotice(String title, String detail, int color) {
        boolean changed = !hostNotice.title().equals(title);
        hostNotice = new HostNotice(title, detail, color);
        if (changed) MoaClient.notifyUser(title, detail);
    }

    public Peer peer(SocketAddress address) { return peers.get(address); }
    public boolean protects(MinecraftServer server) { return secured && world == server; }
    /**
     * Any player on the protected world except the singleplayer owner counts as a guest.
     */
    public boolean guest(ServerPlayer player) { return protects(player.level().getServer()) && !world.isSingleplayerOwner(player.nameAndId()); }
    /**
     * Needs an unlocked room, an approval for this room, and a live peer with the same uuid, room
     * and tunnel; once the tunnel closes, its peer entry is removed and allowed turns false.
     */
    public boolean allowed(UUID uuid) {
        var room = hosted;
        var permission = approved.get(uuid);
        return !locked && room != null && permission != null && permission.room().equals(room.get("id").getAsString()) &&
                peers.values().stream().anyMatch(p -> p.uuid().equals(uuid) && p.room().equals(permission.room()) && p.tunnel().equals(permission.tunnel()));
    }
    /**
     * && binds tighter than ||: the owner always may edit, and a guest needs both an approval and
     * policy.edits.
     */
    public boolean canEdit(ServerPlayer player) { return !guest(player) || allowed(player.getUUID()) && policy.edits(); }
    /**
     * Guests also need policy.containers to break any block whose block entity is a Container.
     */
    public boolean canBreak(ServerPlayer player, BlockPos pos) { return canEdit(player) && (!guest(player) || policy.containers() || !(player.level().getBlockEntity(pos) instanceof Container)); }
    public boolean canAttack(ServerPlayer player, Entity target) {
        return canEdit(player) && (!guest(player) || policy.containers() ||
                !(target instanceof Container || target instanceof AbstractHorse || target instanceof AbstractNautilus));
    }
    /**
     * Container access does not depend on policy.edits.
     */
    public boolean canOpenContainer(ServerPlayer player) { return !guest(player) || allowed(player.getUUID()) && policy.containers(); }
    public GameType modeFor(ServerPlayer player, GameType requested) { return guest(player) && !allowed(player.getUUID()) ? GameType.SPECTATOR : requested; }
    /**
     * Runs on the server thread; callers reach it through server.execute or server callbacks.
     */
    public void applyPlayer(ServerPlayer player) {
        if (!guest(player)) return;
        if (locked) { player.connection.disconnect(Component.literal("방장이 월드를 긴급 잠금했습니다.")); return; }
        player.setGameMode(allowed(player.getUUID()) ? guestGameMode : GameType.SPECTATOR);
        // Resends the permission level so the client reflects the guest's current standing.
        world.getPlayerList().sendPlayerPermissionLevel(player);
        if (!allowed(player.getUUID())) player.sendSystemMessage(Component.literal("Moa · 방장의 승인을 기다리는 동안 관전 상태입니다."));
    }

    /**
     * Adds dashes to the 32-character form, e.g. 0123456789abcdef0123456789abcdef becomes
     * 01234567-89ab-cdef-0123-456789abcdef; a dashed input has no 32-character word run, so it
     * passes through unchanged.
     */
    public static UUID uuid(String raw) {
        return UUID.fromString(raw.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
    }

    public Path backupFolder() { return Minecraft.getInstance().gameDirectory.toPath().resolve("moa-backups"); }

    /**
     * The save and copy run on the server thread; the check there rejects a world that closed or
     * was replaced while the task was queued.
     */
    private CompletableFuture<Path> backup(IntegratedServer server) {
        var result = new CompletableFuture<Path>();
        if (!backingUp.compareAndSet(false, true)) {
            result.completeExceptionally(new IOException("이미 월드 백업을 만드는 중입니다.")); return result; }
        server.execute(() -> {
            try {
                if (server.isStopped() || server != world) throw new IOException("백업할 월드가 닫혔습니다.");
                server.saveEverything(true, true, true);
                lastBackup = WorldBackups.create(server.getWorldPath(LevelResource.ROOT), backupFolder());
                lastBackupTime = System.currentTimeMillis();
                result.complete(lastBackup);
            } catch (Exception e) { result.completeExceptionally(e); }
            finally { backingUp.set(false); }
        });
        return result;
    }

    /**
     * Blocks the caller for up to ten minutes.
     */
    public void backupNow() throws Exception {
        var server = world;
        if (server == null) throw new IOException("월드를 먼저 열어 주세요.");
        backup(server).get(10, TimeUnit.MINUTES);
    }

    public void create(String title, boolean visible, int capacity, GameType mode,
            boolean commands, Policy settings) throws Exception {
        if (!opening.compareAndSet(false, true)) throw new IOException("이미 월드를 여는 중입니다.");
        long operation = generation.incrementAndGet();
        hostNotice("월드를 여는 중…", "계정과 서버 연결을 확인하고 있습니다.", 0xFFD29922);
        try {
            // Waits for any earlier close to finish restoring authentication before previousAuth
            // is captured again.
            closing.get(15, TimeUnit.SECONDS);
            if (title == null || title.isBlank() || capacity < 2 || capacity > 100 || mode == null || settings == null)
                throw new IOException("월드 이름과 인원 설정을 확인해 주세요.");
            var mc = Minecraft.getInstance();
            if (!mc.hasSingleplayerServer()) throw new IOException("싱글플레이 월드에서만 열 수 있습니다.");
            api.authenticate();
            var server = mc.getSingleplayerServer();
            if (server == null || server.isStopped()) throw new IOException("싱글플레이 월드에 들어간 뒤 열어 주세요.");
            if (server.isPublished()) throw new IOException("이미 LAN에 열린 월드입니다. 월드에 다시 들어간 뒤 Moa로 열어 주세요.");
            // Set before the backup because backup refuses a server that is not world.
            world = server;
            policy = settings;
            guestGameMode = mode;
            guestCommands = commands;
            locked = false;
            // Approvals from an earlier room must not carry over.
            approved.clear();
            hostNotice("월드 백업 중…", "함께 열기 전에 월드를 저장합니다. 큰 월드는 잠시 멈출 수 있습니다.", 0xFFD29922);
            backup(server).get(10, TimeUnit.MINUTES);
            // A close during the backup bumps generation, so this stops before the world is
            // published.
            if (generation.get() != operation) throw new IOException("월드 열기가 취소됐습니다.");
            var published = new CompletableFuture<Void>();
            // The client thread performs the publish; the generation and server checks are
            // repeated there because the world may have changed while the task was queued.
            mc.execute(() -> {
                try {
                    if (generation.get() != operation || server.isStopped() || mc.getSingleplayerServer() != server)
                        throw new IOException("월드 열기가 취소됐습니다.");
                    int port;
                    // Binds port 0 so the OS picks a free loopback port, then closes the probe and
                    // lets publishServer reuse that number.
                    try (var probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { port = probe.getLocalPort(); }
                    previousAuth = server.usesAuthentication();
                    secured = true; // 포트 공개가 실패한 순간에도 복구가 비보안 상태를 복원한다.
                    server.setUsesAuthentication(true);
                    if (!server.publishServer(MinecraftServer.MultiplayerScope.LAN, port))
                        throw new IOException("월드 연결을 열지 못했습니다.");
                    published.complete(null);
                } catch (Exception e) { published.completeExceptionally(e); }
            });
            // Any failure inside the task reaches the catch below through this future.
            published.get(10, TimeUnit.SECONDS);
            var room = api.call("POST", "/v1/rooms", Api.object(
                    "title", title, "visibility", visible ? "public" : "private", "capacity", capacity,
                    "gameMode", mode.getName(), "commands", commands, "approval", settings.approval(),
                    "protocol", 3));
            // If the open was cancelled while the room was being registered, the room is deleted
            // again on a best-effort basis.
            if (generation.get() != operation) {
                try { api.call("DELETE", "/v1/rooms/" + room.get("id").getAsString(), null); } catch (Exception ignored) {}
                throw new IOException("월드 열기가 취소됐습니다.");
            }
            hosted = room;
            lastSuccess = System.currentTimeMillis();
            // Zero makes the next poll send a heartbeat right away.
            lastHeartbeat = 0;
            hostNotice("월드 열림", settings.approval()
                    ? "참가자는 관전으로 들어옵니다. 참가자 목록에서 승인해 주세요."
                    : (visible ? "공개 목록에 등록됐습니다. 다른 플레이어가 참가할 수 있습니다."
                            : "초대 코드로 참가할 수 있습니다."), 0xFF3FB950);
        } catch (Exception e) { closeHost(false); hostNotice("월드 열기 실패", Errors.describe(e), 0xFFF85149); throw e; }
        finally { opening.set(false); }
    }

    /**
     * Runs on the scheduler thread; room is captured once, so later checks detect a close or
     * reopen that happens during the network calls.
     */
    private void poll() {
        var room = hosted;
        if (room == null) return;
        try {
            var root = "/v1/rooms/" + room.get("id").getAsString();
            long time = System.currentTimeMillis();
            if (time - lastHeartbeat >= 10_000) {
                var update = api.call("POST", root + "/heartbeat", Api.object());
                // Pushes the lock again if the server reports the room unlocked while it is locked
                // here.
                if (locked && !update.get("locked").getAsBoolean())
                    update = api.call("POST", root + "/lock", Api.object("locked", true));
                if (hosted == room) hosted = update;
                lastHeartbeat = time;
            }
            var response = api.call("GET", root + "/pending", null);
            // Compares ids, because heartbeat and lock replace the hosted object with new JSON.
            if (hosted == null || !hosted.get("id").equals(room.get("id"))) return;
            members = response.getAsJsonArray("members");
            lastSuccess = time;
            for (var item : members) {
                var member = item.getAsJsonObject();
                var id = uuid(member.get("uuid").getAsString());
                var permission = new Approval(room.get("id").getAsString(), member.get("id").getAsString());
                // put returns the previous approval, so a player is re-applied only when the
                // approval is new or names a different tunnel.
                if (member.get("approved").getAsBoolean() && !permission.equals(approved.put(id, permission))) {
                    var server = world;
                    if (server != null) server.execute(() -> {
                        var player = server.getPlayerList().getPlayer(id);
                        if (player != null) applyPlayer(player);
                    });
                }
            }
            if (hostNotice.title().equals("재연결 중…"))
                hostNotice(locked ? "긴급 잠금 중" : "월드 열림", "목록 서버와 다시 연결됐습니다.", locked ? 0xFFF85149 : 0xFF3FB950);
            // Pending guests are not accepted while locked; handling.add keeps each id on at most
            // one thread.
            if (!locked) for (var item : response.getAsJsonArray("pending")) {
                var pending = item.getAsJsonObject();
                var id = pending.get("id").getAsString();
                if (handling.add(id)) Thread.startVirtualThread(() -> accept(pending, room.get("id").getAsString()));
            }
            // Makes a backup at least every 15 minutes, skipping while one is running.
            if (time - lastBackupTime >= 15 * 60_000 && !backingUp.get()) {
                var server = world;
                if (server != null) backup(server).whenComplete((p, error) -> { if (error != null) MoaClient.notifyUser("자동 백업 실패", Errors.describe(error)); });
            }
        } catch (Exception e) {
            if (hosted == null || !hosted.get("id").equals(room.get("id"))) return;
            var reason = Errors.describe(e);
            // Failures are tolerated for 40 seconds after the last successful poll; after that the
            // host closes.
            if (System.currentTimeMillis() - lastSuccess > 40_000) {
                closeHost(false);
                hostNotice("연결 끊김 · 월드 닫힘", reason + " 함께하기를 다시 열어 주세요.", 0xFFF85149);
            } else if (!hostNotice.title().equals("재연결 중…")) {
                hostNotice("재연결 중…", reason + " 자동으로 다시 연결하고 있습니다.", 0xFFD29922);
            }
        }
    }

    /**
     * The world, lock and room are rechecked after each blocking step because closeHost may run
     * concurrently.
     */
    private void accept(JsonObject p, String roomId) {
        Socket tunnel = null, local = null;
        try {
            var server = world;
            if (server == null || !secured || locked) throw new IOException("월드가 닫혔습니다.");
            tunnel = Relay.connect(api, p.get("id").getAsString(), p.get("ticket").getAsString(), true,
                    p.get("fingerprint").getAsString());
            if (server != world || !secured || locked || hosted == null || !hosted.get("id").getAsString().equals(roomId))
                throw new IOException("월드가 닫혔습니다.");
            local = new Socket();
            // Connects to the port that create published, with a 3 second timeout.
            local.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), server.getPort()), 3000);
            local.setTcpNoDelay(true);
            if (server != world || !secured || locked || hosted == null || !hosted.get("id").getAsString().equals(roomId))
                throw new IOException("월드가 닫혔습니다.");
            var accepted = local;
            var establishedTunnel = tunnel;
            var address = local.getLocalSocketAddress();
            var peer = new Peer(uuid(p.get("uuid").getAsString()), p.get("name").getAsString(),
                    roomId, p.get("id").getAsString());
            var permission = new Approval(roomId, p.get("id").getAsString());
            // The peer and approval are recorded before bridging starts, so they exist before any
            // guest bytes reach the server.
            if (p.get("approved").getAsBoolean()) approved.put(peer.uuid(), permission);
            peers.put(address, peer);
            hostSockets.add(local);
            hostSockets.add(establishedTunnel);
            // The two-argument removes take out only these exact entries, so a newer peer or
            // approval for the same uuid survives.
            Relay.bridge(local, tunnel, () -> {
                peers.remove(address, peer);
                approved.remove(peer.uuid(), permission);
                hostSockets.remove(accepted);
                hostSockets.remove(establishedTunnel);
            });
        } catch (Exception e) { quietClose(local); quietClose(tunnel); }
        // Runs after both success and failure, so a pending id can be retried once 30 seconds have
        // passed.
        scheduler.schedule(() -> handling.remove(p.get("id").getAsString()), 30, TimeUnit.SECONDS);
    }

    /**
     * Only one role at a time: the player cannot host, or be in a singleplayer world, while
     * joining.
     */
    public void join(JsonObject selection, Screen parent) throws Exception {
        if (hosted != null) throw new IOException("내 월드를 먼저 닫아 주세요.");
        if (Minecraft.getInstance().hasSingleplayerServer()) throw new IOException("현재 월드를 나간 뒤 참가해 주세요.");
        closeGuest();
        var pair = api.call("POST", "/v1/join", selection);
        var tunnel = Relay.connect(api, pair.get("id").getAsString(), pair.get("ticket").getAsString(), false,
                pair.get("fingerprint").getAsString());
        ServerSocket listener;
        // One-connection loopback listener; if the game does not connect within 30 seconds, accept
        // times out and the tunnel is closed.
        try { listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")); listener.setSoTimeout(30_000); }
        catch (Exception e) { quietClose(tunnel); throw e; }
        guestTunnel = tunnel;
        guestListener = listener;
        Thread.startVirtualThread(() -> {
            // The listener closes after the single accept, so no other local connection can use
            // the tunnel.
            try { var local = listener.accept(); listener.close(); local.setTcpNoDelay(true);
                Relay.bridge(local, tunnel, () -> { if (guestTunnel == tunnel) guestTunnel = null; });
            } catch (Exception e) { quietClose(tunnel); quietClose(listener); }
        });
        var address = "127.0.0.1:" + listener.getLocalPort();
        var mc = Minecraft.getInstance();
        // The connect screen must start on the client thread.
        mc.execute(() -> ConnectScreen.startConnecting(parent, mc, ServerAddress.parseString(address),
                new ServerData("Moa · " + pair.get("owner").getAsString(), address, ServerData.Type.OTHER), false, null));
    }

    /**
     * Only tells the API; the local approval arrives through the next poll.
     */
    public void approve(String id) throws Exception {
        var room = hosted;
        if (room != null) api.call("POST", "/v1/rooms/" + room.get("id").getAsString()
                + "/approve", Api.object("uuid", id));
    }

    /**
     * Locking acts locally before the API call, so guests are removed even if the call fails;
     * unlocking takes effect locally only after the API confirms.
     */
    public void lock(boolean value) throws Exception {
        var room = hosted;
        if (room == null) return;
        if (value) {
            locked = true;
            for (var socket : hostSockets) quietClose(socket);
            approved.clear();
            var server = world;
            if (server != null) server.execute(() -> {
                for (var player : List.copyOf(server.getPlayerList().getPlayers()))
                    if (guest(player)) player.connection.disconnect(Component.literal("방장이 월드를 긴급 잠금했습니다."));
            });
            hostNotice("긴급 잠금 중", "참가자를 내보내고 신규 접속을 막았습니다. 월드는 계속 플레이할 수 있습니다.", 0xFFF85149);
        }
        var update = api.call("POST", "/v1/rooms/" + room.get("id").getAsString() + "/lock",
                Api.object("locked", value));
        // The response is applied only if the same room is still hosted.
        if (hosted != null && hosted.get("id").equals(room.get("id"))) {
            hosted = update;
            locked = value;
            if (!value) hostNotice("월드 열림", "긴급 잠금을 해제했습니다.", 0xFF3FB950);
        }
    }

    public void kick(String id, boolean block) throws Exception {
        var room = hosted;
        if (room != null) api.call("POST", "/v1/rooms/"
                + room.get("id").getAsString() + "/kick", Api.object("uuid", id, "block", block));
    }

    public void rotate() throws Exception {
        var room = hosted;
        if (room != null) {
            var r = api.call("POST", "/v1/rooms/" + room.get("id").getAsString() + "/rotate", Api.object());
            // Updates the code in place on the current room object; a later heartbeat or lock
            // response replaces that object.
            room.addProperty("code", r.get("code").getAsString());
        }
    }

    /**
     * Called each client tick; closes hosting once the world stops or the player leaves it.
     */
    public void tick(Minecraft mc) { if (world != null && (world.isStopped() || mc.getSingleplayerServer() != world)) closeHost(); }
    public void closeHost() { closeHost(true); }

    /**
     * synchronized so that overlapping closes run one after another.
     */
    private synchronized void closeHost(boolean announce) {
        // Returns only while an earlier close is still finishing; when nothing is hosted but world
        // or secured may be set, as after a failed create, it still goes on.
        if (hosted == null && !closing.isDone()) return;
        generation.incrementAndGet();
        var room = hosted;
        hosted = null;
        members = new JsonArray();
        handling.clear();
        locked = true; // 새 tunnel이 열리거나 활성화되는 것을 막는다.
        for (var socket : hostSockets) quietClose(socket);
        hostSockets.clear();
        peers.clear();
        approved.clear();
        var server = world;
        boolean wasSecured = secured;
        var closed = new CompletableFuture<Void>();
        closing = closed;
        // The client thread unpublishes the server and restores authentication, then completes
        // closed.
        Runnable finish = () -> Minecraft.getInstance().execute(() -> {
            try {
                // 공개를 거두고 원래 auth 모드를 복구한다.
                if (server != null && !server.isStopped() && wasSecured) {
                    server.unpublishServer();
                    server.setUsesAuthentication(previousAuth);
                }
                // 이 대기 중 사용자가 다시 열었다면 newer operation의 상태를 보존한다.
                if (world == server) { secured = false; world = null; }
            } finally { closed.complete(null); }
        });
        // Guests are disconnected on the server thread first, and only then is finish scheduled.
        if (server != null && !server.isStopped() && wasSecured) server.execute(() -> {
            for (var player : List.copyOf(server.getPlayerList().getPlayers()))
                if (guest(player)) player.connection.disconnect(Component.literal("방장이 함께하기를 종료했습니다."));
            finish.run();
        });
        else finish.run();
        if (announce && (room != null || server != null))
            hostNotice("월드 닫힘", "함께하기를 종료했습니다. 싱글플레이는 계속할 수 있습니다.", 0xFF8B949E);
        // The room is deleted on a virtual thread so closing does not wait on the network.
        if (room != null) Thread.startVirtualThread(() -> {
            try { api.call("DELETE", "/v1/rooms/" + room.get("id").getAsString(), null); }
            catch (Exception ignored) {}
        });
    }

    private void closeGuest() { quietClose(guestListener); quietClose(guestTunnel); guestListener = null; guestTunnel = null; }
    /**
     * Accepts null and ignores close errors.
     */
    static void quietClose(AutoCloseable c) { try { if (c != null) c.close(); } catch (Exception ignored) {} }
    /**
     * Stops the poll thread after both roles are closed.
     */
    @Override public void close() { closeHost(); closeGuest(); scheduler.shutdownNow(); }
}
