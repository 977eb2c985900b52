/*
 * Exercises the relations window and the relation dialog it builds in code, together with the
 * scope picker windows that dialog opens. The database is seeded once with two teachers, two
 * subjects, two classes and two assignments. Every test reopens the window before it runs and
 * closes it afterwards, but relations saved by one test stay in the database for the next. For
 * that reason, positions are counted from the size found at the start of each test. Modal windows
 * are opened inside Platform.runLater, so the FX call returns while the modal blocks. The test
 * thread then polls with Fx.waitUntil until the window shows.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import helpers.ProjectDatabase;
import helpers.ProjectDatabase.EntityKind;
import helpers.ProjectDatabase.RelationRecord;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import support.Fx;

/** Relations, their dialog built in code and its scope pickers (ApplyToView). */
class RelationsViewTest {

    /**
     * This teacher's id is kept so the scope saved for the first relation can be checked against
     * it.
     */
    static long ahmad;
    /**
     * Filled before each test from the freshly opened window.
     */
    TableView<RelationRecord> table;

    @BeforeAll
    static void seed() throws Exception {
        Fx.freshDatabase();
        ahmad = ProjectDatabase.insertEntity(EntityKind.TEACHER, "أحمد", "أ");
        long khalid = ProjectDatabase.insertEntity(EntityKind.TEACHER, "خالد", "خ");
        long math = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "الرياضيات", "ر");
        long activity = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "نشاط", "ن");
        long class1 = ProjectDatabase.insertEntity(EntityKind.CLASS, "1/1", "");
        long class2 = ProjectDatabase.insertEntity(EntityKind.CLASS, "1/2", "");
        // The first teacher has four lessons of the first subject in the first class. The second
        // teacher has one lesson of the other subject. Pairing the second teacher with the first
        // subject therefore matches no assignment.
        ProjectDatabase.saveAssignment(new ProjectDatabase.AssignmentRecord(0, ahmad, null, math, null, class1, null, 4, false, ""));
        ProjectDatabase.saveAssignment(new ProjectDatabase.AssignmentRecord(0, khalid, null, activity, null, class2, null, 1, false, ""));
    }

    @BeforeEach
    void open() throws Exception {
        Fx.openWindow("RelationsView.fxml");
        table = Fx.lookup("relationsTable");
    }

    @AfterEach
    void close() throws Exception {
        // The window is closed through its own close button so that its close handling runs.
        Fx.run(() -> Fx.button("إغلاق").fire());
    }

    @Test
    void addsEachKindThenEditsTogglesReordersAndDeletes() throws Exception {
        // Relations left by earlier tests stay in the database, so new rows are located from this
        // count.
        int before = ProjectDatabase.loadUserRelations().size();
        // The first kind (minimum days) with a picked teacher, a value, four ticked days and a soft priority.
        DialogPane pane = openDialog("جديدة");
        // The dialog offers one item per relation kind, and one relation of each kind is added
        // below.
        int kinds = Fx.call(() -> typeBox(pane).getItems().size());
        pick("تغيير المعلمين", "أحمد");
        Fx.run(() -> {
            spinner(pane).getValueFactory().setValue(2);
            // A single click on the first slot cell is followed by an assertion of four included
            // slots for this relation.
            Fx.click(pane.lookupAll(".relation-slot-cell").iterator().next());
            priorityBox(pane).getSelectionModel().select("مرن");
        });
        save(pane, "إضافة");
        // The remaining kinds are saved with the dialog's defaults. The loop index is copied into
        // index because the lambda needs an effectively final value.
        for (int i = 1; i < kinds; i++) {
            int index = i;
            DialogPane next = openDialog("جديدة");
            Fx.run(() -> typeBox(next).getSelectionModel().select(index));
            save(next, "إضافة");
        }
        // The newly added rows sit right after the old ones, which is why subList starts at
        // before.
        List<RelationRecord> added = ProjectDatabase.loadUserRelations().subList(before, before + kinds);
        // One distinct type per new row proves that each kind index in the combo saved a different
        // kind.
        assertEquals(kinds, added.stream().map(r -> r.relationType).distinct().count());
        assertEquals(before + kinds, Fx.call(() -> table.getItems().size()));
        RelationRecord first = added.get(0);
        assertEquals("MIN_DAYS", first.relationType);
        assertEquals(2, first.value1);
        assertEquals("مرن", first.priority);
        assertFalse(first.allTeachers);
        assertEquals(Set.of(ahmad), first.teacherIds);
        assertEquals(4, first.includedSlots.size());

        // Index before is the first relation added in this test, the one with the value 2.
        Fx.run(() -> table.getSelectionModel().select(before));
        DialogPane edit = openDialog("تعديل");
        Fx.run(() -> spinner(edit).getValueFactory().setValue(4));
        save(edit, "حفظ");
        // Editing the value must not change the slots, so there are still four.
        assertEquals(4, ProjectDatabase.loadUserRelations().get(before).value1);
        // The included slots survive the edit unchanged, still four in number.
        assertEquals(4, ProjectDatabase.loadUserRelations().get(before).includedSlots.size());

        Button toggle = Fx.lookup("toggleButton");
        Fx.run(toggle::fire);
        assertFalse(ProjectDatabase.loadUserRelations().get(before).enabled);
        // The first column shows the row's state as text, read through getCellData.
        assertEquals("تعطيل", Fx.call(() -> table.getColumns().get(0).getCellData(before)));

        Button down = Fx.lookup("moveDownButton");
        // The selection stays on the disabled relation, so moving it down one step puts its id at
        // before + 1.
        Fx.run(down::fire);
        assertEquals(first.id, ProjectDatabase.loadUserRelations().get(before + 1).id);

        Button delete = Fx.lookup("deleteButton");
        // Delete shows a blocking confirmation, so it is fired later and the test waits for the
        // confirm button to appear.
        Fx.run(() -> Platform.runLater(delete::fire));
        Fx.waitUntil("confirm dialog", () -> confirmButton() != null, 5000);
        Fx.run(() -> confirmButton().fire());
        // The row leaves the table only after the confirm button is pressed, so the test waits for
        // that before reading the database.
        Fx.waitUntil("row removed", () -> table.getItems().size() == before + kinds - 1, 5000);
        assertTrue(ProjectDatabase.loadUserRelations().stream().noneMatch(r -> r.id == first.id));
    }

    @Test
    void editingAPinnedSlotKeepsItsPeriod() throws Exception {
        // A pinned relation saved straight to the database, for day and period 4.
        long id = ProjectDatabase.saveRelation(new RelationRecord(0, "PIN_SLOT", "SCOPE", 0, "الاثنين", 4, null, "صارم", "", true));
        Fx.run(() -> {
            // The window loaded its rows before this save, so the items are reset from the
            // database before the new row can be selected.
            table.getItems().setAll(ProjectDatabase.loadUserRelations());
            table.getItems().stream().filter(r -> r.id == id).findFirst().ifPresent(r -> table.getSelectionModel().select(r));
        });
        // Saving the dialog unchanged must not reset the pinned day or period.
        save(openDialog("تعديل"), "حفظ");
        RelationRecord pinned = ProjectDatabase.loadUserRelations().stream().filter(r -> r.id == id).findFirst().orElseThrow();
        assertEquals("الاثنين", pinned.dayName);
        assertEquals(4, pinned.periodIndex);
    }

    @Test
    void dialogRefusesScopesWithoutLessonsAndMinimumDaysAboveTheTickedDays() throws Exception {
        int before = ProjectDatabase.loadUserRelations().size();
        DialogPane pane = openDialog("جديدة");
        // This pair matches no assignment, so the save below must be refused with the no-lessons
        // warning.
        pick("تغيير المعلمين", "خالد");
        pick("تغيير المواد", "الرياضيات");
        Fx.run(() -> saveButton(pane, "إضافة").fire());
        Fx.waitUntil("no lessons warning", () -> shown("الاختيارات الحالية لا تطابق أي إسناد"), 5000);

        // The second teacher does teach this subject, so the scope is now valid and only the
        // minimum-days check remains.
        pick("تغيير المواد", "نشاط");
        Fx.run(() -> {
            Fx.click(pane.lookupAll(".relation-slot-cell").iterator().next());
            // The value 5 is set after ticking the first slot cell, a value above the number of
            // ticked days.
            spinner(pane).getValueFactory().setValue(5);
            saveButton(pane, "إضافة").fire();
        });
        Fx.waitUntil("minimum days warning", () -> shown("الحد الأدنى لا يمكن أن يكون أكبر من عدد الأيام المحددة"), 5000);
        // A refused save leaves the dialog open, so cancelling it is still possible.
        assertTrue(Fx.call(() -> pane.getScene().getWindow().isShowing()));
        save(pane, "إلغاء");
        // Neither refused attempt may add a row to the database.
        assertEquals(before, ProjectDatabase.loadUserRelations().size());
    }

    /** Fires a window button that opens the modal relation dialog, and returns the dialog once shown. */
    private DialogPane openDialog(String text) throws Exception {
        // The nested runLater lets Fx.run return before the modal dialog's nested loop starts
        // blocking.
        Fx.run(() -> Platform.runLater(() -> Fx.button(text).fire()));
        // The first DialogPane found in any showing window is taken as the relation dialog.
        Fx.waitUntil("relation dialog", () -> Fx.find(n -> n instanceof DialogPane) != null, 5000);
        return Fx.call(() -> (DialogPane) Fx.find(n -> n instanceof DialogPane));
    }

    /** Presses a dialog button and waits for the dialog to close. */
    private void save(DialogPane pane, String text) throws Exception {
        Fx.run(() -> saveButton(pane, text).fire());
        // A closed dialog may have lost its scene or only stopped showing, so both cases count as
        // closed.
        Fx.waitUntil("dialog closed", () -> pane.getScene() == null || !pane.getScene().getWindow().isShowing(), 5000);
    }

    /** Opens a scope picker, keeps only the named entity selected and confirms. */
    private void pick(String changeButton, String name) throws Exception {
        Fx.run(() -> Platform.runLater(() -> Fx.button(changeButton).fire()));
        // The picker is known to be open once its available table can be found by id.
        Fx.waitUntil("picker", () -> Fx.byId("applyAvailableTable") != null, 5000);
        Fx.run(() -> {
            @SuppressWarnings("unchecked")
            TableView<TeachersController.ApplyTeacher> available =
                    (TableView<TeachersController.ApplyTeacher>) Fx.byId("applyAvailableTable");
            Node root = available.getScene().getRoot();
            // Emptying the picked list first leaves the named entity as the only one chosen. If
            // the name is absent, nothing is selected and the picker confirms with an empty list.
            buttonIn(root, "إزالة الكل").fire();
            available.getItems().stream().filter(x -> name.equals(x.getName())).findFirst()
                    .ifPresent(x -> available.getSelectionModel().select(x));
            buttonIn(root, "إضافة").fire();
            buttonIn(root, "موافق").fire();
        });
        Fx.waitUntil("picker closed", () -> Fx.byId("applyAvailableTable") == null, 5000);
    }

    private static Button buttonIn(Node root, String text) {
        // Throws when no button with that text is in the subtree, so a missing button fails the
        // test at once.
        return (Button) root.lookupAll(".button").stream()
                .filter(n -> n instanceof Button b && text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static Button saveButton(DialogPane pane, String text) {
        return buttonIn(pane, text);
    }

    private static Button confirmButton() {
        // Returns null while no confirmation is showing, which is what the waitUntil check above
        // relies on.
        return (Button) Fx.find(n -> n.getStyleClass().contains("jadwal-confirm-button-primary"));
    }

    private static ComboBox<?> typeBox(DialogPane pane) {
        // The kind combo is the one whose first item is not a String. Every combo in the pane must
        // have at least one item, or get(0) throws.
        return (ComboBox<?>) pane.lookupAll(".combo-box").stream()
                .filter(n -> !(((ComboBox<?>) n).getItems().get(0) instanceof String)).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<String> priorityBox(DialogPane pane) {
        // The priority combo is recognised by holding the soft priority item.
        return (ComboBox<String>) pane.lookupAll(".combo-box").stream()
                .filter(n -> ((ComboBox<?>) n).getItems().contains("مرن")).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static Spinner<Integer> spinner(DialogPane pane) {
        // Returns the first spinner in the pane, which holds the relation's value.
        return (Spinner<Integer>) pane.lookup(".spinner");
    }

    private static boolean shown(String text) {
        try {
            // Exceptions during a lookup are treated as not shown, so waitUntil keeps polling
            // instead of failing.
            return Fx.shownTexts().stream().anyMatch(t -> t.contains(text));
        } catch (Exception ex) {
            return false;
        }
    }
}
