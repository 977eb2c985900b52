/*
 * Turns the saved timetable into movable units and answers the manual editor's queries through two
 * opaque handles: an Editor, read once in its constructor and then only queried, and a Plan, which
 * records one found move. Queries such as manualFindUnitAt and manualUnitsTouching read the
 * Editor's unit list and its teacher and class cell maps. findPlan runs a ChainSearch that raises
 * the allowed number of moved units from 1 up to ManualScheduleEditor.MAX_MOVED_UNITS, drawing on
 * one shared step budget. A Plan keeps the Editor it came from, so manualApplyPlan rewrites the
 * rows that snapshot read, deleting every moved row before inserting any.
 */
package helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.SqliteConnection;

/**
 * The core behind {@link ManualScheduleEditor}. An editor handle is a snapshot of the project
 * (saved timetable grouped into units, availability, blocks, day limits, strict relations); a move
 * plan is found by an adaptive local search over displacement chains: the source takes its target,
 * every unit it clashes with is moved on in turn, with the fewest moved units first and a bounded
 * number of search steps per target.
 */
final class AdaptiveSchedulerSolver implements SchedulerEngine.CoreApi {
    /**
     * The single instance exposed as the core; the class has no instance fields, so each editor's
     * state lives only in the handles it returns.
     */
    static final SchedulerEngine.CoreApi CORE = new AdaptiveSchedulerSolver();

    /** Search steps one target may take over all chain lengths; keeps a drag start fast. */
    private static final int STEPS_PER_TARGET = 400;

    private AdaptiveSchedulerSolver() {
    }

    /** Where a unit starts: a school day and a 1-based teaching period. */
    private static final class Place {
        /**
         * Day name as stored in the schedule; compared with equals, so it must match the project's
         * day names exactly.
         */
        final String day;
        final int start;

        Place(String day, int start) {
            this.day = day;
            this.start = start;
        }

        /**
         * True when the period lies in the size periods beginning at start on the same day; for
         * start 3 and size 2 it covers periods 3 and 4 but not 5.
         */
        boolean covers(String otherDay, int period, int size) {
            return day.equals(otherDay) && period >= start && period < start + size;
        }
    }

    /** The snapshot one {@link ManualScheduleEditor} works on. */
    private static final class Editor {
        /**
         * Loaded once, when the Editor is built; nothing in this class reloads it, so a handle
         * keeps answering from this snapshot.
         */
        final SchedulerEngine.ProjectData data = SchedulerEngine.ProjectData.load();
        final List<ManualScheduleEditor.Unit> units = new ArrayList<>();
        final Map<Long, ManualScheduleEditor.Unit> unitsById = new HashMap<>();
        /**
         * The one or two schedule rows behind each unit, in period order; manualApplyPlan deletes
         * and reinserts exactly these rows, and manualEntriesOf returns them.
         */
        final Map<Long, List<ProjectDatabase.ScheduleEntry>> entriesByUnit = new HashMap<>();
        /** "teacherId|day|period" and "classId|day|period" to the unit placed there. */
        final Map<String, ManualScheduleEditor.Unit> teacherCells = new HashMap<>();
        /**
         * Same as teacherCells but keyed by class id; a unit appears in both maps once for each
         * period it covers.
         */
        final Map<String, ManualScheduleEditor.Unit> classCells = new HashMap<>();
        final List<ProjectDatabase.RelationRecord> strictPlaceRelations = new ArrayList<>();

