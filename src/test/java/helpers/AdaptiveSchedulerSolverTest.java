/*
 * Sets up two days of four periods, three teachers, three classes and eight assignments, and
 * writes a hand-made timetable. A teacher block, a subject block, a class day limit and a strict
 * pin are added on top. ManualScheduleEditor is asked for plans to known blocked targets, which
 * must return none, and to one open target, which must return a plan. Then every plan of every
 * unlocked unit is applied to the database and checked after a reload: same lesson count, no new
 * lesson on a hard-blocked slot, only the plan's units moved, the pin kept and the double whole.
 * The original table is restored after each plan.
 */
package helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import support.Fx;

/** The rules every move plan of the manual editor keeps. */
class AdaptiveSchedulerSolverTest {

    /**
     * Only these two days are enabled by saveDays below.
     */
    private static final String SUN = "الأحد", MON = "الاثنين";

    @Test
    void everyPlanKeepsClashesBlocksLocksPinsAndTheChainLimit() throws Exception {
        Fx.freshDatabase();
        ProjectDatabase.saveDays(Map.of(SUN, true, MON, true));
        List<ProjectDatabase.PeriodRecord> periods = new ArrayList<>();
        // Period indexes 1 to 4 match the loop counter, so lessons below use periods 1–4.
        for (int i = 1; i <= 4; i++) periods.add(new ProjectDatabase.PeriodRecord(0, "الحصة " + i, "" + i, "", "", 45, false, i));
        ProjectDatabase.replacePeriods(periods);
        long t1 = teacher("أحمد"), t2 = teacher("خالد"), t3 = teacher("سعد");
        long c1 = entity(ProjectDatabase.EntityKind.CLASS, "1/1"), c2 = entity(ProjectDatabase.EntityKind.CLASS, "1/2"),
                c3 = entity(ProjectDatabase.EntityKind.CLASS, "1/3");
        long math = entity(ProjectDatabase.EntityKind.SUBJECT, "رياضيات"), arabic = entity(ProjectDatabase.EntityKind.SUBJECT, "لغتي"),
                science = entity(ProjectDatabase.EntityKind.SUBJECT, "علوم"), english = entity(ProjectDatabase.EntityKind.SUBJECT, "إنجليزي");
        // mathDouble is one double unit, and it takes Sunday periods 1 and 2 below.
        ProjectDatabase.AssignmentRecord mathDouble = assignment(t1, math, c1, 1, true), arabic1 = assignment(t2, arabic, c1, 3, false),
                science1 = assignment(t3, science, c1, 2, false), english1 = assignment(t1, english, c1, 1, false),
                arabic2 = assignment(t2, arabic, c2, 3, false), science2 = assignment(t3, science, c2, 2, false),
                english2 = assignment(t1, english, c2, 2, false), math3 = assignment(t3, math, c3, 2, false);
        // Class 1/1 fills all eight slots, class 1/2 leaves Monday period 3 empty, and class 1/3
        // has two lessons. Only the Monday period 2 Arabic lesson of 1/2 is locked.
        List<ProjectDatabase.ScheduleEntry> original = List.of(
                lesson(SUN, 1, mathDouble, false), lesson(SUN, 2, mathDouble, false), lesson(SUN, 3, arabic1, false),
                lesson(SUN, 4, science1, false), lesson(MON, 1, arabic1, false), lesson(MON, 2, science1, false),
                lesson(MON, 3, english1, false), lesson(MON, 4, arabic1, false),
                lesson(SUN, 1, arabic2, false), lesson(SUN, 2, science2, false), lesson(SUN, 3, english2, false),
                lesson(SUN, 4, arabic2, false), lesson(MON, 1, english2, false), lesson(MON, 2, arabic2, true),
                lesson(MON, 4, science2, false),
                lesson(SUN, 3, math3, false), lesson(MON, 1, math3, false));
        ProjectDatabase.replaceSchedule(original);
        // Hard blocks: a teacher's ✕, a subject block, a class day limit; and a strict pin.
        ProjectDatabase.setAvailabilityState(t3, SUN, 1, 2);
        // Monday period 3 is blocked for science, the subject of the unit moved below.
        ProjectDatabase.setAvailabilityState(ProjectDatabase.EntityKind.SUBJECT, science, MON, 3, 2);
        // Limits class 1/3 to two periods on Monday.
        ProjectDatabase.saveClassDailyPeriodLimits(List.of(c3), Map.of(MON, 2), 4);
        // The strict pin matches the Sunday period 3 Arabic lesson of 1/1 exactly.
        ProjectDatabase.saveRelation(new ProjectDatabase.RelationRecord(0, "PIN_SLOT", "SCOPE", 0, SUN, 3, null, "صارم", "", true,
                0, 0, false, false, false, Set.of(t2), Set.of(arabic), Set.of(c1)));

        ManualScheduleEditor editor = new ManualScheduleEditor();
        // The unit at Sunday period 4 of the third teacher is science1.
        ManualScheduleEditor.Unit scienceAtSun4 = editor.findUnitAt(t3, SUN, 4);
        assertNull(editor.findPlan(scienceAtSun4, SUN, 1), "the teacher's ✕ slot");
        assertNull(editor.findPlan(scienceAtSun4, MON, 3), "the subject's blocked slot");
        // Monday period 2 has no block for this unit, so at least one plan reaches it.
        assertNotNull(editor.findPlan(scienceAtSun4, MON, 2));
        assertTrue(editor.findAllPlans(editor.findUnitAt(t2, SUN, 3)).isEmpty(), "a lesson on its strict pin stays");

        int longestChain = 0;
        for (ManualScheduleEditor.Unit source : editor.getUnits()) {
            // Locked units are not offered plans, so they are not tried.
            if (source.locked) continue;
            for (Map.Entry<String, ManualScheduleEditor.MovePlan> found : editor.findAllPlans(source).entrySet()) {
                ManualScheduleEditor.MovePlan plan = found.getValue();
                assertTrue(plan.getMovedUnitCount() <= ManualScheduleEditor.MAX_MOVED_UNITS);
                longestChain = Math.max(longestChain, plan.getMovedUnitCount());
                // Filled before apply, so it holds every cell the changed units occupy, one per
                // period of each unit's size.
                Set<String> movable = new HashSet<>();
                for (ManualScheduleEditor.Unit unit : plan.getChangedUnits()) {
                    assertFalse(unit.locked);
                    for (int i = 0; i < unit.size; i++) movable.add(unit.teacherId + "|" + unit.dayName + "|" + (unit.startPeriod + i));
                }
                // The UNIQUE constraints of schedule_entries reject any teacher or class clash here.
                plan.apply();
                // The table is reloaded from the database, so the checks see what apply actually
                // saved.
                SchedulerEngine.ProjectData after = SchedulerEngine.ProjectData.load();
                // Moves only relocate lessons; the total count stays the same.
                assertEquals(original.size(), after.schedule.size());
                Set<String> before = new HashSet<>();
                // Keys without the lock flag single out placements that did not exist before the
                // plan.
                for (ProjectDatabase.ScheduleEntry entry : original) before.add(slot(entry));
                for (ProjectDatabase.ScheduleEntry entry : after.schedule) {
                    if (before.contains(slot(entry))) continue;
                    // Only new placements are checked for hard blocks; the key in the message
                    // names the target of the failing plan.
                    assertFalse(after.isHardBlocked(entry.teacherId, entry.subjectId, entry.classId, entry.dayName, entry.periodIndex),
                            found.getKey() + " puts a lesson on a blocked slot");
                }
                Set<String> now = new HashSet<>();
                // This time the lock flag is part of the key, so a lesson that kept its slot but
                // lost its lock is caught too.
                for (ProjectDatabase.ScheduleEntry entry : after.schedule) now.add(slot(entry) + "|" + entry.locked);
                for (ProjectDatabase.ScheduleEntry entry : original) {
                    // Built in the same teacher|day|period format as the movable keys.
                    String cell = entry.teacherId + "|" + entry.dayName + "|" + entry.periodIndex;
                    if (!movable.contains(cell)) assertTrue(now.contains(slot(entry) + "|" + entry.locked), "only the plan's units move");
                }
                // Arabic at Sunday period 3 of 1/1 must still be there and still unlocked.
                assertTrue(now.contains(slot(lesson(SUN, 3, arabic1, false)) + "|false"), "the pinned lesson stays");
                // A new editor rebuilds its units from the saved table, so the double is checked
                // as it was stored.
                ManualScheduleEditor.Unit dbl = new ManualScheduleEditor().getUnits().stream()
                        .filter(unit -> unit.assignmentId == mathDouble.id).findFirst().orElseThrow();
                assertEquals(2, dbl.size, "the double stays whole on one day");
                // Restoring the table makes every plan start from the same original layout.
                ProjectDatabase.replaceSchedule(original);
            }
        }
        // At least one plan moves three or more units, more than a two-unit swap.
        assertTrue(longestChain >= 3, "chains longer than a swap are found");
    }

