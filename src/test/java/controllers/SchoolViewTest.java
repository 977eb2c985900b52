/*
 * Exercises the school settings window: the identity fields, the study days and the table of
 * periods and breaks. The window is loaded from its FXML into a stage owned by the main stage. The
 * program itself is started once, because the message and delete-confirmation windows come from
 * its dashboard. Saved values are checked in ProjectDatabase after each save. Modal dialogs are
 * driven through answer(), which fires the opening button later on the FX thread, finds the window
 * by its title or by a button text, fills it, presses save or confirm, and waits for it to close.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import helpers.ProjectDatabase;
import helpers.Terminology;

import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;
import main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import support.Fx;

/** School identity, study days, periods and breaks in SchoolView. */
class SchoolViewTest {

    /**
     * Holds the window from the latest open() call, so that closeView can close it.
     */
    private Stage stage;

    @BeforeAll
    static void startProgram() throws Exception {
        // The dashboard carries the messages and the delete confirmation.
        Fx.startProgram();
    }

    @AfterEach
    void closeView() throws Exception {
        if (stage != null) Fx.run(stage::close);
    }

    @Test
    @SuppressWarnings("unchecked")
    void identitySavesAndTurnsTheWordingFeminine() throws Exception {
        Parent root = open();
        // The school name is typed with spaces around it, and the assertion below expects it saved
        // without them.
        Fx.run(() -> {
            ((TextField) root.lookup("#schoolNameField")).setText(" مدرسة النور ");
            ((TextField) root.lookup("#administrationField")).setText("تعليم جدة");
            ((TextField) root.lookup("#principalField")).setText("نورة");
            ((TextField) root.lookup("#academicYearField")).setText("1447");
            ((ComboBox<String>) root.lookup("#semesterCombo")).setValue("الفصل الثاني");
            ((ComboBox<String>) root.lookup("#schoolTypeCombo")).setValue("بنات");
        });
        // The principal label changes as soon as the school type is set, before anything is saved.
        assertEquals("مديرة المدرسة", Fx.call(() -> ((Label) root.lookup("#principalLabel")).getText()));
        // Each page has its own save button, so the lookup is scoped to the identity page.
        Fx.run(() -> button(root.lookup("#identityPage"), "حفظ").fire());
        waitForText("تم حفظ البيانات بنجاح.");

        ProjectDatabase.SchoolSettings saved = ProjectDatabase.loadSchoolSettings();
        assertEquals(List.of("مدرسة النور", "تعليم جدة", "نورة", "بنات", "1447", "الفصل الثاني"),
                List.of(saved.schoolName, saved.administration, saved.principal, saved.schoolType, saved.academicYear, saved.semester));
        // After saving, the shared terminology uses the feminine form for a teacher.
        assertEquals("المعلمة", Terminology.teacherSingular());

        Fx.run(stage::close);
        // Reopening shows that the type and the label come back from the saved settings.
        Parent reopened = open();
        assertEquals("بنات", Fx.call(() -> ((ComboBox<?>) reopened.lookup("#schoolTypeCombo")).getValue()));
        assertEquals("مديرة المدرسة", Fx.call(() -> ((Label) reopened.lookup("#principalLabel")).getText()));
    }

    @Test
    void daysSaveAndAtLeastOneIsRequired() throws Exception {
        Parent root = open();
        String[] ids = {"sundayCheck", "mondayCheck", "tuesdayCheck", "wednesdayCheck", "thursdayCheck", "fridayCheck", "saturdayCheck"};
        Fx.run(() -> {
            // The days page is opened first so that its check boxes are the ones changed.
            button(root, "أيام الدراسة").fire();
            for (String id : ids) ((CheckBox) root.lookup("#" + id)).setSelected(false);
        });
        // The count field follows the check boxes, so it reads 0 once all seven are cleared.
        assertEquals("0", Fx.call(() -> ((TextField) root.lookup("#daysCountField")).getText()));
        Fx.run(() -> button(root.lookup("#daysPage"), "حفظ").fire());
        waitForText("يجب اختيار يوم دراسي واحد على الأقل.");
        // The refused save leaves the days stored before unchanged, with five enabled.
        assertEquals(5, ProjectDatabase.loadDays(true).size());

        Fx.run(() -> {
            ((CheckBox) root.lookup("#sundayCheck")).setSelected(true);
            ((CheckBox) root.lookup("#saturdayCheck")).setSelected(true);
            button(root.lookup("#daysPage"), "حفظ").fire();
        });
        // Only the two checked days are enabled now, in the order loadDays returns.
        assertEquals(List.of("الأحد", "السبت"), ProjectDatabase.loadDays(true).stream().map(d -> d.dayName).toList());
    }

