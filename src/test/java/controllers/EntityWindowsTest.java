/*
 * Exercises the teachers, classes and subjects list windows on an empty database, checking results
 * through ProjectDatabase rather than the view. One parameterized case runs the same add, edit,
 * reorder, delete and save sequence on each window, which differ only in control ids. Other cases
 * check that a blank name is refused and that the bulk import rejects repeated lines and derives
 * short names.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import helpers.ProjectDatabase;
import helpers.ProjectDatabase.EntityKind;
import helpers.ProjectDatabase.EntityRecord;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import support.Fx;

/** The teachers, classes and subjects windows, the entity form and the bulk import. */
class EntityWindowsTest {

    @BeforeAll
    static void start() throws Exception {
        Fx.startProgram();
    }

    @BeforeEach
    void emptyProject() throws Exception {
        // Each test starts from an empty database, so names() lists only what the test itself
        // added.
        Fx.freshDatabase();
    }

    /**
     * Each row gives the view file, the entity kind and the ids of the table and of its edit,
     * delete and move-down buttons; the teacher window uses its own ids.
     */
    @ParameterizedTest
    @CsvSource({
            "TeachersView.fxml, TEACHER, teachersTable, editTeacherButton, deleteTeacherButton, teacherMoveDownButton",
            "ClassesView.fxml, CLASS, classesTable, editEntityButton, deleteEntityButton, entityMoveDownButton",
            "SubjectsView.fxml, SUBJECT, subjectsTable, editEntityButton, deleteEntityButton, entityMoveDownButton"})
    void addEditReorderDeleteAndSave(String fxml, EntityKind kind, String tableId, String editId, String deleteId,
                                     String downId) throws Exception {
        Stage window = Fx.openWindow(fxml);
        TableView<EntityRecord> table = Fx.await(tableId);
        // Rows are added one at a time, each waiting for its form to close and its name to be
        // stored before the next.
        for (String name : List.of("أول", "ثاني")) {
            Fx.press("جديد");
            fillForm(name, name + "م");
            Fx.waitUntil("added " + name, () -> names(kind).contains(name), 5000);
        }
        assertEquals(2, Fx.call(() -> table.getItems().size()));

        select(table, 0);
        Fx.fireLater(Fx.<Button>await(editId));
        fillForm("أول معدل", "أولم");
        // Editing row 0 renames the first entry and keeps its position.
        Fx.waitUntil("edited", () -> names(kind).equals(List.of("أول معدل", "ثاني")), 5000);

        select(table, 0);
        // Moving row 0 down swaps the two rows, and the stored order follows.
        Fx.fireLater(Fx.<Button>await(downId));
        Fx.waitUntil("reordered", () -> names(kind).equals(List.of("ثاني", "أول معدل")), 5000);

        select(table, 0);
        // Deleting row 0, now "ثاني", leaves only the edited row.
        Fx.fireLater(Fx.<Button>await(deleteId));
        Fx.press("تأكيد");
        Fx.waitUntil("deleted", () -> names(kind).equals(List.of("أول معدل")), 5000);
        assertEquals(1, Fx.call(() -> table.getItems().size()));

        // Saving is expected to close the list window.
        Fx.press("حفظ");
        Fx.waitUntil("window closed", () -> !window.isShowing(), 5000);
    }

    @Test
    void emptyNameIsRefusedByTheForm() throws Exception {
        Stage window = Fx.openWindow("TeachersView.fxml");
        Fx.press("جديد");
        TextField name = Fx.await("nameField");
        // A name of spaces only counts as empty, so the form trims before checking.
        Fx.run(() -> name.setText("   "));
        Fx.fireLater(Fx.<Button>await("formSaveButton"));
        Fx.awaitText("الاسم مطلوب.");
        assertTrue(Fx.call(() -> name.getScene().getWindow().isShowing()));
        // Nothing is stored while the form stays open showing its error.
        assertEquals(List.of(), names(EntityKind.TEACHER));
        Fx.press("إلغاء");
        Fx.run(window::close);
    }

    @Test
    void bulkImportChecksDuplicatesAndMakesShortNames() throws Exception {
        Stage subjects = Fx.openWindow("SubjectsView.fxml");
        Fx.press("استيراد");
        TextArea paste = Fx.await(".text-area");
        // The third line differs from the first only in spacing, yet it is reported as a repeat
        // and nothing is stored, so spacing is normalized before comparing.
        Fx.run(() -> paste.setText("اللغة العربية\nاللغة الإنجليزية\n  اللغة   العربية "));
        Fx.press("استيراد");
        Fx.awaitText("مكرر في النص");
        assertEquals(List.of(), names(EntityKind.SUBJECT));
        // A blank line is skipped: three lines here give two subjects.
        Fx.run(() -> paste.setText("اللغة العربية\n\nاللغة الإنجليزية"));
        Fx.press("استيراد");
        Fx.waitUntil("subjects imported", () -> names(EntityKind.SUBJECT).size() == 2, 5000);
        // For these two subjects the short name is the last word of the full name.
        assertEquals(List.of("العربية", "الإنجليزية"), shortNames(EntityKind.SUBJECT));
        Fx.run(subjects::close);

        Stage teachers = Fx.openWindow("TeachersView.fxml");
        Fx.press("استيراد");
        TextArea teacherPaste = Fx.await(".text-area");
        Fx.run(() -> teacherPaste.setText("محمد أحمد العلي\nخالد أحمد العلي"));
        Fx.press("استيراد");
        Fx.waitUntil("teachers imported", () -> names(EntityKind.TEACHER).size() == 2, 5000);
        // Teacher short names take the last name, but the second teacher sharing "العلي" gets the
        // first name instead.
        assertEquals(List.of("العلي", "خالد"), shortNames(EntityKind.TEACHER));
        Fx.run(teachers::close);
    }

    private static void fillForm(String name, String shortName) throws Exception {
        TextField nameField = Fx.await("nameField");
        TextField shortField = Fx.await("shortField");
        Fx.run(() -> {
            nameField.setText(name);
            shortField.setText(shortName);
        });
        Fx.fireLater(Fx.<Button>await("formSaveButton"));
        // Returns only once the form window has closed, so the next step sees the saved row.
        Fx.waitUntil("form closed", () -> !nameField.getScene().getWindow().isShowing(), 5000);
    }

    private static void select(TableView<?> table, int index) throws Exception {
        Fx.run(() -> {
            table.getSelectionModel().clearAndSelect(index);
        });
    }

    /**
     * Names in the order loadEntities returns, which the reorder check relies on.
     */
    private static List<String> names(EntityKind kind) {
        return ProjectDatabase.loadEntities(kind).stream().map(e -> e.name).toList();
    }

    private static List<String> shortNames(EntityKind kind) {
        return ProjectDatabase.loadEntities(kind).stream().map(e -> e.shortName).toList();
    }
}
