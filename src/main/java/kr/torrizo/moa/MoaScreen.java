/*
 * Provides one in-game screen through which a player browses and joins shared worlds, or opens and
 * manages their own singleplayer world for others. Which controls appear depends on the `view`
 * string, and `init` rebuilds the widgets for that view each time `rebuildWidgets` runs. Network
 * and room operations run on virtual threads through `run` and `refresh`, and their results are
 * posted back to the client thread with `minecraft.execute` before any screen state changes.
 * `tick` drives the five-second auto-refresh of the public list, and in a host session it watches
 * `rooms` for new notices, member changes or a closed room. Whether a singleplayer server exists
 * when the screen is built decides which of the two sets of views is allowed.
 */
package kr.torrizo.moa;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.GameType;

public final class MoaScreen extends Screen {
    private final Screen parent;
    /**
     * Fixed at construction: true when an integrated server is running. It selects the host views
     * (create, host, members, protection) or the guest views (browse, invite) for the rest of the
     * screen's life.
     */
    private final boolean hostContext;
    /**
     * May be null when client setup failed. In that case `button` creates every button inactive
     * and `init` stops after the header buttons.
     */
    private final Rooms rooms = MoaClient.ROOMS;
    /**
     * Holds one of browse, invite, create, host, members, protection, blocks, account or report.
     * Any other value reaches the empty `default` branch and shows only the header and tab row.
     */
    private String view = "browse";
    private String message = "새로고침으로 공개 월드를 불러오거나 초대 코드로 참가하세요.";
    private String search = "";
    private String noticeTitle = "참가할 월드 찾기";
    private int noticeColor = 0xFF58A6FF;
    /**
     * Kept by reference so that `tick` can tell when `rooms` has published a different notice
     * object.
     */
    private Rooms.HostNotice lastHostNotice;
    /**
     * Holds only the current server page of rooms, not the whole list.
     */
    private JsonArray list = new JsonArray();
    private JsonArray blocks = new JsonArray();
    /**
     * Points at an element of `list`. After each refresh it is looked up again by id, or cleared.
     */
    private JsonObject selected;
    private JsonObject account;
    /**
     * Target account and room for the report view, filled in by the browse or members "report"
     * button.
     */
    private String reportUuid = "";
    private String reportRoom = "";
    /**
     * These four flags mirror `Rooms.Policy` and are written back as a new policy by
     * `updateProtection`.
     */
    private boolean approval = true;
    private boolean edits;
    private boolean containers;
    private boolean explosions;
    private String selectedMember = "";
    private String selectedBlock = "";
    /**
     * String snapshot of `rooms.members`, compared in `tick` so the member buttons are rebuilt
     * only when the list really changes.
     */
    private String lastMembers = "";
    private int memberPage;
    /**
     * True while a `run` task is in flight. It blocks another `run` or a refresh and makes newly
     * built buttons inactive.
     */
    private boolean busy;
    private boolean visible = true;
    private boolean commands;
    private boolean refreshing;
    private boolean hasLoaded;
    /**
     * Wall-clock time in milliseconds before which `tick` will not start an automatic refresh.
     */
    private long nextRefresh;
    private GameType gameMode = GameType.SURVIVAL;
    /**
     * Drafts live outside the edit boxes because every rebuild creates new boxes, and the
     * responders keep these fields in sync.
     */
    private String draftTitle = "";
    private String draftCapacity = "8";

    /**
     * Page index shared by the browse and blocks views. Opening the blocks tab resets it to zero.
     */
    private int page;
    private int total;
    /**
     * Layout values computed in `init`. `input` and the view builders read them, so they must be
     * set before any widget is created.
     */
    private int x;
    private int w;
    private int rows;
    private EditBox field;
    private EditBox capacityField;

    /**
     * Settings are read from the current policy only when a room is already hosted. A new room
     * therefore starts with approval on and the other three protections off.
     */
    public MoaScreen(Screen parent) {
        super(Component.literal("Moa"));
        this.parent = parent;
        Minecraft minecraft = Minecraft.getInstance();
        hostContext = minecraft.hasSingleplayerServer();
        draftTitle = minecraft.getUser().getName() + "의 월드";
        if (hostContext) {
            if (rooms != null && rooms.hosted != null) {
                approval = rooms.policy.approval();
                edits = rooms.policy.edits();
                containers = rooms.policy.containers();
                explosions = rooms.policy.explosions();
            }
            view = rooms != null && rooms.hosted != null ? "host" : "create";
            gameMode = minecraft.getSingleplayerServer().getDefaultGameType();
            // `showHostNotice` dereferences `rooms.hostNotice`, so it is skipped when client setup
            // failed.
            if (rooms != null) showHostNotice();
        }
    }

