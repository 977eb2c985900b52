/*
 * Checks that project validation reports each kind of bad data as its own row under the right
 * stage and severity. A fresh database is filled with teachers, subjects and classes, slot blocks,
 * a one-period-a-day class limit, overloaded and double-lesson assignments, a relation that
 * matches no lesson and a locked lesson in a blocked slot. The test then runs
 * SchedulerEngine.validateProject once, collecting its progress events in order, and checks the
 * expected rows and each stage's start and end events.
 */
package helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import helpers.ProjectDatabase.EntityKind;
import helpers.SchedulerEngine.ValidationItem;
import helpers.SchedulerEngine.ValidationProgress;
import org.junit.jupiter.api.Test;
import support.Fx;

/** The rules behind validation: each stage reports its own problem rows and its progress. */
class ValidateProjectTest {

    @Test
    void eachStageReportsItsProblemsAsOwnRows() throws Exception {
        // Deleting the database file and rebuilding the schema makes the ids and rows below the
        // only data, and leaves the school's own details unset for the first stage's warning.
        Fx.freshDatabase();
        // This teacher gets no assignment; the MAX_DAYS relation below scopes only this teacher,
        // so it matches no lesson.
        long fahd = ProjectDatabase.insertEntity(EntityKind.TEACHER, "فهد", "");
        long saad = ProjectDatabase.insertEntity(EntityKind.TEACHER, "سعد", "");
        long ahmad = ProjectDatabase.insertEntity(EntityKind.TEACHER, "أحمد", "");
        long khalid = ProjectDatabase.insertEntity(EntityKind.TEACHER, "خالد", "");
        long math = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "رياضيات", "");
        long science = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "علوم", "");
        long art = ProjectDatabase.insertEntity(EntityKind.SUBJECT, "فنية", "");
        long first = ProjectDatabase.insertEntity(EntityKind.CLASS, "أول أ", "");
        long second = ProjectDatabase.insertEntity(EntityKind.CLASS, "أول ب", "");
        // سعد and the art subject are blocked on four of the five days: six free slots each.
        for (String day : List.of("الأحد", "الاثنين", "الثلاثاء", "الأربعاء")) {
            for (int period = 1; period <= 6; period++) {
                ProjectDatabase.setAvailabilityState(saad, day, period, 2);
                ProjectDatabase.setAvailabilityState(EntityKind.SUBJECT, art, day, period, 2);
            }
        }
        // The second class has one period a day: five open periods, no consecutive pair.
        Map<String, Integer> onePeriod = new LinkedHashMap<>();
        for (ProjectDatabase.DaySetting day : ProjectDatabase.loadDays(true)) onePeriod.put(day.dayName, 1);
        ProjectDatabase.saveClassDailyPeriodLimits(List.of(second), onePeriod, 6);
        // Eight units against the six free slots of this teacher give the teacher-stage error; the
        // returned id is kept to identify the locked lesson later.
        long overloaded = assign(saad, math, first, 8, false);
        // Seven units of the art subject exceed its six free slots, so the subject-stage row
        // carries the unit count 7 in Arabic-Indic digits.
        assign(ahmad, art, first, 7, false);
        // Two single units in a class with no consecutive pair must not produce a pairing row.
        assign(khalid, science, second, 2, false);
        // One unit flagged for doubles cannot be placed, because the second class has no two
        // consecutive periods.
        assign(khalid, math, second, 1, true);
        ProjectDatabase.saveRelation(new ProjectDatabase.RelationRecord(0, "MAX_DAYS", "SCOPE", 0, "", 0, null, "صارم", "", true,
                3, 0, false, true, true, Set.of(fahd), Set.of(), Set.of()));
        // The teacher's only assignment is the overloaded one, and the assertion confirms that id.
        ProjectDatabase.AssignmentRecord lockedLesson = ProjectDatabase.loadAssignments(saad).get(0);
        assertEquals(overloaded, lockedLesson.id);
        // Locking the lesson on the first day, period 1, puts it in one of the teacher's blocked
        // slots.
        ProjectDatabase.replaceSchedule(List.of(new ProjectDatabase.ScheduleEntry("الأحد", 1, lockedLesson, true)));

        List<ValidationProgress> progress = new ArrayList<>();
        // The callback appends each progress event as it is reported, so the list keeps the order
        // in which stages start and finish.
        List<ValidationItem> items = SchedulerEngine.validateProject(progress::add).items;

        // The teacher stage's name comes from Terminology, so it is read here rather than written
        // out.
        String teachers = Terminology.teacherPlural();
        assertRow(items, "بيانات المدرسة", "WARNING", "اسم المدرسة", "غير مدخل");
        assertRow(items, "المواد", "ERROR", "فنية", "٧");
        assertRow(items, "الفصول", "WARNING", "أول ب", "ناقص");
        assertRow(items, teachers, "ERROR", "سعد", "أكثر من الخانات المتاحة");
        assertRow(items, "تقاطع التفريغ", "ERROR", "رياضيات - أول ب - خالد", "المزدوجة");
        assertFalse(items.stream().anyMatch(i -> i.element.startsWith("علوم - أول ب")), "single lessons need no pairs");
        assertRow(items, "العلاقات والقيود", "WARNING", "الحد الأقصى للأيام", "لا يطابق أي حصة");
        assertRow(items, "تقاطع العلاقات", "ERROR", "قفل: رياضيات - أول أ - سعد", "القفل في خانة محجوبة");
        // Too few slots is the stages above's fault, not the relations'.
        assertRow(items, "تقاطع العلاقات", "OK", "تقاطع العلاقات", "");

        // Every stage reports its start, then its end with as many problems as it has rows.
        for (String stage : List.of("بيانات المدرسة", "المواد", "الفصول", teachers, "تقاطع التفريغ", "العلاقات والقيود", "تقاطع العلاقات")) {
            // A stage's first event must be its start, and its last must be a finished event whose
            // problem count matches its non-OK rows. The relations-cross stage holds both an OK
            // row and an error row, and the OK row is not counted.
            List<ValidationProgress> own = progress.stream().filter(p -> p.stage.equals(stage)).toList();
            assertFalse(own.get(0).finished, stage);
            ValidationProgress last = own.get(own.size() - 1);
            long problems = items.stream().filter(i -> i.stage.equals(stage) && !"OK".equals(i.severity)).count();
            assertTrue(last.finished && last.severity >= 1 && last.problemCount == problems, stage);
        }
    }

    /**
     * Id 0 marks a new record, and saveAssignment returns the stored id. The name fields are left
     * blank because rows are linked by id.
     */
    private static long assign(long teacher, long subject, long schoolClass, int units, boolean doubles) throws Exception {
        return ProjectDatabase.saveAssignment(new ProjectDatabase.AssignmentRecord(0, teacher, "", subject, "", schoolClass, "", units, doubles, ""));
    }

    /**
     * Stage and severity must match exactly, while element and details need only contain the given
     * text. On failure the message names the row that was expected.
     */
    private static void assertRow(List<ValidationItem> items, String stage, String severity, String element, String details) {
        assertTrue(items.stream().anyMatch(i -> i.stage.equals(stage) && i.severity.equals(severity)
                && i.element.contains(element) && i.details.contains(details)), stage + " / " + element + " / " + details);
    }
}
