/*
 * Drives timetable generation and the hard-rule check through one CP-SAT model class used in three
 * modes. An Analysis reads the project data into Lessons with their open slots, kept locks and
 * cheap capacity problems; a Model adds one start literal per lesson and open start and encodes
 * clashes, locks and relations; a Search runs the solver on a daemon thread and copies each
 * improving solution into a Solution. generate polls the Search to report progress, honour
 * cancellation and split its time between building and improving, then saves the best complete
 * table or hands over to diagnose. checkHardRules reuses the same pieces and saves nothing.
 */
package helpers;

import com.google.ortools.sat.BoolVar;
import com.google.ortools.sat.Constraint;
import com.google.ortools.sat.CpModel;
import com.google.ortools.sat.CpSolver;
import com.google.ortools.sat.CpSolverSolutionCallback;
import com.google.ortools.sat.CpSolverStatus;
import com.google.ortools.sat.IntVar;
import com.google.ortools.sat.LinearArgument;
import com.google.ortools.sat.LinearExpr;
import com.google.ortools.sat.LinearExprBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Builds the timetable with the CP-SAT solver. The model has one boolean per lesson start and
 * slot (a double's unit starts a pair of periods of one day), only on slots open to the lesson's
 * teacher, subject and class; every unit is placed, no teacher or class takes two lessons at
 * once, locked entries stay where they are, strict (صارم) relations are constraints, and flexible
 * (مرن) relations together with the questionable teacher slots form the objective minimised once
 * a complete table is found. When no complete table exists, a second time-boxed model with
 * optional lessons and breakable strict rules names what cannot be placed and which rule stops it.
 */
final class CpSatSchedulerSolver {
    private CpSatSchedulerSolver() {
    }

    /** What a time-boxed search for a timetable keeping every hard rule found. */
    enum Feasibility { FEASIBLE, INFEASIBLE, UNKNOWN }

    /**
     * Phase labels sent to the progress consumer; generate sends them in the order analysis,
     * build, improve, save, done.
     */
    static final String PHASE_ANALYSIS = "تحليل الإسنادات";
    static final String PHASE_BUILD = "بناء الجدول";
    static final String PHASE_IMPROVE = "تحسين النتيجة";
    static final String PHASE_SAVE = "حفظ الجدول";
    static final String PHASE_DONE = "مكتمل";

    /** Search limits: the first complete table, then improving it, then explaining a failure. */
    private static final double BUILD_SECONDS = 120, IMPROVE_SECONDS = 20, DIAGNOSE_SECONDS = 10;
    /**
     * Length of each join on the solver thread, and so how often progress is reported and
     * cancellation checked.
     */
    private static final long POLL_MILLIS = 250;
    /**
     * Objective weights. In diagnosis one unplaced period costs 1000 against 10 for a broken rule,
     * so the solver prefers breaking up to 100 rules to leaving one period out. In generation one
     * broken flexible relation costs as much as ten lesson periods on questionable teacher slots.
     */
    private static final int FLEXIBLE_WEIGHT = 10, QUESTIONABLE_WEIGHT = 1, PLACE_WEIGHT = 1000, BROKEN_WEIGHT = 10;

    /**
     * GENERATE builds the full model with its objective, HARD_ONLY keeps only hard rules with no
     * soft terms, DIAGNOSE makes lessons optional and strict rules and locks breakable.
     */
    private enum Mode { GENERATE, HARD_ONLY, DIAGNOSE }

    static SchedulerEngine.GenerationResult generate(Consumer<SchedulerEngine.GenerationProgress> onProgress,
                                                     BooleanSupplier cancelRequested) {
        // Start time for the elapsed field of every progress report.
        long started = System.currentTimeMillis();
        // Adapts the short progress call to GenerationProgress, clamping the fraction to 0..1
        // because elapsed time can overshoot a phase limit between polls.
        Progress progress = (phase, total, placed, soft, fraction, attempt) -> onProgress.accept(new SchedulerEngine.GenerationProgress(
                phase, total, placed, placed, soft, Math.max(0, Math.min(1, fraction)), attempt, System.currentTimeMillis() - started));
        // A soft count of -1 means no solution is known yet.
        progress.send(PHASE_ANALYSIS, 0, 0, -1, 0, 1);
        SchedulerEngine.prepare();
        Analysis analysis = new Analysis(SchedulerEngine.ProjectData.load());
        // Lock problems are reported whatever the outcome, so they are added first.
        List<String> issues = new ArrayList<>(analysis.lockIssues);
        int total = analysis.totalPeriods;
        int locked = analysis.lockedPeriods;
        // Checked in this order: no lessons, then no days or periods, then capacity; each returns
        // before any solver runs.
        if (analysis.lessons.isEmpty()) {
            return new SchedulerEngine.GenerationResult(false, false, 0, 0, -1,
                    "لا توجد إسنادات لإنشاء الجدول. أضف حصص المعلمين للفصول والمواد أولًا.", issues);
        }
        if (analysis.dayCount == 0 || analysis.periodCount == 0) {
            return new SchedulerEngine.GenerationResult(false, false, total, 0, -1,
                    "لا توجد أيام دراسية أو حصص مفعلة في بيانات المدرسة.", issues);
        }
        if (!analysis.capacityIssues.isEmpty()) {
            // Capacity problems go ahead of the lock problems, as the direct cause of the failure.
            issues.addAll(0, analysis.capacityIssues);
            return new SchedulerEngine.GenerationResult(false, false, total, locked, -1,
                    "تعذر إنشاء الجدول: بعض الحصص أكثر من المواعيد المتاحة لها.", issues);
        }
        progress.send(PHASE_BUILD, total, locked, -1, 0, 1);
        if (cancelRequested.getAsBoolean()) return cancelled(total, locked, issues);

        Model model = new Model(analysis, Mode.GENERATE);
        // One solve whose limit covers both phases; the polling loop below enforces the separate
        // build and improve limits by stopping it.
        Search search = new Search(model, BUILD_SECONDS + IMPROVE_SECONDS);
        boolean cancelled = false;
        long improveStarted = 0;
        // The loop ends only when the solver thread has returned, so best and status are final
        // after it.
        while (!search.awaitDone()) {
            if (cancelRequested.getAsBoolean()) {
                cancelled = true;
                // Stopping only asks the solver to finish; the loop keeps polling until it does,
                // with no further progress reports.
                search.stop();
                continue;
            }
            Solution best = search.best;
            if (best == null) {
                double elapsed = search.seconds();
                // Without a solution by BUILD_SECONDS the search is stopped rather than left to
                // run on to the combined limit.
                if (elapsed >= BUILD_SECONDS) search.stop();
                progress.send(PHASE_BUILD, total, locked, -1, elapsed / BUILD_SECONDS, 1);
            } else {
                // The improve window starts at the first poll that sees a solution and lasts
                // IMPROVE_SECONDS from there; a first table at 30 s means stopping at about 50 s.
                if (improveStarted == 0) improveStarted = System.currentTimeMillis();
                double improving = (System.currentTimeMillis() - improveStarted) / 1000.0;
                if (improving >= IMPROVE_SECONDS) search.stop();
                // A solution places every period, so placed is reported as total; the attempt
                // field is the number of the latest improving solution.
                progress.send(PHASE_IMPROVE, total, total, best.brokenCount, improving / IMPROVE_SECONDS, best.number);
            }
        }
        Solution best = search.best;
        // A complete table is saved even after cancellation; the result still reports that the run
        // was cancelled.
        if (best != null) {
            progress.send(PHASE_IMPROVE, total, total, best.brokenCount, 1, best.number);
            progress.send(PHASE_SAVE, total, total, best.brokenCount, 0, best.number);
            try {
                ProjectDatabase.replaceSchedule(model.entries(best));
            } catch (SQLException ex) {
                issues.add(0, "تعذر حفظ الجدول: " + ex.getMessage());
                return new SchedulerEngine.GenerationResult(false, cancelled, total, total, best.brokenCount,
                        "تعذر حفظ الجدول في قاعدة البيانات.", issues);
            }
            progress.send(PHASE_DONE, total, total, best.brokenCount, 1, best.number);
            // Broken flexible relations are listed after saving, each text prefixed as an unmet
            // flexible relation.
            issues.addAll(model.brokenTexts(best, "علاقة مرنة لم تتحقق: "));
            String message = "تم إنشاء الجدول ووضع جميع الحصص (" + total + " حصة)"
                    + (best.brokenCount > 0 ? "، مع " + best.brokenCount + " مخالفة للعلاقات المرنة" : "")
                    + (cancelled ? "، واعتُمد أفضل جدول كامل عند الإيقاف." : ".");
            return new SchedulerEngine.GenerationResult(true, cancelled, total, total, best.brokenCount,
                    ProjectDatabase.toArabicDigitsForDisplay(message), issues);
        }
        // Cancelled with no complete table: nothing is saved and no diagnosis runs.
        if (cancelled) return cancelled(total, locked, issues);
        // The build status lets diagnose tell a proven impossibility from a time-out.
        return diagnose(analysis, search.status, issues, progress, cancelRequested);
    }

    /**
     * Whether a timetable exists that keeps every hard rule of the data (blocks, day limits, strict
     * relations, locked entries), searched for at most the given seconds. Too few slots for the
     * lessons is left to the capacity checks: then only the strict relations and locks are judged.
     * When they stand in the way, reasons gets them as a failed generation names them, together
     * with the rules they clash with (those broken once the first ones are kept).
     */
    static Feasibility checkHardRules(SchedulerEngine.ProjectData data, double maxSeconds, List<String> reasons) {
        // No lessons means nothing to place, so such data counts as feasible.
        SchedulerEngine.prepare();
        Analysis analysis = new Analysis(data);
        if (analysis.lessons.isEmpty()) return Feasibility.FEASIBLE;
        // With enough capacity a HARD_ONLY solve answers directly; with capacity problems that
        // solve would fail on capacity alone, so it is skipped and only the diagnosis below runs.
        if (analysis.capacityIssues.isEmpty()) {
            CpSolverStatus status = newSolver(maxSeconds).solve(new Model(analysis, Mode.HARD_ONLY).cp);
            if (status == CpSolverStatus.OPTIMAL || status == CpSolverStatus.FEASIBLE) return Feasibility.FEASIBLE;
            // A time-out or any other non-final status is reported as unknown, not as infeasible.
            if (status != CpSolverStatus.INFEASIBLE) return Feasibility.UNKNOWN;
        }
        // In DIAGNOSE mode lessons may stay out, so a solution shows which strict rules or locks
        // must break for the rest to fit.
        Model model = new Model(analysis, Mode.DIAGNOSE);
        Search search = new Search(model, maxSeconds);
        // Waits for the search to end; there is no progress to report and no cancellation here.
        while (!search.awaitDone()) { }
        Solution best = search.best;
        // Either no solution at all, or one that breaks no rule.
        if (best == null || best.brokenCount == 0) {
            if (!analysis.capacityIssues.isEmpty()) {
                // With capacity problems, missing lessons are explained by capacity; an optimal
                // run breaking no rule shows the strict rules and locks fit together, while a
                // non-optimal one proves nothing.
                return search.status == CpSolverStatus.OPTIMAL ? Feasibility.FEASIBLE : Feasibility.UNKNOWN;
            }
            // Without capacity problems the HARD_ONLY solve already proved infeasibility, yet no
            // breakable rule explains it, so no reason is added.
            return Feasibility.INFEASIBLE;
        }
        // A second model from the same analysis; its construction order is the same, so its broken
        // list lines up index by index with the first model's.
        Model kept = new Model(analysis, Mode.DIAGNOSE);
        // The rules broken in the first solution may not break here, so the solver must break
        // other rules, which are what those first rules clash with.
        for (int i = 0; i < best.broken.length; i++) if (best.broken[i]) kept.cp.addEquality(kept.broken.get(i), 0);
        Search clashing = new Search(kept, maxSeconds);
        while (!clashing.awaitDone()) { }
        reasons.addAll(model.brokenTexts(best, ""));
        // The clashing rules follow the first ones; if the second search found nothing, only the
        // first are reported.
        if (clashing.best != null) reasons.addAll(kept.brokenTexts(clashing.best, ""));
        return Feasibility.INFEASIBLE;
    }

    /**
     * Placed is whatever was known at cancellation: locked periods or the latest diagnostic count.
     */
    private static SchedulerEngine.GenerationResult cancelled(int total, int placed, List<String> issues) {
        return new SchedulerEngine.GenerationResult(false, true, total, placed, -1,
                "أُوقف الإنشاء قبل العثور على جدول كامل، ولم يُحفظ شيء.", issues);
    }

    /**
     * No complete table was found: lessons become optional and strict rules and locks breakable at
     * a cost, so the best such table shows which lessons cannot be placed and which rules stop them.
     */
    private static SchedulerEngine.GenerationResult diagnose(Analysis analysis, CpSolverStatus status, List<String> issues,
                                                             Progress progress, BooleanSupplier cancelRequested) {
        int total = analysis.totalPeriods;
        // Uses its own limit, DIAGNOSE_SECONDS, independent of the build run.
        Model model = new Model(analysis, Mode.DIAGNOSE);
        Search search = new Search(model, DIAGNOSE_SECONDS);
        boolean cancelled = false;
        while (!search.awaitDone()) {
            if (cancelRequested.getAsBoolean()) {
                cancelled = true;
                search.stop();
                continue;
            }
            Solution best = search.best;
            // Before any diagnostic solution the locked periods count as placed; the soft field
            // stays -1 throughout.
            progress.send(PHASE_BUILD, total, best == null ? analysis.lockedPeriods : best.placed, -1,
                    search.seconds() / DIAGNOSE_SECONDS, best == null ? 1 : best.number);
        }
        Solution best = search.best;
        int placed = best == null ? analysis.lockedPeriods : best.placed;
        if (cancelled) return cancelled(total, placed, issues);
        // These reasons go ahead of every other issue in the result.
        List<String> reasons = new ArrayList<>();
        if (best != null) {
            reasons.addAll(model.brokenTexts(best, ""));
            for (Lesson lesson : analysis.lessons) {
                // Units the solution left out, multiplied by size for periods; a double with 3
                // units and 1 placed reports 4 periods.
                int missing = lesson.units - best.unitsOf(model, lesson);
                if (missing <= 0) continue;
                reasons.add(ProjectDatabase.toArabicDigitsForDisplay("تعذر وضع " + missing * lesson.size + " من حصص "
                        + lesson.describe() + "؛ لها " + lesson.openStarts() + (lesson.size == 2 ? " موضعًا متاحًا لحصة مزدوجة" : " موعدًا متاحًا")
                        + " بعد التفريغ، وتتزاحم عليها حصص أخرى لنفس " + Terminology.teacherSingular() + " أو الفصل."));
            }
        }
        // Fallback text when the time-boxed diagnosis found neither a broken rule nor a missing
        // lesson.
        if (reasons.isEmpty()) {
            reasons.add("لم يتبيّن خلال المهلة سبب محدد؛ راجع التحقق من البيانات أو خفّف العلاقات الصارمة ثم أعد المحاولة.");
        }
        issues.addAll(0, reasons);
        // The message depends on the first solve's status: proven impossible versus time ran out.
        String message = status == CpSolverStatus.INFEASIBLE
                ? "تعذر إنشاء جدول كامل بالبيانات والعلاقات الصارمة الحالية."
                : "لم يُعثر على جدول كامل خلال المهلة المحددة.";
        return new SchedulerEngine.GenerationResult(false, false, total, placed, -1, message, issues);
    }

    private static CpSolver newSolver(double seconds) {
        CpSolver solver = new CpSolver();
        // The limit is at least 0.1 s, so a zero or negative request still lets the solver run
        // briefly; workers are between 1 and 8 depending on the processors, and the random seed is
        // fixed at 1.
        solver.getParameters()
                .setMaxTimeInSeconds(Math.max(0.1, seconds))
                .setNumWorkers(Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors())))
                .setRandomSeed(1);
        return solver;
    }

    @FunctionalInterface
    private interface Progress {
        /**
         * Arguments are forwarded in this order to GenerationProgress; soft -1 means no solution
         * yet.
         */
        void send(String phase, int total, int placed, int soft, double fraction, int attempt);
    }

    /** One assignment: its units, whether each is a double, and the slots it may occupy. */
    private static final class Lesson {
        /**
         * Position in Analysis.lessons, used as the first index of Model.start and stored in each
         * startAt entry.
         */
        final int index;
        final ProjectDatabase.AssignmentRecord a;
        /**
         * Weekly count of units, each a single period or a double.
         */
        final int units;
        /**
         * Every unit of an assignment that allows consecutive periods is a double here; there is
         * no mix of singles and doubles within one assignment.
         */
        final int size;
        /**
         * open[day][period] for periods 1..periodCount; index 0 and the extra index periodCount +
         * 1 stay false, so canStart can read p + 1 on the last period and a double cannot start
         * there.
         */
        final boolean[][] open;
        /**
         * Kept locks as {day index, period}; for a double the locked period may be either half.
         */
        final List<int[]> locks = new ArrayList<>();

        Lesson(int index, ProjectDatabase.AssignmentRecord a, SchedulerEngine.ProjectData data) {
            this.index = index;
            this.a = a;
            this.units = a.weeklyUnits;
            this.size = a.allowConsecutive ? 2 : 1;
            open = new boolean[data.days.size()][data.periodCount + 2];
            for (int d = 0; d < data.days.size(); d++) {
                for (int p = 1; p <= data.periodCount; p++) {
                    // Open unless the teacher, subject and class combination is hard-blocked at
                    // that slot.
                    open[d][p] = !data.isHardBlocked(a.teacherId, a.subjectId, a.classId, data.days.get(d), p);
                }
            }
        }

        int periods() {
            // Periods taken in a week, e.g. 3 double units give 6.
            return units * size;
        }

        boolean canStart(int d, int p) {
            // The p >= 1 check lets readLocks ask about p - 1 when the locked period is 1.
            return p >= 1 && open[d][p] && (size == 1 || open[d][p + 1]);
        }

        /** Open slots for singles, or the most non-overlapping open pairs for doubles. */
        int openStarts() {
            // Counts runs of open periods per day; the always-false last column ends the final
            // run. With periods 1-5 and 7 open, a single lesson gets 6 and a double gets 5/2 + 1/2
            // = 2.
            int count = 0;
            for (boolean[] day : open) {
                int run = 0;
                for (int p = 1; p < day.length; p++) {
                    if (day[p]) {
                        run++;
                        continue;
                    }
                    count += run / size;
                    run = 0;
                }
            }
            return count;
        }

        String describe() {
            return "«" + a.subjectName + "» للفصل «" + a.className + "» مع «" + a.teacherName + "»";
        }
    }

    /** The snapshot read into lessons, with the locks kept and the cheap capacity checks. */
    private static final class Analysis {
        final SchedulerEngine.ProjectData data;
        final int dayCount;
        final int periodCount;
        final List<Lesson> lessons = new ArrayList<>();
        final List<String> lockIssues = new ArrayList<>();
        /**
         * Any entry here stops generation before the solver runs.
         */
        final List<String> capacityIssues = new ArrayList<>();
        /**
         * Sum of periods over all lessons, used as the total in every progress report.
         */
        int totalPeriods;
        /**
         * Number of locks readLocks kept.
         */
        int lockedPeriods;

        Analysis(SchedulerEngine.ProjectData data) {
            this.data = data;
            dayCount = data.days.size();
            periodCount = data.periodCount;
            for (ProjectDatabase.AssignmentRecord a : data.assignments) {
                // Assignments with no weekly units get no Lesson, so they are never placed and
                // their locked rows end up as lock issues.
                if (a.weeklyUnits <= 0) continue;
                Lesson lesson = new Lesson(lessons.size(), a, data);
                lessons.add(lesson);
                totalPeriods += lesson.periods();
            }
            // Locks need the lessons built above; capacity is checked last.
            readLocks();
            checkCapacity();
        }

        private void readLocks() {
            Map<Long, Lesson> byAssignment = new HashMap<>();
            for (Lesson lesson : lessons) byAssignment.put(lesson.a.id, lesson);
            List<ProjectDatabase.ScheduleEntry> entries = new ArrayList<>();
            for (ProjectDatabase.ScheduleEntry entry : data.schedule) if (entry.locked) entries.add(entry);
            // Locked rows are taken by day position, then period; when a lesson has more locks
            // than periods, the later ones are the ones dropped.
            entries.sort(Comparator.comparingInt((ProjectDatabase.ScheduleEntry e) -> dayOrder(e.dayName)).thenComparingInt(e -> e.periodIndex));
            for (ProjectDatabase.ScheduleEntry entry : entries) {
                Lesson lesson = byAssignment.get(entry.assignmentId);
                int d = data.days.indexOf(entry.dayName);
                int p = entry.periodIndex;
                String reason = null;
                // The first failing check gives the reason; a row that fails none is kept.
                if (lesson == null) {
                    reason = "إسنادها لم يعد موجودًا";
                } else if (lesson.a.teacherId != entry.teacherId || lesson.a.subjectId != entry.subjectId || lesson.a.classId != entry.classId) {
                    reason = "تغيّر إسنادها";
                } else if (d < 0 || p < 1 || p > periodCount || !lesson.open[d][p]) {
                    reason = "موعدها لم يعد متاحًا";
                } else if (lesson.size == 2 && !lesson.canStart(d, p - 1) && !lesson.canStart(d, p)) {
                    reason = "موعدها لا يتسع لحصة مزدوجة";
                } else if (lesson.locks.size() >= lesson.periods()) {
                    reason = "الحصص المقفلة أكثر من حصص الإسناد";
                }
                if (reason == null) {
                    lesson.locks.add(new int[]{d, p});
                    lockedPeriods++;
                } else {
                    // A dropped lock is not fatal: the lesson is placed freely and the text tells
                    // the user so.
                    lockIssues.add(ProjectDatabase.toArabicDigitsForDisplay("لم يُحتفظ بقفل حصة «" + entry.subjectName + "» للفصل «"
                            + entry.className + "» مع «" + entry.teacherName + "» (" + entry.dayName + "، الحصة " + p + "): " + reason
                            + "، فوُزعت من جديد."));
                }
            }
        }

        /**
         * Days missing from the list sort after every known day.
         */
        private int dayOrder(String day) {
            int index = data.days.indexOf(day);
            return index < 0 ? Integer.MAX_VALUE : index;
        }

        /** Each lesson must have as many open slots as units, and each teacher and class as many free slots as periods. */
        private void checkCapacity() {
            Map<Long, List<Lesson>> byTeacher = new LinkedHashMap<>();
            Map<Long, List<Lesson>> byClass = new LinkedHashMap<>();
            for (Lesson lesson : lessons) {
                byTeacher.computeIfAbsent(lesson.a.teacherId, k -> new ArrayList<>()).add(lesson);
                byClass.computeIfAbsent(lesson.a.classId, k -> new ArrayList<>()).add(lesson);
                // Room for this lesson alone, before other lessons of the same teacher or class
                // take any of it.
                int room = lesson.openStarts();
                if (room < lesson.units) {
                    capacityIssues.add(ProjectDatabase.toArabicDigitsForDisplay("حصص " + lesson.describe() + ": "
                            + lesson.units + (lesson.size == 2 ? " حصة مزدوجة" : " حصة") + " ولا يتاح لها إلا " + room
                            + (lesson.size == 2 ? " موضعًا لحصة مزدوجة" : " موعدًا") + " بعد تفريغ " + Terminology.teacherSingular()
                            + " والمادة والفصل."));
                }
            }
            for (List<Lesson> own : byTeacher.values()) {
                // Slot states keyed by day and period; a missing teacher or slot counts as state
                // 0.
                Map<String, Integer> states = data.teacherStates.getOrDefault(own.get(0).a.teacherId, Map.of());
                checkLoad(own, states, Terminology.teacherSingular() + " «" + own.get(0).a.teacherName + "»");
            }
            for (List<Lesson> own : byClass.values()) {
                Map<String, Integer> states = data.classStates.getOrDefault(own.get(0).a.classId, Map.of());
                checkLoad(own, states, "الفصل «" + own.get(0).a.className + "»");
            }
        }

        /**
         * Compares total periods with slots whose state is below 2. With 5 days of 7 periods and 3
         * blocked slots, 32 are free, so a load of 33 is reported. Slots closed only by subject or
         * class blocks are not subtracted here, so passing does not promise a table.
         */
        private void checkLoad(List<Lesson> own, Map<String, Integer> states, String name) {
            int load = 0;
            for (Lesson lesson : own) load += lesson.periods();
            int free = 0;
            for (String day : data.days) {
                for (int p = 1; p <= periodCount; p++) if (states.getOrDefault(SchedulerEngine.ProjectData.key(day, p), 0) < 2) free++;
            }
            if (load > free) {
                capacityIssues.add(ProjectDatabase.toArabicDigitsForDisplay(name + ": عليه " + load
                        + " حصة في الأسبوع ولا يتاح له إلا " + free + " موعدًا غير مفرّغ."));
            }
        }
    }

    /** A solution copied out of the solver: which starts are taken and which rules are broken. */
    private static final class Solution {
        /**
         * starts[i] belongs to Model.startVars and startAt at index i, so a Solution can only be
         * read with the model it came from.
         */
        final boolean[] starts;
        final boolean[] broken;
        final int brokenCount;
        final int placed;
        /**
         * 1 for the first solution, one higher for each later one the solver reports.
         */
        final int number;

        Solution(boolean[] starts, boolean[] broken, int placed, int number) {
            this.starts = starts;
            this.broken = broken;
            int count = 0;
            for (boolean b : broken) if (b) count++;
            this.brokenCount = count;
            this.placed = placed;
            this.number = number;
        }

        int unitsOf(Model model, Lesson lesson) {
            int count = 0;
            // Counts chosen starts whose lesson index matches; the model must be the one that
            // produced the solution.
            for (int i = 0; i < starts.length; i++) if (starts[i] && model.startAt.get(i)[0] == lesson.index) count++;
            return count;
        }
    }

    /** Runs the solver on its own thread so the caller can report progress and stop it. */
    private static final class Search extends CpSolverSolutionCallback {
        private final Model model;
        private final CpSolver solver;
        private final Thread thread;
        private final long started = System.currentTimeMillis();
        /**
         * Written by the solver thread and read by the polling thread; volatile makes each new
         * Solution visible to the poller.
         */
        volatile Solution best;
        /**
         * Set when solve returns; UNKNOWN until then.
         */
        volatile CpSolverStatus status = CpSolverStatus.UNKNOWN;
        private int count;

        Search(Model model, double seconds) {
            this.model = model;
            this.solver = newSolver(seconds);
            // The solve runs on its own thread; as a daemon it does not keep the JVM alive if a
            // search is still running.
            thread = new Thread(() -> status = solver.solve(model.cp, this), "jadwalplus-cpsat");
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Runs on the solver thread for each improving solution; values are copied out because
         * they can only be read during the callback.
         */
        @Override
        public synchronized void onSolutionCallback() {
            boolean[] broken = new boolean[model.broken.size()];
            boolean[] touched = new boolean[model.analysis.lessons.size()];
            for (int i = 0; i < broken.length; i++) {
                broken[i] = value(model.broken.get(i)) > 0;
                // A broken rule marks every lesson it covers as touched.
                if (broken[i]) for (Lesson lesson : model.brokenLessons.get(i)) touched[lesson.index] = true;
            }
            // Placed counts only the lessons that no broken rule touches: what stands without breaking one.
            boolean[] starts = new boolean[model.startVars.size()];
            int placed = 0;
            for (int i = 0; i < starts.length; i++) {
                starts[i] = value(model.startVars.get(i)) > 0;
                Lesson lesson = model.analysis.lessons.get(model.startAt.get(i)[0]);
                // Starts of touched lessons are copied but not counted; placed counts periods, so
                // a double adds 2.
                if (starts[i] && !touched[lesson.index]) placed += lesson.size;
            }
            // Published as one new object, so a reader sees either the previous solution or this
            // one whole.
            best = new Solution(starts, broken, placed, ++count);
        }

        /** Waits a poll interval; true once the solver has returned. */
        boolean awaitDone() {
            try {
                // Waits at most POLL_MILLIS for the solver thread to end.
                thread.join(POLL_MILLIS);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored and the solver stopped; the caller keeps polling
                // until the thread ends.
                Thread.currentThread().interrupt();
                stop();
            }
            return !thread.isAlive();
        }

        void stop() {
            // Asks the running solve to end early; status and best then reflect what it found.
            solver.stopSearch();
        }

        double seconds() {
            // Seconds since this Search was created.
            return (System.currentTimeMillis() - started) / 1000.0;
        }
    }

    /** The CP-SAT model of one analysis, for generating, checking the hard rules or diagnosing. */
    private static final class Model {
        final Analysis analysis;
        final Mode mode;
        final CpModel cp = new CpModel();
        final int dayCount;
        final int periodCount;
        /**
         * start[lesson][day][period], null where the lesson cannot start; index 0 of the period
         * axis is unused.
         */
        final BoolVar[][][] start;
        /**
         * startVars and startAt are parallel: the literal at index i starts lesson startAt[i][0]
         * on day startAt[i][1] at period startAt[i][2].
         */
        final List<BoolVar> startVars = new ArrayList<>();
        final List<int[]> startAt = new ArrayList<>();
        /**
         * broken, brokenText and brokenLessons are parallel lists, filled only by brokenVar.
         */
        final List<BoolVar> broken = new ArrayList<>();
        final List<String> brokenText = new ArrayList<>();
        final List<List<Lesson>> brokenLessons = new ArrayList<>();
        private final LinearExprBuilder objective = LinearExpr.newBuilder();
        /**
         * Without any term there is no minimize call, so HARD_ONLY runs as a plain feasibility
         * search.
         */
        private boolean hasObjective;
        private final Map<Long, List<Lesson>> byTeacher = new LinkedHashMap<>();
        private final Map<Long, List<Lesson>> byClass = new LinkedHashMap<>();
        /**
         * Key "teacherId|subjectId|classId"; assignments sharing all three form one group for the
         * per-assignment relations.
         */
        private final Map<String, List<Lesson>> byGroup = new LinkedHashMap<>();
        /**
         * Keyed by group or teacher key plus "#day", so every relation on the same group and day
         * shares one literal.
         */
        private final Map<String, IntVar> usedCache = new HashMap<>();
        private final Map<String, LinearExpr> gapsCache = new HashMap<>();

        Model(Analysis analysis, Mode mode) {
            this.analysis = analysis;
            this.mode = mode;
            dayCount = analysis.dayCount;
            periodCount = analysis.periodCount;
            // periodCount + 1 so periods can be indexed from 1.
            start = new BoolVar[analysis.lessons.size()][dayCount][periodCount + 1];
            for (Lesson lesson : analysis.lessons) {
                ProjectDatabase.AssignmentRecord a = lesson.a;
                byTeacher.computeIfAbsent(a.teacherId, k -> new ArrayList<>()).add(lesson);
                byClass.computeIfAbsent(a.classId, k -> new ArrayList<>()).add(lesson);
                byGroup.computeIfAbsent(a.teacherId + "|" + a.subjectId + "|" + a.classId, k -> new ArrayList<>()).add(lesson);
                LinearExprBuilder units = LinearExpr.newBuilder();
                for (int d = 0; d < dayCount; d++) {
                    for (int p = 1; p <= periodCount; p++) {
                        // Literals exist only for usable starts, so hard blocks never become
                        // constraints.
                        if (!lesson.canStart(d, p)) continue;
                        BoolVar var = cp.newBoolVar("s" + lesson.index + "_" + d + "_" + p);
                        start[lesson.index][d][p] = var;
                        startVars.add(var);
                        startAt.add(new int[]{lesson.index, d, p});
                        units.add(var);
                    }
                }
                // In DIAGNOSE a lesson may place anywhere from 0 to all of its units.
                if (mode == Mode.DIAGNOSE) {
                    IntVar placed = cp.newIntVar(0, lesson.units, "placed" + lesson.index);
                    cp.addEquality(units.build(), placed);
                    // The term is PLACE_WEIGHT × (periods − size × placed), a cost per missing
                    // period; a double with 3 units and 2 placed adds 1000 × (6 − 4) = 2000.
                    addObjective(LinearExpr.affine(placed, -(long) PLACE_WEIGHT * lesson.size, (long) PLACE_WEIGHT * lesson.periods()));
                } else {
                    // Outside DIAGNOSE every unit must be placed.
                    cp.addEquality(units.build(), lesson.units);
                }
                for (int[] lock : lesson.locks) {
                    BoolVar guard = mode == Mode.DIAGNOSE ? brokenVar(ProjectDatabase.toArabicDigitsForDisplay(
                            "القفل: حصة " + lesson.describe() + " المقفلة في " + analysis.data.days.get(lock[0]) + "، الحصة " + lock[1]
                                    + " تمنع إكمال الجدول، فألغِ قفلها."), List.of(lesson)) : null;
                    // The lesson must occupy the locked cell, by a start there or, for a double,
                    // one period earlier; in DIAGNOSE the lock may be broken at a cost.
                    atLeast(occ(List.of(lesson), lock[0], lock[1]), 1, guard);
                }
            }
            for (int d = 0; d < dayCount; d++) {
                for (int p = 1; p <= periodCount; p++) {
                    // No teacher or class occupies one slot twice; teachers and classes with a
                    // single lesson add no constraint.
                    for (List<Lesson> own : byTeacher.values()) if (own.size() > 1) cp.addLessOrEqual(occ(own, d, p), 1);
                    for (List<Lesson> own : byClass.values()) if (own.size() > 1) cp.addLessOrEqual(occ(own, d, p), 1);
                }
            }
            for (ProjectDatabase.RelationRecord relation : analysis.data.relations) {
                // HARD_ONLY and DIAGNOSE leave flexible relations out entirely; GENERATE adds
                // every relation.
                if (mode != Mode.GENERATE && isFlexible(relation)) continue;
                addRelation(relation);
            }
            if (mode == Mode.GENERATE) {
                for (Lesson lesson : analysis.lessons) {
                    for (int d = 0; d < dayCount; d++) {
                        for (int p = 1; p <= periodCount; p++) {
                            // Each period a lesson sits on a teacher slot of state 1 adds
                            // QUESTIONABLE_WEIGHT to the cost.
                            if (analysis.data.teacherState(lesson.a.teacherId, analysis.data.days.get(d), p) == 1) {
                                LinearExprBuilder b = LinearExpr.newBuilder();
                                addOcc(b, lesson, d, p, QUESTIONABLE_WEIGHT);
                                addObjective(b.build());
                            }
                        }
                    }
                }
            }
            if (mode != Mode.HARD_ONLY) {
                // Each breakable instance costs its weight when broken.
                for (BoolVar var : broken) addObjective(LinearExpr.term(var, mode == Mode.GENERATE ? FLEXIBLE_WEIGHT : BROKEN_WEIGHT));
            }
            if (hasObjective) cp.minimize(objective.build());
        }

        private void addObjective(LinearArgument term) {
            objective.add(term);
            hasObjective = true;
        }

        List<ProjectDatabase.ScheduleEntry> entries(Solution solution) {
            List<ProjectDatabase.ScheduleEntry> entries = new ArrayList<>();
            for (int i = 0; i < solution.starts.length; i++) {
                if (!solution.starts[i]) continue;
                // at holds lesson index, day index and start period.
                int[] at = startAt.get(i);
                Lesson lesson = analysis.lessons.get(at[0]);
                for (int p = at[2]; p < at[2] + lesson.size; p++) {
                    boolean locked = false;
                    // A row is marked locked only when a kept lock sits on exactly that day and
                    // period.
                    for (int[] lock : lesson.locks) locked |= lock[0] == at[1] && lock[1] == p;
                    entries.add(new ProjectDatabase.ScheduleEntry(analysis.data.days.get(at[1]), p, lesson.a, locked));
                }
            }
            return entries;
        }

        List<String> brokenTexts(Solution solution, String prefix) {
            List<String> lines = new ArrayList<>();
            // Texts in model order, only for rules the solution breaks.
            for (int i = 0; i < solution.broken.length; i++) if (solution.broken[i]) lines.add(prefix + brokenText.get(i));
            return lines;
        }

        // ---- model pieces ----

        private void addOcc(LinearExprBuilder b, Lesson lesson, int d, int p, long coef) {
            // A period is occupied by a start at it or, for a double, by a start one period
            // earlier; for a double, period 4 sums the starts at 4 and 3. Out-of-range periods and
            // missing literals add nothing.
            if (p < 1 || p > periodCount) return;
            BoolVar[] day = start[lesson.index][d];
            if (day[p] != null) b.addTerm(day[p], coef);
            if (lesson.size == 2 && p > 1 && day[p - 1] != null) b.addTerm(day[p - 1], coef);
        }

        /** How many of the lessons occupy the slot (at most one once clashes are forbidden). */
        private LinearExpr occ(List<Lesson> lessons, int d, int p) {
            // Lessons with no literal at or just before the slot add nothing, so the expression
            // may be empty.
            LinearExprBuilder b = LinearExpr.newBuilder();
            for (Lesson lesson : lessons) addOcc(b, lesson, d, p, 1);
            return b.build();
        }

        /** Units of the lessons starting on the day. */
        private LinearExpr unitsOn(List<Lesson> lessons, int d) {
            // Counts starts, not periods: a double on the day adds 1.
            LinearExprBuilder b = LinearExpr.newBuilder();
            for (Lesson lesson : lessons) {
                for (int p = 1; p <= periodCount; p++) if (start[lesson.index][d][p] != null) b.add(start[lesson.index][d][p]);
            }
            return b.build();
        }

        /** 1 exactly when one of the lessons is on the day. */
        private IntVar used(String key, List<Lesson> lessons, int d) {
            // used is at most the day's starts and each start implies it, so it is 1 exactly when
            // some lesson is on the day; caching keeps one literal per key and day.
            return usedCache.computeIfAbsent(key + "#" + d, k -> {
                BoolVar used = cp.newBoolVar("used" + k);
                cp.addLessOrEqual(used, unitsOn(lessons, d));
                for (Lesson lesson : lessons) {
                    for (int p = 1; p <= periodCount; p++) {
                        if (start[lesson.index][d][p] != null) cp.addImplication(start[lesson.index][d][p], used);
                    }
                }
                return used;
            });
        }

        /** The teacher's idle periods between lessons on the day (at least; exact where it matters). */
        private LinearExpr gaps(long teacherId, int d) {
            // Built once per teacher and day and cached.
            return gapsCache.computeIfAbsent(teacherId + "#" + d, k -> {
                List<Lesson> own = byTeacher.get(teacherId);
                LinearExpr[] busy = new LinearExpr[periodCount + 1];
                for (int p = 1; p <= periodCount; p++) busy[p] = occ(own, d, p);
                BoolVar[] before = new BoolVar[periodCount + 1];
                BoolVar[] after = new BoolVar[periodCount + 1];
                // before[p] is forced to 1 once any lesson lies before p; it has no upper bound,
                // so the sum is only a lower bound, which suffices because gaps is only ever
                // bounded from above.
                for (int p = 2; p <= periodCount; p++) {
                    before[p] = cp.newBoolVar("");
                    cp.addGreaterOrEqual(before[p], busy[p - 1]);
                    if (p > 2) cp.addGreaterOrEqual(before[p], before[p - 1]);
                }
                // after[p] mirrors before: forced to 1 once any lesson lies after p.
                for (int p = periodCount - 1; p >= 1; p--) {
                    after[p] = cp.newBoolVar("");
                    cp.addGreaterOrEqual(after[p], busy[p + 1]);
                    if (p < periodCount - 1) cp.addGreaterOrEqual(after[p], after[p + 1]);
                }
                LinearExprBuilder sum = LinearExpr.newBuilder();
                for (int p = 2; p < periodCount; p++) {
                    BoolVar gap = cp.newBoolVar("");
                    // gap ≥ before + after − busy − 1, so an idle period between two lessons
                    // forces gap to 1 (1 + 1 − 0 − 1 = 1); any other case lets it be 0.
                    cp.addGreaterOrEqual(LinearExpr.newBuilder().add(gap).addTerm(before[p], -1).addTerm(after[p], -1).add(busy[p]), -1);
                    sum.add(gap);
                }
                return sum.build();
            });
        }

        /** The occupied periods y[1..n] of a day form at most one block. */
        private void contiguous(LinearExpr[] y, BoolVar guard) {
            // begins[p] ≥ y[p] − y[p−1] marks each start of a block, and at most one may begin;
            // for occupancy 0,1,1,0,1 periods 2 and 5 both begin, so the rule fails.
            LinearExprBuilder blocks = LinearExpr.newBuilder();
            for (int p = 1; p <= periodCount; p++) {
                BoolVar begins = cp.newBoolVar("");
                LinearExprBuilder b = LinearExpr.newBuilder().add(begins).addTerm(y[p], -1);
                if (p > 1) b.add(y[p - 1]);
                cp.addGreaterOrEqual(b, 0);
                blocks.add(begins);
            }
            atMost(blocks.build(), 1, guard);
        }

        private static void enforce(Constraint constraint, BoolVar guard) {
            // The constraint holds only while the guard is false; setting the guard true releases
            // it, and the objective charges for that.
            if (guard != null) constraint.onlyEnforceIf(guard.not());
        }

        private void atMost(LinearArgument expr, long max, BoolVar guard) {
            enforce(cp.addLessOrEqual(expr, max), guard);
        }

        private void atLeast(LinearArgument expr, long min, BoolVar guard) {
            enforce(cp.addGreaterOrEqual(expr, min), guard);
        }

        private BoolVar brokenVar(String text, List<Lesson> lessons) {
            // Adds one entry to each of the three parallel lists and returns the new literal.
            BoolVar var = cp.newBoolVar("broken" + broken.size());
            broken.add(var);
            brokenText.add(text);
            brokenLessons.add(lessons);
            return var;
        }

        /** Null for a hard instance; otherwise a literal that, when true, releases the instance at a cost. */
        private BoolVar guard(ProjectDatabase.RelationRecord r, String kind, String target, List<Lesson> lessons) {
            // Null makes the constraint hard: always in HARD_ONLY, and for strict relations in
            // GENERATE; a flexible relation in GENERATE or any relation in DIAGNOSE gets a
            // literal.
            if (mode == Mode.HARD_ONLY || (mode == Mode.GENERATE && !isFlexible(r))) return null;
            String text = "«" + title(kind) + "» — " + target;
            if (mode == Mode.DIAGNOSE) text = "العلاقة الصارمة " + text + " تمنع إكمال الجدول؛ اجعلها مرنة أو عدّلها.";
            return brokenVar(ProjectDatabase.toArabicDigitsForDisplay(text), lessons);
        }

        private boolean[] includedDays(ProjectDatabase.RelationRecord r) {
            // Whether the relation applies on each day index.
            boolean[] included = new boolean[dayCount];
            for (int d = 0; d < dayCount; d++) included[d] = r.includesDay(analysis.data.days.get(d));
            return included;
        }

        private int lastOpen(long classId, int d) {
            // The class's last period with state below 2 on that day, or 0 when every period is
            // blocked.
            Map<String, Integer> states = analysis.data.classStates.getOrDefault(classId, Map.of());
            for (int p = periodCount; p >= 1; p--) {
                if (states.getOrDefault(SchedulerEngine.ProjectData.key(analysis.data.days.get(d), p), 0) < 2) return p;
            }
            return 0;
        }

        private void addRelation(ProjectDatabase.RelationRecord r) {
            // Legacy codes are mapped first, so the cases below only see current kinds.
            String kind = kindOf(r.relationType);
            boolean[] inc = includedDays(r);
            int v = r.value1;
            switch (kind) {
                // These kinds apply per teacher-subject-class group.
                case "MIN_DAYS", "MAX_DAYS", "MAX_CONSECUTIVE_DAYS", "MAX_EMPTY_DAYS_BETWEEN", "BALANCED_WEEK",
                     "MAX_CONSECUTIVE", "MAX_SAME_PERIOD_WEEK", "NO_SAME_DAY", "SAME_DAY", "NO_GAPS_BETWEEN" -> {
                    for (Map.Entry<String, List<Lesson>> group : byGroup.entrySet()) {
                        ProjectDatabase.AssignmentRecord a = group.getValue().get(0).a;
                        if (r.matches(a)) groupRelation(r, kind, group.getKey(), group.getValue(), inc, v);
                    }
                }
                // These apply per teacher, to all teachers or to the listed ones.
                case "MIN_DAILY", "MAX_DAILY", "MAX_GAPS_DAILY", "MAX_GAPS_WEEKLY", "MIN_LAST_WEEKLY", "MAX_LAST_WEEKLY",
                     "TEACHER_GOLDEN_DAY" -> {
                    for (Map.Entry<Long, List<Lesson>> teacher : byTeacher.entrySet()) {
                        if (r.allTeachers || r.teacherIds.contains(teacher.getKey())) teacherRelation(r, kind, teacher.getKey(), teacher.getValue(), inc, v);
                    }
                }
                // These apply per class, to the lessons whose subject and class match.
                case "SELECTED_CONSECUTIVE", "NO_CONSECUTIVE", "MAX_SUBJECTS_DAILY" -> {
                    for (Map.Entry<Long, List<Lesson>> classLessons : byClass.entrySet()) {
                        List<Lesson> matched = new ArrayList<>();
                        for (Lesson lesson : classLessons.getValue()) if (matchesSubjectClass(r, lesson.a)) matched.add(lesson);
                        if (!matched.isEmpty()) classRelation(r, kind, matched, inc, v);
                    }
                }
                // These apply to each matching lesson separately.
                case "SAME_PERIOD_DAILY", "FIRST_OR_LAST" -> {
                    for (Lesson lesson : analysis.lessons) if (matchesSubjectClass(r, lesson.a)) timingRelation(r, kind, lesson, inc, v);
                }
                // Does its own teacher and class matching.
                case "ACTIVITY_SEVENTH_SAME_CLASS" -> activityRelation(r, kind, inc);
                case "PIN_SLOT" -> {
                    int d = analysis.data.days.indexOf(r.dayName);
                    for (Lesson lesson : analysis.lessons) {
                        // A relation naming an assignment targets that assignment only; otherwise
                        // its match rule decides.
                        boolean matched = r.assignmentId != null ? r.assignmentId == lesson.a.id : r.matches(lesson.a);
                        if (!matched) continue;
                        BoolVar g = guard(r, kind, lesson.describe() + " في " + r.dayName + "، الحصة " + r.periodIndex, List.of(lesson));
                        // Unknown day: 0 ≥ 1 never holds, so such a pin can only be met by
                        // breaking it through its guard.
                        if (d < 0) atLeast(LinearExpr.constant(0), 1, g);
                        else atLeast(occ(List.of(lesson), d, r.periodIndex), 1, g);
                    }
                }
                // Kinds not listed add nothing.
                default -> { }
            }
        }

        private void groupRelation(ProjectDatabase.RelationRecord r, String kind, String key, List<Lesson> lessons, boolean[] inc, int v) {
            int units = 0;
            for (Lesson lesson : lessons) units += lesson.units;
            // One guard for the whole group: breaking it releases every constraint below for that
            // group at once.
            BoolVar g = guard(r, kind, lessons.get(0).describe(), lessons);
            int includedCount = 0;
            for (boolean included : inc) if (included) includedCount++;
            switch (kind) {
                case "MIN_DAYS", "MAX_DAYS" -> {
                    LinearExprBuilder days = LinearExpr.newBuilder();
                    for (int d = 0; d < dayCount; d++) if (inc[d]) days.add(used(key, lessons, d));
                    // MIN_DAYS is capped at the units, since 3 units can spread over at most 3
                    // days.
                    if (kind.equals("MIN_DAYS")) atLeast(days.build(), Math.min(v, units), g);
                    else atMost(days.build(), v, g);
                }
                case "MAX_CONSECUTIVE_DAYS" -> {
                    // Each window covers v + 1 consecutive day indexes and at most v may be used;
                    // with v = 2, days 0, 1 and 2 cannot all be used. Excluded days in a window
                    // are not counted.
                    for (int first = 0; first + v < dayCount; first++) {
                        LinearExprBuilder window = LinearExpr.newBuilder();
                        for (int d = first; d <= first + v; d++) if (inc[d]) window.add(used(key, lessons, d));
                        atMost(window.build(), Math.max(0, v), g);
                    }
                }
                case "MAX_EMPTY_DAYS_BETWEEN" -> {
                    for (int i = 0; i < dayCount; i++) {
                        // Days i and j at least v + 2 apart have at least v + 1 days between; if
                        // both are used, some day between must be too. With v = 1, days 0 and 3 in
                        // use need day 1 or 2.
                        for (int j = i + v + 2; j < dayCount; j++) {
                            if (!inc[i] || !inc[j]) continue;
                            LinearExprBuilder pair = LinearExpr.newBuilder().add(used(key, lessons, i)).add(used(key, lessons, j));
                            for (int k = i + 1; k < j; k++) pair.addTerm(used(key, lessons, k), -1);
                            atMost(pair.build(), 1, g);
                        }
                    }
                }
                case "BALANCED_WEEK" -> {
                    if (includedCount == 0) return;
                    // Ceiling and floor of units over included days; 5 units on 3 days allow 1 to
                    // 2 per day.
                    int most = (units + includedCount - 1) / includedCount;
                    int least = units / includedCount;
                    for (int d = 0; d < dayCount; d++) {
                        if (!inc[d]) continue;
                        atMost(unitsOn(lessons, d), most, g);
                        if (least > 0) atLeast(unitsOn(lessons, d), least, g);
                    }
                }
                case "MAX_CONSECUTIVE" -> {
                    for (int d = 0; d < dayCount; d++) {
                        if (!inc[d]) continue;
                        // Any v + 1 consecutive periods hold at most v of the group's periods.
                        for (int first = 1; first + v <= periodCount; first++) {
                            LinearExprBuilder window = LinearExpr.newBuilder();
                            for (int p = first; p <= first + v; p++) for (Lesson lesson : lessons) addOcc(window, lesson, d, p, 1);
                            atMost(window.build(), Math.max(0, v), g);
                        }
                    }
                }
                case "MAX_SAME_PERIOD_WEEK" -> {
                    for (int p = 1; p <= periodCount; p++) {
                        LinearExprBuilder same = LinearExpr.newBuilder();
                        // Across included days, period p holds at most v of the group's periods.
                        for (int d = 0; d < dayCount; d++) if (inc[d]) for (Lesson lesson : lessons) addOcc(same, lesson, d, p, 1);
                        atMost(same.build(), v, g);
                    }
                }
                case "NO_SAME_DAY" -> {
                    // At most one unit per included day; a double counts once.
                    for (int d = 0; d < dayCount; d++) if (inc[d]) atMost(unitsOn(lessons, d), 1, g);
                }
                case "SAME_DAY" -> {
                    LinearExprBuilder all = LinearExpr.newBuilder();
                    // Every day is counted, included or not; at most one may be used.
                    for (int d = 0; d < dayCount; d++) all.add(used(key, lessons, d));
                    atMost(all.build(), 1, g);
                }
                case "NO_GAPS_BETWEEN" -> {
                    for (int d = 0; d < dayCount; d++) {
                        if (!inc[d]) continue;
                        LinearExpr[] y = new LinearExpr[periodCount + 1];
                        // On each included day the group's periods form one block.
                        for (int p = 1; p <= periodCount; p++) y[p] = occ(lessons, d, p);
                        contiguous(y, g);
                    }
                }
                default -> { }
            }
        }

        private void teacherRelation(ProjectDatabase.RelationRecord r, String kind, long teacherId, List<Lesson> lessons, boolean[] inc, int v) {
            int load = 0;
            for (Lesson lesson : lessons) load += lesson.periods();
            BoolVar g = guard(r, kind, Terminology.teacherSingular() + " «" + lessons.get(0).a.teacherName + "»", lessons);
            // Collects the per-day parts for the weekly kinds, bounded once after the loop.
            LinearExprBuilder week = LinearExpr.newBuilder();
            List<Integer> days = new ArrayList<>();
            for (int d = 0; d < dayCount; d++) if (inc[d]) days.add(d);
            for (int d : days) {
                LinearExprBuilder day = LinearExpr.newBuilder();
                for (int p = 1; p <= periodCount; p++) for (Lesson lesson : lessons) addOcc(day, lesson, d, p, 1);
                switch (kind) {
                    case "MIN_DAILY" -> {
                        // works is pushed to 1 by any lesson that day, and then the day's periods
                        // must reach min(v, load); with v = 3 a teacher who works on a day needs
                        // at least 3 periods there.
                        BoolVar works = cp.newBoolVar("");
                        for (int p = 1; p <= periodCount; p++) cp.addGreaterOrEqual(works, occ(lessons, d, p));
                        atLeast(day.addTerm(works, -Math.min(v, load)).build(), 0, g);
                    }
                    case "MAX_DAILY" -> atMost(day.build(), v, g);
                    case "MAX_GAPS_DAILY" -> atMost(gaps(teacherId, d), v, g);
                    case "MAX_GAPS_WEEKLY" -> week.add(gaps(teacherId, d));
                    case "MIN_LAST_WEEKLY", "MAX_LAST_WEEKLY" -> {
                        // A lesson counts at its own class's last open period, which can differ
                        // between classes.
                        for (Lesson lesson : lessons) addOcc(week, lesson, d, lastOpen(lesson.a.classId, d), 1);
                    }
                    case "TEACHER_GOLDEN_DAY" -> {
                        // Leaves the method at once, adding no golden-day constraint when v
                        // reaches the last period.
                        if (v >= periodCount) return;
                        BoolVar golden = cp.newBoolVar("");
                        // golden × n plus later periods ≤ n, so a golden day allows no lesson
                        // after period v.
                        LinearExprBuilder late = LinearExpr.newBuilder().addTerm(golden, periodCount);
                        for (int p = v + 1; p <= periodCount; p++) late.add(occ(lessons, d, p));
                        cp.addLessOrEqual(late.build(), periodCount);
                        week.add(golden);
                    }
                    default -> { }
                }
            }
            switch (kind) {
                case "MAX_GAPS_WEEKLY", "MAX_LAST_WEEKLY" -> atMost(week.build(), v, g);
                case "MIN_LAST_WEEKLY" -> atLeast(week.build(), Math.min(v, load), g);
                // At least one included day must be golden.
                case "TEACHER_GOLDEN_DAY" -> atLeast(week.build(), days.isEmpty() ? 0 : 1, g);
                default -> { }
            }
        }

        private void classRelation(ProjectDatabase.RelationRecord r, String kind, List<Lesson> lessons, boolean[] inc, int v) {
            // One guard covers every included day of the class.
            BoolVar g = guard(r, kind, "الفصل «" + lessons.get(0).a.className + "»", lessons);
            for (int d = 0; d < dayCount; d++) {
                if (!inc[d]) continue;
                switch (kind) {
                    case "SELECTED_CONSECUTIVE" -> {
                        LinearExpr[] y = new LinearExpr[periodCount + 1];
                        for (int p = 1; p <= periodCount; p++) y[p] = occ(lessons, d, p);
                        contiguous(y, g);
                    }
                    case "NO_CONSECUTIVE" -> {
                        // Each adjacent pair p, p + 1 may hold at most one matching period.
                        for (int p = 1; p < periodCount; p++) {
                            LinearExprBuilder pair = LinearExpr.newBuilder();
                            for (Lesson lesson : lessons) {
                                addOcc(pair, lesson, d, p, 1);
                                addOcc(pair, lesson, d, p + 1, 1);
                                // Both halves of one double are one lesson, not two adjacent ones.
                                if (lesson.size == 2 && start[lesson.index][d][p] != null) pair.addTerm(start[lesson.index][d][p], -1);
                            }
                            atMost(pair.build(), 1, g);
                        }
                    }
                    case "MAX_SUBJECTS_DAILY" -> {
                        Map<Long, BoolVar> subjects = new LinkedHashMap<>();
                        for (Lesson lesson : lessons) {
                            // One literal per subject and day, pushed to 1 by any start of that
                            // subject; their sum is the day's subject count.
                            BoolVar taught = subjects.computeIfAbsent(lesson.a.subjectId, k -> cp.newBoolVar(""));
                            for (int p = 1; p <= periodCount; p++) {
                                if (start[lesson.index][d][p] != null) cp.addImplication(start[lesson.index][d][p], taught);
                            }
                        }
                        atMost(LinearExpr.sum(subjects.values().toArray(new BoolVar[0])), v, g);
                    }
                    default -> { }
                }
            }
        }

        private void timingRelation(ProjectDatabase.RelationRecord r, String kind, Lesson lesson, boolean[] inc, int v) {
            BoolVar g = guard(r, kind, lesson.describe(), List.of(lesson));
            for (int d = 0; d < dayCount; d++) {
                if (!inc[d]) continue;
                // Allowed start periods for this day; every other start is forbidden.
                Set<Integer> allowed = new LinkedHashSet<>();
                if (kind.equals("SAME_PERIOD_DAILY")) {
                    allowed.add(v);
                    // A double starting one period earlier also covers period v.
                    if (lesson.size == 2) allowed.add(v - 1);
                } else {
                    allowed.add(1);
                    // Either period 1 or ending at the class's last open period: with last open 7
                    // a double may start at 6.
                    allowed.add(lastOpen(lesson.a.classId, d) - lesson.size + 1);
                }
                LinearExprBuilder elsewhere = LinearExpr.newBuilder();
                for (int p = 1; p <= periodCount; p++) {
                    if (!allowed.contains(p) && start[lesson.index][d][p] != null) elsewhere.add(start[lesson.index][d][p]);
                }
                atMost(elsewhere.build(), 0, g);
            }
        }

        /** On a day the teacher has an activity lesson with a class, the teacher also takes that class's last lesson. */
        private void activityRelation(ProjectDatabase.RelationRecord r, String kind, boolean[] inc) {
            // For each teacher, each class they teach that has an activity lesson.
            for (Map.Entry<Long, List<Lesson>> teacher : byTeacher.entrySet()) {
                if (!r.allTeachers && !r.teacherIds.contains(teacher.getKey())) continue;
                Map<Long, List<Lesson>> withClass = new LinkedHashMap<>();
                for (Lesson lesson : teacher.getValue()) withClass.computeIfAbsent(lesson.a.classId, k -> new ArrayList<>()).add(lesson);
                for (Map.Entry<Long, List<Lesson>> pair : withClass.entrySet()) {
                    if (!r.allClasses && !r.classIds.contains(pair.getKey())) continue;
                    List<Lesson> activity = new ArrayList<>();
                    for (Lesson lesson : pair.getValue()) if (isActivity(lesson.a.subjectName)) activity.add(lesson);
                    if (activity.isEmpty()) continue;
                    // All lessons of the class, not only this teacher's.
                    List<Lesson> classLessons = byClass.get(pair.getKey());
                    BoolVar g = guard(r, kind, Terminology.teacherSingular() + " «" + activity.get(0).a.teacherName
                            + "» والفصل «" + activity.get(0).a.className + "»", classLessons);
                    for (int d = 0; d < dayCount; d++) {
                        if (!inc[d]) continue;
                        // Pushed to 1 by any activity start that day; it has no upper bound, but
                        // setting it only tightens the constraint below.
                        BoolVar activeDay = cp.newBoolVar("");
                        for (Lesson lesson : activity) {
                            for (int p = 1; p <= periodCount; p++) {
                                if (start[lesson.index][d][p] != null) cp.addImplication(start[lesson.index][d][p], activeDay);
                            }
                        }
                        // If the class has a lesson at p, the teacher teaches it at p or later.
                        for (int p = 1; p <= periodCount; p++) {
                            LinearExprBuilder b = LinearExpr.newBuilder().add(activeDay).add(occ(classLessons, d, p));
                            // activeDay + class occupancy at p − teacher's periods with the class
                            // from p on ≤ 1; on an activity day with the class busy at 5, the
                            // teacher must teach it at 5 or later.
                            for (int q = p; q <= periodCount; q++) for (Lesson lesson : pair.getValue()) addOcc(b, lesson, d, q, -1);
                            atMost(b.build(), 1, g);
                        }
                    }
                }
            }
        }
    }

    private static boolean isFlexible(ProjectDatabase.RelationRecord r) {
        return "مرن".equals(r.priority);
    }

    private static boolean matchesSubjectClass(ProjectDatabase.RelationRecord r, ProjectDatabase.AssignmentRecord a) {
        // Both the subject and the class must match, each either by the all flag or by listing.
        return (r.allSubjects || r.subjectIds.contains(a.subjectId)) && (r.allClasses || r.classIds.contains(a.classId));
    }

    static boolean isActivity(String subjectName) {
        if (subjectName == null) return false;
        String normalized = subjectName.trim().replaceAll("\\s+", "");
        // All whitespace is removed first, so spaced forms of both spellings match.
        return "نشاط".equals(normalized) || "النشاط".equals(normalized);
    }

    /** The relation kind a stored code stands for, legacy codes resolved as the relations window does. */
    static String kindOf(String code) {
        // Null gives "", which matches no case in addRelation.
        if (code == null) return "";
        return switch (code) {
            case "ASSIGNMENT_MIN_DAYS" -> "MIN_DAYS";
            case "ASSIGNMENT_MAX_DAILY", "TEACHER_MAX_DAILY" -> "MAX_DAILY";
            case "TEACHER_MAX_GAPS_DAILY" -> "MAX_GAPS_DAILY";
            case "TEACHER_MAX_GAPS_WEEKLY" -> "MAX_GAPS_WEEKLY";
            case "TEACHER_MAX_CONSECUTIVE" -> "MAX_CONSECUTIVE";
            case "REQUIRE_CONSECUTIVE" -> "SELECTED_CONSECUTIVE";
            case "ASSIGNMENT_NO_CONSECUTIVE" -> "NO_CONSECUTIVE";
            // Assignment pins share the PIN_SLOT case, which reads assignmentId.
            case "PIN_ASSIGNMENT" -> "PIN_SLOT";
            default -> code;
        };
    }

    private static String title(String kind) {
        // Display titles used in broken-rule texts; an unknown kind shows its code.
        return switch (kind) {
            case "MIN_DAYS" -> "الحد الأدنى للأيام";
            case "MAX_DAYS" -> "الحد الأقصى للأيام";
            case "MAX_CONSECUTIVE_DAYS" -> "الحد الأقصى للأيام المتتالية";
            case "MAX_EMPTY_DAYS_BETWEEN" -> "الحد الأقصى للأيام الفارغة بين الحصص";
            case "MIN_DAILY" -> "الحد الأدنى لحصص المعلم في اليوم";
            case "MAX_DAILY" -> "الحد الأقصى لحصص المعلم في اليوم";
            case "MAX_GAPS_DAILY" -> "الحد الأقصى للحصص الفارغة في اليوم";
            case "MAX_GAPS_WEEKLY" -> "الحد الأقصى للحصص الفارغة في الأسبوع";
            case "MIN_LAST_WEEKLY" -> "الحد الأدنى للحصص الأخيرة في الأسبوع";
            case "MAX_LAST_WEEKLY" -> "الحد الأقصى للحصص الأخيرة في الأسبوع";
            case "TEACHER_GOLDEN_DAY" -> "اليوم الذهبي";
            case "BALANCED_WEEK" -> "توزيع الحصص على أيام الأسبوع";
            case "MAX_CONSECUTIVE" -> "الحد الأقصى للحصص المتتالية";
            case "SELECTED_CONSECUTIVE" -> "تتابع حصص المواد المختارة";
            case "NO_CONSECUTIVE" -> "منع تتابع حصص المواد المختارة";
            case "MAX_SUBJECTS_DAILY" -> "الحد الأقصى لعدد المواد في اليوم";
            case "SAME_PERIOD_DAILY" -> "نفس رقم الحصة يوميًا";
            case "FIRST_OR_LAST" -> "الحصة الأولى أو الأخيرة";
            case "ACTIVITY_SEVENTH_SAME_CLASS" -> "الحصة الأخيرة في يوم النشاط";
            case "MAX_SAME_PERIOD_WEEK" -> "الحد الأقصى لتكرار نفس رقم الحصة";
            case "NO_SAME_DAY" -> "لا تتكرر في اليوم نفسه";
            case "SAME_DAY" -> "في يوم واحد";
            case "NO_GAPS_BETWEEN" -> "دون فراغ بين الحصص";
            case "PIN_SLOT" -> "تثبيت الحصة";
            default -> kind;
        };
    }
}
