package helpers;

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

    private static volatile boolean prepared;

    private SchedulerEngine() {
    }

    /** Readies the engine's data and solver resources; safe to call more than once. */
    public static synchronized void prepare() {
        if (prepared) return;
        // The CP-SAT solver's native libraries are loaded once; a failure keeps the program locked.
        com.google.ortools.Loader.loadNativeLibraries();
        prepared = true;
    }

    public static boolean isPrepared() {
        return prepared;
    }

    static CoreApi core() {
        return AdaptiveSchedulerSolver.CORE;
    }

    public static GenerationResult generate(Consumer<GenerationProgress> onProgress, BooleanSupplier cancelRequested) {
        return CpSatSchedulerSolver.generate(onProgress, cancelRequested);
    }

    public static ValidationResult validateProject(Consumer<ValidationProgress> onProgress) {
        throw new UnsupportedOperationException("TODO issue 5");
    }

    /**
     * What the engine reads of the project, loaded at once: the enabled days in school order, the
     * teaching periods (numbered 1..periodCount), the assignments, the availability states
     * ("day|period" → 0 free, 1 questionable, 2 blocked; class states include the daily limits),
     * the enabled user relations and the saved timetable.
     */
    static final class ProjectData {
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
            periodCount = ProjectDatabase.loadPeriods(true).size();
            assignments = ProjectDatabase.loadAssignments(null);
            for (ProjectDatabase.AssignmentRecord assignment : assignments) assignmentsById.put(assignment.id, assignment);
            teacherStates = ProjectDatabase.loadAllAvailabilityStates(ProjectDatabase.EntityKind.TEACHER);
            subjectStates = ProjectDatabase.loadAllAvailabilityStates(ProjectDatabase.EntityKind.SUBJECT);
            classStates = ProjectDatabase.loadAllEffectiveClassAvailabilityStates();
            for (ProjectDatabase.RelationRecord relation : ProjectDatabase.loadUserRelations()) {
                if (relation.enabled) relations.add(relation);
            }
            schedule = ProjectDatabase.loadSchedule();
        }

        static ProjectData load() {
            return new ProjectData();
        }

        static String key(String day, int period) {
            return day + "|" + period;
        }

        int teacherState(long teacherId, String day, int period) {
            return teacherStates.getOrDefault(teacherId, Map.of()).getOrDefault(key(day, period), 0);
        }

        /** A slot the lesson may never take: off the school's days or periods, or blocked for its teacher, subject or class. */
        boolean isHardBlocked(long teacherId, long subjectId, long classId, String day, int period) {
            return !days.contains(day) || period < 1 || period > periodCount
                    || teacherState(teacherId, day, period) >= 2
                    || subjectStates.getOrDefault(subjectId, Map.of()).getOrDefault(key(day, period), 0) >= 2
                    || classStates.getOrDefault(classId, Map.of()).getOrDefault(key(day, period), 0) >= 2;
        }
    }

    /** The core behind {@link ManualScheduleEditor}; editor and plan handles are opaque. */
    interface CoreApi {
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
            if ("ERROR".equals(severity)) return "✕";
            if ("WARNING".equals(severity)) return "⚠";
            return "✓";
        }
    }

    public static final class ValidationResult {
        public final List<ValidationItem> items;

        public ValidationResult(List<ValidationItem> items) {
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