        Editor() {
            for (ProjectDatabase.RelationRecord relation : data.relations) {
                // Only strict pins and strict same-period rules are kept; every other relation
                // kind, and every flexible relation, plays no part in manual moves.
                if ("صارم".equals(relation.priority) && (isPin(relation) || "SAME_PERIOD_DAILY".equals(relation.relationType))) {
                    strictPlaceRelations.add(relation);
                }
            }
            // Entries of one teacher, day and assignment in period order; a double assignment's
            // consecutive pair becomes one unit of size 2.
            List<ProjectDatabase.ScheduleEntry> sorted = new ArrayList<>(data.schedule);
            // Teacher, then day position, then day name, then period puts a double's two rows next
            // to each other, which the pairing below relies on; the name tie-break keeps days
            // missing from the day list grouped together.
            sorted.sort(Comparator.<ProjectDatabase.ScheduleEntry>comparingLong(e -> e.teacherId)
                    .thenComparingInt(e -> dayOrder(e.dayName))
                    .thenComparing(e -> e.dayName)
                    .thenComparingInt(e -> e.periodIndex));
            for (int i = 0; i < sorted.size(); i++) {
                ProjectDatabase.ScheduleEntry first = sorted.get(i);
                ProjectDatabase.AssignmentRecord assignment = data.assignmentsById.get(first.assignmentId);
                List<ProjectDatabase.ScheduleEntry> entries = new ArrayList<>(List.of(first));
                // Only adjacent rows of the same teacher, day and assignment with consecutive
                // periods are paired; rows at periods 3, 4 and 5 of one such assignment give a
                // double starting at 3 and a single at 5, because i skips the paired row.
                if (assignment != null && assignment.allowConsecutive && i + 1 < sorted.size()) {
                    ProjectDatabase.ScheduleEntry next = sorted.get(i + 1);
                    if (next.teacherId == first.teacherId && next.dayName.equals(first.dayName)
                            && next.assignmentId == first.assignmentId && next.periodIndex == first.periodIndex + 1) {
                        entries.add(next);
                        i++;
                    }
                }
                // A unit counts as locked when either of its rows is locked, so a double with one
                // locked half cannot be moved or displaced.
                boolean locked = entries.stream().anyMatch(e -> e.locked);
                // Unit ids are 1-based positions in creation order and mean something only within
                // this snapshot; the unit starts at its first row's day and period.
                ManualScheduleEditor.Unit unit = new ManualScheduleEditor.Unit(units.size() + 1, first.teacherId, first.teacherName,
                        first.subjectId, first.subjectName, first.classId, first.className, first.assignmentId,
                        entries.size(), locked, first.dayName, first.periodIndex);
                units.add(unit);
                unitsById.put(unit.unitId, unit);
                entriesByUnit.put(unit.unitId, entries);
                for (ProjectDatabase.ScheduleEntry entry : entries) {
                    // If two rows share a teacher or class cell, the unit created later replaces
                    // the earlier one in that map.
                    teacherCells.put(cell(entry.teacherId, entry.dayName, entry.periodIndex), unit);
                    classCells.put(cell(entry.classId, entry.dayName, entry.periodIndex), unit);
                }
            }
        }

        /**
         * Days missing from the project's day list sort after every known day.
         */
        int dayOrder(String day) {
            int index = data.days.indexOf(day);
            return index < 0 ? Integer.MAX_VALUE : index;
        }
    }

    /** A found move: each moved unit (source first, then in chain order) and where it goes. */
    private static final class Plan {
        /**
         * Kept so that applying the plan uses this snapshot's rows and unit ids.
         */
        final Editor editor;
        final ManualScheduleEditor.Unit source;
        final Place target;
        final LinkedHashMap<ManualScheduleEditor.Unit, Place> moves;

        Plan(Editor editor, ManualScheduleEditor.Unit source, Place target, LinkedHashMap<ManualScheduleEditor.Unit, Place> moves) {
            this.editor = editor;
            this.source = source;
            this.target = target;
            // Copied because the ChainSearch goes on changing its own map after the plan is built.
            this.moves = new LinkedHashMap<>(moves);
        }
    }

    /** One displacement-chain search for a single target. */
    private static final class ChainSearch {
        final Editor editor;
        /**
         * Units placed so far and their new places, in placing order; that order becomes the
         * plan's chain order, source first.
         */
        final LinkedHashMap<ManualScheduleEditor.Unit, Place> moves = new LinkedHashMap<>();
        /**
         * Units pushed out of their cells and still waiting for a new place; settle takes them
         * from the front.
         */
        final Deque<ManualScheduleEditor.Unit> pending = new ArrayDeque<>();
        /**
         * Most units the chain may move, the source included; findPlan raises it round by round.
         */
        int limit;
        /**
         * Decremented on each settle call and never reset, so one budget covers every limit tried
         * for one target.
         */
        int steps = STEPS_PER_TARGET;

        ChainSearch(Editor editor) {
            this.editor = editor;
        }

