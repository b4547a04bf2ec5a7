/*
 * Zips a world folder into a per-world backup folder and keeps the seven newest archives. It
 * refuses a linked world root, a world without `level.dat`, a backup folder inside the world, and
 * any link or special file inside the world. Each archive is written to a temporary file in the
 * target folder, then renamed atomically to a time-stamped name. Pruning only touches names in
 * that pattern.
 */
package kr.torrizo.moa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class WorldBackups {
  private WorldBackups() {}

  public static Path create(Path world, Path backups) throws Exception {
    var root = world.toAbsolutePath().normalize();
    if (Files.isSymbolicLink(root) || !Files.isRegularFile(root.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS))
      throw new IOException("월드 백업을 만들 수 없습니다. 월드 파일을 확인해 주세요.");
    // The first 12 hex characters of the hash of the normalised absolute path keep two worlds with
    // the same folder name in separate folders.
    var key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(root.toString().getBytes(StandardCharsets.UTF_8))).substring(0, 12);
    var dir = backups.toAbsolutePath().normalize().resolve(root.getFileName() + "-" + key);
    // The check is done twice: lexically before creating, then on real paths after creating,
    // because `toRealPath` needs the folder to exist and can expose links resolving into the
    // world.
    if (dir.startsWith(root)) throw new IOException("백업 폴더는 월드 밖에 있어야 합니다.");
    Files.createDirectories(dir);
    if (dir.toRealPath().startsWith(root.toRealPath())) throw new IOException("백업 폴더는 월드 밖에 있어야 합니다.");
    var stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").format(LocalDateTime.now());
    // The millisecond stamp puts names in time order when sorted as text; the 8 random characters
    // separate backups made within the same millisecond.
    var destination = dir.resolve(stamp + "-" + UUID.randomUUID().toString().substring(0, 8) + ".zip");
    // The temporary file sits in the target folder, so the `ATOMIC_MOVE` stays on one file system.
    var temporary = Files.createTempFile(dir, "pending-", ".tmp");
    try {
      try (var zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
        zip.setLevel(1);
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
          public FileVisitResult preVisitDirectory(Path p, BasicFileAttributes attributes) throws IOException {
            // Throwing aborts the whole walk; the partial archive is then removed in `finally`.
            if (Files.isSymbolicLink(p)) throw new IOException("링크가 있는 월드는 자동 백업할 수 없습니다.");
            return FileVisitResult.CONTINUE;
          }
          public FileVisitResult visitFile(Path p, BasicFileAttributes attributes) throws IOException {
            if (attributes.isSymbolicLink() || !attributes.isRegularFile()) throw new IOException("특수 파일이 있는 월드는 자동 백업할 수 없습니다.");
            // Minecraft's `session.lock` file is left out of the archive.
            if (p.getFileName().toString().equals("session.lock")) return FileVisitResult.CONTINUE;
            // Entry names are relative to the world, and separators are forced to `/` as zip paths
            // require.
            var entry = new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/'));
            entry.setTime(attributes.lastModifiedTime().toMillis());
            zip.putNextEntry(entry);
            Files.copy(p, zip);
            zip.closeEntry();
            return FileVisitResult.CONTINUE;
          }
        });
      }
      Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
      // Keep only the seven newest snapshots
      try (var entries = Files.list(dir)) {
        // Only names matching the pattern from `destination` count, so temporary or foreign files
        // are never pruned. Sorted newest first, indexes 7 and above go: with 9 snapshots, the 2
        // oldest are deleted.
        var snapshots = entries.filter(p -> p.getFileName().toString().matches("\\d{8}-\\d{6}-\\d{3}-[0-9a-f]{8}\\.zip"))
            .sorted(Comparator.reverseOrder()).toList();
        for (int i = 7; i < snapshots.size(); i++) Files.deleteIfExists(snapshots.get(i));
      }
      return destination;
    } finally {
      // After a successful move the temporary file is already gone, so this only removes leftovers
      // from a failed run.
      Files.deleteIfExists(temporary);
    }
  }
}
