/*
 * Checks the two entry points the mod adds to vanilla screens: a Moa button on the server list
 * that opens MoaScreen, and a host button on the pause screen that appears only while a world is
 * running.
 */
package kr.torrizo.moa;

import static kr.torrizo.moa.Game.MC;
import static kr.torrizo.moa.Game.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MoaClientTest {
  @Test void theServerListGainsAButtonThatOpensMoaScreen() throws Exception {
    run("leave");
    run("multiplayer");
    Game.click("Moa · 함께하기");
    assertInstanceOf(MoaScreen.class, MC.gui.screen());
  }

  @Test void thePauseScreenGainsTheHostButtonOnlyWhileAWorldRuns() throws Exception {
    run("leave");
    run("pause");
    // With no world loaded, the pause screen must lack the host button.
    assertFalse(run("show").contains("Moa · 이 월드 함께 열기"));
    run("world " + Game.world("pause"));
    assertTrue(run("show").contains("Moa · 이 월드 함께 열기"));
    run("leave");
  }
}