    /**
     * Keeps the notice object itself so that `tick` can detect a replacement by identity.
     */
    private void showHostNotice() {
        lastHostNotice = rooms.hostNotice;
        noticeTitle = lastHostNotice.title();
        message = lastHostNotice.detail();
        noticeColor = lastHostNotice.color();
    }

    private void notice(String title, String detail, int color) {
        noticeTitle = title;
        message = detail;
        noticeColor = color;
    }

    private void invalid(String detail) {
        notice("입력 확인", detail, 0xFFF85149);
    }

    /**
     * `active` is fixed when the button is built. This is why `run` and its completion call
     * `rebuildWidgets`: it is the only way buttons pick up a change in `busy`.
     */
    private MoaButton button(int bx, int by, int bw, String label, boolean primary, Runnable action) {
        MoaButton b = new MoaButton(bx, by, bw, label, primary, v -> action.run());
        b.active = !busy && rooms != null;
        return addRenderableWidget(b);
    }

    /**
     * Uses the shared `x` and `w`, so these boxes are always full width. The hint text also serves
     * as the box's label.
     */
    private EditBox input(int y, String hint, int max, String value) {
        EditBox e = new EditBox(font, x, y, w, 22, Component.literal(hint));
        e.setMaxLength(max);
        e.setValue(value);
        e.setHint(Component.literal(hint));
        addRenderableWidget(e);
        return e;
    }