    private static String slot(ProjectDatabase.ScheduleEntry entry) {
        // The key leaves out the lock flag; callers add it where it matters.
        return entry.dayName + "|" + entry.periodIndex + "|" + entry.teacherId + "|" + entry.assignmentId;
    }

    private static long teacher(String name) throws Exception {
        return entity(ProjectDatabase.EntityKind.TEACHER, name);
    }

    private static long entity(ProjectDatabase.EntityKind kind, String name) throws Exception {
        // The name is passed as both name and short name.
        return ProjectDatabase.insertEntity(kind, name, name);
    }

    private static ProjectDatabase.AssignmentRecord assignment(long teacher, long subject, long schoolClass, int units, boolean dbl) throws Exception {
        ProjectDatabase.AssignmentRecord record = new ProjectDatabase.AssignmentRecord(0, teacher, "", subject, "", schoolClass, "", units, dbl, "");
        long id = ProjectDatabase.saveAssignment(record);
        // The saved id is put into the returned record because the schedule entries and the double
        // lookup match on it.
        return new ProjectDatabase.AssignmentRecord(id, teacher, "", subject, "", schoolClass, "", units, dbl, "");
    }

    private static ProjectDatabase.ScheduleEntry lesson(String day, int period, ProjectDatabase.AssignmentRecord assignment, boolean locked) {
        return new ProjectDatabase.ScheduleEntry(day, period, assignment, locked);
    }
}
