/*
 * Runs SchedulerEngine.generate on small schools. The tests cover hard rules and locks with stale
 * locks reported, failures that save nothing, a stop partway through, flexible relations, and one
 * run per strict relation code. savedGrids reads the saved table back as per-assignment
 * day-by-period grids and fails on any teacher or class clash. RelationCheck keeps one school and
 * the scope of the last relation added in static fields. Its school, add and holds must be called
 * in that order, and holds checks the saved table against that scope.
 */
package helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import support.Fx;

/** The generator's hard rules, its failures and stop, and every relation kind it honours. */
class CpSatSchedulerSolverTest {

    /**
     * Weekday order used by the availability loops below.
     */
    private static final String[] DAYS = {"الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس"};
    /**
     * Grids below are PERIODS + 2 wide, so index 0 and index PERIODS + 1 stay false and p − 1 and
     * p + 1 never go out of bounds.
     */
    private static final int PERIODS = 6;

    private static long teacher(String name) throws Exception {
        return ProjectDatabase.insertEntity(ProjectDatabase.EntityKind.TEACHER, name, name);
    }

    private static long subject(String name) throws Exception {
        return ProjectDatabase.insertEntity(ProjectDatabase.EntityKind.SUBJECT, name, name);
    }

    private static long klass(String name) throws Exception {
        return ProjectDatabase.insertEntity(ProjectDatabase.EntityKind.CLASS, name, name);
    }

    /**
     * Returns the new assignment id. A double unit covers two periods.
     */
    private static long lesson(long t, long s, long c, int units, boolean dbl) throws Exception {
        return ProjectDatabase.saveAssignment(new ProjectDatabase.AssignmentRecord(0, t, "", s, "", c, "", units, dbl, ""));
    }

    private static void relation(String code, String priority, int value, Set<Long> teachers, Set<Long> subjects,
                                 Set<Long> classes, Map<String, Set<Integer>> days, Long assignmentId, String day, int period) throws Exception {
        // A null scope set turns on the matching "all" flag, so null means every teacher, subject
        // or class. day, period and assignmentId are used only by pin relations.
        ProjectDatabase.saveRelation(new ProjectDatabase.RelationRecord(0, code, "SCOPE", 0, day, period, assignmentId, priority, "", true,
                value, 0, teachers == null, subjects == null, classes == null, teachers, subjects, classes, days));
    }

    private static SchedulerEngine.GenerationResult generate() {
        // No-op progress listener and a stop check that always answers false.
        return SchedulerEngine.generate(progress -> { }, () -> false);
    }

    /** Saved entries as [day][period] grids per assignment, with the rows checked for clashes. */
    private static Map<Long, boolean[][]> savedGrids() {
        Map<Long, boolean[][]> grids = new HashMap<>();
        Set<String> teacherSlots = new java.util.HashSet<>();
        Set<String> classSlots = new java.util.HashSet<>();
        List<String> days = new ArrayList<>();
        for (ProjectDatabase.DaySetting day : ProjectDatabase.loadDays(true)) days.add(day.dayName);
        for (ProjectDatabase.ScheduleEntry e : ProjectDatabase.loadSchedule()) {
            // Day names contain no digits, so id, day and period joined without a separator still
            // give distinct keys.
            assertTrue(teacherSlots.add(e.teacherId + e.dayName + e.periodIndex), "teacher clash");
            assertTrue(classSlots.add(e.classId + e.dayName + e.periodIndex), "class clash");
            // Rows follow the order of the enabled days from loadDays(true); columns are period
            // indexes 1 to PERIODS.
            grids.computeIfAbsent(e.assignmentId, k -> new boolean[days.size()][PERIODS + 2])[days.indexOf(e.dayName)][e.periodIndex] = true;
        }
        return grids;
    }