        /** Places the unit and settles everything it displaces within the limit. */
        boolean place(ManualScheduleEditor.Unit unit, Place at, Set<ManualScheduleEditor.Unit> displaced) {
            // Counts what the chain would move if this placement were taken: placed units, this
            // unit, units still pending and units newly displaced. With limit 3, one placed unit,
            // none pending and two displaced, 1 + 1 + 0 + 2 = 4 exceeds the limit and the place is
            // refused.
            if (moves.size() + 1 + pending.size() + displaced.size() > limit) return false;
            moves.put(unit, at);
            pending.addAll(displaced);
            // Succeeds only if every displaced unit, and everything they displace in turn, finds a
            // place; otherwise the next lines undo this step so the caller sees moves and pending
            // as before.
            if (settle()) return true;
            moves.remove(unit);
            pending.removeAll(displaced);
            return false;
        }

        boolean settle() {
            if (pending.isEmpty()) return true;
            // Once the budget is spent every open branch fails; steps then stays negative, which
            // findPlan reads to give up on the target.
            if (--steps < 0) return false;
            // Pending units are taken first in, first out, so displaced units are settled in the
            // order they were pushed out.
            ManualScheduleEditor.Unit unit = pending.pollFirst();
            // Adaptive order: places that displace fewer units first, so short chains come first.
            List<Place> places = new ArrayList<>();
            Map<Place, Set<ManualScheduleEditor.Unit>> displacedAt = new HashMap<>();
            for (String day : editor.data.days) {
                // Only starts where the whole unit fits inside the day; a double in a 7-period day
                // may start at periods 1 to 6.
                for (int start = 1; start + unit.size - 1 <= editor.data.periodCount; start++) {
                    Place at = new Place(day, start);
                    Set<ManualScheduleEditor.Unit> displaced = displacedBy(unit, at);
                    if (displaced == null) continue;
                    places.add(at);
                    displacedAt.put(at, displaced);
                }
            }
            // The sort is stable, so places that displace equally many units keep day-list and
            // period order.
            places.sort(Comparator.comparingInt(at -> displacedAt.get(at).size()));
            for (Place at : places) {
                if (place(unit, at, displacedAt.get(at))) return true;
            }
            // Put back at the front on failure so that place, which called this, can remove
            // exactly the units it added.
            pending.addFirst(unit);
            return false;
        }

        /**
         * The units that would have to leave if the unit stood at the place, or null when it may
         * not stand there: a hard block, a broken strict relation, or a clash with a locked unit
         * or one the chain already moved.
         */
        Set<ManualScheduleEditor.Unit> displacedBy(ManualScheduleEditor.Unit unit, Place at) {
            // Hard blocks and strict relations are checked before any occupant, so a forbidden
            // place gives null even when it is empty.
            if (!allowed(editor, unit, at)) return null;
            Set<ManualScheduleEditor.Unit> displaced = new LinkedHashSet<>();
            for (int period = at.start; period < at.start + unit.size; period++) {
                // A place already given to another chain unit of the same teacher or class is
                // refused; a unit the chain has moved is never pushed out again.
                for (Map.Entry<ManualScheduleEditor.Unit, Place> moved : moves.entrySet()) {
                    ManualScheduleEditor.Unit other = moved.getKey();
                    if (other != unit && (other.teacherId == unit.teacherId || other.classId == unit.classId)
                            && moved.getValue().covers(at.day, period, other.size)) {
                        return null;
                    }
                }
                // The snapshot's current occupants of the teacher cell and the class cell at that
                // period; both may be the same unit, which the set keeps once.
                for (ManualScheduleEditor.Unit other : new ManualScheduleEditor.Unit[]{
                        editor.teacherCells.get(cell(unit.teacherId, at.day, period)),
                        editor.classCells.get(cell(unit.classId, at.day, period))}) {
                    // Units already moved or pending are leaving their cells anyway, so they
                    // neither block the place nor count as displaced.
                    if (other == null || other == unit || moves.containsKey(other) || pending.contains(other)) continue;
                    if (other.locked) return null;
                    displaced.add(other);
                }
            }
            return displaced;
        }
    }

    /**
     * Key for the cell maps: id, day and period joined by "|"; teacher and class ids live in
     * separate maps, so equal numbers cannot collide.
     */
    private static String cell(long id, String day, int period) {
        return id + "|" + day + "|" + period;
    }

    /**
     * Both pin codes are handled alike here.
     */
    private static boolean isPin(ProjectDatabase.RelationRecord relation) {
        return "PIN_SLOT".equals(relation.relationType) || "PIN_ASSIGNMENT".equals(relation.relationType);
    }

