/*
 * Checks a school's timetable project before generation and wraps the engine's entry points.
 * validateProject loads one ProjectData snapshot of days, teaching periods, assignments,
 * availability states, enabled relations and the saved timetable, then runs seven stages in a
 * fixed order. Each stage builds a StageReport that appends rows to one shared item list and sends
 * start, step and finish events to the caller's progress consumer. Capacity checks count
 * day-period slots whose state is under a limit. The last stage hands strict relations and locked
 * cells to the CP-SAT solver for a time-boxed deep check, while generation and the manual editor
 * core are delegated to other solver classes.
 */
package helpers;

import com.google.ortools.Loader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The scheduling engine: prepares its resources, generates and validates the timetable, and
 * serves the manual editor through {@link CoreApi}.
 */
public final class SchedulerEngine {

    /**
     * Written only by prepare, after the native load returns. It is volatile so that isPrepared,
     * which takes no lock, sees a value another thread wrote.
     */
    private static volatile boolean prepared;

    private SchedulerEngine() {
    }

    /** Readies the engine's data and solver resources; safe to call more than once. */
    public static synchronized void prepare() {
        // Repeat calls return here. The flag is written only after loading succeeds, so a call
        // made after a thrown load tries the load again.
        if (prepared) return;
        // The CP-SAT solver's native libraries are loaded once; a failure keeps the program locked.
        Loader.loadNativeLibraries();
        prepared = true;
    }

    public static boolean isPrepared() {
        return prepared;
    }

    /**
     * Hands out the shared core object held by AdaptiveSchedulerSolver. The method is
     * package-private, so only code in the helpers package reaches it.
     */
    static CoreApi core() {
        return AdaptiveSchedulerSolver.CORE;
    }

    /**
     * Delegates the whole run to CpSatSchedulerSolver, passing the progress consumer and cancel
     * check through unchanged.
     */
    public static GenerationResult generate(Consumer<GenerationProgress> onProgress, BooleanSupplier cancelRequested) {
        return CpSatSchedulerSolver.generate(onProgress, cancelRequested);
    }

    public static ValidationResult validateProject(Consumer<ValidationProgress> onProgress) {
        // One snapshot is read here and shared by all stages, so every stage judges the same data.
        ProjectData data = ProjectData.load();
        // Every stage appends to this list in turn, so the report lists school rows first, then
        // subjects, classes, teachers, intersections, relations and the deep check.
        // ValidationResult copies the list at the end.
        List<ValidationItem> items = new ArrayList<>();
        validateSchool(data, items, onProgress);
        validateSubjects(data, items, onProgress);
        validateClasses(data, items, onProgress);
        validateTeachers(data, items, onProgress);
        validateIntersections(data, items, onProgress);
        validateRelations(data, items, onProgress);
        validateRelationIntersection(data, items, onProgress);
        return new ValidationResult(items);
    }

    /** Time box of the deep check of the strict relations, the blocks and the locked entries together. */
    private static final double DEEP_CHECK_SECONDS = 10;

    private static void validateSchool(ProjectData data, List<ValidationItem> items, Consumer<ValidationProgress> onProgress) {
        // Unlike ProjectData, which counts loadPeriods(true), this list can hold break rows, as
        // the breakRow test below shows. Breaks with bad times are therefore reported too.
        List<ProjectDatabase.PeriodRecord> periods = ProjectDatabase.loadPeriods(false);
        // Three fixed checks plus one step per period make up the stage total, matching the step
        // calls below.
        StageReport report = new StageReport("بيانات المدرسة", 3 + periods.size(), items, onProgress);
        ProjectDatabase.SchoolSettings school = ProjectDatabase.loadSchoolSettings();
        if (school.schoolName == null || school.schoolName.isBlank()) {
            report.add("WARNING", "اسم المدرسة", "اسم المدرسة غير مدخل، وهو يظهر في رأس الجداول المطبوعة.");
        }
        report.step();
        if (data.days.isEmpty()) report.add("ERROR", "أيام الدراسة", "لا توجد أيام دراسة مفعلة.");
        report.step();
        if (data.periodCount == 0) report.add("ERROR", "الحصص", "لا توجد حصص دراسية في اليوم، والفسح وحدها لا تكفي.");
        report.step();
        for (ProjectDatabase.PeriodRecord period : periods) {
            // A duration of zero or below means the end time is not after the start. This is
            // reported as a warning, not an error.
            if (period.duration <= 0) {
                report.add("WARNING", (period.breakRow ? "الفسحة: " : "الحصة: ") + period.name,
                        "وقت الانتهاء (" + period.end + ") لا يأتي بعد وقت البدء (" + period.start + ").");
            }
            report.step();
        }
        report.finish();
    }