    @Test
    void keepsEveryHardRuleAndLockAndReportsStaleLocks() throws Exception {
        Fx.freshDatabase();
        long t1 = teacher("أحمد"), t2 = teacher("خالد");
        long math = subject("رياضيات"), sci = subject("علوم");
        long c1 = klass("1"), c2 = klass("2");
        long a1 = lesson(t1, math, c1, 5, false);
        // Three double units, so a2 needs 6 periods.
        long a2 = lesson(t1, sci, c2, 3, true);
        long a3 = lesson(t2, math, c2, 6, false);
        long a4 = lesson(t2, sci, c1, 5, false);
        long moved = lesson(t2, sci, c2, 1, false);
        // Ahmad may teach only on Sunday to Wednesday, periods 1-4 (16 slots for 11 periods).
        for (String day : DAYS) for (int p = 1; p <= PERIODS; p++) {
            // State 2 marks the slot unavailable for the teacher.
            if (day.equals("الخميس") || p > 4) ProjectDatabase.setAvailabilityState(t1, day, p, 2);
        }
        // State 1 is softer than 2: the slot can be used but should be avoided, which the
        // questionable-slot check below asserts.
        ProjectDatabase.setAvailabilityState(t2, "الأحد", 1, 1);
        ProjectDatabase.setAvailabilityState(ProjectDatabase.EntityKind.SUBJECT, math, "الاثنين", 1, 2);
        ProjectDatabase.setAvailabilityState(ProjectDatabase.EntityKind.CLASS, c2, "الثلاثاء", 2, 2);
        // Class 1 may have at most 3 periods on Wednesday.
        ProjectDatabase.saveClassDailyPeriodLimits(List.of(c1), Map.of("الأربعاء", 3), PERIODS);
        // Two of these locks stay valid. Thursday period 1 is now unavailable for the teacher. The
        // Sunday period 6 lock will belong to an assignment that moves to another class.
        ProjectDatabase.replaceSchedule(List.of(
                new ProjectDatabase.ScheduleEntry("الأحد", 2, t1, "", math, "", c1, "", a1, true),
                new ProjectDatabase.ScheduleEntry("الاثنين", 3, t1, "", sci, "", c2, "", a2, true),
                new ProjectDatabase.ScheduleEntry("الخميس", 1, t1, "", math, "", c1, "", a1, true),
                new ProjectDatabase.ScheduleEntry("الأحد", 6, t2, "", sci, "", c2, "", moved, true)));
        // Saving under the same id moves the assignment from class 2 to class 1, so its Sunday
        // lock no longer fits.
        ProjectDatabase.saveAssignment(new ProjectDatabase.AssignmentRecord(moved, t2, "", sci, "", c1, "", 1, false, ""));

        SchedulerEngine.GenerationResult result = generate();

        assertTrue(result.complete, result.message + result.issues);
        // 5 + 6 + 6 + 5 + 1 = 23 periods, with the double assignment counting 6.
        assertEquals(23, result.totalLessons);
        assertEquals(result.totalLessons, result.placedLessons);
        // Exactly the two stale locks are reported: first the changed assignment at Sunday, then
        // the unavailable Thursday slot.
        assertEquals(2, result.issues.size(), result.issues.toString());
        assertTrue(result.issues.get(0).contains("الأحد") && result.issues.get(0).contains("تغيّر إسنادها"), result.issues.get(0));
        assertTrue(result.issues.get(1).contains("الخميس") && result.issues.get(1).contains("لم يعد متاحًا"), result.issues.get(1));
        Map<Long, boolean[][]> grids = savedGrids();
        // Periods expected per assignment in the saved table, with the doubles counted as 6.
        Map<Long, Integer> units = Map.of(a1, 5, a2, 6, a3, 6, a4, 5, moved, 1);
        assertEquals(units.keySet(), grids.keySet());
        SchedulerEngine.ProjectData data = SchedulerEngine.ProjectData.load();
        for (ProjectDatabase.ScheduleEntry e : data.schedule) {
            assertFalse(data.isHardBlocked(e.teacherId, e.subjectId, e.classId, e.dayName, e.periodIndex), e.dayName + e.periodIndex);
            assertFalse(e.teacherId == t2 && e.dayName.equals("الأحد") && e.periodIndex == 1, "questionable slot avoided");
            // Only the two valid locks are still locked after generation; the stale ones and every
            // new entry are unlocked.
            assertEquals(e.assignmentId == a1 && e.dayName.equals("الأحد") && e.periodIndex == 2
                    || e.assignmentId == a2 && e.dayName.equals("الاثنين") && e.periodIndex == 3, e.locked);
        }
        for (Map.Entry<Long, boolean[][]> grid : grids.entrySet()) {
            int count = 0;
            for (boolean[] day : grid.getValue()) for (boolean b : day) if (b) count++;
            assertEquals(units.get(grid.getKey()), count);
        }
        // Each unit of the double takes two consecutive periods of one day.
        for (boolean[] day : grids.get(a2)) {
            for (int p = 1; p <= PERIODS; p++) {
                if (!day[p]) continue;
                // A half at period 6 reads the always-false padding column, so a double cannot run
                // off the end of the day.
                assertTrue(day[p + 1], "double half alone");
                day[p] = day[p + 1] = false;
            }
        }
    }

