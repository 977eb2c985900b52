/*
 * Exercises the main timetable grid reached through signup: merged double lessons, lock corners,
 * drag-and-drop moves and the lock context menus. A fixed timetable with two days of three periods
 * is seeded once. The main program is then started, signup is completed, and the class waits until
 * the scheduling engine is prepared and the welcome text shows. Before each test the original
 * entries are restored and the grid is rebuilt, since tests move and lock lessons. Cells are
 * located by teacher row and by a column computed from day and period. Mouse and context-menu
 * events are fired synthetically at computed scene points.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import helpers.ProjectDatabase;
import helpers.SchedulerEngine;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;
import main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import support.Fx;

/** The main grid behind the licence check: merged doubles and locks, drag moves, lock menus. */
class StartPageScheduleTest {

    private static final String SUN = "الأحد", MON = "الاثنين";
    /**
     * Periods per day. The column arithmetic depends on this count, since the second day's columns
     * start after the first day's.
     */
    private static final int PERIODS = 3;
    private static long t1, t2;
    private static ProjectDatabase.AssignmentRecord mathT1, arabicT2, scienceDouble;
    /**
     * Seven entries that each test returns to. The double lesson and the single lesson of the
     * second class are locked.
     */
    private static List<ProjectDatabase.ScheduleEntry> original;

    @BeforeAll
    static void openStartPageAfterSignup() throws Exception {
        Fx.freshDatabase();
        ProjectDatabase.saveDays(Map.of(SUN, true, MON, true));
        List<ProjectDatabase.PeriodRecord> periods = new ArrayList<>();
        // Periods are numbered 1 to 3 with matching order values, so period i sits in the i-th
        // column of its day.
        for (int i = 1; i <= PERIODS; i++) periods.add(new ProjectDatabase.PeriodRecord(0, "الحصة " + i, "" + i, "", "", 45, false, i));
        ProjectDatabase.replacePeriods(periods);
        t1 = ProjectDatabase.insertEntity(ProjectDatabase.EntityKind.TEACHER, "أحمد", "أحمد");
        t2 = ProjectDatabase.insertEntity(ProjectDatabase.EntityKind.TEACHER, "خالد", "خالد");
        long c1 = ProjectDatabase.insertEntity(ProjectDatabase.EntityKind.CLASS, "1/1", "1/1");
        long c2 = ProjectDatabase.insertEntity(ProjectDatabase.EntityKind.CLASS, "1/2", "1/2");
        long math = ProjectDatabase.insertEntity(ProjectDatabase.EntityKind.SUBJECT, "رياضيات", "ريا");
        long arabic = ProjectDatabase.insertEntity(ProjectDatabase.EntityKind.SUBJECT, "لغتي", "لغ");
        long science = ProjectDatabase.insertEntity(ProjectDatabase.EntityKind.SUBJECT, "علوم", "علو");
        scienceDouble = assignment(t1, science, c2, 1, true);
        mathT1 = assignment(t1, math, c1, 2, false);
        arabicT2 = assignment(t2, arabic, c1, 2, false);
        ProjectDatabase.AssignmentRecord arabicT2c2 = assignment(t2, arabic, c2, 1, false);
        // The science double fills the second day's periods 1 and 2 and is locked. The second
        // teacher's lessons include a locked single on the first day's period 3. Those two locks
        // give the two corners counted later.
        original = List.of(
                new ProjectDatabase.ScheduleEntry(MON, 1, scienceDouble, true), new ProjectDatabase.ScheduleEntry(MON, 2, scienceDouble, true),
                new ProjectDatabase.ScheduleEntry(SUN, 1, mathT1), new ProjectDatabase.ScheduleEntry(MON, 3, mathT1),
                new ProjectDatabase.ScheduleEntry(SUN, 2, arabicT2), new ProjectDatabase.ScheduleEntry(MON, 1, arabicT2),
                new ProjectDatabase.ScheduleEntry(SUN, 3, arabicT2c2, true));
        ProjectDatabase.replaceSchedule(original);

        Fx.startMain();
        Fx.waitUntil("signup page", () -> Main.getPrimaryStage().getScene().lookup("#signupButton") != null, 10000);
        Fx.run(() -> MainDashboardController.getActiveInstance().openStartPageAfterSignup("تم التسجيل", "مرحبا"));
        // The welcome message shows once the engine is prepared and the grid rebuilt with it.
        Fx.waitUntil("engine prepared", () -> {
            try {
                return SchedulerEngine.isPrepared() && Fx.shownTexts().contains("مرحبا");
            } catch (Exception ex) {
                return false;
            }
        }, 30000);
    }