    /** Whether the unit may stand at the place: inside the day, on no hard-blocked slot, keeping its strict places. */
    private static boolean allowed(Editor editor, ManualScheduleEditor.Unit unit, Place at) {
        // Every period the unit would cover is checked, so a double is refused if either half is
        // hard-blocked.
        for (int period = at.start; period < at.start + unit.size; period++) {
            if (editor.data.isHardBlocked(unit.teacherId, unit.subjectId, unit.classId, at.day, period)) return false;
        }
        // The unit's current place in the snapshot, used to tell whether a strict rule is kept
        // right now.
        Place now = new Place(unit.dayName, unit.startPeriod);
        for (ProjectDatabase.RelationRecord relation : editor.strictPlaceRelations) {
            if (!relation.matches(unit.teacherId, unit.subjectId, unit.classId)) continue;
            // A relation that names an assignment applies only to units of that assignment.
            if (relation.assignmentId != null && relation.assignmentId != unit.assignmentId) continue;
            // A strict pin or same-period rule the lesson keeps now is not broken by the move.
            if (keepsPlace(relation, unit, now) && !keepsPlace(relation, unit, at)) return false;
        }
        return true;
    }

    private static boolean keepsPlace(ProjectDatabase.RelationRecord relation, ManualScheduleEditor.Unit unit, Place at) {
        // A pin is kept when the unit covers the pinned cell, so a double starting at 3 keeps a
        // pin on period 4.
        if (isPin(relation)) return at.covers(relation.dayName, relation.periodIndex, unit.size);
        // A same-period rule holds on days it does not include; on included days the unit must
        // cover period value1, so a double starting at 4 keeps a rule for period 5.
        return !relation.includesDay(at.day) || at.covers(at.day, relation.value1, unit.size);
    }

    private static Plan findPlan(Editor editor, ManualScheduleEditor.Unit source, Place target) {
        // A null or locked source, or a target equal to the source's current start, gives no plan.
        if (source == null || source.locked || (source.dayName.equals(target.day) && source.startPeriod == target.start)) {
            return null;
        }
        ChainSearch search = new ChainSearch(editor);
        // Trying limit 1 first means a plan moving fewer units is always preferred to a longer
        // chain for the same target.
        for (search.limit = 1; search.limit <= ManualScheduleEditor.MAX_MOVED_UNITS; search.limit++) {
            // place undoes its changes on failure, so each round starts from an empty chain and
            // this recomputes the same displaced set.
            Set<ManualScheduleEditor.Unit> displaced = search.displacedBy(source, target);
            if (displaced == null) return null;
            if (search.place(source, target, displaced)) return new Plan(editor, source, target, search.moves);
            // A spent budget ends the search instead of trying longer chains with no steps left.
            if (search.steps < 0) return null;
        }
        return null;
    }

    /**
     * Handles travel as Object; a handle of the wrong kind fails here with a ClassCastException.
     */
    private static Editor editor(Object handle) {
        return (Editor) handle;
    }

    private static Plan plan(Object handle) {
        return (Plan) handle;
    }

    @Override
    public Object createManualEditor() {
        // A fresh snapshot per call, so separate editors share nothing.
        return new Editor();
    }

    @Override
    public int manualGetPeriodCount(Object editor) {
        return editor(editor).data.periodCount;
    }

    @Override
    public List<ManualScheduleEditor.Unit> manualGetUnits(Object editor) {
        // Returns the snapshot's own list; ManualScheduleEditor copies it before handing it out.
        return editor(editor).units;
    }

    @Override
    public ManualScheduleEditor.Unit manualFindUnitAt(Object editor, long teacherId, String dayName, int periodIndex) {
        // Looks up by teacher cell only, so either period of a double returns the whole unit.
        return editor(editor).teacherCells.get(cell(teacherId, dayName, periodIndex));
    }

    @Override
    public boolean manualIsTeacherHardBlocked(Object editor, long teacherId, String dayName, int periodIndex) {
        // A state of 2 or more counts as hard-blocked, matching the below-2 free-slot test in
        // CpSatSchedulerSolver's checkLoad.
        return editor(editor).data.teacherState(teacherId, dayName, periodIndex) >= 2;
    }