    @Test
    void explainsWhatCannotBePlacedAndSavesNothing() throws Exception {
        Fx.freshDatabase();
        // Nothing has been assigned yet, so generation fails with the no-assignments message.
        SchedulerEngine.GenerationResult empty = generate();
        assertFalse(empty.complete);
        assertTrue(empty.message.contains("لا توجد إسنادات"), empty.message);

        long t1 = teacher("سعيد"), t2 = teacher("ماجد");
        long math = subject("رياضيات");
        long c1 = klass("1"), c2 = klass("2");
        long a1 = lesson(t1, math, c1, 5, false);
        // The first teacher now needs 5 + 5 = 10 periods.
        lesson(t1, math, c2, 5, false);
        lesson(t2, math, c2, 4, false);
        // An existing saved entry, so the test can see that a failed run leaves it alone.
        ProjectDatabase.replaceSchedule(List.of(new ProjectDatabase.ScheduleEntry("الأحد", 1, t1, "", math, "", c1, "", a1, false)));
        // Only period 1 stays open each day: 5 slots for 10 periods.
        for (String day : DAYS) for (int p = 2; p <= PERIODS; p++) ProjectDatabase.setAvailabilityState(t1, day, p, 2);

        SchedulerEngine.GenerationResult tooMany = generate();
        assertFalse(tooMany.complete);
        assertFalse(tooMany.cancelled);
        // The issue names the teacher and gives both 10 and 5 in Arabic-Indic digits.
        assertTrue(tooMany.issues.stream().anyMatch(i -> i.contains("«سعيد»") && i.contains("١٠") && i.contains("٥")), tooMany.issues.toString());
        // The failed run saved nothing: only the one earlier entry is there.
        assertEquals(1, ProjectDatabase.loadSchedule().size());

        // Loads that fit the free slots but not two strict relations together: the cheaper one is named,
        // and the periods it stands behind are not counted as placed.
        for (String day : DAYS) for (int p = 2; p <= PERIODS; p++) ProjectDatabase.setAvailabilityState(t1, day, p, 0);
        relation("MAX_DAILY", "صارم", 3, Set.of(t1), null, null, Map.of(), null, "", 0);
        // With one day per assignment and at most 3 periods a day, neither 5-period assignment
        // fits.
        relation("MAX_DAYS", "صارم", 1, Set.of(t1), Set.of(math), null, Map.of(), null, "", 0);
        SchedulerEngine.GenerationResult strict = generate();
        assertFalse(strict.complete);
        assertTrue(strict.issues.stream().anyMatch(i -> i.contains("العلاقة الصارمة") && i.contains("الحد الأقصى لحصص المعلم في اليوم")),
                strict.issues.toString());
        // The 10 periods of the teacher's two assignments are left out of placedLessons.
        assertEquals(strict.totalLessons - 10, strict.placedLessons);
        assertEquals(1, ProjectDatabase.loadSchedule().size());
        // Validation names both sides of the clash in its relations row.
        assertTrue(SchedulerEngine.validateProject(p -> { }).items.stream().anyMatch(i -> i.stage.equals("تقاطع العلاقات")
                && i.severity.equals("ERROR") && i.details.contains("الحد الأقصى لحصص المعلم في اليوم") && i.details.contains("الحد الأقصى للأيام")));
    }

