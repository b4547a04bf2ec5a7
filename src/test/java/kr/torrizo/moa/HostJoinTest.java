/*
 * Runs a full hosting session in this JVM with one guest process. The host opens its world, which
 * writes a backup zip and lists the room. The guest joins by invite code, and a loopback socket
 * brings the host player onto the integrated server. The guest first gets spectator mode and no
 * rights until the host approves it. The test then checks the emergency lock, code reissue and
 * leaving, which delists the room.
 */
package kr.torrizo.moa;

import static kr.torrizo.moa.Game.await;
import static kr.torrizo.moa.Game.click;
import static kr.torrizo.moa.Game.run;
import static kr.torrizo.moa.Game.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class HostJoinTest {
  static final String GUEST_UUID = "22222222222222222222222222222222";
  /**
   * Guest commands: open the server list, open Moa, pick the invite tab, then type into field 6.
   * The caller appends the code and a click on widget 7.
   */
  static final String JOIN_BY_CODE = "multiplayer\nclick 0\nclick 3\ntype 6 "; // the invite tab, its code field, then [7] 월드에 참가

  /**
   * Searches the public list by the host's world title and looks for the room id in the raw JSON
   * array.
   */
  static boolean listed(Rooms rooms, String id) {
    try {
      return rooms.api.call("GET", "/v1/rooms?q=" + URLEncoder.encode("Host의 월드", StandardCharsets.UTF_8) + "&offset=0", null)
          .getAsJsonArray("rooms").toString().contains(id);
    } catch (Exception e) { throw new RuntimeException(e); }
  }

  @Test void aGuestJoinsByCodeAndTheHostManagesTheRoom() throws Exception {
    Game.online();
    run("world " + Game.world("hosted"));
    click("Moa · 이 월드 함께 열기");
    click("참가 모드");
    click("현재 월드 열기");
    shows("월드 열림");
    var rooms = MoaClient.ROOMS;
    var id = rooms.hosted.get("id").getAsString();
    var code = rooms.hosted.get("code").getAsString();
    // Opening the world must have left at least one zip in moa-backups.
    try (var backups = Files.walk(Game.HOME.resolve("moa-backups"))) { assertTrue(backups.anyMatch(p -> p.toString().endsWith(".zip"))); }
    assertTrue(listed(rooms, id));
    var server = Game.MC.getSingleplayerServer();
    try (var guest = new Game.Guest("Guest", GUEST_UUID, "guest-token");
         var owner = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
      guest.run(JOIN_BY_CODE + code, "click 7");
      // Writes the host's uuid and name as a line to the server port, so the host player appears
      // on the integrated server.
      owner.getOutputStream().write((Rooms.uuid(Game.HOST_UUID) + " Host\n").getBytes(StandardCharsets.UTF_8));
      var players = server.getPlayerList();
      // Both players must exist before the policy checks can run.
      await(() -> players.getPlayer(Rooms.uuid(GUEST_UUID)) != null && players.getPlayer(Rooms.uuid(Game.HOST_UUID)) != null);
      var player = players.getPlayer(Rooms.uuid(GUEST_UUID));
      // An unapproved guest gets SPECTATOR even when CREATIVE is asked for.
      assertEquals(GameType.SPECTATOR, rooms.modeFor(player, GameType.CREATIVE));
      policies(rooms, players.getPlayer(Rooms.uuid(Game.HOST_UUID)), player, false);

      click("참가자 관리");
      shows("Guest · 승인 대기 · 관전");
      click("Guest");
      click("승인");
      // The guest process prints its new game mode once approval applies creative mode.
      guest.await("게임 모드: 크리에이티브");
      policies(rooms, players.getPlayer(Rooms.uuid(Game.HOST_UUID)), player, true);

      click("관리로");
      click("긴급 잠금 · 모두 내보내기");
      guest.await("연결 종료");
      guest.run(JOIN_BY_CODE + code, "click 7");
      // While the lock is on, a rejoin with the valid code is refused with the lock message.
      guest.await("방장이 월드를 잠갔습니다.");
      shows("긴급 잠금 해제");
      click("긴급 잠금 해제");
      await(() -> !rooms.locked);

      click("코드 새로 발급");
      // Waits until the relay has issued a code different from the old one.
      await(() -> !rooms.hosted.get("code").getAsString().equals(code));
      guest.run(JOIN_BY_CODE + code, "click 7");
      // The old code is no longer accepted.
      guest.await("초대 코드가 맞지 않습니다.");
    }
    run("leave");
    // Leaving clears the hosted room and the world, and the room drops out of the public list.
    await(() -> rooms.hosted == null && rooms.world == null && !listed(rooms, id));
  }

  /**
   * Empty Container types make the chest position and the minecart count as containers for
   * canBreak and canAttack.
   */
  static class Chest implements Container {}
  static class Minecart extends Entity implements Container {}

  /**
   * The rules behind the mixins. Columns: canEdit, canBreak on the ground, canBreak on a chest,
   * canAttack a pig, a horse, a nautilus and a minecart with a chest, canOpenContainer.
   */
  static void policies(Rooms rooms, ServerPlayer host, ServerPlayer guest, boolean approved) {
    var ground = new BlockPos(0, 64, 0);
    var chest = new BlockPos(1, 64, 0);
    guest.level().setBlockEntity(chest, new Chest());
    // The order of targets follows the table columns: a plain entity stands for the pig, then a
    // horse, a nautilus and a minecart with a chest.
    Entity[] targets = {new Entity() {}, new AbstractHorse() {}, new AbstractNautilus() {}, new Minecart()};
    // For example, "TTFF" allows edits but not containers, so an approved guest may edit, break
    // ground and attack the plain entity. It may not break the chest, attack the other three or
    // open containers, giving "TTFTFFFF".
    String[][] table = {
        // policy (approval, edits, containers, explosions) -> the approved guest's answers
        {"TFFF", "FFFFFFFF"}, {"TTFF", "TTFTFFFF"}, {"TTTF", "TTTTTTTT"}, {"TFTF", "FFFFFFFT"}};
    // The policy is restored in finally, so later steps of the caller see the room's real policy
    // even after a failed assertion.
    var saved = rooms.policy;
    try {
      for (var row : table) {
        var p = row[0].chars().map(c -> c == 'T' ? 1 : 0).toArray();
        rooms.policy = new Rooms.Policy(p[0] == 1, p[1] == 1, p[2] == 1, p[3] == 1);
        for (var who : new ServerPlayer[]{host, guest}) {
          var answers = new StringBuilder();
          for (boolean b : new boolean[]{rooms.canEdit(who), rooms.canBreak(who, ground), rooms.canBreak(who, chest),
              rooms.canAttack(who, targets[0]), rooms.canAttack(who, targets[1]), rooms.canAttack(who, targets[2]),
              rooms.canAttack(who, targets[3]), rooms.canOpenContainer(who)}) answers.append(b ? 'T' : 'F');
          // The host passes every check under every policy, and an unapproved guest fails every
          // check.
          var expected = who == host ? "TTTTTTTT" : approved ? row[1] : "FFFFFFFF";
          assertEquals(expected, answers.toString(), row[0] + " " + who.nameAndId().name());
          // modeFor keeps the requested mode for everyone but an unapproved guest.
          assertEquals(who == guest && !approved ? GameType.SPECTATOR : GameType.ADVENTURE, rooms.modeFor(who, GameType.ADVENTURE));
        }
      }
    } finally { rooms.policy = saved; }
  }
}
