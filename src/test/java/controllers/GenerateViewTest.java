/*
 * Runs the generation view end to end on a small project of three teachers, three subjects and
 * three classes, then checks the saved timetable. Each teacher teaches one subject in all three
 * classes, one lesson is double, one slot of the first teacher is blocked, one entry is locked in
 * advance, and two relations limit daily load and gaps. The checks cover the count per lesson, the
 * blocked slot, the lock, the daily maximum and the adjacency of double periods.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import helpers.ProjectDatabase;
import helpers.ProjectDatabase.EntityKind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import support.Fx;

/** GenerateView builds the whole timetable and saves it, keeping the hard rules and the lock. */
class GenerateViewTest {

    @Test
    void startBuildsAndSavesACompleteTable() throws Exception {
        Fx.freshDatabase();
        long[] teachers = new long[3];
        long[] subjects = new long[3];
        long[] classes = new long[3];
        for (int i = 0; i < 3; i++) {
            teachers[i] = ProjectDatabase.insertEntity(EntityKind.TEACHER, "معلم " + i, "م" + i);
            subjects[i] = ProjectDatabase.insertEntity(EntityKind.SUBJECT, new String[]{"رياضيات", "علوم", "لغتي"}[i], "");
            classes[i] = ProjectDatabase.insertEntity(EntityKind.CLASS, String.valueOf(i + 1), "");
        }
        // Expected saved periods per lesson id: 3, 4 and 5 for classes 1 to 3.
        Map<Long, Integer> periods = new HashMap<>();
        long locked = 0;
        long dbl = 0;
        for (int t = 0; t < 3; t++) {
            for (int c = 0; c < 3; c++) {
                boolean isDouble = t == 1 && c == 0;
                long id = ProjectDatabase.saveAssignment(new ProjectDatabase.AssignmentRecord(0, teachers[t], "", subjects[t], "",
                        classes[c], "", isDouble ? 2 : 3 + c, isDouble, ""));
                // The double lesson stores 2 weekly units and expects 4 periods, two per unit.
                periods.put(id, isDouble ? 4 : 3 + c);
                if (t == 0 && c == 0) locked = id;
                if (isDouble) dbl = id;
            }
        }
        // State 2 on Monday period 1 of the first teacher; the saved schedule must never use that
        // slot.
        ProjectDatabase.setAvailabilityState(teachers[0], "الاثنين", 1, 2);
        // A locked entry for the first teacher's first lesson at Sunday period 3, which must
        // remain the only locked entry after generation.
        ProjectDatabase.replaceSchedule(List.of(new ProjectDatabase.ScheduleEntry("الأحد", 3, teachers[0], "", subjects[0], "",
                classes[0], "", locked, true)));
        // A daily maximum of 3 scoped to the third teacher, checked per day below.
        ProjectDatabase.saveRelation(new ProjectDatabase.RelationRecord(0, "MAX_DAILY", "SCOPE", 0, "", 0, null, "صارم", "", true,
                3, 0, false, true, true, Set.of(teachers[2]), Set.of(), Set.of(), Map.of()));
        ProjectDatabase.saveRelation(new ProjectDatabase.RelationRecord(0, "MAX_GAPS_DAILY", "SCOPE", 0, "", 0, null, "مرن", "", true,
                0, 0, true, true, true, Set.of(), Set.of(), Set.of(), Map.of()));

        // The view is built directly on a new stage, without the program's main window.
        Stage stage = Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(GenerateController.class.getResource("/views/GenerateView.fxml"));
            Parent root = loader.load();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(GenerateController.class.getResource("/css/jadwal.css").toExternalForm());
            Stage window = new Stage();
            window.setScene(scene);
            window.show();
            return window;
        });
        Button start = Fx.lookup("startGenerationButton");
        Label save = Fx.lookup("stageSaveLabel");
        Fx.run(start::fire);
        // Generation is over once the start button is enabled again; the wait allows 30000 ms.
        Fx.waitUntil("generation finished", () -> !start.isDisabled(), 30000);
        // The phase label text serves as the failure message, to show where generation stopped.
        assertTrue(Fx.call(save::getText).startsWith("✓"), Fx.call(() -> ((Label) Fx.lookup("phaseLabel")).getText()));
        assertEquals("0", Fx.call(() -> ((Label) Fx.lookup("remainingCountLabel")).getText()));

        Map<Long, Integer> saved = new HashMap<>();
        Map<String, Integer> thirdTeacherDaily = new HashMap<>();
        Map<String, List<Integer>> doubles = new HashMap<>();
        for (ProjectDatabase.ScheduleEntry e : ProjectDatabase.loadSchedule()) {
            saved.merge(e.assignmentId, 1, Integer::sum);
            assertFalse(e.teacherId == teachers[0] && e.dayName.equals("الاثنين") && e.periodIndex == 1, "blocked slot used");
            // Only the pre-locked entry may be locked, and it must still sit at Sunday period 3.
            assertEquals(e.assignmentId == locked && e.dayName.equals("الأحد") && e.periodIndex == 3, e.locked);
            if (e.teacherId == teachers[2]) thirdTeacherDaily.merge(e.dayName, 1, Integer::sum);
            if (e.assignmentId == dbl) doubles.computeIfAbsent(e.dayName, k -> new java.util.ArrayList<>()).add(e.periodIndex);
        }
        // Each lesson gets exactly its expected count, for example 5 for the third class and 4 for
        // the double lesson.
        assertEquals(periods, saved);
        assertTrue(thirdTeacherDaily.values().stream().allMatch(n -> n <= 3), thirdTeacherDaily.toString());
        // Both periods of each double unit fall on one day, next to each other.
        for (List<Integer> day : doubles.values()) {
            // Sorting pairs the periods: doubles at 2–3 and 5–6 on one day give the list 2, 3, 5,
            // 6, checked as (2,3) and (5,6).
            day.sort(null);
            for (int i = 0; i < day.size(); i += 2) assertEquals(day.get(i) + 1, day.get(i + 1), doubles.toString());
        }
        Fx.run(stage::close);
    }
}