    @Test
    void stopBeforeATableIsFoundSavesNothing() throws Exception {
        Fx.freshDatabase();
        long t = teacher("سعيد"), s = subject("رياضيات"), c = klass("1");
        long a = lesson(t, s, c, 4, false);
        ProjectDatabase.replaceSchedule(List.of(new ProjectDatabase.ScheduleEntry("الأحد", 1, t, "", s, "", c, "", a, false)));
        java.util.concurrent.atomic.AtomicBoolean stop = new java.util.concurrent.atomic.AtomicBoolean();
        List<String> phases = new ArrayList<>();
        SchedulerEngine.GenerationResult result = SchedulerEngine.generate(progress -> {
            phases.add(progress.phase);
            if (progress.phase.equals("بناء الجدول")) stop.set(true);
        }, stop::get);
        assertTrue(result.cancelled);
        assertFalse(result.complete);
        // No phase after the build is reported once the stop is seen.
        assertEquals(List.of("تحليل الإسنادات", "بناء الجدول"), phases);
        // The earlier entry is still the only one saved.
        assertEquals(1, ProjectDatabase.loadSchedule().size());
    }

    @Test
    void flexibleRelationsAreCountedAndKeptWherePossible() throws Exception {
        Fx.freshDatabase();
        long t1 = teacher("أحمد"), t2 = teacher("خالد");
        long math = subject("رياضيات"), sci = subject("علوم");
        long c1 = klass("1"), c2 = klass("2");
        // The relations below apply to this 4-unit assignment only.
        long a1 = lesson(t1, math, c1, 4, false);
        lesson(t1, sci, c2, 4, false);
        lesson(t2, math, c2, 5, false);
        lesson(t2, sci, c1, 5, false);
        relation("MAX_DAYS", "صارم", 2, Set.of(t1), Set.of(math), Set.of(c1), Map.of(), null, "", 0);
        // Strict at most 2 days and flexible at least 4 days cannot both hold for 4 units, so the
        // flexible one is broken once.
        relation("MIN_DAYS", "مرن", 4, Set.of(t1), Set.of(math), Set.of(c1), Map.of(), null, "", 0);
        // A flexible zero-gap rule for every teacher, expected to be kept.
        relation("MAX_GAPS_DAILY", "مرن", 0, null, null, null, Map.of(), null, "", 0);
        List<String> phases = new ArrayList<>();
        SchedulerEngine.GenerationResult result = SchedulerEngine.generate(p -> phases.add(p.phase), () -> false);
        assertTrue(result.complete, result.message);
        assertEquals(1, result.softBroken);
        // The broken flexible relation is listed among the issues by name.
        assertTrue(result.issues.stream().anyMatch(i -> i.contains("مرنة") && i.contains("الحد الأدنى للأيام")), result.issues.toString());
        assertEquals(List.of("تحليل الإسنادات", "بناء الجدول", "تحسين النتيجة", "حفظ الجدول", "مكتمل"),
                phases.stream().distinct().toList());
        int days = 0;
        // break stops at the first period found, so each day is counted once.
        for (boolean[] day : savedGrids().get(a1)) for (boolean b : day) if (b) { days++; break; }
        assertTrue(days <= 2, "strict max days kept: " + days);
        // The gap check in holds goes over every teacher and does not read the scope fields, so no
        // add call is needed.
        assertTrue(RelationCheck.holds("MAX_GAPS_DAILY", 0), "gaps kept at zero");
    }

