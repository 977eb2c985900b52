/*
 * Tests the lessons window reached from the teacher and subject lists, on a fresh database with
 * two teachers, one subject and two classes. One case adds a lesson through the form and copies it
 * to the other class, then to the other teacher. It then deletes the first teacher's lessons and
 * checks the weekly totals in the teacher list. The other case checks that opening and saving an
 * existing lesson keeps its stored weekly count.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import helpers.ProjectDatabase;
import helpers.ProjectDatabase.AssignmentRecord;
import helpers.ProjectDatabase.EntityKind;
import helpers.ProjectDatabase.EntityRecord;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import support.Fx;

/** The lessons window and the lesson form, opened from the teachers and subjects windows. */
class LessonsTest {

    private long teacher1, teacher2, subject, class1, class2;

    @BeforeAll
    static void start() throws Exception {
        Fx.startProgram();
    }

    @BeforeEach
    void project() throws Exception {
        // A fresh database per test, so the copy dialogs can offer only teacher2 and class2 as the
        // other rows.
        Fx.freshDatabase();
        teacher1 = ProjectDatabase.insertEntity(EntityKind.TEACHER, "أحمد", "أحمد");
        teacher2 = ProjectDatabase.insertEntity(EntityKind.TEACHER, "خالد", "خالد");
        subject = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "العلوم", "علوم");
        class1 = ProjectDatabase.insertEntity(EntityKind.CLASS, "أول أ", "أول أ");
        class2 = ProjectDatabase.insertEntity(EntityKind.CLASS, "أول ب", "أول ب");
    }

    @Test
    void addCopyToClassesAndTeachersThenDelete() throws Exception {
        Stage window = Fx.openWindow("TeachersView.fxml");
        TableView<EntityRecord> teachers = Fx.await("teachersTable");
        Fx.run(() -> teachers.getSelectionModel().clearAndSelect(0));
        Fx.fireLater(Fx.<Button>await("teacherLessonsButton"));
        TableView<AssignmentRecord> lessons = Fx.await("lessonsTable");

        Fx.press("حصة جديدة");
        ComboBox<EntityRecord> subjects = Fx.await("subjectCombo");
        ComboBox<EntityRecord> classes = Fx.await("classCombo");
        ComboBox<Integer> weekly = Fx.await("weeklyCombo");
        Fx.run(() -> {
            // Index 0 is expected to give the subject and class1, as the assertion after saving
            // checks; 3 weekly periods are set.
            subjects.getSelectionModel().select(0);
            classes.getSelectionModel().select(0);
            weekly.setValue(3);
        });
        Fx.fireLater(Fx.<Button>await("saveButton"));
        Fx.waitUntil("lesson added", () -> lessons.getItems().size() == 1, 5000);
        AssignmentRecord added = ProjectDatabase.loadAssignments(teacher1).get(0);
        // weeklyUnits is widened to long so that all three values compare as Long inside one list.
        assertEquals(List.of(subject, class1, 3L), List.of(added.subjectId, added.classId, (long) added.weeklyUnits));

        copyFirstLesson(lessons, "lessonCopyClassesButton");
        // The copy goes to class2 and keeps teacher1 as its teacher, so teacher1's list then holds
        // two lessons.
        Fx.waitUntil("copied to the other class", () -> ProjectDatabase.loadAssignments(EntityKind.CLASS, class2).size() == 1, 5000);
        assertEquals(teacher1, ProjectDatabase.loadAssignments(EntityKind.CLASS, class2).get(0).teacherId);
        Fx.waitUntil("both lessons listed", () -> lessons.getItems().size() == 2, 5000);

        // Row 0 is copied again, now to teacher2, and the copy keeps 3 weekly periods.
        copyFirstLesson(lessons, "lessonCopyTeachersButton");
        Fx.waitUntil("copied to the other teacher", () -> ProjectDatabase.loadAssignments(teacher2).size() == 1, 5000);
        assertEquals(3, ProjectDatabase.loadAssignments(teacher2).get(0).weeklyUnits);

        // Both of teacher1's lessons are deleted together after the confirmation.
        Fx.run(() -> lessons.getSelectionModel().selectAll());
        Fx.fireLater(Fx.<Button>await("lessonDeleteButton"));
        Fx.press("تأكيد");
        Fx.waitUntil("lessons deleted", () -> ProjectDatabase.loadAssignments(teacher1).isEmpty(), 5000);

        Fx.press("إغلاق");
        // Column 2 of the teacher list shows weekly totals: 0 for teacher1 after the deletion and
        // 3 for teacher2 with the copied lesson.
        Fx.waitUntil("counts refreshed", () -> "0".equals(teachers.getColumns().get(2).getCellData(0))
                && "3".equals(teachers.getColumns().get(2).getCellData(1)), 5000);
        Fx.run(window::close);
    }

    @Test
    void editingKeepsTheStoredWeeklyCount() throws Exception {
        // The lesson is stored directly with 3 weekly periods, so the form opens on existing data.
        ProjectDatabase.saveAssignment(new AssignmentRecord(0, teacher1, "أحمد", subject, "العلوم", class1, "أول أ", 3, false, ""));
        Stage window = Fx.openWindow("SubjectsView.fxml");
        TableView<EntityRecord> subjects = Fx.await("subjectsTable");
        Fx.run(() -> subjects.getSelectionModel().clearAndSelect(0));
        Fx.fireLater(Fx.<Button>await("entityLessonsButton"));
        TableView<AssignmentRecord> lessons = Fx.await("lessonsTable");
        // Kept to detect the reload, which shows up when row 0 becomes a different object.
        AssignmentRecord before = Fx.call(() -> lessons.getItems().get(0));
        Fx.run(() -> lessons.getSelectionModel().clearAndSelect(0));
        Fx.fireLater(Fx.<Button>await("lessonEditButton"));

        ComboBox<Integer> weekly = Fx.await("weeklyCombo");
        // The form shows the stored count of 3 before anything changes.
        assertEquals(3, Fx.call(weekly::getValue));
        Fx.fireLater(Fx.<Button>await("saveButton"));
        Fx.waitUntil("lessons reloaded", () -> lessons.getItems().get(0) != before, 5000);
        // Saving without changes leaves 3 in the database.
        assertEquals(3, ProjectDatabase.loadAssignments(teacher1).get(0).weeklyUnits);
        Fx.press("إغلاق");
        Fx.run(window::close);
    }

    private static void copyFirstLesson(TableView<AssignmentRecord> lessons, String copyButton) throws Exception {
        Fx.run(() -> lessons.getSelectionModel().clearAndSelect(0));
        Fx.fireLater(Fx.<Button>await(copyButton));
        TableView<?> available = Fx.await("applyAvailableTable");
        // Of two teachers or two classes only one is offered, because the lesson's own is
        // excluded.
        assertEquals(1, Fx.call(() -> available.getItems().size()), "the lesson's own teacher or class is left out");
        Fx.run(() -> available.getSelectionModel().select(0));
        Fx.press("إضافة");
        Fx.press("موافق");
    }
}