    @BeforeEach
    void resetTimetable() throws Exception {
        ProjectDatabase.replaceSchedule(original);
        // Rebuilding from the database drops any moves or locks left by the previous test.
        Fx.run(() -> StartPageController.getActiveInstance().refreshFromProject());
    }

    @Test
    void gridMergesDoublesAndShowsLockCorners() throws Exception {
        // The two halves of the double appear as one overlay.
        assertEquals(1, count("schedule-double-lesson-overlay"));
        // The locked double shows one corner on its overlay, the locked single one on its cell.
        assertEquals(2, count("schedule-lock-corner"));
    }

    @Test
    void draggingALessonOntoAnotherSlotMovesItAndTheLessonItDisplaces() throws Exception {
        // The first teacher's math in class 1/1 moves to period 2, where class 1/1 already has the
        // second teacher's lesson.
        Node source = holder(0, SUN, 1);
        Node target = holder(0, SUN, 2);
        // The drag is detected at the source's centre, before the pointer moves.
        Fx.run(() -> mouse(source, MouseEvent.DRAG_DETECTED, source, 0.5));
        Fx.run(() -> {
            // Layout first, so the target's bounds are current when the pointer position is
            // computed from them.
            source.getScene().getRoot().layout();
            mouse(source, MouseEvent.MOUSE_DRAGGED, target, 0.5);
        });
        // The preview marks the other teacher's lesson the chain moves.
        assertTrue(Fx.call(() -> holder(1, SUN, 2).getStyleClass().contains("schedule-drag-chain-1")));
        Fx.run(() -> mouse(source, MouseEvent.MOUSE_RELEASED, target, 0.5));

        List<String> placed = placed();
        // The two lessons swap: math goes to period 2 and the displaced lesson takes period 1.
        assertTrue(placed.contains(mathT1.id + "@" + SUN + 2), placed.toString());
        assertTrue(placed.contains(arabicT2.id + "@" + SUN + 1), placed.toString());
        // The move changes places only. No entry is added or dropped.
        assertEquals(original.size(), placed.size());
    }

    @Test
    void aDoubleGrabbedOnEitherHalfLandsThatHalfUnderThePointer() throws Exception {
        // Periods run right to left: the double's right half is MON 1, its left half MON 2. The drag
        // is detected only once the pointer has moved, here already over the target.
        dragDouble(0.75, MON, 2);
        assertTrue(placed().containsAll(List.of(scienceDouble.id + "@" + MON + 2, scienceDouble.id + "@" + MON + 3)), placed().toString());

        // 0.25 from the left grabs the left half, period 2. Dropping it on the first day's period
        // 2 places the double on periods 1 and 2.
        dragDouble(0.25, SUN, 2);
        assertTrue(placed().containsAll(List.of(scienceDouble.id + "@" + SUN + 1, scienceDouble.id + "@" + SUN + 2)), placed().toString());
    }

    /** Restores the timetable with the double unlocked, presses a fraction across its overlay from the left and drags to the teacher's cell at day and period. */
    private static void dragDouble(double across, String day, int period) throws Exception {
        ProjectDatabase.replaceSchedule(original);
        // The first two original entries are the locked double's halves. They are unlocked so the
        // double can be dragged.
        ProjectDatabase.setScheduleEntriesLocked(original.subList(0, 2), false);
        Fx.run(() -> {
            StartPageController.getActiveInstance().refreshFromProject();
            Main.getPrimaryStage().getScene().getRoot().layout();
        });
        Node overlay = Fx.call(() -> Main.getPrimaryStage().getScene().getRoot().lookup(".schedule-double-lesson-overlay"));
        Node target = holder(0, day, period);
        // Only the press uses the fraction across the overlay. The later events all aim at the
        // target's centre.
        Fx.run(() -> mouse(overlay, MouseEvent.MOUSE_PRESSED, overlay, across));
        for (javafx.event.EventType<MouseEvent> type : List.of(MouseEvent.DRAG_DETECTED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED)) {
            Fx.run(() -> mouse(overlay, type, target, 0.5));
        }
    }

    private static List<String> placed() {
        List<String> placed = new ArrayList<>();
        for (ProjectDatabase.ScheduleEntry entry : ProjectDatabase.loadSchedule()) {
            // Each entry becomes assignmentId@day followed by the period, for example id@day2,
            // matching the strings built in the tests.
            placed.add(entry.assignmentId + "@" + entry.dayName + entry.periodIndex);
        }
        return placed;
    }