    /** Each strict kind (and legacy alias) on one school; the saved table keeps it. */
    @ParameterizedTest(name = "{0}")
    @CsvSource({
            "MIN_DAYS,4", "ASSIGNMENT_MIN_DAYS,4", "MAX_DAYS,2", "MAX_CONSECUTIVE_DAYS,1", "MAX_EMPTY_DAYS_BETWEEN,0",
            "MIN_DAILY,3", "MAX_DAILY,3", "TEACHER_MAX_DAILY,3", "ASSIGNMENT_MAX_DAILY,3", "MAX_GAPS_DAILY,0",
            "TEACHER_MAX_GAPS_DAILY,0", "MAX_GAPS_WEEKLY,1", "TEACHER_MAX_GAPS_WEEKLY,1", "MIN_LAST_WEEKLY,3",
            "MAX_LAST_WEEKLY,0", "TEACHER_GOLDEN_DAY,1", "BALANCED_WEEK,0", "MAX_CONSECUTIVE,2", "TEACHER_MAX_CONSECUTIVE,2",
            "SELECTED_CONSECUTIVE,0", "REQUIRE_CONSECUTIVE,0", "NO_CONSECUTIVE,0", "ASSIGNMENT_NO_CONSECUTIVE,0",
            "MAX_SUBJECTS_DAILY,1", "SAME_PERIOD_DAILY,1", "FIRST_OR_LAST,0", "ACTIVITY_SEVENTH_SAME_CLASS,0",
            "MAX_SAME_PERIOD_WEEK,1", "NO_SAME_DAY,0", "SAME_DAY,0", "NO_GAPS_BETWEEN,0", "PIN_SLOT,0", "PIN_ASSIGNMENT,0",
            "DAYS:MAX_DAILY,1"})
    void strictRelationHoldsInTheSavedTable(String code, int value) throws Exception {
        // Each run builds the school again, so no relation from an earlier run is left over.
        RelationCheck.school();
        // The "DAYS:" prefix limits the relation to the days map; the code after the prefix is the
        // relation kind.
        String kind = code.startsWith("DAYS:") ? code.substring(5) : code;
        // Only Sunday and Monday period 1 are selected; holds then checks those two days only.
        Map<String, Set<Integer>> days = code.startsWith("DAYS:") ? Map.of("الأحد", Set.of(1), "الاثنين", Set.of(1)) : Map.of();
        RelationCheck.add(kind, value, days);
        SchedulerEngine.GenerationResult result = generate();
        assertTrue(result.complete, code + ": " + result.message + result.issues);
        // Legacy codes are mapped to their kind by kindOf before the check.
        assertTrue(RelationCheck.holds(CpSatSchedulerSolver.kindOf(kind), value, days.keySet()), code);
    }

    /** One school for the relation kinds, the relation under test, and its check on the saved table. */
    static final class RelationCheck {
        /**
         * Set by school() and read by add() and holds().
         */
        static long t1, t2, t3, math, sci, act, lang, c1, c2, activityLesson;
        /**
         * The last scope added; null means all, as in relation().
         */
        static Set<Long> teachers, subjects, classes;
        static String pinDay;
        static int pinPeriod;

        /**
         * Class 1 needs 5 + 4 + 2 + 6 = 17 periods and class 2 needs 5 + 4 + 6 = 15, out of 30
         * slots each.
         */
        static void school() throws Exception {
            Fx.freshDatabase();
            t1 = teacher("أحمد"); t2 = teacher("خالد"); t3 = teacher("سعيد");
            math = subject("رياضيات"); sci = subject("علوم"); act = subject("نشاط"); lang = subject("لغتي");
            c1 = klass("1"); c2 = klass("2");
            lesson(t1, math, c1, 5, false);
            lesson(t1, math, c2, 5, false);
            lesson(t2, sci, c1, 4, false);
            // Two double units, so four periods.
            lesson(t2, sci, c2, 2, true);
            activityLesson = lesson(t3, act, c1, 2, false);
            lesson(t3, lang, c1, 6, false);
            lesson(t3, lang, c2, 6, false);
        }