    @Override
    public List<ManualScheduleEditor.Unit> manualUnitsForTeacher(Object editor, long teacherId) {
        List<ManualScheduleEditor.Unit> out = new ArrayList<>();
        // Units come in snapshot order, grouped by day and period as sorted in the Editor
        // constructor.
        for (ManualScheduleEditor.Unit unit : editor(editor).units) if (unit.teacherId == teacherId) out.add(unit);
        return out;
    }

    @Override
    public Set<Long> manualTeacherIdsForClass(Object editor, long classId) {
        // Teachers with placed units come first, then teachers who have an assignment for the
        // class but no unit in the snapshot.
        Set<Long> out = new LinkedHashSet<>();
        for (ManualScheduleEditor.Unit unit : editor(editor).units) if (unit.classId == classId) out.add(unit.teacherId);
        for (ProjectDatabase.AssignmentRecord assignment : editor(editor).data.assignments) {
            if (assignment.classId == classId) out.add(assignment.teacherId);
        }
        return out;
    }

    @Override
    public List<ManualScheduleEditor.Unit> manualUnitsTouching(Object editor, String dayName, int periodIndex) {
        List<ManualScheduleEditor.Unit> out = new ArrayList<>();
        for (ManualScheduleEditor.Unit unit : editor(editor).units) {
            // A unit touches the cell when any period it covers is that period, so a double at 3
            // touches periods 3 and 4.
            if (new Place(unit.dayName, unit.startPeriod).covers(dayName, periodIndex, unit.size)) out.add(unit);
        }
        return out;
    }

    @Override
    public boolean manualAllLocked(Object editor, List<ManualScheduleEditor.Unit> selected) {
        // An empty selection does not count as all locked.
        return !selected.isEmpty() && selected.stream().allMatch(unit -> unit.locked);
    }

    @Override
    public List<ProjectDatabase.ScheduleEntry> manualEntriesOf(Object editor, List<ManualScheduleEditor.Unit> selected) {
        List<ProjectDatabase.ScheduleEntry> out = new ArrayList<>();
        for (ManualScheduleEditor.Unit unit : selected) {
            // Units unknown to this snapshot contribute no rows.
            out.addAll(editor(editor).entriesByUnit.getOrDefault(unit.unitId, List.of()));
        }
        return out;
    }

    @Override
    public Map<String, Object> manualFindAllPlanHandles(Object editor, long sourceUnitId) {
        Editor snapshot = editor(editor);
        ManualScheduleEditor.Unit source = snapshot.unitsById.get(sourceUnitId);
        Map<String, Object> out = new LinkedHashMap<>();
        if (source == null) return out;
        for (String day : snapshot.data.days) {
            for (int start = 1; start + source.size - 1 <= snapshot.data.periodCount; start++) {
                Plan found = findPlan(snapshot, source, new Place(day, start));
                if (found != null) out.put(ManualScheduleEditor.slotKey(day, start), found);
            }
        }
        return out;
    }

    @Override
    public Object manualFindPlanHandle(Object editor, long sourceUnitId, String targetDay, int targetPeriod) {
        Editor snapshot = editor(editor);
        // A source id unknown to the snapshot gives null, which findPlan turns into no plan.
        return findPlan(snapshot, snapshot.unitsById.get(sourceUnitId), new Place(targetDay, targetPeriod));
    }

    @Override
    public int manualPlanMovedUnitCount(Object plan) {
        // Counts the source as well.
        return plan(plan).moves.size();
    }

    @Override
    public Set<Long> manualPlanChangedTeacherIds(Object plan) {
        Set<Long> out = new LinkedHashSet<>();
        // In chain order, each teacher once.
        for (ManualScheduleEditor.Unit unit : plan(plan).moves.keySet()) out.add(unit.teacherId);
        return out;
    }

    @Override
    public List<ManualScheduleEditor.Unit> manualPlanChangedUnits(Object plan) {
        return new ArrayList<>(plan(plan).moves.keySet());
    }