    @Test
    void lockMenusForALessonATeacherAPeriodAndTheTableSurviveARebuild() throws Exception {
        // Locks only the first teacher's math lesson on the first day's period 1.
        chooseMenuItem(holder(0, SUN, 1), "قفل");
        assertTrue(locked(t1, SUN, 1));

        // Column 0 of row 1 is the second teacher's name cell, whose menu locks all three of that
        // teacher's lessons.
        chooseMenuItem(at(Fx.lookup("scheduleGrid"), 1, 0, null), "قفل");
        assertTrue(locked(t2, SUN, 2) && locked(t2, MON, 1) && locked(t2, SUN, 3));

        // Everything touching MON 1 is locked now, so the column menu unlocks both halves of the double too.
        chooseMenuItem(at(Fx.lookup("scheduleHeaderGrid"), 1, column(MON, 1), null), "إلغاء قفل");
        assertTrue(!locked(t1, MON, 1) && !locked(t1, MON, 2) && !locked(t2, MON, 1) && locked(t2, SUN, 2));

        Button tableLock = Fx.lookup("tableLockButton");
        Fx.run(tableLock::fire);
        assertTrue(ProjectDatabase.isAllScheduleLocked());
        Fx.run(() -> StartPageController.getActiveInstance().refreshFromProject());
        // Seven entries with the double drawn once give six corners.
        assertEquals(6, count("schedule-lock-corner"), "one corner per lesson after the rebuild");
        // Once everything is locked, the button offers to unlock.
        assertEquals("إلغاء قفل", Fx.call(tableLock::getText));
    }

    private static ProjectDatabase.AssignmentRecord assignment(long teacher, long subject, long schoolClass, int units, boolean dbl) throws Exception {
        // The record saved has id 0, so a copy carrying the generated id is returned for the tests
        // to compare against.
        long id = ProjectDatabase.saveAssignment(new ProjectDatabase.AssignmentRecord(0, teacher, "", subject, "", schoolClass, "", units, dbl, ""));
        return new ProjectDatabase.AssignmentRecord(id, teacher, "", subject, "", schoolClass, "", units, dbl, "");
    }

    private static boolean locked(long teacher, String day, int period) {
        return ProjectDatabase.loadSchedule().stream()
                .anyMatch(e -> e.teacherId == teacher && e.dayName.equals(day) && e.periodIndex == period && e.locked);
    }

    private static int column(String day, int period) {
        // Column 0 holds the teacher names. For example, the second day's period 1 gives 1 + 3 + 1
        // - 1 = 4.
        return 1 + (SUN.equals(day) ? 0 : PERIODS) + period - 1;
    }

    private static Node holder(int row, String day, int period) throws Exception {
        return at(Fx.lookup("scheduleGrid"), row, column(day, period), "schedule-data-holder");
    }

    private static Node at(GridPane grid, int row, int col, String styleClass) throws Exception {
        return Fx.call(() -> grid.getChildren().stream()
                .filter(n -> GridPane.getRowIndex(n) == row && GridPane.getColumnIndex(n) == col
                        && (styleClass == null || n.getStyleClass().contains(styleClass)))
                .findFirst().orElseThrow());
    }

    private static int count(String styleClass) throws Exception {
        return Fx.call(() -> count(Main.getPrimaryStage().getScene().getRoot(), styleClass));
    }

    private static int count(Node node, String styleClass) {
        // Counts the node itself as well as every descendant carrying the class.
        int found = node.getStyleClass().contains(styleClass) ? 1 : 0;
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) found += count(child, styleClass);
        }
        return found;
    }

    /** Fires at the scene point a fraction across the target's width from its left, so JavaFX works out the local x. */
    private static void mouse(Node node, javafx.event.EventType<MouseEvent> type, Node at, double across) {
        // Scene coordinates come from the target, while the event is fired at node. This is how
        // the dragged node keeps receiving events while the pointer is over the target.
        Bounds bounds = at.localToScene(at.getBoundsInLocal());
        double x = bounds.getMinX() + bounds.getWidth() * across, y = bounds.getCenterY();
        Point2D screen = at.localToScreen(at.sceneToLocal(x, y));
        // The boolean flags set only the primary button as held down. No modifier keys are pressed
        // and the event is not a popup trigger.
        Event.fireEvent(node, new MouseEvent(type, x, y, screen.getX(), screen.getY(), MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    /** Opens the node's context menu the way a right click does and picks the item. */
    private static void chooseMenuItem(Node node, String text) throws Exception {
        Fx.run(() -> {
            Bounds bounds = node.localToScreen(node.getBoundsInLocal());
            Event.fireEvent(node, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 1, 1,
                    bounds.getCenterX(), bounds.getCenterY(), false, null));
            // The window list is copied because hiding the menu changes it during the loop.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window instanceof ContextMenu menu && menu.isShowing()) {
                    MenuItem item = menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
                    // The menu is hidden before the item fires, so the item's action runs with no
                    // popup left open.
                    menu.hide();
                    item.fire();
                }
            }
        });
    }
}