        static void add(String code, int value, Map<String, Set<Integer>> days) throws Exception {
            // The scope is reset to all before a kind narrows it, so nothing carries over between
            // runs.
            teachers = null;
            subjects = null;
            classes = null;
            Long assignment = null;
            pinDay = "";
            pinPeriod = 0;
            switch (CpSatSchedulerSolver.kindOf(code)) {
                case "SAME_PERIOD_DAILY" -> { subjects = Set.of(math); classes = Set.of(c1); }
                case "FIRST_OR_LAST" -> { subjects = Set.of(sci); classes = Set.of(c1); }
                case "NO_CONSECUTIVE", "NO_SAME_DAY" -> subjects = Set.of(math);
                // REQUIRE_CONSECUTIVE maps to the same kind but uses a different subject pair.
                case "SELECTED_CONSECUTIVE" -> subjects = code.equals("REQUIRE_CONSECUTIVE") ? Set.of(math, lang) : Set.of(math, sci);
                case "SAME_DAY" -> subjects = Set.of(act, sci);
                case "ACTIVITY_SEVENTH_SAME_CLASS" -> { teachers = Set.of(t3); classes = Set.of(c1); }
                // PIN_ASSIGNMENT also maps here: it pins the activity assignment by id at
                // Wednesday period 5, while PIN_SLOT uses a scope at Tuesday period 3.
                case "PIN_SLOT" -> {
                    teachers = Set.of(t3); subjects = Set.of(act); classes = Set.of(c1);
                    pinDay = code.equals("PIN_SLOT") ? "الثلاثاء" : "الأربعاء";
                    pinPeriod = code.equals("PIN_SLOT") ? 3 : 5;
                    if (code.equals("PIN_ASSIGNMENT")) assignment = activityLesson;
                }
                default -> { }
            }
            // The scope sets just chosen, or null for all, become the relation's scope.
            relation(code, "صارم", value, teachers, subjects, classes, days, assignment, pinDay, pinPeriod);
        }

        static boolean holds(String kind, int v) {
            // With an empty day set, every day is checked.
            return holds(kind, v, Set.of());
        }