    @Override
    protected void init() {
        // Example: on a 400×300 screen, w = min(500, 368) = 368, x = 16, and rows = (300 − 186) /
        // 27 = 4 list rows.
        w = Math.min(500, width - 32);
        x = (width - w) / 2;
        rows = Math.max(1, (height - 186) / 27);
        // Added directly rather than through `button`, so the back button stays usable while busy
        // or when `rooms` is null.
        addRenderableWidget(new MoaButton(x + w - 70, 6, 70, "돌아가기", false, v -> onClose()));
        if (!hostContext) {
            addRenderableWidget(new MoaButton(x + w - 226, 6, 108, "IP 보호 중계", false, v ->
                    notice("현재 접속 방식: IP 보호 중계", "상대방에게 공인 IP를 전달하지 않습니다. 현재 버전은 중계 연결을 사용하며 직접 연결 전환은 지원하지 않습니다.", 0xFF58A6FF)));
        }
        // After a setup failure only the header buttons exist, and the notice shows the stored
        // error.
        if (rooms == null) {
            notice("초기화 실패", MoaClient.error, 0xFFF85149);
            return;
        }

        // Keeps the view consistent with the context. A host never lands on guest views, and a
        // guest never lands on host-only views.
        if (hostContext && (view.equals("browse") || view.equals("invite"))) {
            view = rooms.hosted == null ? "create" : "host";
        }
        if (!hostContext && (view.equals("create") || view.equals("host") || view.equals("members") || view.equals("protection"))) {
            view = "browse";
        }

        // Example: with w = 368, each tab is (368 − 18) / 4 = 87 pixels, and four tabs plus three
        // 6-pixel gaps fill exactly 368.
        int tab = (w - 18) / 4;
        // The fifth argument highlights the tab that owns the current view. The first tab also
        // covers the host's members view and the guest's browse view.
        button(x, 90, tab, hostContext ? "내 월드" : "월드 찾기", view.equals("create") || view.equals("host") || view.equals("members") || view.equals("browse"), () -> {
            view = hostContext ? (rooms.hosted == null ? "create" : "host") : "browse";
            if (hostContext) showHostNotice();
            rebuildWidgets();
        });
        button(x + tab + 6, 90, tab, hostContext ? "보호 설정" : "초대 참가", view.equals("protection") || view.equals("invite"), () -> {
            view = hostContext ? "protection" : "invite";
            rebuildWidgets();
        });
        // The list is fetched on the worker thread and `view` switches only if the fetch succeeds.
        // On failure the screen stays where it was.
        button(x + 2 * (tab + 6), 90, tab, "차단 목록", view.equals("blocks"), () -> run("차단 목록 불러오기", () -> {
            page = 0;
            loadBlocks();
            view = "blocks";
            return "차단한 계정 목록입니다.";
        }));
        button(x + 3 * (tab + 6), 90, tab, "계정 상태", view.equals("account"), this::loadAccount);

        switch (view) {
            case "browse" -> browse();
            case "invite" -> {
                field = input(142, "초대 코드 16자리", 24, "");
                button(x, 174, w, "월드에 참가", true, () -> {
                    // The code is read on the client thread before `run`, because `run` rebuilds
                    // the widgets and replaces `field`.
                    String code = field.getValue().trim();
                    run("월드 참가", () -> {
                        rooms.join(Api.object("code", code), this);
                        return "월드에 연결합니다.";
                    });
                });
            }
            case "create" -> {
                field = input(120, "월드 이름", 48, draftTitle);
                field.setResponder(value -> draftTitle = value);
                button(x, 148, w / 2 - 3, "참가 모드: " + gameMode.getShortDisplayName().getString(), false, () -> {
                    // Cycles through game type ids 0 to 3 and wraps around. For example, id 3
                    // becomes (3 + 1) % 4 = 0.
                    gameMode = GameType.byId((gameMode.getId() + 1) % 4);
                    rebuildWidgets();
                });
                // Built by hand so it can sit as a narrow 64-pixel box beside the mode button.
                // Three characters are enough for 100.
                capacityField = new EditBox(font, x + w - 64, 148, 64, 22, Component.literal("최대 인원 (2–100, 방장 포함)"));
                capacityField.setMaxLength(3);
                capacityField.setValue(draftCapacity);
                capacityField.setResponder(value -> draftCapacity = value);
                addRenderableWidget(capacityField);
                button(x, 176, w / 2 - 3, visible ? "목록 공개: 켜짐" : "목록 공개: 꺼짐", false, () -> {
                    visible = !visible;
                    rebuildWidgets();
                });
                button(x + w / 2 + 3, 176, w / 2 - 3, commands ? "참가자 명령어: 허용" : "참가자 명령어: 차단", false, () -> {
                    commands = !commands;
                    if (commands) notice("참가자 명령어 허용", "승인된 참가자는 명령어로 월드를 수정할 수 있습니다. 신뢰하는 참가자에게만 허용하세요.", 0xFFD29922);
                    rebuildWidgets();
                });
                MoaButton open = button(x, 206, w, busy ? "월드를 여는 중…" : "현재 월드 열기", true, () -> {
                    // Capacity is checked before any work starts. Non-numeric text and values
                    // outside 2 to 100 inclusive only show an input notice, so "1" is rejected and
                    // "100" is accepted.
                    final int limit;
                    try {
                        limit = Integer.parseInt(draftCapacity);
                    } catch (NumberFormatException e) {
                        invalid("최대 인원은 2–100 사이의 숫자로 입력하세요.");
                        return;
                    }
                    if (limit < 2 || limit > 100) {
                        invalid("최대 인원은 2–100 사이의 숫자로 입력하세요.");
                        return;
                    }
                    // The settings are copied into locals so the worker thread uses the values as
                    // they were at the click.
                    String name = draftTitle.trim();
                    boolean publicRoom = visible;
                    boolean allowCommands = commands;
                    GameType mode = gameMode;
                    run("월드 열기", () -> {
                        // The protection flags set in the protection view are passed in as the new
                        // room's policy.
                        rooms.create(name, publicRoom, limit, mode, allowCommands, new Rooms.Policy(approval, edits, containers, explosions));
                        view = "host";
                        return "월드를 열었습니다.";
                    });
                });
                // Overrides the `active` value from `button`, so opening also requires the
                // singleplayer server to still exist.
                open.active = !busy && minecraft.hasSingleplayerServer();
            }
            case "host" -> host();
            case "members" -> members();
            case "protection" -> protection();
            case "account" -> {
                field = input(154, "이의신청 사유 (10–1000자)", 1000, "");
                button(x, 182, (w - 12) / 3, "이의신청 보내기", true, () -> {
                    // The reason is read before `run` because the rebuild that `run` triggers
                    // replaces `field`.
                    String reason = field.getValue();
                    run("이의신청", () -> {
                        rooms.api.call("POST", "/v1/appeals", Api.object("reason", reason));
                        // Status is fetched again after the appeal so that the account view shows
                        // the new appeal state.
                        account = rooms.api.call("GET", "/v1/account/status", null);
                        return "이의신청을 접수했습니다. 운영자가 검토합니다.";
                    });
                });
                button(x + (w - 12) / 3 + 6, 182, (w - 12) / 3, "새로고침", false, this::loadAccount);
                // Nothing happens until the account status has been loaded at least once.
                button(x + 2 * ((w - 12) / 3 + 6), 182, (w - 12) / 3, "내역 복사", false, () -> {
                    if (account != null) {
                        minecraft.keyboardHandler.setClipboard(new GsonBuilder().setPrettyPrinting().create().toJson(account));
                        notice("계정 내역 복사", "제한 사유와 이의신청 답변 전체를 복사했습니다.", 0xFF3FB950);
                    }
                });
            }
            case "report" -> {
                field = input(142, "신고 사유 (5자 이상)", 500, "");
                button(x, 174, w, "신고 보내기", true, () -> {
                    String reason = field.getValue();
                    String target = reportUuid;
                    String room = reportRoom;
                    // With no label, `run` uses its generic action label for the notice.
                    run(() -> {
                        rooms.api.call("POST", "/v1/reports", Api.object("uuid", target, "room", room, "reason", reason));
                        // After a report the screen returns to the view that opened it: members
                        // for a host, browse for a guest.
                        view = hostContext ? "members" : "browse";
                        return "신고를 접수했습니다.";
                    });
                });
            }
            case "blocks" -> {
                // Example: with rows = 4, 10 blocked ids and page 2, count = min(4, 10 − 8) = 2.
                int count = Math.min(rows, blocks.size() - page * rows);
                for (int i = 0; i < count; i++) {
                    String id = blocks.get(page * rows + i).getAsString();
                    button(x, 124 + i * 27, w, id.equals(selectedBlock) ? "선택됨 · " + id : id, false, () -> {
                        selectedBlock = id;
                        rebuildWidgets();
                    });
                }
                button(x, height - 28, w / 2 - 3, "차단 해제", false, () -> {
                    String blockId = selectedBlock;
                    // Does nothing until an id has been selected.
                    if (blockId.isEmpty()) return;
                    run(() -> {
                        rooms.api.call("POST", "/v1/blocks", Api.object("uuid", blockId, "remove", true));
                        // Reloading the list also clears the selection, so the removed id cannot
                        // be unblocked twice.
                        loadBlocks();
                        return "차단을 해제했습니다.";
                    });
                });
                button(x + w / 2 + 3, height - 28, w / 2 - 3, "다음", false, () -> {
                    // Wraps to the first page when there is no further page. With rows = 4 and 10
                    // ids, page 2 gives 3 × 4 = 12, which is not below 10, so the page becomes 0.
                    page = (page + 1) * rows < blocks.size() ? page + 1 : 0;
                    rebuildWidgets();
                });
            }
            default -> {
            }
        }
    }