    /** A subject's lessons in one class, and those of one teacher, need distinct slots the subject is not blocked in. */
    private static void validateSubjects(ProjectData data, List<ValidationItem> items, Consumer<ValidationProgress> onProgress) {
        List<ProjectDatabase.EntityRecord> subjects = ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.SUBJECT);
        StageReport report = new StageReport("المواد", subjects.size(), items, onProgress);
        for (ProjectDatabase.EntityRecord subject : subjects) {
            // Two kinds of bucket share this map, one per class and one per teacher, told apart by
            // their text prefixes so a class and a teacher with the same name never merge.
            // Example: 4 periods in class A with teacher T and 3 in class B with T give the
            // buckets A=4, B=3 and T=7.
            Map<String, Integer> need = new LinkedHashMap<>();
            for (ProjectDatabase.AssignmentRecord a : data.assignments) {
                if (a.subjectId != subject.id) continue;
                // Negative weekly periods are clamped to zero so they never lower a bucket.
                need.merge("في الفصل «" + a.className + "»", Math.max(0, a.weeklyPeriods), Integer::sum);
                need.merge("مع «" + a.teacherName + "»", Math.max(0, a.weeklyPeriods), Integer::sum);
            }
            // Limit 2 counts free and questionable slots, leaving out only blocked ones. A subject
            // with no state map gets every school slot.
            int open = slotsBelow(data, data.subjectStates.get(subject.id), 2);
            if (need.isEmpty()) {
                report.add("WARNING", subject.name, "لا توجد حصص مسندة للمادة.");
            } else {
                // The fullest bucket decides. In the example above T=7 is checked, and with only 6
                // open slots the subject is reported as an error.
                Map.Entry<String, Integer> most = need.entrySet().stream().max(Map.Entry.comparingByValue()).get();
                if (most.getValue() > open) {
                    report.add("ERROR", subject.name, "تحتاج المادة " + num(most.getValue()) + " حصة في الأسبوع " + most.getKey()
                            + "، والخانات غير المحجوبة للمادة " + num(open) + " فقط.");
                }
            }
            report.step();
        }
        report.finish();
    }

    /** A class's assigned periods against its open periods (daily limits and blocks); waiting classes are not expected to be full. */
    private static void validateClasses(ProjectData data, List<ValidationItem> items, Consumer<ValidationProgress> onProgress) {
        List<ProjectDatabase.EntityRecord> classes = ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.CLASS);
        // Only the keys are used here. A class in this set is still flagged when over-assigned,
        // but not when it has spare periods.
        Set<Long> waitingClasses = ProjectDatabase.loadWaitingTimetableClassLevels().keySet();
        StageReport report = new StageReport("الفصول", classes.size(), items, onProgress);
        for (ProjectDatabase.EntityRecord schoolClass : classes) {
            int assigned = 0;
            for (ProjectDatabase.AssignmentRecord a : data.assignments) {
                if (a.classId == schoolClass.id) assigned += Math.max(0, a.weeklyPeriods);
            }
            // open counts only the slots under 2 in the class's effective states, so both blocks
            // and daily limits shrink it.
            int open = slotsBelow(data, data.classStates.get(schoolClass.id), 2);
            // Example: 32 assigned against 30 open reports an excess of 2. 28 assigned against 30
            // open warns of 2 missing, unless the class is waiting.
            if (assigned > open) {
                report.add("ERROR", schoolClass.name, "حصص الفصل المسندة (" + num(assigned) + ") فيها زيادة "
                        + num(assigned - open) + " على عدد حصصه المتاحة (" + num(open) + ").");
            } else if (assigned < open && !waitingClasses.contains(schoolClass.id)) {
                report.add("WARNING", schoolClass.name, "حصص الفصل المسندة (" + num(assigned) + ") فيها ناقص "
                        + num(open - assigned) + " عن عدد حصصه (" + num(open) + ").");
            }
            report.step();
        }
        report.finish();
    }

    /** A teacher's load against the slots not blocked for the teacher; slots marked "؟" count but are undesired. */
    private static void validateTeachers(ProjectData data, List<ValidationItem> items, Consumer<ValidationProgress> onProgress) {
        List<ProjectDatabase.EntityRecord> teachers = ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.TEACHER);
        String teacher = Terminology.teacherSingular();
        StageReport report = new StageReport(Terminology.teacherPlural(), teachers.size(), items, onProgress);
        for (ProjectDatabase.EntityRecord record : teachers) {
            int load = 0;
            for (ProjectDatabase.AssignmentRecord a : data.assignments) {
                if (a.teacherId == record.id) load += Math.max(0, a.weeklyPeriods);
            }
            // free counts free and questionable slots, while desired counts free ones only.
            // Example: 5 days × 7 periods with 3 blocked and 4 questionable slots give free 32 and
            // desired 28. A load of 30 then gets a warning that it needs 2 questionable slots, and
            // a load of 33 gets an error.
            int free = slotsBelow(data, data.teacherStates.get(record.id), 2);
            int desired = slotsBelow(data, data.teacherStates.get(record.id), 1);
            // The error test comes first, so each teacher gets at most one row, the graver one.
            if (load > free) {
                report.add("ERROR", record.name, "نصاب " + teacher + " (" + num(load) + " حصة) أكثر من الخانات المتاحة له ("
                        + num(free) + ").");
            } else if (load > desired) {
                report.add("WARNING", record.name, "نصاب " + teacher + " (" + num(load) + " حصة) لا يتسع له إلا باستخدام "
                        + num(load - desired) + " من الخانات غير المرغوبة (؟).");
            }
            report.step();
        }
        report.finish();
    }

    /** Each assignment needs enough slots free for its teacher, subject and class together, and doubles consecutive pairs of them. */
    private static void validateIntersections(ProjectData data, List<ValidationItem> items, Consumer<ValidationProgress> onProgress) {
        StageReport report = new StageReport("تقاطع التفريغ", data.assignments.size(), items, onProgress);
        String teacher = Terminology.teacherSingular();
        for (ProjectDatabase.AssignmentRecord a : data.assignments) {
            // common counts slots open to the teacher, subject and class at once. pairs counts
            // non-overlapping consecutive pairs among those slots.
            int common = 0;
            int pairs = 0;
            for (String day : data.days) {
                int run = 0;
                // The loop runs one step past the last period so that the else branch closes the
                // final run of each day. Example with 6 periods and periods 1, 2, 3 and 5 open:
                // the run of 3 ends at period 4 and adds 1 pair, the run of 1 ends at period 6 and
                // adds none, and the extra step 7 adds nothing, giving common 4 and pairs 1.
                for (int period = 1; period <= data.periodCount + 1; period++) {
                    if (period <= data.periodCount && !data.isHardBlocked(a.teacherId, a.subjectId, a.classId, day, period)) {
                        common++;
                        run++;
                    } else {
                        // A run of length n holds n / 2 disjoint pairs by integer division, so a
                        // run of 5 gives 2.
                        pairs += run / 2;
                        run = 0;
                    }
                }
            }
            String element = a.subjectName + " - " + a.className + " - " + a.teacherName;
            // The consecutive-pair test against weeklyUnits runs only when common slots suffice
            // and the assignment allows consecutive lessons, so each assignment gets at most one
            // row here.
            if (common < a.weeklyPeriods) {
                report.add("ERROR", element, "الخانات المشتركة بين " + teacher + " والمادة والفصل (" + num(common)
                        + ") أقل من حصص الإسناد (" + num(a.weeklyPeriods) + ").");
            } else if (a.allowConsecutive && pairs < a.weeklyUnits) {
                report.add("ERROR", element, "الحصص المزدوجة تحتاج " + num(a.weeklyUnits) + " من أزواج الخانات المتتالية المشتركة، والمتاح "
                        + num(pairs) + " فقط.");
            }
            report.step();
        }
        report.finish();
    }

    /** One row per enabled relation: whether its scope, days and value let it apply. */
    private static void validateRelations(ProjectData data, List<ValidationItem> items, Consumer<ValidationProgress> onProgress) {
        StageReport report = new StageReport("العلاقات والقيود", data.relations.size(), items, onProgress);
        for (ProjectDatabase.RelationRecord relation : data.relations) {
            // CpSatSchedulerSolver maps the stored relation type to a code, and both the title and
            // the value range below switch on that code.
            String code = CpSatSchedulerSolver.kindOf(relation.relationType);
            String title = relationTitle(code);
            // Problems that stop the relation from applying are errors for strict relations and
            // warnings for all others.
            String impossible = "صارم".equals(relation.priority) ? "ERROR" : "WARNING";
            int dayCount = 0;
            // Only enabled school days are counted, so a relation set only on disabled days gets
            // zero.
            for (String day : data.days) if (relation.includesDay(day)) dayCount++;
            int matched = 0;
            int shortOfDays = 0;
            for (ProjectDatabase.AssignmentRecord a : data.assignments) {
                if (!relation.matches(a)) continue;
                // For this kind, only assignments whose subject CpSatSchedulerSolver treats as an
                // activity count toward the scope.
                if ("ACTIVITY_SEVENTH_SAME_CLASS".equals(code) && !CpSatSchedulerSolver.isActivity(a.subjectName)) continue;
                matched++;
                // An assignment with fewer weekly units than the required day count cannot be
                // spread over that many days. Example: value1 of 3 and an assignment of 2 units
                // adds 1.
                if ("MIN_DAYS".equals(code) && a.weeklyUnits < relation.value1) shortOfDays++;
            }
            // Severity starts at OK and each problem raises it through worse, so it never drops
            // back from ERROR.
            String severity = "OK";
            List<String> problems = new ArrayList<>();
            if (title == null) {
                title = "أخرى: " + relation.relationType;
                severity = "WARNING";
                problems.add("نوع العلاقة غير معروف، فلن تُطبق.");
            }
            if (matched == 0) {
                severity = worse(severity, "WARNING");
                problems.add("نطاق العلاقة لا يطابق أي حصة مسندة، فلن تُطبق.");
            }
            if (dayCount == 0) {
                severity = worse(severity, "WARNING");
                problems.add("أيام العلاقة ليست من أيام الدراسة المفعلة، فلن تُطبق.");
            }
            // Example: MAX_EMPTY_DAYS_BETWEEN over 5 days allows 0 to 4, and MAX_GAPS_WEEKLY with
            // 5 days and 7 periods allows 0 to 30.
            int[] range = relationValueRange(code, dayCount, data.periodCount);
            // With dayCount 0 a range such as {1, 0} is empty, so any value fails. The message
            // then shows the upper end raised to the lower one, and the day problem above is
            // listed as well.
            if (range != null && (relation.value1 < range[0] || relation.value1 > range[1])) {
                severity = worse(severity, impossible);
                problems.add("قيمة العلاقة (" + num(relation.value1) + ") خارج المدى الممكن من " + num(range[0]) + " إلى "
                        + num(Math.max(range[0], range[1])) + " حسب أيامها وحصص اليوم.");
            }
            if (shortOfDays > 0) {
                severity = worse(severity, impossible);
                problems.add(num(shortOfDays) + " من الإسنادات في نطاقها حصصها أقل من عدد الأيام المطلوب ("
                        + num(relation.value1) + ").");
            }
            // A pinned slot must name an enabled day and a period from 1 to periodCount.
            if ("PIN_SLOT".equals(code) && (!data.days.contains(relation.dayName)
                    || relation.periodIndex < 1 || relation.periodIndex > data.periodCount)) {
                severity = worse(severity, impossible);
                problems.add("موعد التثبيت خارج أيام الدراسة أو حصصها.");
            }
            // With no problems the row stays OK and names how many assignments the relation
            // reaches. Otherwise all problem texts are joined into one detail.
            report.add(severity, title, problems.isEmpty()
                    ? "العلاقة (" + relation.priority + ") قابلة للتطبيق على " + num(matched) + " من الإسنادات."
                    : String.join(" ", problems));
            report.step();
        }
        // This row also marks the stage as reported, so finish adds no second OK row.
        if (data.relations.isEmpty()) report.add("OK", "العلاقات", "لا توجد علاقات مفعلة.");
        report.finish();
    }

    /**
     * The locked entries, each against the rules it must keep, then the time-boxed deep check of
     * the strict relations, the blocks and the locks together (skipped when there is neither a
     * strict relation nor a lock).
     */
    private static void validateRelationIntersection(ProjectData data, List<ValidationItem> items, Consumer<ValidationProgress> onProgress) {
        // Only the locked entries of the saved timetable are checked one by one.
        List<ProjectDatabase.ScheduleEntry> locked = new ArrayList<>();
        for (ProjectDatabase.ScheduleEntry entry : data.schedule) if (entry.locked) locked.add(entry);
        // The total is one step per lock plus one for the deep check, which is stepped even when
        // the check is skipped.
        StageReport report = new StageReport("تقاطع العلاقات", locked.size() + 1, items, onProgress);
        // Daily limits are loaded once per class and reused for that class's other locks. A day
        // missing from a class's map means no limit.
        Map<Long, Map<String, Integer>> classLimits = new LinkedHashMap<>();
        Map<Long, Integer> lockedPerAssignment = new LinkedHashMap<>();
        for (ProjectDatabase.ScheduleEntry entry : locked) {
            String element = "قفل: " + entry.subjectName + " - " + entry.className + " - " + entry.teacherName
                    + " (" + entry.dayName + "، الحصة " + num(entry.periodIndex) + ")";
            ProjectDatabase.AssignmentRecord a = data.assignmentsById.get(entry.assignmentId);
            // The limit is looked up before the checks, so a class's limits are loaded even for a
            // lock that fails an earlier test.
            Integer limit = classLimits.computeIfAbsent(entry.classId, ProjectDatabase::loadClassDailyPeriodLimits).get(entry.dayName);
            // The checks run in order and each lock gets at most one row. Only a lock that passes
            // every earlier check is counted toward its assignment.
            if (a == null || a.teacherId != entry.teacherId || a.subjectId != entry.subjectId || a.classId != entry.classId) {
                report.add("ERROR", element, "القفل يعود إلى إسناد محذوف أو تغيّر بعد القفل.");
            } else if (!data.days.contains(entry.dayName) || entry.periodIndex > data.periodCount) {
                report.add("ERROR", element, "القفل خارج أيام الدراسة المفعلة أو حصص اليوم.");
            } else if (limit != null && entry.periodIndex > limit) {
                report.add("ERROR", element, "القفل بعد آخر حصة للفصل في هذا اليوم (" + num(limit) + ").");
            } else if (data.isHardBlocked(entry.teacherId, entry.subjectId, entry.classId, entry.dayName, entry.periodIndex)) {
                report.add("ERROR", element, "القفل في خانة محجوبة في تفريغ " + Terminology.teacherSingular() + " أو المادة أو الفصل.");
            } else if (lockedPerAssignment.merge(a.id, 1, Integer::sum) == a.weeklyPeriods + 1) {
                report.add("ERROR", "قفل: " + a.subjectName + " - " + a.className + " - " + a.teacherName,
                        "عدد حصص القفل للإسناد أكثر من حصصه الأسبوعية (" + num(a.weeklyPeriods) + ").");
            }
            report.step();
        }
        boolean strict = false;
        // A single enabled strict relation is enough to run the deep check.
        for (ProjectDatabase.RelationRecord relation : data.relations) strict |= "صارم".equals(relation.priority);
        if (strict || !locked.isEmpty()) {
            List<String> reasons = new ArrayList<>();
            // The solver appends explanations to reasons, and they are shown only when it proves
            // that no timetable exists. Any other outcome, such as running out of time, becomes a
            // warning.
            switch (CpSatSchedulerSolver.checkHardRules(data, DEEP_CHECK_SECONDS, reasons)) {
                case FEASIBLE -> report.add("OK", "تقاطع العلاقات",
                        "لا تمنع العلاقات الصارمة ولا الخلايا المقفلة وضع الحصص مع التفريغ.");
                case INFEASIBLE -> report.add("ERROR", "تقاطع العلاقات",
                        "لا يوجد جدول يحقق العلاقات الصارمة مع التفريغ والخلايا المقفلة معًا."
                                + (reasons.isEmpty() ? "" : " " + String.join(" ", reasons)));
                default -> report.add("WARNING", "تقاطع العلاقات", "لم يكتمل الفحص العميق خلال "
                        + num((int) DEEP_CHECK_SECONDS) + " ثوانٍ، فلم يتأكد أن العلاقات الصارمة والخلايا المقفلة تجتمع في جدول واحد.");
            }
        }
        // The deep-check step is always taken, so completed reaches the total given for this
        // stage.
        report.step();
        report.finish();
    }

    /** The number of school slots (enabled days × teaching periods) whose state is below the limit. */
    private static int slotsBelow(ProjectData data, Map<String, Integer> states, int limit) {
        int count = 0;
        for (String day : data.days) {
            for (int period = 1; period <= data.periodCount; period++) {
                // A null state map counts every slot. Otherwise a slot with no key reads as state
                // 0, free.
                if (states == null || states.getOrDefault(ProjectData.key(day, period), 0) < limit) count++;
            }
        }
        return count;
    }

    private static String num(int value) {
        // Every number in the messages goes through this conversion for display.
        return ProjectDatabase.toArabicDigitsForDisplay(String.valueOf(value));
    }

    /** The graver of a severity so far and a problem's severity (ERROR or WARNING). */
    private static String worse(String severity, String problem) {
        // Once the severity is ERROR it stays ERROR. Otherwise the new problem's severity wins, so
        // OK is always replaced and a warning after a warning stays a warning.
        return "ERROR".equals(severity) ? severity : problem;
    }

    /** The relation's title as the relations window shows it; null for an unknown code. */
    private static String relationTitle(String code) {
        // Any code not listed returns null, which validateRelations reports as an unknown kind.
        return switch (code) {
            case "MIN_DAYS" -> "الحد الأدنى للأيام في توزيع حصص المعلم للمادة والفصل";
            case "MAX_DAYS" -> "الحد الأقصى للأيام في توزيع حصص المعلم للمادة والفصل";
            case "MAX_CONSECUTIVE_DAYS" -> "الحد الأقصى للأيام المتتالية لحصص المعلم للمادة والفصل";
            case "MAX_EMPTY_DAYS_BETWEEN" -> "الحد الأقصى للأيام الفارغة بين أيام حصص المعلم للمادة والفصل";
            case "MIN_DAILY" -> "الحد الأدنى لحصص المعلم في اليوم";
            case "MAX_DAILY" -> "الحد الأقصى لحصص المعلم في اليوم";
            case "MAX_GAPS_DAILY" -> "الحد الأقصى للحصص الفارغة للمعلم في اليوم";
            case "MAX_GAPS_WEEKLY" -> "الحد الأقصى للحصص الفارغة للمعلم في الأسبوع";
            case "MIN_LAST_WEEKLY" -> "الحد الأدنى للحصص الأخيرة للمعلم في الأسبوع";
            case "MAX_LAST_WEEKLY" -> "الحد الأقصى للحصص الأخيرة للمعلم في الأسبوع";
            case "TEACHER_GOLDEN_DAY" -> "تطبيق خاصية اليوم الذهبي للمعلم";
            case "BALANCED_WEEK" -> "توزيع الحصص للمعلم للمادة والفصل على أيام الأسبوع";
            case "MAX_CONSECUTIVE" -> "الحد الأقصى للحصص المتتالية للمعلم للمادة والفصل";
            case "SELECTED_CONSECUTIVE" -> "تتابع حصص المواد المختارة للفصل دون فراغ في اليوم";
            case "NO_CONSECUTIVE" -> "منع تتابع حصص المواد المختارة للفصل في اليوم";
            case "MAX_SUBJECTS_DAILY" -> "الحد الأقصى لعدد المواد للفصل في اليوم";
            case "SAME_PERIOD_DAILY" -> "توقيت المادة للفصل في نفس رقم الحصة يوميا";
            case "FIRST_OR_LAST" -> "توقيت المادة في الحصة الاولى او الاخيرة يوميا";
            case "ACTIVITY_SEVENTH_SAME_CLASS" -> "إلزام المعلم بالحصة الأخيرة في يوم حصة النشاط لنفس الفصل";
            case "MAX_SAME_PERIOD_WEEK" -> "الحد الأقصى لتكرار نفس رقم الحصة للمعلم للمادة والفصل خلال الأسبوع";
            case "NO_SAME_DAY" -> "لا تكون حصص الإسناد في نفس اليوم";
            case "SAME_DAY" -> "تكون حصص الإسناد في يوم واحد";
            case "NO_GAPS_BETWEEN" -> "لا يوجد فراغ بين حصص الإسناد";
            case "PIN_SLOT" -> "تثبيت الحصة في موعد محدد";
            default -> null;
        };
    }

    /** The values value1 may take for the relation's kind over its days, as the relation dialog bounds them; null when it has no value. */
    private static int[] relationValueRange(String code, int dayCount, int periodCount) {
        // Codes without a numeric bound, such as PIN_SLOT, return null and skip the range check.
        return switch (code) {
            case "MIN_DAYS", "MAX_DAYS", "MAX_CONSECUTIVE_DAYS", "MAX_SAME_PERIOD_WEEK", "MIN_LAST_WEEKLY" -> new int[]{1, dayCount};
            case "MAX_EMPTY_DAYS_BETWEEN" -> new int[]{0, dayCount - 1};
            case "MIN_DAILY", "MAX_DAILY", "TEACHER_GOLDEN_DAY", "MAX_CONSECUTIVE", "MAX_SUBJECTS_DAILY", "SAME_PERIOD_DAILY" -> new int[]{1, periodCount};
            case "MAX_GAPS_DAILY" -> new int[]{0, periodCount - 1};
            // Each day can have at most periodCount - 1 gaps, so the weekly bound multiplies that
            // by the days.
            case "MAX_GAPS_WEEKLY" -> new int[]{0, dayCount * (periodCount - 1)};
            case "MAX_LAST_WEEKLY" -> new int[]{0, dayCount};
            default -> null;
        };
    }

    /** Collects one stage's items and reports its progress: started, steps done, then finished with its severity. */
    private static final class StageReport {
        private final String stage;
        private final List<ValidationItem> items;
        private final Consumer<ValidationProgress> onProgress;
        private final int total;
        private int completed;
        private int errors;
        private int warnings;
        /**
         * Any add sets this, including OK rows, so finish adds its own OK row only to a stage that
         * wrote nothing.
         */
        private boolean reported;

        StageReport(String stage, int total, List<ValidationItem> items, Consumer<ValidationProgress> onProgress) {
            this.stage = stage;
            this.total = total;
            this.items = items;
            this.onProgress = onProgress;
            // The start event carries severity -1 and zero completed, so the caller can show the
            // stage as running before its first step.
            onProgress.accept(new ValidationProgress(stage, false, -1, 0, total, 0));
        }

        void add(String severity, String element, String details) {
            items.add(new ValidationItem(severity, stage, element, details));
            if ("ERROR".equals(severity)) errors++;
            else if ("WARNING".equals(severity)) warnings++;
            reported = true;
        }

        void step() {
            completed++;
            // A few updates per stage are enough for its label.
            if (total > 1 && completed < total && completed % Math.max(1, total / 10) == 0) {
                // Example: a total of 25 gives an update every 2 steps, at 2, 4 and so on through
                // 24. The final step and one-step stages send nothing here, because finish reports
                // completion.
                onProgress.accept(new ValidationProgress(stage, false, -1, 0, total, completed));
            }
        }

        /** Adds the stage's OK row when it found nothing, and reports it finished. */
        void finish() {
            if (!reported) add("OK", stage, "الفحص سليم.");
            // The finished severity is 2 with any error, else 1 with any warning, else 0.
            // problemCount leaves out OK rows, and completed is set to the total.
            onProgress.accept(new ValidationProgress(stage, true, errors > 0 ? 2 : warnings > 0 ? 1 : 0,
                    errors + warnings, total, total));
        }
    }

    /**
     * What the engine reads of the project, loaded at once: the enabled days in school order, the
     * teaching periods (numbered 1..periodCount), the assignments, the availability states
     * ("day|period" → 0 free, 1 questionable, 2 blocked; class states include the daily limits),
     * the enabled user relations and the saved timetable.
     */
    static final class ProjectData {
        /**
         * isHardBlocked tests membership in this list, so any day not in it is blocked for every
         * lesson.
         */
        final List<String> days = new ArrayList<>();
        final int periodCount;
        final List<ProjectDatabase.AssignmentRecord> assignments;
        final Map<Long, ProjectDatabase.AssignmentRecord> assignmentsById = new LinkedHashMap<>();
        final Map<Long, Map<String, Integer>> teacherStates;
        final Map<Long, Map<String, Integer>> subjectStates;
        final Map<Long, Map<String, Integer>> classStates;
        final List<ProjectDatabase.RelationRecord> relations = new ArrayList<>();
        final List<ProjectDatabase.ScheduleEntry> schedule;

        private ProjectData() {
            for (ProjectDatabase.DaySetting day : ProjectDatabase.loadDays(true)) days.add(day.dayName);
            // Only teaching periods are counted, and every loop in the engine numbers them 1 to
            // periodCount.
            periodCount = ProjectDatabase.loadPeriods(true).size();
            assignments = ProjectDatabase.loadAssignments(null);
            // The lock checks use this map to find each locked entry's assignment by id.
            for (ProjectDatabase.AssignmentRecord assignment : assignments) assignmentsById.put(assignment.id, assignment);
            teacherStates = ProjectDatabase.loadAllAvailabilityStates(ProjectDatabase.EntityKind.TEACHER);
            subjectStates = ProjectDatabase.loadAllAvailabilityStates(ProjectDatabase.EntityKind.SUBJECT);
            classStates = ProjectDatabase.loadAllEffectiveClassAvailabilityStates();
            for (ProjectDatabase.RelationRecord relation : ProjectDatabase.loadUserRelations()) {
                // Disabled relations are dropped here, so no stage ever sees them.
                if (relation.enabled) relations.add(relation);
            }
            schedule = ProjectDatabase.loadSchedule();
        }

        static ProjectData load() {
            return new ProjectData();
        }

        /**
         * This is the "day|period" form that keys the state maps.
         */
        static String key(String day, int period) {
            return day + "|" + period;
        }

        int teacherState(long teacherId, String day, int period) {
            // A teacher with no map, or a slot with no entry, reads as 0, free.
            return teacherStates.getOrDefault(teacherId, Map.of()).getOrDefault(key(day, period), 0);
        }

        /** A slot the lesson may never take: off the school's days or periods, or blocked for its teacher, subject or class. */
        boolean isHardBlocked(long teacherId, long subjectId, long classId, String day, int period) {
            // The school range is tested first, so slots outside the days or periods are blocked
            // whatever the states say. A state of 2 or more in any of the three maps also blocks
            // the slot.
            return !days.contains(day) || period < 1 || period > periodCount
                    || teacherState(teacherId, day, period) >= 2
                    || subjectStates.getOrDefault(subjectId, Map.of()).getOrDefault(key(day, period), 0) >= 2
                    || classStates.getOrDefault(classId, Map.of()).getOrDefault(key(day, period), 0) >= 2;
        }
    }

    /** The core behind {@link ManualScheduleEditor}; editor and plan handles are opaque. */
    interface CoreApi {
        /**
         * The editor handle from createManualEditor is passed back into each method that takes an
         * editor. Plan handles from the two find methods feed the manualPlan methods and
         * manualApplyPlan, the only method here that declares a database error.
         */
        Object createManualEditor();
        int manualGetPeriodCount(Object editor);
        List<ManualScheduleEditor.Unit> manualGetUnits(Object editor);
        ManualScheduleEditor.Unit manualFindUnitAt(Object editor, long teacherId, String dayName, int periodIndex);
        boolean manualIsTeacherHardBlocked(Object editor, long teacherId, String dayName, int periodIndex);
        List<ManualScheduleEditor.Unit> manualUnitsForTeacher(Object editor, long teacherId);
        Set<Long> manualTeacherIdsForClass(Object editor, long classId);
        List<ManualScheduleEditor.Unit> manualUnitsTouching(Object editor, String dayName, int periodIndex);
        boolean manualAllLocked(Object editor, List<ManualScheduleEditor.Unit> selected);
        List<ProjectDatabase.ScheduleEntry> manualEntriesOf(Object editor, List<ManualScheduleEditor.Unit> selected);
        Map<String, Object> manualFindAllPlanHandles(Object editor, long sourceUnitId);
        Object manualFindPlanHandle(Object editor, long sourceUnitId, String targetDay, int targetPeriod);
        int manualPlanMovedUnitCount(Object plan);
        Set<Long> manualPlanChangedTeacherIds(Object plan);
        List<ManualScheduleEditor.Unit> manualPlanChangedUnits(Object plan);
        List<ManualScheduleEditor.Unit> manualPlanDirectExchangeUnits(Object plan, long sourceUnitId);
        List<ManualScheduleEditor.Unit> manualPlanPreviewUnits(Object plan, long sourceUnitId);
        int manualPlanTargetSize(Object plan, long sourceUnitId);
        void manualApplyPlan(Object plan) throws SQLException;
    }

    /** A snapshot of a generation run, made on the worker thread. */
    public static final class GenerationProgress {
        /**
         * All fields are final and set once in the constructor, so a snapshot made on the worker
         * thread does not change after it is passed on.
         */
        public final String phase;
        public final int totalLessons;
        public final int placedLessons;
        public final int bestPlacedLessons;
        public final int softBroken;
        public final double attemptProgress;
        public final int attempt;
        public final long elapsedMillis;

        public GenerationProgress(String phase, int totalLessons, int placedLessons, int bestPlacedLessons,
                                  int softBroken, double attemptProgress, int attempt, long elapsedMillis) {
            this.phase = phase;
            this.totalLessons = totalLessons;
            this.placedLessons = placedLessons;
            this.bestPlacedLessons = bestPlacedLessons;
            this.softBroken = softBroken;
            this.attemptProgress = attemptProgress;
            this.attempt = attempt;
            this.elapsedMillis = elapsedMillis;
        }
    }

    public static final class GenerationResult {
        public final boolean complete;
        public final boolean cancelled;
        public final int totalLessons;
        public final int placedLessons;
        public final int softBroken;
        public final String message;
        public final List<String> issues;

        public GenerationResult(boolean complete, boolean cancelled, int totalLessons, int placedLessons,
                                int softBroken, String message, List<String> issues) {
            this.complete = complete;
            this.cancelled = cancelled;
            this.totalLessons = totalLessons;
            this.placedLessons = placedLessons;
            this.softBroken = softBroken;
            this.message = message;
            // A null issues list becomes empty. Otherwise List.copyOf takes an unmodifiable copy,
            // so later changes to the caller's list do not show here, and a null element throws.
            this.issues = issues == null ? List.of() : List.copyOf(issues);
        }
    }

    /** One row of the validation report; severity is "ERROR", "WARNING" or "OK". */
    public static final class ValidationItem {
        public final String severity;
        public final String stage;
        public final String element;
        public final String details;

        public ValidationItem(String severity, String stage, String element, String details) {
            this.severity = severity;
            this.stage = stage;
            this.element = element;
            this.details = details;
        }

        public String statusSymbol() {
            // Any severity other than ERROR or WARNING, OK included, gets the check mark.
            if ("ERROR".equals(severity)) return "✕";
            if ("WARNING".equals(severity)) return "⚠";
            return "✓";
        }
    }

    public static final class ValidationResult {
        public final List<ValidationItem> items;

        public ValidationResult(List<ValidationItem> items) {
            // The copy detaches the result from the list the stages filled.
            this.items = new ArrayList<>(items);
        }
    }

    /** Progress of one validation stage; severity -1 none, 0 ok, 1 warning, 2 error. */
    public static final class ValidationProgress {
        public final String stage;
        public final boolean finished;
        public final int severity;
        public final int problemCount;
        public final int total;
        public final int completed;

        public ValidationProgress(String stage, boolean finished, int severity, int problemCount, int total, int completed) {
            this.stage = stage;
            this.finished = finished;
            this.severity = severity;
            this.problemCount = problemCount;
            this.total = total;
            this.completed = completed;
        }
    }
}