        /** Whether the saved table keeps the relation of the kind, value and scope last added. */
        static boolean holds(String kind, int v, Set<String> onDays) {
            List<String> days = new ArrayList<>();
            for (ProjectDatabase.DaySetting day : ProjectDatabase.loadDays(true)) days.add(day.dayName);
            int dayCount = days.size();
            Map<Long, boolean[][]> grids = savedGrids();
            List<ProjectDatabase.AssignmentRecord> all = ProjectDatabase.loadAssignments(null);
            Map<Long, List<ProjectDatabase.AssignmentRecord>> byTeacher = new HashMap<>();
            Map<Long, List<ProjectDatabase.AssignmentRecord>> byClass = new HashMap<>();
            for (ProjectDatabase.AssignmentRecord a : all) {
                byTeacher.computeIfAbsent(a.teacherId, k -> new ArrayList<>()).add(a);
                byClass.computeIfAbsent(a.classId, k -> new ArrayList<>()).add(a);
            }
            // A null scope field matches any value.
            java.util.function.Predicate<ProjectDatabase.AssignmentRecord> inScope = a -> (teachers == null || teachers.contains(a.teacherId))
                    && (subjects == null || subjects.contains(a.subjectId)) && (classes == null || classes.contains(a.classId));
            // An empty onDays selects every day.
            java.util.function.IntPredicate included = d -> onDays.isEmpty() || onDays.contains(days.get(d));
            for (ProjectDatabase.AssignmentRecord a : all) {
                if (!inScope.test(a)) continue;
                boolean[][] g = grids.get(a.id);
                // A double unit fills two periods, so the period counts are divided by 2 to get
                // units per day.
                int size = a.allowConsecutive ? 2 : 1;
                int usedDays = 0;
                int[] perDay = new int[dayCount];
                for (int d = 0; d < dayCount; d++) {
                    for (int p = 1; p <= PERIODS; p++) if (g[d][p]) perDay[d]++;
                    perDay[d] /= size;
                    if (perDay[d] > 0) usedDays++;
                }
                switch (kind) {
                    // The minimum is capped at the assignment's units: 2 units with v = 4 need
                    // only 2 days.
                    case "MIN_DAYS" -> { if (usedDays < Math.min(v, a.weeklyUnits)) return false; }
                    case "MAX_DAYS" -> { if (usedDays > v) return false; }
                    case "SAME_DAY" -> { if (usedDays > 1) return false; }
                    case "MAX_CONSECUTIVE_DAYS" -> {
                        // run counts used days in a row and goes back to 0 on a free day.
                        for (int d = 0, run = 0; d < dayCount; d++) if ((run = perDay[d] > 0 ? run + 1 : 0) > v) return false;
                    }
                    case "MAX_EMPTY_DAYS_BETWEEN" -> {
                        for (int d = 0, last = -1; d < dayCount; d++) {
                            if (perDay[d] == 0) continue;
                            // d − last − 1 is the number of free days between two used days.
                            if (last >= 0 && d - last - 1 > v) return false;
                            last = d;
                        }
                    }
                    case "BALANCED_WEEK" -> {
                        for (int d = 0; d < dayCount; d++) {
                            // Each day must hold the floor or the ceiling of units/days. For 6
                            // units over 5 days, 1 or 2 per day is allowed.
                            if (perDay[d] > (a.weeklyUnits + dayCount - 1) / dayCount || perDay[d] < a.weeklyUnits / dayCount) return false;
                        }
                    }
                    case "NO_SAME_DAY" -> { for (int n : perDay) if (n > 1) return false; }
                    case "MAX_CONSECUTIVE" -> {
                        // run counts periods in a row within one day.
                        for (boolean[] day : g) for (int p = 1, run = 0; p <= PERIODS; p++) if ((run = day[p] ? run + 1 : 0) > v) return false;
                    }
                    case "MAX_SAME_PERIOD_WEEK" -> {
                        for (int p = 1; p <= PERIODS; p++) {
                            int n = 0;
                            for (boolean[] day : g) if (day[p]) n++;
                            if (n > v) return false;
                        }
                    }
                    case "NO_GAPS_BETWEEN" -> { for (boolean[] day : g) if (blocks(day) > 1) return false; }
                    // Here v is a period number, and every lesson must sit in that period.
                    case "SAME_PERIOD_DAILY" -> { for (boolean[] day : g) for (int p = 1; p <= PERIODS; p++) if (day[p] && p != v) return false; }
                    // Only the first and last periods are allowed.
                    case "FIRST_OR_LAST" -> { for (boolean[] day : g) for (int p = 2; p < PERIODS; p++) if (day[p]) return false; }
                    case "PIN_SLOT" -> { if (!g[days.indexOf(pinDay)][pinPeriod]) return false; }
                    default -> { }
                }
            }
            for (List<ProjectDatabase.AssignmentRecord> own : byTeacher.values()) {
                // A teacher's busy grid joins all of the teacher's assignments, whatever the
                // scope.
                boolean[][] busy = union(own, grids, null, dayCount);
                int load = 0;
                // Sums weeklyPeriods, the cap used for MIN_DAILY and MIN_LAST_WEEKLY.
                for (ProjectDatabase.AssignmentRecord a : own) load += a.weeklyPeriods;
                int gapsWeek = 0, last = 0;
                boolean golden = false;
                for (int d = 0; d < dayCount; d++) {
                    if (!included.test(d)) continue;
                    int n = 0, end = 0;
                    for (int p = 1; p <= PERIODS; p++) if (busy[d][p]) { n++; end = p; }
                    int begin = 0;
                    // Scanning down from the last period leaves begin at the first busy period.
                    for (int p = PERIODS; p >= 1; p--) if (busy[d][p]) begin = p;
                    // Gaps are the free periods inside the span: busy at 2 and 5 gives 5 − 2 + 1 −
                    // 2 = 2.
                    int gaps = n == 0 ? 0 : end - begin + 1 - n;
                    gapsWeek += gaps;
                    if (busy[d][PERIODS]) last++;
                    // A day with no lessons has end = 0, so a free day also counts as a golden
                    // day.
                    golden |= end <= v;
                    switch (kind) {
                        // Free days are not held to the minimum.
                        case "MIN_DAILY" -> { if (n > 0 && n < Math.min(v, load)) return false; }
                        case "MAX_DAILY" -> { if (n > v) return false; }
                        case "MAX_GAPS_DAILY" -> { if (gaps > v) return false; }
                        default -> { }
                    }
                }
                if (kind.equals("MAX_GAPS_WEEKLY") && gapsWeek > v) return false;
                if (kind.equals("MIN_LAST_WEEKLY") && last < Math.min(v, load)) return false;
                if (kind.equals("MAX_LAST_WEEKLY") && last > v) return false;
                if (kind.equals("TEACHER_GOLDEN_DAY") && !golden) return false;
            }
            for (List<ProjectDatabase.AssignmentRecord> own : byClass.values()) {
                // A class grid joins only the in-scope assignments of that class.
                boolean[][] selected = union(own, grids, inScope, dayCount);
                for (int d = 0; d < dayCount; d++) {
                    switch (kind) {
                        // More than one block means the selected lessons are split within the day.
                        case "SELECTED_CONSECUTIVE" -> { if (blocks(selected[d]) > 1) return false; }
                        case "NO_CONSECUTIVE" -> { for (int p = 1; p < PERIODS; p++) if (selected[d][p] && selected[d][p + 1]) return false; }
                        case "MAX_SUBJECTS_DAILY" -> {
                            Set<Long> taught = new java.util.HashSet<>();
                            // Counts every subject of the class that day, not only the subjects in
                            // scope.
                            for (ProjectDatabase.AssignmentRecord a : own) for (int p = 1; p <= PERIODS; p++) if (grids.get(a.id)[d][p]) taught.add(a.subjectId);
                            if (taught.size() > v) return false;
                        }
                        case "ACTIVITY_SEVENTH_SAME_CLASS" -> {
                            // Only class 1 holds the activity lesson.
                            if (own.get(0).classId != c1) continue;
                            boolean[][] activity = grids.get(activityLesson);
                            boolean active = false;
                            for (int p = 1; p <= PERIODS; p++) active |= activity[d][p];
                            int lastPeriod = 0;
                            long lastTeacher = 0;
                            for (ProjectDatabase.AssignmentRecord a : own) for (int p = 1; p <= PERIODS; p++) {
                                if (grids.get(a.id)[d][p] && p > lastPeriod) { lastPeriod = p; lastTeacher = a.teacherId; }
                            }
                            // On a day with the activity, the class's last lesson that day must be
                            // taught by the activity teacher.
                            if (active && lastTeacher != t3) return false;
                        }
                        default -> { }
                    }
                }
            }
            return true;
        }

        private static boolean[][] union(List<ProjectDatabase.AssignmentRecord> own, Map<Long, boolean[][]> grids,
                                         java.util.function.Predicate<ProjectDatabase.AssignmentRecord> filter, int dayCount) {
            boolean[][] out = new boolean[dayCount][PERIODS + 2];
            for (ProjectDatabase.AssignmentRecord a : own) {
                // A null filter keeps every assignment.
                if (filter != null && !filter.test(a)) continue;
                for (int d = 0; d < dayCount; d++) for (int p = 1; p <= PERIODS; p++) out[d][p] |= grids.get(a.id)[d][p];
            }
            return out;
        }

        private static int blocks(boolean[] day) {
            int blocks = 0;
            // A block starts at a busy period whose previous period is free; index 0 is always
            // false.
            for (int p = 1; p <= PERIODS; p++) if (day[p] && !day[p - 1]) blocks++;
            return blocks;
        }
    }
}