    @Test
    void periodsAndBreaksAreAddedEditedMovedAndDeleted() throws Exception {
        // Starts from exactly one teaching period of 45 minutes, so the later removal check leaves
        // only one teaching row.
        ProjectDatabase.replacePeriods(List.of(new ProjectDatabase.PeriodRecord(0, "الأولى", "1", "7:00", "7:45", 45, false, 0)));
        Parent root = open();
        TableView<?> table = (TableView<?>) root.lookup("#periodsTable");

        // The first two text fields of the add dialog are taken as the period's name and its
        // number.
        answer(root, "إضافة حصة", "إضافة حصة", pane -> {
            List<TextField> fields = textFields(pane);
            fields.get(0).setText("الثانية");
            fields.get(1).setText("2");
        });
        // The break dialog is saved with its defaults, which the next assertion shows as a
        // 20-minute break row.
        answer(root, "إضافة فسحة", "إضافة فسحة", pane -> { });
        assertEquals(List.of("الأولى|false|45", "الثانية|false|45", "الفسحة|true|20"), periods());

        Fx.run(() -> table.getSelectionModel().select(2));
        // Selecting a break row gives the edit dialog a break-specific title, which is what answer
        // waits for.
        answer(root, "تعديل", "تعديل الفسحة", pane -> textFields(pane).get(0).setText("الفسحة الكبرى"));
        // The break's id is kept to prove that moving it up keeps the same row rather than
        // recreating it.
        long breakId = ProjectDatabase.loadPeriods(false).get(2).id;
        Fx.run(() -> button(root, "أعلى").fire());
        assertEquals(List.of("الأولى|false|45", "الفسحة الكبرى|true|20", "الثانية|false|45"), periods());
        assertEquals(breakId, ProjectDatabase.loadPeriods(false).get(1).id);

        Fx.run(() -> table.getSelectionModel().select(2));
        // No fill is given, so answer presses the button whose text is the confirmation window's
        // text.
        answer(root, "إزالة", "تأكيد", null);
        assertEquals(List.of("الأولى|false|45", "الفسحة الكبرى|true|20"), periods());

        // The last teaching period is refused.
        Fx.run(() -> {
            // Row 0 is now the only teaching period, so removing it must be refused.
            table.getSelectionModel().select(0);
            button(root, "إزالة").fire();
        });
        waitForText("يجب وجود حصة دراسية واحدة على الأقل.");
        assertEquals(2, periods().size());
    }

    /** Loads the view the way StartPageController.openWindow does. */
    private Parent open() throws Exception {
        return Fx.call(() -> {
            // Unlike the print test, no controller is needed here, so only the root is kept.
            Parent root = new FXMLLoader(getClass().getResource("/views/SchoolView.fxml")).load();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("/css/jadwal.css").toExternalForm());
            stage = new Stage();
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/AljadwalPlus_32.png")));
            // Owning the stage by the main stage ties it to the running program's windows.
            stage.initOwner(Main.getPrimaryStage());
            stage.setScene(scene);
            stage.show();
            return root;
        });
    }

    /**
     * Presses a button that opens a modal window, then, once the window titled or holding
     * {@code windowText} shows, fills it and presses its save or confirm button.
     */
    private static void answer(Parent root, String buttonText, String windowText, Consumer<DialogPane> fill) throws Exception {
        // Called from the test thread, so the firing is queued on the FX thread and the test does
        // not block while the modal is open.
        Platform.runLater(() -> button(root, buttonText).fire());
        Fx.waitUntil(windowText, () -> modal(windowText) != null, 5000);
        Fx.run(() -> {
            Window window = modal(windowText);
            if (fill != null) fill.accept((DialogPane) window.getScene().getRoot());
            // Without a fill, the button that carries the window's text is pressed, for example a
            // confirmation. Otherwise the save button is pressed.
            button(window.getScene().getRoot(), fill == null ? windowText : "حفظ").fire();
        });
        Fx.waitUntil("modal closed", () -> modal(windowText) == null, 5000);
    }

    private static Window modal(String text) {
        for (Window window : Window.getWindows()) {
            if (!window.isShowing() || window.getScene() == null) continue;
            // A window matches on its title, or, if it is a transparent stage, on holding a button
            // with the text. That is how confirmation windows are found.
            if (window instanceof Stage s && (text.equals(s.getTitle())
                    || s.getStyle() == javafx.stage.StageStyle.TRANSPARENT && button(s.getScene().getRoot(), text) != null)) {
                return window;
            }
        }
        return null;
    }

    private static Button button(Node root, String text) {
        // Returns null when no button matches. modal depends on that instead of an exception.
        for (Node node : root.lookupAll(".button")) {
            if (node instanceof Button b && text.equals(b.getText())) return b;
        }
        return null;
    }

    private static List<TextField> textFields(DialogPane pane) {
        return pane.lookupAll(".text-field").stream().map(TextField.class::cast).toList();
    }

    private static List<String> periods() {
        // Each row is encoded as name|break flag|duration, so a whole ordered table compares in
        // one assertion.
        return ProjectDatabase.loadPeriods(false).stream().map(p -> p.name + "|" + p.breakRow + "|" + p.duration).toList();
    }

    private static void waitForText(String text) throws Exception {
        Fx.waitUntil(text, () -> {
            try {
                // The text must match exactly, and lookup errors count as not shown, so polling
                // continues.
                return Fx.shownTexts().contains(text);
            } catch (Exception ex) {
                return false;
            }
        }, 5000);
    }
}
