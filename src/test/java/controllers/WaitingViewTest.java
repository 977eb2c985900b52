/*
 * Each test creates one subject, one class and three teachers with four periods each, then opens
 * the waiting window and keeps its table. After each test the window is closed through the button
 * whose text matches. The first test goes through levels, names, weekly periods, clamped
 * per-teacher counts, auto-distribution and save, then reads the settings and targets back from
 * the database. The second marks two release slots and creates the waiting subject, class and
 * assignments. It then removes them again through a confirm dialog. Small helpers find count
 * spinners by their cell, buttons by text or style class, and whether a text is on screen.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import helpers.ProjectDatabase;
import helpers.ProjectDatabase.EntityKind;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import support.Fx;

/** Waiting settings, the waiting-slot grid and the waiting timetable. */
class WaitingViewTest {

    /**
     * Set in open() for each test and used by the helpers and by close().
     */
    TableView<WaitingController.WaitingRow> table;

    @BeforeEach
    void open() throws Exception {
        Fx.freshDatabase();
        long subject = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "العلوم", "ع");
        long classId = ProjectDatabase.insertEntity(EntityKind.CLASS, "1/1", "");
        for (String name : List.of("أحمد", "خالد", "سعد")) {
            long teacher = ProjectDatabase.insertEntity(EntityKind.TEACHER, name, "");
            ProjectDatabase.saveAssignment(new ProjectDatabase.AssignmentRecord(0, teacher, null, subject, null, classId, null, 4, false, ""));
        }
        // The assignments already exist when the window opens, so its rows are built from these
        // three teachers.
        Fx.openWindow("WaitingView.fxml");
        table = Fx.lookup("waitingTable");
    }

    @AfterEach
    void close() throws Exception {
        // The close button is found by its text. orElseThrow makes teardown fail if no such button
        // is present.
        Fx.run(() -> buttonIn(table.getScene().getRoot(), "إغلاق").fire());
    }

    /**
     * The steps depend on each other: level count, then weekly periods, then counts, then save.
     */
    @Test
    void levelsWeeklyPeriodsNamesCountsAutoDistributeAndSave() throws Exception {
        Spinner<Integer> levels = Fx.lookup("levelSpinner");
        Spinner<Integer> weekly = Fx.lookup("weeklyPeriodsSpinner");
        Fx.run(() -> {
            levels.getValueFactory().setValue(2);
            ((TextField) Fx.byId("waitingNameField")).setText("مناوبة");
            ((TextField) Fx.byId("waitingClassNameField")).setText("م");
            ((CheckBox) Fx.byId("waitingIconCheckBox")).setSelected(true);
        });
        // With two levels the table has four columns. Column 1 holds level two, and its header
        // combines the icon, the class name and the level digit.
        assertEquals(4, Fx.call(() -> table.getColumns().size()));
        assertEquals("⏳ م٢", Fx.call(() -> table.getColumns().get(1).getText()));
        assertTrue(Fx.call(() -> ((Label) Fx.byId("levelDescriptionLabel")).getText()).contains("2 معلمين مناوبة"));

        // Weekly periods that do not match the open waiting slots are refused on save.
        Fx.run(() -> weekly.getValueFactory().setValue(29));
        Fx.run(() -> ((Button) Fx.byId("saveSettingsButton")).fire());
        Fx.waitUntil("mismatch warning", () -> shown("عدد الحصص الأسبوعية لا يطابق"), 5000);
        // The saved weekly value is still 0, which shows the refused save wrote nothing.
        assertEquals(0, ProjectDatabase.loadWaitingSettings().weeklyPeriods);
        // 30 matches the open slots, so the later save is accepted.
        Fx.run(() -> weekly.getValueFactory().setValue(30));

        // A teacher's count is clamped to what the others leave of the level's weekly periods.
        // The columns are rebuilt on each weekly change: wait for the very cells, not for a count of spinners.
        Fx.waitUntil("count cells", () -> countSpinner(0, 1) != null && countSpinner(1, 1) != null, 5000);
        Fx.run(() -> {
            // Row 0 takes 20 of the level's 30 weekly periods, which leaves 30 − 20 = 10 for the
            // others.
            countSpinner(0, 1).getValueFactory().setValue(20);
            countSpinner(1, 1).getValueFactory().setValue(25);
        });
        // Asking 25 for row 1 is clamped to the 10 that row 0 leaves.
        assertEquals(10, Fx.call(() -> table.getItems().get(1).getWait(1)));
        // The clamp is written back to the spinner as well as to the row.
        assertEquals(10, Fx.call(() -> countSpinner(1, 1).getValue()));
        // The row total is 14: the teacher's 4 assigned periods plus the 10 waiting periods.
        assertEquals(14, Fx.call(() -> table.getItems().get(1).totalProperty().get()));

        // Auto-distribution fills every level before the save, so the save below passes the weekly
        // check.
        Fx.run(() -> {
            ((Button) Fx.byId("autoDistributeButton")).fire();
            ((Button) Fx.byId("saveSettingsButton")).fire();
        });
        // The distribute button is enabled only after an accepted save.
        assertFalse(Fx.call(() -> ((Button) Fx.byId("distributeButton")).isDisabled()));
        ProjectDatabase.WaitingSettings settings = ProjectDatabase.loadWaitingSettings();
        assertEquals(2, settings.levelCount);
        assertEquals("مناوبة", settings.waitingName);
        assertEquals("م", settings.waitingClassName);
        assertTrue(settings.useWaitingIcon);
        assertEquals(30, settings.weeklyPeriods);
        // After auto-distribution, each level's teacher targets add up to the 30 weekly periods.
        for (int level = 1; level <= 2; level++) {
            int wanted = level;
            assertEquals(30, ProjectDatabase.loadWaitingTeacherTargets().stream()
                    .filter(t -> t.waitingLevel == wanted).mapToInt(t -> t.weeklyCount).sum());
        }
    }

    /**
     * Slot grid, then creation of the waiting timetable, then its removal; each step uses what the
     * one before it saved.
     */
    @Test
    void slotGridSavesAndTheWaitingTimetableIsCreatedAndRemoved() throws Exception {
        // The click is queued with Platform.runLater so Fx.run returns before the grid window's
        // handler runs; the test then polls for the grid.
        Fx.run(() -> Platform.runLater(((Button) Fx.byId("waitingReleaseButton"))::fire));
        Fx.waitUntil("slot grid", () -> Fx.byId("releaseGrid") != null, 5000);
        Fx.run(() -> {
            GridPane grid = (GridPane) Fx.byId("releaseGrid");
            // Only grid nodes that carry a "day" property are slot cells. The first two are
            // clicked, and the grid is then closed with its close button.
            grid.getChildren().stream().filter(n -> n.getProperties().containsKey("day")).limit(2).forEach(Fx::click);
            buttonIn(grid.getScene().getRoot(), "إغلاق").fire();
        });
        // The two clicked slots are saved as two release states.
        assertEquals(2, ProjectDatabase.loadWaitingReleaseStates().size());
        // With two slots released, the weekly periods no longer match, and the window shows the
        // mismatch warning.
        Fx.waitUntil("mismatch warning", () -> shown("عدد الحصص الأسبوعية لا يطابق"), 5000);

        Spinner<Integer> weekly = Fx.lookup("weeklyPeriodsSpinner");
        Fx.run(() -> {
            // 28 is the 30 that matched before, less the two released slots.
            weekly.getValueFactory().setValue(28);
            ((Button) Fx.byId("autoDistributeButton")).fire();
            ((Button) Fx.byId("distributeButton")).fire();
        });
        // Creation runs in the background, so the test polls for the success text for up to 10
        // seconds.
        Fx.waitUntil("created", () -> shown("تم إنشاء مادة الانتظار"), 10000);
        long subjectId = ProjectDatabase.loadEntities(EntityKind.SUBJECT).stream()
                .filter(s -> s.name.equals("انتظار")).findFirst().orElseThrow().id;
        assertTrue(ProjectDatabase.loadEntities(EntityKind.CLASS).stream().anyMatch(c -> c.name.equals("ظ١")));
        // The waiting subject's assignments together carry the 28 weekly periods.
        assertEquals(28, ProjectDatabase.loadAssignments(EntityKind.SUBJECT, subjectId).stream().mapToInt(a -> a.weeklyUnits).sum());
        // One BLOCK_SLOT relation is created for each released slot.
        assertEquals(2, ProjectDatabase.loadRelations().stream().filter(r -> r.relationType.equals("BLOCK_SLOT")).count());

        // Queued with runLater, like the grid button, because this click opens a confirm dialog.
        Fx.run(() -> Platform.runLater(((Button) Fx.byId("removeWaitingButton"))::fire));
        Fx.waitUntil("confirm dialog", () -> confirmButton() != null, 5000);
        Fx.run(() -> confirmButton().fire());
        Fx.waitUntil("removed", () -> shown("تمت إزالة الانتظار"), 10000);
        assertTrue(ProjectDatabase.loadEntities(EntityKind.SUBJECT).stream().noneMatch(s -> s.name.equals("انتظار")));
        // Only the class created in open() is left; the waiting class is gone.
        assertEquals(1, ProjectDatabase.loadEntities(EntityKind.CLASS).size());
        // Only the three original assignments remain.
        assertEquals(3, ProjectDatabase.loadAssignments(null).size());
    }

    /** The count spinner of one row (by position) and level, or null while its cell is not laid out. */
    @SuppressWarnings("unchecked")
    private Spinner<Integer> countSpinner(int row, int level) {
        // Each count spinner is taken to sit directly in its TableCell. Column level − 1 holds
        // that level's spinners; column 1 showed level two in the header check.
        return (Spinner<Integer>) table.lookupAll(".waiting-count-spinner").stream().filter(n -> {
            TableCell<?, ?> cell = (TableCell<?, ?>) n.getParent();
            return cell.getIndex() == row && cell.getTableColumn() == table.getColumns().get(level - 1);
        }).findFirst().orElse(null);
    }

    private static Button buttonIn(Node root, String text) {
        // Nodes with the .button style class that are not Button instances are skipped by the
        // pattern match.
        return (Button) root.lookupAll(".button").stream()
                .filter(n -> n instanceof Button b && text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static Button confirmButton() {
        // Used as a polling condition, so a missing dialog must give null rather than an
        // exception.
        return (Button) Fx.find(n -> n.getStyleClass().contains("jadwal-confirm-button-primary"));
    }

    private static boolean shown(String text) {
        try {
            // Any exception while collecting texts counts as not shown, so Fx.waitUntil keeps
            // polling.
            return Fx.shownTexts().stream().anyMatch(t -> t.contains(text));
        } catch (Exception ex) {
            return false;
        }
    }
}
