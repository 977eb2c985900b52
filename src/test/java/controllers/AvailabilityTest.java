/*
 * Checks the availability dialogs of the teacher, class and subject windows against a fresh
 * database holding two teachers, two classes and one subject. After each grid action it reads the
 * stored states back through ProjectDatabase, where 0 counts as open. Grid cells are found through
 * their "day" and "period" node properties, and headers as labels without a "day" property. Each
 * window pair is closed before the next one opens.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import helpers.ProjectDatabase;
import helpers.ProjectDatabase.EntityKind;
import helpers.ProjectDatabase.EntityRecord;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import support.Fx;

/** The availability grid of teachers, classes and subjects, and the class daily periods. */
class AvailabilityTest {

    private long teacher1, teacher2, class1, class2, subject;

    @BeforeAll
    static void start() throws Exception {
        Fx.startProgram();
    }

    @BeforeEach
    void project() throws Exception {
        // A fresh database before each test, so states and limits never carry over between tests.
        Fx.freshDatabase();
        teacher1 = ProjectDatabase.insertEntity(EntityKind.TEACHER, "أحمد", "أحمد");
        teacher2 = ProjectDatabase.insertEntity(EntityKind.TEACHER, "خالد", "خالد");
        class1 = ProjectDatabase.insertEntity(EntityKind.CLASS, "أول أ", "أول أ");
        class2 = ProjectDatabase.insertEntity(EntityKind.CLASS, "أول ب", "أول ب");
        subject = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "العلوم", "علوم");
    }

    @Test
    void releaseByCellDayAndPeriodAndApplyToOthers() throws Exception {
        GridPane grid = openRelease("TeachersView.fxml", "teachersTable", "teacherReleaseButton");
        // The first action on Sunday period 1 stores 1 and a second one stores 2.
        Fx.click(cell(grid, "الأحد", 1));
        assertEquals(1, state(EntityKind.TEACHER, teacher1, "الأحد", 1));
        Fx.click(cell(grid, "الأحد", 1));
        assertEquals(2, state(EntityKind.TEACHER, teacher1, "الأحد", 1));
        // A day header changes the whole day at once, so Monday period 5 reads 1.
        Fx.click(header(grid, "الاثنين"));
        assertEquals(1, state(EntityKind.TEACHER, teacher1, "الاثنين", 5));
        // After the Monday header, column 6 holds differing states, and its header leaves Monday
        // period 6 open.
        Fx.click(header(grid, "6"));
        assertEquals(0, state(EntityKind.TEACHER, teacher1, "الاثنين", 6), "a mixed period column is opened");
        applyToTheOther();
        Fx.waitUntil("copied to the other teacher", () -> blocked(teacher2).equals(blocked(teacher1)), 5000);
        // Six blocked slots: Sunday 1 at state 2 and Monday 1 to 5 at state 1, since Monday 6 was
        // opened again.
        assertEquals(6, blocked(teacher2).size());
        closeAll();

        grid = openRelease("ClassesView.fxml", "classesTable", "entityReleaseButton");
        // On the class grid the cell of the last period, Sunday 6, lowers Sunday's daily limit to
        // 5 instead of only storing a state.
        Fx.click(cell(grid, "الأحد", 6));
        assertEquals(Map.of("الأحد", 5), ProjectDatabase.loadClassDailyPeriodLimits(class1), "the last period lowers the daily limit");
        // Here a single action on Sunday 2 already stores 2, unlike the teacher grid where one
        // action gave 1.
        Fx.click(cell(grid, "الأحد", 2));
        assertEquals(2, state(EntityKind.CLASS, class1, "الأحد", 2));
        applyToTheOther();
        // The copy must carry both the Sunday limit of 5 and the Sunday period-2 state over to
        // class2.
        Fx.waitUntil("copied to the other class", () -> ProjectDatabase.loadClassDailyPeriodLimits(class2).equals(Map.of("الأحد", 5))
                && state(EntityKind.CLASS, class2, "الأحد", 2) == 2, 5000);
        closeAll();

        grid = openRelease("SubjectsView.fxml", "subjectsTable", "entityReleaseButton");
        // Subject cells go from open straight to 2, and a second action returns them to 0.
        Fx.click(cell(grid, "الأحد", 1));
        assertEquals(2, state(EntityKind.SUBJECT, subject, "الأحد", 1));
        Fx.click(cell(grid, "الأحد", 1));
        assertEquals(0, state(EntityKind.SUBJECT, subject, "الأحد", 1));
        closeAll();
    }

    @Test
    void classDailyPeriodsAndCopyToOtherClasses() throws Exception {
        Fx.openWindow("ClassesView.fxml");
        TableView<EntityRecord> classes = Fx.await("classesTable");
        Fx.run(() -> classes.getSelectionModel().clearAndSelect(0));
        Fx.fireLater(Fx.<Button>await("classDailyPeriodsButton"));
        ComboBox<Integer> sunday = Fx.await(".combo-box");
        Fx.run(() -> sunday.setValue(4));
        Fx.waitUntil("limit saved", () -> ProjectDatabase.loadClassDailyPeriodLimits(class1).equals(Map.of("الأحد", 4)), 5000);
        Fx.press("نسخ إلى فصول");
        TableView<?> available = Fx.await("applyAvailableTable");
        Fx.run(() -> available.getSelectionModel().select(0));
        Fx.press("إضافة");
        Fx.press("موافق");
        Fx.waitUntil("limit copied", () -> ProjectDatabase.loadClassDailyPeriodLimits(class2).equals(Map.of("الأحد", 4)), 5000);
        closeAll();
    }

    /**
     * Yields the release grid of the availability dialog for the first row of the given list
     * window.
     */
    private static GridPane openRelease(String fxml, String tableId, String releaseButton) throws Exception {
        Fx.openWindow(fxml);
        TableView<EntityRecord> table = Fx.await(tableId);
        Fx.run(() -> table.getSelectionModel().clearAndSelect(0));
        Fx.fireLater(Fx.<Button>await(releaseButton));
        return Fx.await("releaseGrid");
    }

    /**
     * Copies the open dialog's states to row 0 of the apply dialog's list; with two rows of each
     * kind, that is the other one.
     */
    private static void applyToTheOther() throws Exception {
        Fx.fireLater(Fx.<Button>await("releaseApplyButton"));
        TableView<?> available = Fx.await("applyAvailableTable");
        Fx.run(() -> available.getSelectionModel().select(0));
        Fx.press("إضافة");
        Fx.press("موافق");
    }

    /** Closes the dialogs newest first, then the list window. */
    private static void closeAll() throws Exception {
        Fx.press("إغلاق");
        Fx.press("إغلاق");
    }

    /**
     * The period is boxed so that equals works against the Integer stored in the node properties.
     */
    private static Node cell(GridPane grid, String day, int period) throws Exception {
        return Fx.call(() -> grid.getChildren().stream()
                .filter(n -> day.equals(n.getProperties().get("day")) && Integer.valueOf(period).equals(n.getProperties().get("period")))
                .findFirst().orElseThrow());
    }

    /**
     * The missing "day" property tells headers apart from cells that may show the same text.
     */
    private static Node header(GridPane grid, String text) throws Exception {
        return Fx.call(() -> grid.getChildren().stream()
                .filter(n -> n instanceof Label label && text.equals(label.getText()) && !n.getProperties().containsKey("day"))
                .findFirst().orElseThrow());
    }

    /** A teacher's stored states other than open. */
    private static Map<String, Integer> blocked(long teacher) {
        // A mutable copy is needed, since removeIf on the values view removes the matching entries
        // from the map.
        Map<String, Integer> states = new java.util.HashMap<>(ProjectDatabase.loadAvailabilityStates(EntityKind.TEACHER, teacher));
        states.values().removeIf(state -> state == 0);
        return states;
    }

    private static int state(EntityKind kind, long id, String day, int period) {
        return ProjectDatabase.getAvailabilityState(kind, id, day, period);
    }
}
