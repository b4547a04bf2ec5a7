/*
 * Drives MoaScreen through the host client's command channel. It covers capacity validation in the
 * create view, tab switching, and a refresh with no relay. Against the online relay it covers
 * search and paging, blocking and unblocking an owner, a short report being refused, and an
 * appeal. Rooms for the list tests are posted straight through the client's Api.
 */
package kr.torrizo.moa;

import static kr.torrizo.moa.Game.click;
import static kr.torrizo.moa.Game.run;
import static kr.torrizo.moa.Game.shows;
import static kr.torrizo.moa.Game.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MoaScreenTest {
  static void openBrowse() throws Exception {
    run("leave");
    run("multiplayer");
    click("Moa · 함께하기");
  }

  /** Opens the list and waits for its first load, whose rebuild would drop a search typed before it. */
  static void openList(String search) throws Exception {
    openBrowse();
    // The text "공개 월드 " appears only once the first load has rendered its count.
    shows("공개 월드 ");
    type("월드 검색", search);
    click("새로고침");
  }

  @Test void theCreateViewRefusesABadCapacityAndSendsNothing() throws Exception {
    Game.offline();
    run("world " + Game.world("capacity"));
    click("Moa · 이 월드 함께 열기");
    // "abc" is not a number and 101 is above the 2–100 range, so both must be refused.
    for (var capacity : new String[]{"abc", "101"}) {
      type("최대 인원", capacity);
      click("현재 월드 열기");
      var screen = shows("입력 확인");
      assertTrue(screen.contains("최대 인원은 2–100 사이의 숫자로 입력하세요."));
      // No widget is marked (비활성), so the view stays usable after the refusal.
      assertFalse(screen.contains("(비활성)"));
    }
    // No room was created, which shows that nothing was sent.
    assertNull(MoaClient.ROOMS.hosted);
    run("leave");
  }

  @Test void theTabsSwitchViews() throws Exception {
    Game.offline();
    openBrowse();
    click("초대 참가");
    assertTrue(run("show").contains("방장에게 받은 초대 코드를 입력하세요."));
    click("월드 찾기");
    var screen = run("show");
    assertTrue(screen.contains("새로고침") && !screen.contains("방장에게 받은 초대 코드를 입력하세요."));
  }

  @Test void aRefreshWithTheRelayUnreachableFails() throws Exception {
    Game.offline();
    openBrowse();
    click("새로고침");
    // With the relay closed, the refresh must show the failure text.
    shows("목록 조회 실패");
  }

  /**
   * Posts public rooms straight through the Api under the titles "prefix 0" to "prefix count-1",
   * bypassing the screen.
   */
  static String createRooms(String prefix, int count) throws Exception {
    var api = MoaClient.ROOMS.api;
    for (int i = 0; i < count; i++)
      api.call("POST", "/v1/rooms", Api.object("title", prefix + " " + i, "visibility", "public", "capacity", 4,
          "gameMode", "survival", "commands", false, "approval", true, "protocol", 3));
    return prefix;
  }

  @Test void theListSearchesAndPages() throws Exception {
    Game.online();
    createRooms("Paging", 12);
    openList("paging");
    var first = shows("공개 월드 12개");
    // With 12 rooms the first page reaches Paging 9 but not Paging 10.
    assertTrue(first.contains("Paging 9") && !first.contains("Paging 10"));
    click("다음");
    var second = shows("Paging 11");
    // The trailing space keeps "Paging 0 " from matching Paging 10 or Paging 11.
    assertFalse(second.contains("Paging 0 "));
    type("월드 검색", "paging 1");
    click("새로고침");
    // "paging 1" matches Paging 1, 10 and 11, hence 3.
    shows("공개 월드 3개");
  }

  @Test void blockingAnOwnerHidesTheirRoomsUntilUnblocked() throws Exception {
    Game.online();
    createRooms("Blocked", 1);
    openList("blocked");
    shows("공개 월드 1개");
    click("Blocked 0");
    click("차단");
    var screen = shows("방장을 차단했습니다.");
    assertFalse(screen.contains("Blocked 0"));
    click("차단 목록");
    // The blocked owner is listed as widget 6 under the host's uuid.
    shows("[6] " + Game.HOST_UUID);
    click(Game.HOST_UUID);
    click("차단 해제");
    shows("차단을 해제했습니다.");
    // After unblocking, the relay reports an empty block list.
    assertEquals(0, MoaClient.ROOMS.api.call("GET", "/v1/blocks", null).getAsJsonArray("blocks").size());
  }

  @Test void aShortReportIsRefusedAndAnAppealIsShown() throws Exception {
    Game.online();
    createRooms("Reported", 1);
    openList("reported");
    shows("공개 월드 1개");
    click("Reported 0");
    click("신고");
    // "abcd" has 4 characters, one short of the minimum of 5.
    type("신고 사유", "abcd");
    click("신고 보내기");
    shows("신고 사유를 5자 이상 적어 주세요.");
    click("계정 상태");
    shows("서비스 이용 가능");
    type("이의신청 사유", "제한이 잘못 적용된 것 같습니다.");
    click("이의신청 보내기");
    shows("이의신청 검토 중");
  }
}
