/*
 * Builds a small project in a fresh database, opens the validation window from its FXML with the
 * app stylesheet, and starts validation. It waits until the run reports seven passed stages, then
 * checks that there are no warnings or errors, that the results table has seven rows and that the
 * teachers stage is marked passed. Window work and every read of a control go through Fx.run,
 * Fx.lookup and Fx.call.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import helpers.ProjectDatabase;
import helpers.ProjectDatabase.EntityKind;
import helpers.SchedulerEngine;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import support.Fx;

/** The validation window checks a sound project and shows every stage passed. */
class ValidationViewTest {

    @Test
    void soundProjectPassesAllStages() throws Exception {
        // Every record the assertions below depend on is created after this call.
        Fx.freshDatabase();
        ProjectDatabase.saveSchoolSettings(new ProjectDatabase.SchoolSettings("مدرسة الأمل", "", "", "بنين", "", "الفصل الأول"));
        long ahmad = ProjectDatabase.insertEntity(EntityKind.TEACHER, "أحمد", "");
        long khalid = ProjectDatabase.insertEntity(EntityKind.TEACHER, "خالد", "");
        long math = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "رياضيات", "");
        long science = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "علوم", "");
        long first = ProjectDatabase.insertEntity(EntityKind.CLASS, "أول أ", "");
        // Two periods a day: ten open periods, filled by four singles and three doubles.
        Map<String, Integer> twoPeriods = new LinkedHashMap<>();
        // Each day returned by loadDays(true) gets a limit of two periods for the class.
        for (ProjectDatabase.DaySetting day : ProjectDatabase.loadDays(true)) twoPeriods.put(day.dayName, 2);
        ProjectDatabase.saveClassDailyPeriodLimits(List.of(first), twoPeriods, 6);
        // 4 single periods plus 3 doubles of 2 periods give 4 + 6 = 10, exactly the open periods
        // set above.
        ProjectDatabase.saveAssignment(new ProjectDatabase.AssignmentRecord(0, ahmad, "", math, "", first, "", 4, false, ""));
        ProjectDatabase.saveAssignment(new ProjectDatabase.AssignmentRecord(0, khalid, "", science, "", first, "", 3, true, ""));
        // The three true flags with empty teacher, subject and class sets give a flexible
        // balanced-week relation with no narrowed scope, so the relations stage has something to
        // check.
        ProjectDatabase.saveRelation(new ProjectDatabase.RelationRecord(0, "BALANCED_WEEK", "SCOPE", 0, "", 0, null, "مرن", "", true,
                0, 0, true, true, true, Set.of(), Set.of(), Set.of()));

        // Fx.run takes a lambda that cannot throw checked exceptions, so FXML and stylesheet
        // failures are wrapped in RuntimeException and surface in the test.
        Fx.run(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(StartPageController.class.getResource("/views/ValidationView.fxml"));
                Parent root = loader.load();
                Scene scene = new Scene(root);
                // The application stylesheet is attached so the view is laid out as it is in the
                // app.
                scene.getStylesheets().add(StartPageController.class.getResource("/css/jadwal.css").toExternalForm());
                Stage stage = new Stage();
                stage.setScene(scene);
                stage.show();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        Button start = Fx.lookup("startValidationButton");
        Label ok = Fx.lookup("okCountLabel");
        Fx.run(start::fire);
        // Both conditions are needed: the pass count must read 7 and the start button must be
        // enabled again. The wait gives up after 15000 ms.
        Fx.waitUntil("validation finished", () -> !start.isDisabled() && "7".equals(ok.getText()), 15000);

        Label warnings = Fx.lookup("warningCountLabel");
        Label errors = Fx.lookup("errorCountLabel");
        TableView<SchedulerEngine.ValidationItem> table = Fx.lookup("resultsTable");
        // Fx.call reads each label's text and returns it to the test thread.
        assertEquals("0", Fx.call(warnings::getText));
        assertEquals("0", Fx.call(errors::getText));
        // One success row per stage, and the relations stage lists its relation.
        assertEquals(7, Fx.call(() -> table.getItems().size()));
        // The stage label gets a check mark prefix once its stage passes.
        assertEquals("✓  المعلمين", Fx.call(() -> ((Label) Fx.lookup("stageTeachersLabel")).getText()));
    }
}