    private void browse() {
        // Built by hand to be 92 pixels narrower than `input`, which leaves room for the refresh
        // button beside it.
        field = new EditBox(font, x, 120, w - 92, 22, Component.literal("월드 검색"));
        field.setMaxLength(48);
        field.setValue(search);
        field.setHint(Component.literal("월드 이름 검색"));
        addRenderableWidget(field);
        button(x + w - 86, 120, 86, "새로고침", false, () -> {
            // The typed text becomes the search only when refresh is pressed. Automatic refreshes
            // reuse the last committed search.
            search = field.getValue();
            page = 0;
            refresh();
        });

        // Indexes start at 0 because `list` already holds only the requested page.
        for (int i = 0; i < Math.min(rows, list.size()); i++) {
            JsonObject item = list.get(i).getAsJsonObject();
            String name = item.get("title").getAsString();
            // Items are matched by their `id` element rather than by object, so a re-fetched copy
            // of the selected room is still marked.
            String label = (selected != null && selected.get("id").equals(item.get("id")) ? "> " : "") + name
                    + "   " + item.get("players").getAsInt() + "/" + item.get("capacity").getAsInt()
                    + " · " + item.get("owner").getAsString();
            button(x, 148 + i * 27, w, label, false, () -> {
                selected = item;
                notice("선택한 월드", "방장: " + item.get("owner").getAsString() + " · Minecraft 26.3", 0xFF58A6FF);
                rebuildWidgets();
            });
        }

        int y = height - 28;
        int slot = (w - 24) / 5;
        button(x, y, slot, "참가", true, () -> {
            if (selected != null) {
                JsonObject r = selected;
                run("월드 참가", () -> {
                    // Joins by room id, whereas the invite view joins by code. `this` is passed so
                    // the join can act on the screen.
                    rooms.join(Api.object("room", r.get("id").getAsString()), this);
                    return "월드에 연결합니다.";
                });
            }
        });
        button(x + slot + 6, y, slot, "신고", false, () -> {
            if (selected != null) {
                // The report targets the room owner's account, together with the room id.
                reportUuid = selected.get("ownerId").getAsString();
                reportRoom = selected.get("id").getAsString();
                view = "report";
                rebuildWidgets();
            }
        });
        button(x + 2 * (slot + 6), y, slot, "차단", false, () -> {
            if (selected != null) {
                JsonObject r = selected;
                run(() -> {
                    // After blocking the owner, the current page is fetched again on the worker
                    // thread and the selection is dropped.
                    rooms.api.call("POST", "/v1/blocks", Api.object("uuid", r.get("ownerId").getAsString()));
                    fetchRooms();
                    selected = null;
                    return "방장을 차단했습니다.";
                });
            }
        });
        button(x + 3 * (slot + 6), y, slot, "이전", false, () -> {
            if (page > 0) {
                page--;
                refresh();
            }
        });
        button(x + 4 * (slot + 6), y, slot, "다음", false, () -> {
            // Moves forward only while rooms remain. With rows = 4 and total = 9, page 1 becomes
            // page 2 (8 < 9), but page 2 stays where it is (12 ≥ 9).
            if ((page + 1) * rows < total) {
                page++;
                refresh();
            }
        });
    }

