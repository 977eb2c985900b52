/*
 * Gives the timetable screens a typed front to the scheduler core's manual editor. The constructor
 * asks the core for one editor handle and every query passes it back; move plans come back as
 * handles wrapped in MovePlan, which keeps the core so it can query or apply its plan later. Lists
 * and sets returned by the core are copied into unmodifiable ones and null results become empty
 * ones, so callers never get a null collection or the core's own list.
 */
package helpers;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * يوفر التعديل اليدوي للجدول عبر محرر تديره نواة المجدول.
 */
public final class ManualScheduleEditor {
    /**
     * Most units one move may shift, the source included; the adaptive core's chain search stops
     * raising its limit here.
     */
    public static final int MAX_MOVED_UNITS = 5;

    private final SchedulerEngine.CoreApi core;
    /**
     * Created once per editor and passed back on every call below.
     */
    private final Object editorHandle;

    public ManualScheduleEditor() {
        this.core = SchedulerEngine.core();
        this.editorHandle = core.createManualEditor();
    }

    public int getPeriodCount() {
        return core.manualGetPeriodCount(editorHandle);
    }

    public List<Unit> getUnits() {
        List<Unit> units = core.manualGetUnits(editorHandle);
        // A copy, so callers cannot change the core's list.
        return units == null ? List.of() : List.copyOf(units);
    }

    public Unit findUnitAt(long teacherId, String dayName, int periodIndex) {
        return core.manualFindUnitAt(editorHandle, teacherId, dayName, periodIndex);
    }

    public boolean isTeacherHardBlocked(long teacherId, String dayName, int periodIndex) {
        return core.manualIsTeacherHardBlocked(editorHandle, teacherId, dayName, periodIndex);
    }

    public List<Unit> unitsForTeacher(long teacherId) {
        List<Unit> units = core.manualUnitsForTeacher(editorHandle, teacherId);
        return units == null ? List.of() : List.copyOf(units);
    }

    public Set<Long> teacherIdsForClass(long classId) {
        Set<Long> ids = core.manualTeacherIdsForClass(editorHandle, classId);
        return ids == null ? Set.of() : Set.copyOf(ids);
    }

    public List<Unit> unitsTouching(String dayName, int periodIndex) {
        List<Unit> units = core.manualUnitsTouching(editorHandle, dayName, periodIndex);
        return units == null ? List.of() : List.copyOf(units);
    }

    public boolean allLocked(List<Unit> selected) {
        // A null selection is passed on as empty.
        return core.manualAllLocked(editorHandle, selected == null ? List.of() : selected);
    }

    public List<ProjectDatabase.ScheduleEntry> entriesOf(List<Unit> selected) {
        List<ProjectDatabase.ScheduleEntry> entries = core.manualEntriesOf(editorHandle, selected == null ? List.of() : selected);
        return entries == null ? List.of() : List.copyOf(entries);
    }

    /**
     * يعيد خطط النقل الممكنة للوحدة المصدر بالمفاتيح التي تعيدها النواة،
     * مع تجاهل المواقع التي لا خطة لها.
     */
    public Map<String, MovePlan> findAllPlans(Unit source) {
        if (source == null) {
            return Map.of();
        }
        // The source is passed by id; the core looks it up in its own snapshot.
        Map<String, Object> handles = core.manualFindAllPlanHandles(editorHandle, source.unitId);
        if (handles == null || handles.isEmpty()) {
            return Map.of();
        }
        Map<String, MovePlan> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : handles.entrySet()) {
            // Null plan handles are skipped, so every key in the result has a usable plan.
            if (entry.getValue() != null) {
                out.put(entry.getKey(), new MovePlan(core, entry.getValue()));
            }
        }
        return out;
    }


    public MovePlan findPlan(Unit source, String targetDay, int targetPeriod) {
        if (source == null) {
            return null;
        }
        Object handle = core.manualFindPlanHandle(editorHandle, source.unitId, targetDay, targetPeriod);
        // No handle means no plan for that target, reported as null.
        return handle == null ? null : new MovePlan(core, handle);
    }

    public static String slotKey(String day, int period) {
        // Key form used in findAllPlans results: day and period joined by "|".
        return day + "|" + period;
    }

    public static final class MovePlan {
        private final SchedulerEngine.CoreApi core;
        private final Object planHandle;

        /**
         * Only the editor builds plans, from handles its core returned.
         */
        private MovePlan(SchedulerEngine.CoreApi core, Object planHandle) {
            this.core = core;
            this.planHandle = planHandle;
        }

        public int getMovedUnitCount() {
            return core.manualPlanMovedUnitCount(planHandle);
        }

        public Set<Long> getChangedTeacherIds() {
            Set<Long> ids = core.manualPlanChangedTeacherIds(planHandle);
            return ids == null ? Set.of() : Set.copyOf(ids);
        }

        public List<Unit> getChangedUnits() {
            List<Unit> units = core.manualPlanChangedUnits(planHandle);
            return units == null ? List.of() : List.copyOf(units);
        }

        public List<Unit> getDirectExchangeUnits(Unit source) {
            if (source == null) {
                return List.of();
            }
            List<Unit> units = core.manualPlanDirectExchangeUnits(planHandle, source.unitId);
            return units == null ? List.of() : List.copyOf(units);
        }

        public List<Unit> getPreviewUnits(Unit source) {
            if (source == null) {
                // Without a source, the preview falls back to all changed units.
                return getChangedUnits();
            }
            List<Unit> units = core.manualPlanPreviewUnits(planHandle, source.unitId);
            return units == null ? List.of() : List.copyOf(units);
        }

        public int getTargetSize(Unit source) {
            // A null source gives 0 without asking the core.
            return source == null ? 0 : core.manualPlanTargetSize(planHandle, source.unitId);
        }

        public void apply() throws SQLException {
            // Writes the move to the database through the core; SQL failures reach the caller.
            core.manualApplyPlan(planHandle);
        }
    }

    /**
     * An immutable value for one unit as the core reports it: who teaches which subject to which
     * class, its size in periods, its lock flag and its current start.
     */
    public static final class Unit {
        public final long unitId;
        public final long teacherId;
        public final String teacherName;
        public final long subjectId;
        public final String subjectName;
        public final long classId;
        public final String className;
        public final long assignmentId;
        public final int size;
        public final boolean locked;
        public final String dayName;
        public final int startPeriod;

        public Unit(long unitId, long teacherId, String teacherName, long subjectId, String subjectName,
                    long classId, String className, long assignmentId, int size, boolean locked,
                    String dayName, int startPeriod) {
            this.unitId = unitId;
            this.teacherId = teacherId;
            // Null names become empty strings so display code need not check.
            this.teacherName = teacherName == null ? "" : teacherName;
            this.subjectId = subjectId;
            this.subjectName = subjectName == null ? "" : subjectName;
            this.classId = classId;
            this.className = className == null ? "" : className;
            this.assignmentId = assignmentId;
            // Sizes below 1 are raised to 1.
            this.size = Math.max(1, size);
            this.locked = locked;
            this.dayName = dayName == null ? "" : dayName;
            this.startPeriod = startPeriod;
        }
    }
}