    @Override
    public List<ManualScheduleEditor.Unit> manualPlanDirectExchangeUnits(Object plan, long sourceUnitId) {
        Plan found = plan(plan);
        ManualScheduleEditor.Unit source = found.source;
        List<ManualScheduleEditor.Unit> out = new ArrayList<>();
        // Answers only for the plan's own source; any other id gets an empty list.
        if (source.unitId != sourceUnitId) return out;
        // Units standing in the target cells now that move into the cells the source leaves.
        for (Map.Entry<ManualScheduleEditor.Unit, Place> move : found.moves.entrySet()) {
            ManualScheduleEditor.Unit unit = move.getKey();
            if (unit == source) continue;
            // A unit is a direct exchange when it now overlaps the target cells and its new place
            // overlaps the cells the source leaves; with the source moving from Monday 2 to
            // Tuesday 5, a unit at Tuesday 5 moving to Monday 2 qualifies.
            if (overlaps(new Place(unit.dayName, unit.startPeriod), unit.size, found.target, source.size)
                    && overlaps(move.getValue(), unit.size, new Place(source.dayName, source.startPeriod), source.size)) {
                out.add(unit);
            }
        }
        return out;
    }

    /**
     * Half-open ranges [start, start + size) on the same day; start 3 size 2 and start 4 size 1
     * overlap, while start 3 size 1 and start 4 size 1 do not.
     */
    private static boolean overlaps(Place a, int sizeA, Place b, int sizeB) {
        return a.day.equals(b.day) && a.start < b.start + sizeB && b.start < a.start + sizeA;
    }

    @Override
    public List<ManualScheduleEditor.Unit> manualPlanPreviewUnits(Object plan, long sourceUnitId) {
        // All moved units, source first, whatever id is passed.
        return new ArrayList<>(plan(plan).moves.keySet());
    }

    @Override
    public int manualPlanTargetSize(Object plan, long sourceUnitId) {
        // Looks the size up by id in the plan's own snapshot; an unknown id gives 0.
        ManualScheduleEditor.Unit unit = plan(plan).editor.unitsById.get(sourceUnitId);
        return unit == null ? 0 : unit.size;
    }

    /**
     * Deletes the moved rows and inserts them at their new places in one transaction, since the
     * UNIQUE constraints on schedule_entries forbid updating them one by one.
     */
    @Override
    public void manualApplyPlan(Object plan) throws SQLException {
        Plan found = plan(plan);
        try (Connection conn = SqliteConnection.connect()) {
            // Autocommit off so the deletes and inserts land together or not at all.
            conn.setAutoCommit(false);
            try (PreparedStatement delete = conn.prepareStatement(
                    "DELETE FROM schedule_entries WHERE day_name=? AND period_index=? AND teacher_id=?");
                 PreparedStatement insert = conn.prepareStatement(
                         "INSERT INTO schedule_entries(day_name,period_index,teacher_id,subject_id,class_id,assignment_id,locked) VALUES(?,?,?,?,?,?,?)")) {
                // Every delete runs before any insert; when a chain swaps two units, inserting one
                // first would meet the other's row still standing in its new cell.
                for (ManualScheduleEditor.Unit unit : found.moves.keySet()) {
                    for (ProjectDatabase.ScheduleEntry entry : found.editor.entriesByUnit.get(unit.unitId)) {
                        // A row is addressed by its day, period and teacher.
                        delete.setString(1, entry.dayName); delete.setInt(2, entry.periodIndex); delete.setLong(3, entry.teacherId);
                        delete.addBatch();
                    }
                }
                delete.executeBatch();
                for (Map.Entry<ManualScheduleEditor.Unit, Place> move : found.moves.entrySet()) {
                    List<ProjectDatabase.ScheduleEntry> entries = found.editor.entriesByUnit.get(move.getKey().unitId);
                    // Rows are in period order, so row i goes to start + i: a double moved to
                    // start 5 fills periods 5 and 6.
                    for (int i = 0; i < entries.size(); i++) {
                        ProjectDatabase.ScheduleEntry entry = entries.get(i);
                        insert.setString(1, move.getValue().day); insert.setInt(2, move.getValue().start + i);
                        insert.setLong(3, entry.teacherId); insert.setLong(4, entry.subjectId); insert.setLong(5, entry.classId);
                        // Each row's lock flag is carried over unchanged.
                        insert.setLong(6, entry.assignmentId); insert.setInt(7, entry.locked ? 1 : 0);
                        insert.addBatch();
                    }
                }
                insert.executeBatch();
                conn.commit();
            } catch (SQLException | RuntimeException ex) {
                // A failed rollback is attached to the first error rather than replacing it; the
                // connection is then closed by the try-with-resources.
                try { conn.rollback(); } catch (SQLException rollbackError) { ex.addSuppressed(rollbackError); }
                throw ex;
            }
        }
    }
}