    private void host() {
        JsonObject room = rooms.hosted;
        // This runs during a widget rebuild, so the switch to the create view is rebuilt on the
        // next client-thread task instead.
        if (room == null) {
            view = "create";
            showHostNotice();
            rebuildLater();
            return;
        }
        button(x, 138, w / 2 - 3, "초대 코드 복사", false, () -> {
            // `room` is the hosted object captured when the view was built, so after a rotation
            // the rebuilt view supplies the new code.
            minecraft.keyboardHandler.setClipboard(room.get("code").getAsString());
            notice("복사 완료", "초대 코드를 복사했습니다.", 0xFF3FB950);
        });
        button(x + w / 2 + 3, 138, w / 2 - 3, "코드 새로 발급", false, () -> run(() -> {
            rooms.rotate();
            return "이전 초대 코드를 폐기했습니다.";
        }));
        button(x, 166, w, rooms.locked ? "긴급 잠금 해제" : "긴급 잠금 · 모두 내보내기", false, () -> {
            // Toggles from the lock state at click time, and the completion message follows the
            // captured direction.
            boolean value = !rooms.locked;
            run("긴급 잠금", () -> {
                rooms.lock(value);
                return value ? "참가자를 내보내고 신규 접속을 막았습니다." : "신규 참가를 다시 허용합니다.";
            });
        });
        button(x, 194, w / 2 - 3, "참가자 관리 (" + rooms.members.size() + ")", true, () -> {
            view = "members";
            rebuildWidgets();
        });
        // Called directly on the client thread, without `run`, and the view goes straight back to
        // create.
        button(x + w / 2 + 3, 194, w / 2 - 3, "월드 닫기", false, () -> {
            rooms.closeHost();
            view = "create";
            showHostNotice();
            rebuildWidgets();
        });
    }

    private void members() {
        // Falls back to the create view once no room is hosted, deferring the rebuild as `host`
        // does.
        if (rooms.hosted == null) {
            view = "create";
            rebuildLater();
            return;
        }
        // Example: at height 300, (300 − 192) / 26 = 4 members per page.
        int countPerPage = Math.max(1, (height - 192) / 26);
        button(x, 120, w / 2 - 3, "이전 참가자", false, () -> {
            memberPage = Math.max(0, memberPage - 1);
            rebuildWidgets();
        });
        button(x + w / 2 + 3, 120, w / 2 - 3, "다음 참가자", false, () -> {
            // Advances only while later members exist. It rebuilds either way.
            if ((memberPage + 1) * countPerPage < rooms.members.size()) memberPage++;
            rebuildWidgets();
        });
        // Resets to the first page when the list has shrunk below the current page. For example,
        // with 4 per page on page 1 and the list dropping to 4 members, 4 ≥ 4 returns the page to
        // 0.
        if (memberPage * countPerPage >= rooms.members.size()) memberPage = 0;
        for (int i = 0; i < Math.min(countPerPage, rooms.members.size() - memberPage * countPerPage); i++) {
            JsonObject member = rooms.members.get(memberPage * countPerPage + i).getAsJsonObject();
            String id = member.get("uuid").getAsString();
            button(x, 150 + i * 26, w, (id.equals(selectedMember) ? "> " : "")
                            + member.get("name").getAsString() + " · " + (member.get("approved").getAsBoolean() ? "참가 승인됨" : "승인 대기 · 관전"),
                    false, () -> {
                        selectedMember = id;
                        rebuildWidgets();
                    });
        }
        int slot = (w - 24) / 5;
        int y = height - 28;
        button(x, y, slot, "승인", true, () -> {
            if (!selectedMember.isEmpty()) {
                String memberId = selectedMember;
                run("참가 승인", () -> {
                    rooms.approve(memberId);
                    return "참가를 승인했습니다.";
                });
            }
        });
        button(x + slot + 6, y, slot, "내보내기", false, () -> {
            if (!selectedMember.isEmpty()) {
                String memberId = selectedMember;
                run(() -> {
                    // The boolean separates a plain kick (false) from the kick-and-block used by
                    // the next button (true).
                    rooms.kick(memberId, false);
                    return "참가자를 내보냈습니다.";
                });
            }
        });
        button(x + 2 * (slot + 6), y, slot, "차단", false, () -> {
            if (!selectedMember.isEmpty()) {
                String memberId = selectedMember;
                run(() -> {
                    rooms.kick(memberId, true);
                    return "참가자를 차단했습니다.";
                });
            }
        });
        button(x + 3 * (slot + 6), y, slot, "신고", false, () -> {
            if (!selectedMember.isEmpty()) {
                reportUuid = selectedMember;
                // A host report is tied to the hosted room's id.
                reportRoom = rooms.hosted.get("id").getAsString();
                view = "report";
                rebuildWidgets();
            }
        });
        button(x + 4 * (slot + 6), y, slot, "관리로", false, () -> {
            view = "host";
            rebuildWidgets();
        });
    }

