/*
 * Exercises the print window by loading its FXML into a real stage, setting its combos, radios and
 * spinners on the FX thread, and then calling the controller's private export steps by reflection.
 * The native file chooser cannot be answered from a test, so those steps are called directly. One
 * project is seeded for the whole class: two teachers, two subjects, two classes, two assignments
 * and three lessons. Both tests then share that database. The first test changes the waiting data,
 * the schedule and the days in a fixed order. The stage and controller fields always hold the
 * window opened last, which is what export and closeView act on.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import helpers.ProjectDatabase;
import helpers.ProjectDatabase.EntityKind;
import helpers.TimetablePdfExporter;
import helpers.TimetablePdfExporter.TableKind;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openpdf.text.pdf.PRStream;
import org.openpdf.text.pdf.PdfReader;
import support.Fx;

/** PrintView writes each report kind to PDF and keeps font sizes as defaults. */
class PrintViewTest {

    /**
     * Holds the window from the latest open() call. export reads the table-kind combo from its
     * scene, and closeView closes it after each test.
     */
    private Stage stage;
    /**
     * Holds the controller of the latest loaded view, which invoke calls private methods on.
     * open() must therefore run before export.
     */
    private PrintController controller;

    @BeforeAll
    static void project() throws Exception {
        // The database is reset before any entity is inserted, so the ids returned below are the
        // only rows of each kind.
        Fx.freshDatabase();
        long t1 = ProjectDatabase.insertEntity(EntityKind.TEACHER, "أحمد العتيبي", "أحمد");
        long t2 = ProjectDatabase.insertEntity(EntityKind.TEACHER, "خالد الزهراني", "خالد");
        long math = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "الرياضيات", "رياضيات");
        long arabic = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "لغتي", "لغتي");
        long c1 = ProjectDatabase.insertEntity(EntityKind.CLASS, "أول أ", "1أ");
        long c2 = ProjectDatabase.insertEntity(EntityKind.CLASS, "ثاني ب", "2ب");
        // Only this assignment passes true for consecutive lessons, which is how the double-lesson
        // check below finds it again through allowConsecutive.
        long a1 = ProjectDatabase.saveAssignment(new ProjectDatabase.AssignmentRecord(0, t1, "", math, "", c1, "", 1, true, ""));
        long a2 = ProjectDatabase.saveAssignment(new ProjectDatabase.AssignmentRecord(0, t2, "", arabic, "", c2, "", 1, false, ""));
        // Three lessons: the first teacher twice on the first day in periods 1 and 2, and the
        // second teacher once on the second day.
        ProjectDatabase.replaceSchedule(List.of(
                new ProjectDatabase.ScheduleEntry("الأحد", 1, t1, "أحمد العتيبي", math, "الرياضيات", c1, "أول أ", a1),
                new ProjectDatabase.ScheduleEntry("الأحد", 2, t1, "أحمد العتيبي", math, "الرياضيات", c1, "أول أ", a1),
                new ProjectDatabase.ScheduleEntry("الاثنين", 3, t2, "خالد الزهراني", arabic, "لغتي", c2, "ثاني ب", a2)));
    }

    @AfterEach
    void closeView() throws Exception {
        // stage is still null if a test fails before open() runs, so the guard avoids a null call
        // here.
        if (stage != null) Fx.run(stage::close);
    }

    /** Needs SchedulerEngine.core(): the exporter asks the engine's units to merge doubles. */
    @Test
    void eachKindWritesAPdfInItsLayout() throws Exception {
        Parent root = open();
        Path dir = Files.createTempDirectory("print");

        // Without waiting data the waiting report is refused before any file is made.
        select(root, TableKind.GENERAL_WAITING, false, 1, 1);
        Path refused = dir.resolve("refused.pdf");
        // The exporter's IOException comes through invoke unwrapped, which lets its exact message
        // be compared here.
        assertEquals("لا توجد حصص انتظار مسجلة للطباعة.", assertThrows(IOException.class, () -> export(refused)).getMessage());
        assertFalse(Files.exists(refused));
        // Adds one waiting row for the teacher at index 1 of the loaded list, which is enough data
        // for the waiting report to print.
        ProjectDatabase.replaceWaitingAssignments(List.of(new ProjectDatabase.WaitingAssignment("الأحد", 4, 1,
                ProjectDatabase.loadEntities(EntityKind.TEACHER).get(1).id)));

        // kind, portrait, across, down, expected pages (two teachers and two classes)
        Object[][] cases = {
                {TableKind.GENERAL_TEACHERS, false, 1, 1, 1},
                {TableKind.GENERAL_CLASSES, true, 1, 1, 1},
                {TableKind.GENERAL_WAITING, false, 1, 1, 1},
                {TableKind.INDIVIDUAL_TEACHERS, true, 1, 1, 2},
                {TableKind.INDIVIDUAL_CLASSES, false, 4, 4, 1},
        };
        for (Object[] c : cases) {
            boolean portrait = (Boolean) c[1];
            select(root, (TableKind) c[0], portrait, (Integer) c[2], (Integer) c[3]);
            Path pdf = dir.resolve(c[0] + ".pdf");
            export(pdf);
            PdfReader reader = new PdfReader(pdf.toString());
            assertEquals(c[4], reader.getNumberOfPages(), c[0] + " pages");
            // A page taller than it is wide counts as portrait, so each case's portrait flag must
            // match the first page's shape.
            assertEquals(portrait, reader.getPageSize(1).getHeight() > reader.getPageSize(1).getWidth(), c[0] + " orientation");
            reader.close();
        }

        // A double lesson whose first half sits on the last period prints there as a single lesson does.
        ProjectDatabase.AssignmentRecord dbl = ProjectDatabase.loadAssignments(EntityKind.TEACHER, null).stream()
                .filter(a -> a.allowConsecutive).findFirst().orElseThrow();
        select(root, TableKind.GENERAL_CLASSES, true, 1, 1);
        // Only one half of the lesson is placed here, in period 6, as the single-lesson reference.
        ProjectDatabase.replaceSchedule(List.of(new ProjectDatabase.ScheduleEntry("الأحد", 6, dbl)));
        export(dir.resolve("single.pdf"));
        // The same lesson now fills periods 6 and 7, which forms a double whose second half runs
        // past the last period.
        ProjectDatabase.replaceSchedule(List.of(new ProjectDatabase.ScheduleEntry("الأحد", 6, dbl), new ProjectDatabase.ScheduleEntry("الأحد", 7, dbl)));
        export(dir.resolve("double.pdf"));
        // Comparing the decoded content streams checks what is drawn on the pages rather than the
        // whole file bytes.
        assertEquals(streams(dir.resolve("single.pdf")), streams(dir.resolve("double.pdf")));

        // An empty map leaves no study day enabled, so the exporter refuses before writing, and
        // the same refused path is reused.
        ProjectDatabase.saveDays(Map.of());
        assertEquals("لا توجد أيام دراسية مفعلة للطباعة.", assertThrows(IOException.class, () -> export(refused)).getMessage());
    }

    @Test
    void fontSizesAreSavedAsDefaultsForTheirLayout() throws Exception {
        Parent root = open();
        // Font settings are stored per kind, orientation, across and down, so this layout
        // (portrait, 3 by 2) is its own key.
        select(root, TableKind.INDIVIDUAL_TEACHERS, true, 3, 2);
        Fx.run(() -> {
            // The comma form is typed into the editor. The assertion below expects 12.5, so saving
            // commits the editor text and reads the comma as a decimal point.
            spinner(root, 1).getEditor().setText("12,5");
            save(root);
        });
        // Only the first spinner was edited. The other three keys hold the values the save wrote
        // for this layout at the same time.
        assertEquals(Map.of("teacherTitle", 12.5, "className", 15.0, "subject", 9.0, "waiting", 7.0),
                ProjectDatabase.loadPrintFontSettings("INDIVIDUAL_TEACHERS", "PORTRAIT", 3, 2));
        // The waiting report is kept with the general classes under its own name.
        select(root, TableKind.GENERAL_WAITING, false, 4, 4);
        Fx.run(() -> {
            // The value 30 is typed, but 24.0 is what gets stored for the waiting teacher name.
            spinner(root, 1).getEditor().setText("30");
            save(root);
        });
        assertEquals(Map.of("waitingTeacherName", 24.0), ProjectDatabase.loadPrintFontSettings("GENERAL_CLASSES", "LANDSCAPE", 1, 1));

        Fx.run(stage::close);
        // A fresh window must read the saved defaults back from the database rather than keeping
        // them in memory.
        Parent reopened = open();
        select(reopened, TableKind.INDIVIDUAL_TEACHERS, true, 3, 2);
        assertEquals(12.5, Fx.call(() -> spinner(reopened, 1).getValue()));
        // Changing only the across count to 2 picks a different layout key, which shows its own
        // value of 11.0 and not the saved 12.5.
        select(reopened, TableKind.INDIVIDUAL_TEACHERS, true, 2, 2);
        assertEquals(11.0, Fx.call(() -> spinner(reopened, 1).getValue()));
    }

    /** Loads the view the way StartPageController.openWindow does. */
    private Parent open() throws Exception {
        // Everything here touches JavaFX nodes, so it runs on the FX thread and returns the root
        // to the test thread.
        return Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/PrintView.fxml"));
            Parent root = loader.load();
            // The controller is kept for invoke, which needs the instance built by this loader.
            controller = loader.getController();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("/css/jadwal.css").toExternalForm());
            stage = new Stage();
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/AljadwalPlus_32.png")));
            stage.setScene(scene);
            stage.show();
            return root;
        });
    }

    @SuppressWarnings("unchecked")
    private static void select(Parent root, TableKind kind, boolean portrait, int across, int down) throws Exception {
        Fx.run(() -> {
            // The combo lists the five kinds in the enum's order.
            ((ComboBox<?>) root.lookup("#tableTypeCombo")).getSelectionModel().select(kind.ordinal());
            ((RadioButton) root.lookup(portrait ? "#portraitRadio" : "#landscapeRadio")).setSelected(true);
            ((ComboBox<Integer>) root.lookup("#acrossCombo")).setValue(across);
            ((ComboBox<Integer>) root.lookup("#downCombo")).setValue(down);
        });
    }

    @SuppressWarnings("unchecked")
    private static Spinner<Double> spinner(Parent root, int row) {
        // Spinners are found by an id ending in their row number, so row 1 is the first font size
        // of the current kind.
        return (Spinner<Double>) root.lookup("#fontSpinner" + row);
    }

    private static void save(Parent root) {
        // Looks the button up by its text and throws if it is missing. It must run on the FX
        // thread, since firing runs the controller's handler.
        root.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> "حفظ الخطوط كافتراضي".equals(b.getText())).findFirst().orElseThrow().fire();
    }

    /**
     * What pdfAction does once the file chooser has given a path: commit the spinners, build the
     * options and write the file (the native chooser cannot be answered from a test).
     */
    private void export(Path target) throws Exception {
        Object options = Fx.call(() -> {
            // The combo's current value is passed on as the argument to buildOptions.
            Object choice = ((ComboBox<?>) stage.getScene().getRoot().lookup("#tableTypeCombo")).getValue();
            // This commits the visible spinner values into the controller's profile before the
            // options are built from it.
            invoke("storeVisibleProfile", new Class<?>[0]);
            // getDeclaredMethod needs the exact parameter type, so the choice's runtime class must
            // match the declared one.
            return invoke("buildOptions", new Class<?>[]{choice.getClass()}, choice);
        });
        // The file is written off the FX thread on the test thread, and an IOException thrown here
        // reaches assertThrows directly.
        invoke("exportWithOpenFileFallback", new Class<?>[]{Path.class, TimetablePdfExporter.Options.class}, target, options);
        // Any file over 1000 bytes counts as a written report. A refusal throws before this check
        // is reached.
        assertTrue(Files.size(target) > 1000);
    }

    /** The decoded streams of a PDF, where its drawing lies. */
    private static List<String> streams(Path pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf.toString());
        List<String> streams = new ArrayList<>();
        // Object numbers start at 1, since entry 0 of the cross-reference table is never a real
        // object.
        for (int i = 1; i < reader.getXrefSize(); i++) {
            // ISO-8859-1 maps each byte to exactly one char, so two streams compare equal only if
            // their bytes are equal.
            if (reader.getPdfObject(i) instanceof PRStream stream) streams.add(new String(PdfReader.getStreamBytes(stream), StandardCharsets.ISO_8859_1));
        }
        reader.close();
        return streams;
    }

    private Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = PrintController.class.getDeclaredMethod(name, types);
        // The controller's export steps are private, so access must be opened before the call.
        method.setAccessible(true);
        try {
            return method.invoke(controller, args);
        } catch (InvocationTargetException ex) {
            // Unwrapping the cause lets callers see the controller's own IOException and its
            // message. A cause that is an Error is left inside the wrapper.
            throw ex.getCause() instanceof Exception cause ? cause : ex;
        }
    }
}
