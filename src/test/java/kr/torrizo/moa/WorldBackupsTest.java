/*
 * Checks WorldBackups.create. It zips a world folder into a backup folder, leaves out
 * session.lock, and keeps only the seven newest zips. It refuses a folder without level.dat and a
 * backup folder placed inside the world, each with its own message.
 */
package kr.torrizo.moa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldBackupsTest {
  @TempDir Path temp;

  /**
   * Builds a minimal world: level.dat, one region file and a session.lock that the backup must
   * skip.
   */
  static Path world(Path dir) throws IOException {
    Files.createDirectories(dir.resolve("region"));
    Files.writeString(dir.resolve("level.dat"), "level");
    Files.writeString(dir.resolve("region/r.0.0.mca"), "chunks");
    Files.writeString(dir.resolve("session.lock"), "lock");
    return dir;
  }

  @Test void zipsTheWorldAndKeepsTheSevenNewest() throws Exception {
    var world = world(temp.resolve("My World"));
    var zip = WorldBackups.create(world, temp.resolve("backups"));
    try (var file = new ZipFile(zip.toFile())) {
      var names = new ArrayList<String>();
      file.stream().forEach(e -> names.add(e.getName()));
      names.sort(null);
      // Entry names are sorted first, since the zip order is not what is being checked.
      // session.lock is absent.
      assertEquals(java.util.List.of("level.dat", "region/r.0.0.mca"), names);
    }
    // Eight more calls make nine backups in all, of which only the seven newest remain.
    for (int i = 0; i < 8; i++) WorldBackups.create(world, temp.resolve("backups"));
    try (var files = Files.list(zip.getParent())) { assertEquals(7, files.count()); }
  }

  @Test void refusesAFolderWithoutLevelDatAndABackupFolderInsideTheWorld() throws Exception {
    // The folder exists but has no level.dat.
    Files.createDirectories(temp.resolve("empty"));
    assertEquals("월드 백업을 만들 수 없습니다. 월드 파일을 확인해 주세요.",
        assertThrows(IOException.class, () -> WorldBackups.create(temp.resolve("empty"), temp.resolve("b"))).getMessage());
    var world = world(temp.resolve("w"));
    assertEquals("백업 폴더는 월드 밖에 있어야 합니다.",
        assertThrows(IOException.class, () -> WorldBackups.create(world, world.resolve("backups"))).getMessage());
  }
}