    private void updateProtection() {
        // Replaces the policy object as a whole rather than mutating it.
        rooms.policy = new Rooms.Policy(approval, edits, containers, explosions);
        IntegratedServer server = rooms.world;
        if (server != null) {
            // Runs on the server thread, which owns the player list. Any guest who may no longer
            // open containers under the new policy has their open container closed.
            server.execute(() -> {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    if (rooms.guest(player) && !rooms.canOpenContainer(player)) player.closeContainer();
                }
            });
        }
        rebuildWidgets();
    }

    private void protection() {
        MoaButton approvalButton = button(x, 120, w / 2 - 3, approval ? "참가 승인: 필요" : "참가 승인: 즉시", false, () -> {
            approval = !approval;
            updateProtection();
        });
        // Approval mode can change only while no room is hosted. The other three flags apply live
        // through `updateProtection`.
        approvalButton.active = !busy && rooms.hosted == null;
        button(x + w / 2 + 3, 120, w / 2 - 3, edits ? "월드 수정: 허용" : "월드 수정: 차단", false, () -> {
            edits = !edits;
            updateProtection();
        });
        button(x, 148, w / 2 - 3, containers ? "보관함 열기: 허용" : "보관함 열기: 차단", false, () -> {
            containers = !containers;
            updateProtection();
        });
        button(x + w / 2 + 3, 148, w / 2 - 3, explosions ? "월드 폭발: 허용" : "월드 폭발: 차단", false, () -> {
            explosions = !explosions;
            updateProtection();
        });
        MoaButton backup = button(x, 176, w / 2 - 3, "지금 백업", false, () -> run("월드 백업", () -> {
            rooms.backupNow();
            return "월드 백업을 저장했습니다.";
        }));
        // A backup is possible only while a room is hosted.
        backup.active = !busy && rooms.hosted != null;
        button(x + w / 2 + 3, 176, w / 2 - 3, "백업 폴더 열기", false, () -> {
            try {
                // The folder is created before opening it. If the desktop cannot open it, its path
                // is copied to the clipboard and explained in the notice.
                Files.createDirectories(rooms.backupFolder());
                Desktop.getDesktop().open(rooms.backupFolder().toFile());
            } catch (Exception e) {
                minecraft.keyboardHandler.setClipboard(rooms.backupFolder().toString());
                notice("백업 경로 복사", "폴더 경로를 복사했습니다. 파일 탐색기에서 열어 주세요.", 0xFF58A6FF);
            }
        });
    }

    private void loadAccount() {
        // The view switches to account only after the status request succeeds.
        run("계정 상태 확인", () -> {
            account = rooms.api.call("GET", "/v1/account/status", null);
            view = "account";
            return "제한 사유와 검토 결과를 확인할 수 있습니다.";
        });
    }

    /**
     * Defers the rebuild to a later client-thread task, for use while a rebuild is already
     * running.
     */
    private void rebuildLater() {
        minecraft.execute(this::rebuildWidgets);
    }

    /**
     * Throws on failure, so it is called only inside `run` work. It clears the selection because
     * old ids may be gone.
     */
    private void loadBlocks() throws Exception {
        blocks = rooms.api.call("GET", "/v1/blocks", null).getAsJsonArray("blocks");
        selectedBlock = "";
    }

    private void fetchRooms() throws Exception {
        // Asks for the page starting at `page * rows`, with the search text URL-encoded as UTF-8.
        JsonObject r = rooms.api.call("GET", "/v1/rooms?q=" + URLEncoder.encode(search, StandardCharsets.UTF_8) + "&offset=" + page * rows, null);
        list = r.getAsJsonArray("rooms");
        total = r.get("total").getAsInt();
    }

    private void refresh() {
        refresh(false);
    }

    private void refresh(boolean automatic) {
        // Only one request may be in flight: a pending refresh or `run` task makes this a no-op.
        if (busy || refreshing) return;
        refreshing = true;
        // The next automatic refresh is scheduled from the start of this request, five seconds
        // later.
        nextRefresh = System.currentTimeMillis() + 5_000L;
        // Search and offset are captured so the response can be checked against the screen state
        // when it arrives.
        String query = search;
        int offset = page * rows;
        // After the first load, automatic refreshes keep the current notice instead of showing the
        // loading message.
        if (!automatic || !hasLoaded) notice("목록 불러오는 중…", "공개 월드를 확인하고 있습니다.", 0xFFD29922);
        Thread.startVirtualThread(() -> {
            try {
                JsonObject result = rooms.api.call("GET", "/v1/rooms?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&offset=" + offset, null);
                minecraft.execute(() -> {
                    refreshing = false;
                    // Ignore results that no longer match what the screen is showing.
                    if (!view.equals("browse") || !search.equals(query) || page * rows != offset) return;
                    JsonArray fresh = result.getAsJsonArray("rooms");
                    // `JsonArray` equality compares contents, so an unchanged list avoids a
                    // rebuild.
                    boolean changed = !list.equals(fresh);
                    list = fresh;
                    total = result.get("total").getAsInt();
                    // The selection is found again by id in the new page, and cleared if the room
                    // is gone.
                    if (selected != null) {
                        String id = selected.get("id").getAsString();
                        selected = null;
                        for (JsonElement value : list) {
                            JsonObject item = value.getAsJsonObject();
                            if (item.get("id").getAsString().equals(id)) {
                                selected = item;
                                break;
                            }
                        }
                    }
                    // The summary notice is refreshed on manual requests, on the first load, after
                    // a failure or when the list changed.
                    if (!automatic || !hasLoaded || noticeTitle.equals("목록 조회 실패") || changed) {
                        notice(total == 0 ? "열린 공개 월드 없음" : "공개 월드 " + total + "개",
                                total == 0 ? "공개로 열린 월드가 아직 없습니다. 목록은 자동으로 갱신됩니다." : "참가할 월드를 선택하세요. 목록은 5초마다 갱신됩니다.",
                                total == 0 ? 0xFF8B949E : 0xFF3FB950);
                    }
                    hasLoaded = true;
                    // Rebuilds only when the list changed and this screen is still showing, so an
                    // unchanged auto-refresh leaves the widgets untouched.
                    if (changed && minecraft.gui.screen() == this) rebuildWidgets();
                });
            } catch (Exception e) {
                // The error text is built on the worker thread, and only the state change is
                // posted back.
                String reason = Errors.describe(e);
                minecraft.execute(() -> {
                    refreshing = false;
                    // A failure is reported only if the user is still browsing.
                    if (view.equals("browse")) notice("목록 조회 실패", reason, 0xFFF85149);
                });
            }
        });
    }

    private void run(Work work) { run("요청 처리", work); }

    /**
     * Allows a single task at a time. It marks the screen busy and rebuilds so every button turns
     * inactive, then runs the work on a virtual thread. The task's returned text or error
     * description becomes the final notice.
     */
    private void run(String action, Work work) {
        if (busy) return;
        busy = true;
        notice(action + " 중…", "잠시 기다려 주세요.", 0xFFD29922);
        rebuildWidgets();
        Thread.startVirtualThread(() -> {
            String result;
            boolean failed = false;
            try {
                result = work.execute();
            } catch (Exception e) {
                result = Errors.describe(e);
                failed = true;
            }
            String done = result;
            boolean error = failed;
            minecraft.execute(() -> {
                busy = false;
                // Opening a world shows the host notice that `rooms` maintains instead of the task
                // result.
                if (action.equals("월드 열기")) {
                    showHostNotice();
                } else {
                    // A join that returns normally is shown as still in progress, because the
                    // connection continues after the call. Other tasks show done or failed.
                    notice(action + (error ? " 실패" : action.equals("월드 참가") ? " 중…" : " 완료"), done,
                            error ? 0xFFF85149 : action.equals("월드 참가") ? 0xFFD29922 : 0xFF3FB950);
                    // Failures are also passed to `MoaClient.notifyUser`, so they are reported
                    // outside this screen as well.
                    if (error) MoaClient.notifyUser(noticeTitle, done);
                }
                // Rebuilds only if this screen is still showing, for example when the join has not
                // replaced it.
                if (minecraft.gui.screen() == this) rebuildWidgets();
            });
        });
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Fills the background and header band and draws a divider line before any text.
        g.fill(0, 0, width, height, 0xFF0D1117);
        g.fill(0, 0, width, 34, 0xFF010409);
        g.fill(0, 33, width, 34, 0xFF30363D);
        g.text(font, "examplelab / Moa", x, 13, 0xFFF0F6FC, false);
        g.text(font, "0.2.1", x + w - 110, 13, 0xFF8B949E, false);

        g.fill(x, 42, x + w, 82, 0xFF161B22);
        g.fill(x, 42, x + 3, 82, noticeColor);
        g.text(font, noticeTitle, x + 10, 47, noticeColor, false);
        // The message is wrapped to the notice width, and at most two lines are drawn.
        List<FormattedCharSequence> lines = font.split(Component.literal(message), w - 20);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.text(font, lines.get(i), x + 10, 60 + i * 10, 0xFFF0F6FC, false);
        }

        if (view.equals("create")) {
            g.text(font, "최대 인원 2–100", x + w / 2 + 3, 155, 0xFF8B949E, false);
        }
        if (view.equals("invite")) {
            g.text(font, "방장에게 받은 초대 코드를 입력하세요.", x, 124, 0xFF8B949E, false);
        }
        if (view.equals("report")) g.text(font, "문제가 발생한 상황을 적어 주세요.", x, 124, 0xFF8B949E, false);
        // The hosted room summary is cut to the content width so it never runs past the widgets.
        if (view.equals("host") && rooms != null && rooms.hosted != null) {
            JsonObject room = rooms.hosted;
            String scope = room.get("visibility").getAsString().equals("public") ? "공개" : "초대 전용";
            g.text(font, font.plainSubstrByWidth(room.get("title").getAsString() + " · " + scope
                    + " · " + room.get("players").getAsInt() + "/" + room.get("capacity").getAsInt() + "명", w), x, 121, 0xFFF0F6FC, false);
        }
        if (view.equals("members") && rooms.members.isEmpty()) {
            g.text(font, "아직 참가자가 없습니다.", x, 154, 0xFF8B949E, false);
        }
        if (view.equals("protection")) {
            g.text(font, "승인 방식은 월드를 닫은 뒤 바꿀 수 있습니다.", x, 207, 0xFF8B949E, false);
            if (height >= 264) g.text(font, "백업: 열기 전 + 15분마다 · 월드별 최신 7개", x, 222, 0xFF8B949E, false);
        }
        if (view.equals("account") && account != null) {
            String status = "서비스 이용 가능";
            if (account.has("restriction") && !account.get("restriction").isJsonNull()) {
                JsonObject restriction = account.getAsJsonObject("restriction");
                // An `expires` of 0 means a permanent restriction. Any other value is epoch
                // milliseconds shown in the system time zone.
                long expires = restriction.get("expires").getAsLong();
                status = "이용 제한 · " + (expires == 0 ? "영구" : Instant.ofEpochMilli(expires)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDateTime().toString());
                g.text(font, font.plainSubstrByWidth("사유: " + restriction.get("reason").getAsString(), w), x, 139, 0xFFF85149, false);
            } else if (!account.getAsJsonArray("warnings").isEmpty()) {
                g.text(font, font.plainSubstrByWidth("경고: " + account.getAsJsonArray("warnings").get(0).getAsJsonObject().get("reason").getAsString(), w), x, 139, 0xFFD29922, false);
            }
            g.text(font, status, x, 123, 0xFFF0F6FC, false);
            JsonArray appeals = account.getAsJsonArray("appeals");
            if (!appeals.isEmpty()) {
                // Only the first appeal is shown: "open" means still under review, and anything
                // else shows its resolution.
                JsonObject appeal = appeals.get(0).getAsJsonObject();
                g.text(font, font.plainSubstrByWidth(appeal.get("status").getAsString().equals("open")
                        ? "이의신청 검토 중" : "검토 결과: " + appeal.get("resolution").getAsString(), w), x, 211, 0xFF8B949E, false);
            }
        }
        // Drawn last so the widgets appear above the custom text.
        super.extractRenderState(g, mx, my, delta);
    }

    @Override
    public void tick() {
        // Automatic browse refresh runs only for guests when idle and due. After the first load it
        // also waits while the search box has focus.
        if (!hostContext && view.equals("browse") && rooms != null && !busy && !refreshing
                && System.currentTimeMillis() >= nextRefresh
                && (!hasLoaded || field == null || !field.isFocused())) {
            refresh(true);
        }
        // A host screen closes once the singleplayer server is gone.
        if (hostContext && !minecraft.hasSingleplayerServer()) {
            minecraft.gui.setScreen(null);
            return;
        }
        if (!hostContext || rooms == null) return;
        boolean rebuild = false;
        // Compared by reference: any newly published notice replaces the one shown.
        if ((view.equals("create") || view.equals("host") || view.equals("members")) && lastHostNotice != rooms.hostNotice) {
            showHostNotice();
            rebuild = true;
        }
        // Leaves the host and members views when the hosted room disappears.
        if ((view.equals("host") || view.equals("members")) && rooms.hosted == null) {
            view = "create";
            rebuild = true;
        }
        if (view.equals("host") || view.equals("members")) {
            // Comparing the member list's text picks up joins, leaves and approval changes.
            String current = rooms.members.toString();
            if (!current.equals(lastMembers)) {
                lastMembers = current;
                rebuild = true;
            }
        }
        if (rebuild) rebuildWidgets();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from.
        minecraft.gui.setScreen(parent);
    }

    /**
     * A task for `run`. The returned string becomes the success notice, and a thrown exception
     * becomes the failure notice.
     */
    private interface Work {
        String execute() throws Exception;
    }
}
