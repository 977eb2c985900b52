package controllers;

import helpers.AscTimetableImportService;
import helpers.DatabaseBackupService;
import helpers.MadrasatiExcelExportService;
import helpers.ManualScheduleEditor;
import helpers.ProjectDatabase;
import helpers.SchedulerEngine;
import helpers.Terminology;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.Main;
import main.SqliteConnection;

public class StartPageController {

    /**
     * Last controller whose initialize ran; null until this view has loaded once. Other
     * controllers reach the dashboard grid through getActiveInstance, so a second load of this
     * view replaces the reference.
     */
    private static StartPageController activeInstance;
    /**
     * Share of the width, in percent, given to the row-header column in both the header grid and
     * the body grid; configureScheduleSizing splits the remaining 95 percent evenly among the
     * visible period columns, and the grid-lines pane receives the same value.
     */
    private static final double SCHEDULE_ROW_HEADER_PERCENT = 5.0;

    @FXML private GridPane scheduleHeaderGrid;
    @FXML private Region scheduleHeaderFrame;
    @FXML private ScheduleGridLinesPane scheduleGridLines;
    @FXML private GridPane scheduleGrid;
    @FXML private ScrollPane scheduleScroll;
    @FXML private ScrollBar scheduleExternalVBar;
    @FXML private Label dashboardSchoolNameLabel;
    @FXML private MenuButton viewFilterMenu;
    @FXML private Label teachersRibbonLabel;
    @FXML private RadioMenuItem teachersViewMenuItem;
    @FXML private BorderPane topRibbon;
    @FXML private HBox ribbonActionButtons;
    @FXML private Button tableLockButton;
    /**
     * Row-header label for each displayed entity id. Ids are teacher ids in the teacher view and
     * class ids in the class view, so every lookup must use the id kind of the current mode.
     */
    private final Map<Long, Label> scheduleRowHeaders = new HashMap<>();
    /**
     * RowConstraints per entity id; the body grid's row constraint list holds the same objects in
     * row order.
     */
    private final Map<Long, RowConstraints> scheduleRowConstraints = new HashMap<>();
    /**
     * Row index each entity got in buildSchedule. The drag filter moves rows to other indexes, and
     * restoreDragTeacherFilter puts every row back from this map.
     */
    private final Map<Long, Integer> scheduleTeacherOriginalRows = new HashMap<>();
    /**
     * Period header labels keyed by ManualScheduleEditor.slotKey(day, period) with 1-based
     * periods; hover and drag highlights find column headers through it.
     */
    private final Map<String, Label> schedulePeriodHeaders = new HashMap<>();
    /**
     * Body cell holders keyed by teacherCellKey, filled only in the teacher view. Drag hit tests,
     * drag styling and row filtering find a teacher's cells by the "teacherId|" key prefix, so
     * keys must keep the teacherCellKey format.
     */
    private final Map<String, StackPane> scheduleTeacherCells = new HashMap<>();
    /**
     * Overlays covering both halves of a merged double lesson, keyed by the teacher cell key of
     * the double's first period; filled only in the teacher view.
     */
    private final Map<String, StackPane> scheduleDoubleLessonOverlays = new HashMap<>();
    /**
     * Every body cell's label with its plain text and whether it held a lesson or waiting entry,
     * so refreshScheduleReleaseDisplay can swap between that text and the blocked mark without
     * rebuilding.
     */
    private final Map<String, ScheduleReleaseCellRef> scheduleReleaseCells = new HashMap<>();
    /**
     * Labels of merged double-lesson overlays keyed by the row key of the first period; such a
     * label is marked when either of its two periods is blocked.
     */
    private final Map<String, ScheduleReleaseDoubleRef> scheduleReleaseDoubleLessons = new HashMap<>();
    /**
     * Each lesson holder or double overlay with the slot it stands for; refreshScheduleLockState
     * walks this map to redraw lock corners and rewire drag handlers.
     */
    private final Map<StackPane, ScheduleLockNodeRef> scheduleLockNodes = new HashMap<>();
    /**
     * Unit being dragged; it is set only by beginManualLessonDrag and reset only by
     * clearDragState, so non-null means a drag is in progress, which the hover and mouse handlers
     * test.
     */
    private ManualScheduleEditor.Unit dragUnit;
    /**
     * Move plans for the dragged unit keyed by slotKey(day, target start period); a cell is a
     * valid drop target only if the start derived from it has a plan here.
     */
    private Map<String, ManualScheduleEditor.MovePlan> dragPlans = Map.of();
    /**
     * Teacher whose row the drag started in, or -1 when no drag is active.
     */
    private long dragTeacherId = -1;
    /**
     * How many periods after the unit's start the grab point was. Example: grabbing the second
     * half of a double starting at period 3 gives 1, so hovering period 5 targets a move starting
     * at period 4.
     */
    private int dragAnchorOffset;
    /** Local x where the primary button went down on the cell about to be dragged. */
    private double dragPressX;
    /**
     * Dragged teacher plus every teacher any move plan would change; the row filter shows only
     * these rows during a drag.
     */
    private Set<Long> dragClassTeacherIds = Set.of();
    /**
     * Teacher cell keys covered by the dragged unit and by every unit any plan would move; such
     * cells get the relevant style instead of the muted one.
     */
    private Set<String> dragRelevantCellKeys = Set.of();
    private StackPane dragHoverCell;
    private StackPane dragDoubleTargetOverlay;
    /**
     * Plan under the pointer at the last drag update; finishManualLessonDrag applies this one, so
     * releasing over a cell with no plan applies nothing.
     */
    private ManualScheduleEditor.MovePlan dragHoverPlan;
    private String dragHoverDay;
    private int dragHoverPeriod = -1;
    /**
     * Floating ghost card that follows the pointer during a drag; its width and height are kept so
     * each move can recentre it on the pointer.
     */
    private Popup dragCardPopup;
    private double dragCardWidth;
    private double dragCardHeight;
    /**
     * True while ribbon actions are disabled for a dialog or tool window; updateTableLockButton
     * reads it to keep the table-lock button disabled too.
     */
    private boolean manualEditingSuspended;
    /**
     * Tool window opened by openWindow; while it is showing, further ribbon requests bring it to
     * the front instead of opening another.
     */
    private Stage activeToolWindow;

    /**
     * Chooses which entity kind forms the rows, teachers or classes; the corner text, the cell
     * captions and the row id used to key the slot map all depend on it.
     */
    private enum ScheduleViewMode {
        TEACHERS,
        CLASSES;

        String headerText() {
            return switch (this) {
                case CLASSES -> "الفصل";
                default -> Terminology.teacherSingular();
            };
        }

        String menuText() {
            return switch (this) {
                case CLASSES -> "الفصول";
                default -> Terminology.teacherPlural();
            };
        }

        /**
         * Row id an entry belongs to in this view, used to key the slot map so each row picks up
         * only its own entries.
         */
        long rowId(ProjectDatabase.ScheduleEntry e) {
            return switch (this) {
                case CLASSES -> e.classId;
                default -> e.teacherId;
            };
        }
    }

    private ScheduleViewMode scheduleViewMode = ScheduleViewMode.TEACHERS;
    /**
     * Defaults used until buildSchedule loads the saved waiting settings; row names and cell
     * captions read these values.
     */
    private ProjectDatabase.WaitingSettings scheduleWaitingSettings = new ProjectDatabase.WaitingSettings(1, "انتظار");
    /**
     * Class id to waiting level for classes marked as waiting timetables, loaded on each build;
     * with the icon mode on, those classes are shown as an hourglass and their level instead of a
     * name.
     */
    private Map<Long, Integer> waitingTimetableClassLevels = Map.of();

    /**
     * Fixed pixel heights of the two header rows and of every body row; SCHEDULE_ROW_HEIGHT also
     * sets the external scroll bar's arrow step, so one click moves about one row.
     */
    private static final double SCHEDULE_DAY_HEADER_HEIGHT = 34;
    private static final double SCHEDULE_PERIOD_HEADER_HEIGHT = 24;
    private static final double SCHEDULE_ROW_HEIGHT = 25;

    // =========================
    // تهيئة الشاشة
    // =========================
    @FXML
    public void initialize() {

        // Set before any build so code reached during this first refresh, and other screens
        // afterwards, find this instance.
        activeInstance = this;
        // تعطيل شريط القائمة العلوية عند بدء الشاشة
        setTopMenuDisabled(true);
        // Layout settings and scroll bar bindings are installed once, before the first build fills
        // the grids.
        installNaturalScheduleLayout();

        refreshFromProject();
    }

    public static StartPageController getActiveInstance() {
        return activeInstance;
    }

    // =========================
    // تعطيل / تفعيل القائمة العلوية
    // =========================
    public void setTopMenuDisabled(boolean disabled) {
        // The ribbon field may be absent from a layout, in which case the call does nothing; the
        // lowered opacity makes the disabled ribbon visibly greyed.
        if (topRibbon != null) {
            topRibbon.setDisable(disabled);
            topRibbon.setOpacity(disabled ? 0.6 : 1.0);
        }
    }

    /**
     * Sets the grids up so the header grid and body grid share column widths: the scroll pane fits
     * the body to the viewport width with no horizontal bar, and both grids snap to pixels so
     * their percent columns line up.
     */
    private void installNaturalScheduleLayout() {
        // Fit the grid to the viewport width; no horizontal scrolling.
        if (scheduleScroll != null) {
            scheduleScroll.setFitToWidth(true);
            scheduleScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        }

        // Keep headers and cells on the same horizontal metrics.
        if (scheduleHeaderGrid != null) {
            scheduleHeaderGrid.setMinWidth(0);
            scheduleHeaderGrid.setMaxWidth(Double.MAX_VALUE);
            scheduleHeaderGrid.setSnapToPixel(true);
            scheduleHeaderGrid.setGridLinesVisible(false);
        }

        if (scheduleGrid != null) {
            scheduleGrid.setSnapToPixel(true);
            scheduleGrid.setGridLinesVisible(false);
        }
        if (scheduleGridLines != null) {
            // The grid-lines pane is given the body grid as its content; the GridPane's own debug
            // lines are turned off on both grids.
            scheduleGridLines.setBodyContent(scheduleGrid);
        }

        if (scheduleHeaderFrame != null) {
            scheduleHeaderFrame.setMinWidth(0);
            scheduleHeaderFrame.setMaxWidth(Double.MAX_VALUE);
        }

        installExternalScheduleScrollBar();
    }

    /**
     * Replaces the scroll pane's own vertical bar with the external ScrollBar from the layout.
     * Nothing is wired if any of the three nodes is missing, and the pane then keeps the bar
     * policy the layout gave it.
     */
    private void installExternalScheduleScrollBar() {
        if (scheduleExternalVBar == null || scheduleScroll == null || scheduleGrid == null) return;

        scheduleExternalVBar.setOrientation(Orientation.VERTICAL);
        scheduleScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        scheduleExternalVBar.minProperty().bind(scheduleScroll.vminProperty());
        scheduleExternalVBar.maxProperty().bind(scheduleScroll.vmaxProperty());
        // Range is bound one way from the pane and the value both ways, so dragging the external
        // bar scrolls the pane and wheel scrolling in the pane moves the bar's thumb.
        scheduleExternalVBar.valueProperty().bindBidirectional(scheduleScroll.vvalueProperty());

        // Thumb size equals the visible fraction of the content as a share of the scroll range.
        // Example: range 0 to 1, content 1000 px, viewport 250 px gives 0.25. When the content
        // fits or layout has not produced heights yet, the thumb fills the whole range.
        scheduleExternalVBar.visibleAmountProperty().bind(
                Bindings.createDoubleBinding(() -> {
                    double contentHeight = scheduleGrid.getLayoutBounds().getHeight();
                    double viewportHeight = scheduleScroll.getViewportBounds().getHeight();
                    double range = scheduleScroll.getVmax() - scheduleScroll.getVmin();

                    if (contentHeight <= 0 || viewportHeight <= 0 || contentHeight <= viewportHeight) {
                        return Math.max(0, range);
                    }

                    return Math.max(0, range * (viewportHeight / contentHeight));
                },
                scheduleGrid.layoutBoundsProperty(),
                scheduleScroll.viewportBoundsProperty(),
                scheduleScroll.vminProperty(),
                scheduleScroll.vmaxProperty())
        );

        // A page step scrolls 90 percent of the visible amount, so a line of context stays on
        // screen after paging.
        scheduleExternalVBar.blockIncrementProperty().bind(
                scheduleExternalVBar.visibleAmountProperty().multiply(0.90)
        );

        // An arrow step scrolls one body row: with range 1 and content 500 px, 25 / 500 gives
        // 0.05. Before layout gives a height, the step falls back to 5 percent of the range.
        scheduleExternalVBar.unitIncrementProperty().bind(
                Bindings.createDoubleBinding(() -> {
                    double contentHeight = scheduleGrid.getLayoutBounds().getHeight();
                    double range = scheduleScroll.getVmax() - scheduleScroll.getVmin();

                    if (contentHeight <= 0) {
                        return Math.max(0, range * 0.05);
                    }

                    return Math.max(0, range * (SCHEDULE_ROW_HEIGHT / contentHeight));
                },
                scheduleGrid.layoutBoundsProperty(),
                scheduleScroll.vminProperty(),
                scheduleScroll.vmaxProperty())
        );
    }

    // =========================
    // تحديث البيانات + ضبط الأعمدة
    // =========================
    public void refreshFromProject() {
        // Terminology is updated first so labels carry the current wording before the grid is
        // rebuilt; the school-name header is refreshed last.
        updateTerminology();
        buildSchedule();

        refreshRegistrationHeader();
    }

    /**
     * Only the ribbon label and the view menu item carry the plural term here; the grid corner
     * picks up the singular term in buildSchedule.
     */
    private void updateTerminology() {
        String plural = Terminology.teacherPlural();
        if (teachersRibbonLabel != null) teachersRibbonLabel.setText(plural);
        if (teachersViewMenuItem != null) teachersViewMenuItem.setText(plural);
    }

    /**
     * Rebuilds both grids from the database in the current view mode. Every node, lookup map and
     * handler is created anew, so any in-place patches since the last build are replaced by what
     * the database now holds.
     */
    private void buildSchedule() {
        if (scheduleGrid == null || scheduleHeaderGrid == null) return;

        // clearDragState walks the lookup maps, so it runs before they are emptied; it also hides
        // any ghost popup and resets the drag fields.
        clearDragState();
        scheduleRowHeaders.clear();
        scheduleRowConstraints.clear();
        scheduleTeacherOriginalRows.clear();
        schedulePeriodHeaders.clear();
        scheduleTeacherCells.clear();
        scheduleDoubleLessonOverlays.clear();
        scheduleReleaseCells.clear();
        scheduleReleaseDoubleLessons.clear();
        scheduleLockNodes.clear();

        scheduleHeaderGrid.getChildren().clear();
        scheduleHeaderGrid.getRowConstraints().clear();
        scheduleGrid.getChildren().clear();
        scheduleGrid.getRowConstraints().clear();

        // The schedule is laid out right-to-left.
        scheduleHeaderGrid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // With right-to-left orientation, column 0, the row header, appears at the right edge and
        // the days run leftwards in both grids.
        scheduleGrid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (scheduleGridLines != null) {
            // Guide gaps from the previous build are dropped now and replaced once the new
            // double-lesson overlays exist.
            scheduleGridLines.setBodyPeriodGuideGaps(Map.of());
        }

        List<ProjectDatabase.DaySetting> days = ProjectDatabase.loadDays(true);
        List<ProjectDatabase.PeriodRecord> periods = ProjectDatabase.loadPeriods(true);
        // Per day, how many leading periods are shown; trailing periods blocked for every regular
        // class are cut (see visiblePeriodsByDay).
        Map<String, Integer> visiblePeriodsByDay = visiblePeriodsByDay(days, periods.size());

        // Days without visible periods are left out; their schedule data is kept.
        List<ProjectDatabase.DaySetting> visibleDays = new ArrayList<>();
        int visibleTimetableColumns = 0;
        List<Integer> visiblePeriodCounts = new ArrayList<>();
        for (ProjectDatabase.DaySetting day : days) {
            // A day trimmed to zero periods gets no header and no body columns. Example: days with
            // 7, 7 and 0 visible periods give two visible days and 14 timetable columns.
            int count = Math.max(0, visiblePeriodsByDay.getOrDefault(day.dayName, 0));
            if (count <= 0) continue;
            visibleDays.add(day);
            visiblePeriodCounts.add(count);
            visibleTimetableColumns += count;
        }

        // Column constraints come from the visible column count before any node is added, so both
        // grids get identical percent columns.
        configureScheduleSizing(visibleTimetableColumns);
        configureHeaderRows();
        updateTableLockButton();

        // With no days or no periods only the corner label is shown; rows and entries are not
        // loaded at all.
        if (days.isEmpty() || periods.isEmpty()) {
            if (scheduleGridLines != null) {
                scheduleGridLines.setScheduleStructure(
                        SCHEDULE_ROW_HEADER_PERCENT,
                        visiblePeriodCounts,
                        SCHEDULE_DAY_HEADER_HEIGHT,
                        SCHEDULE_PERIOD_HEADER_HEIGHT
                );
            }
            scheduleHeaderGrid.add(cell(scheduleViewMode.headerText(), "schedule-corner"), 0, 0, 1, 2);
            return;
        }

        // A ManualScheduleEditor is created only when SchedulerEngine.isPrepared() is true.
        // Without it every cellUnit below is null, so this build shows no merged doubles and no
        // lock corners, and wires no drag handlers.
        final ManualScheduleEditor releaseManualEditor = SchedulerEngine.isPrepared() ? new ManualScheduleEditor() : null;
        // Availability states of the current row kind, used to mark blocked slots in the body.
        final Map<Long, Map<String, Integer>> releaseDisplayStates = loadReleaseDisplayStates();

        Label corner = cell(scheduleViewMode.headerText(), "schedule-corner");
        // The corner spans both header rows, the day row and the period row, in column 0.
        scheduleHeaderGrid.add(corner, 0, 0, 1, 2);

        int headerCol = 1;
        for (int dayIndex = 0; dayIndex < visibleDays.size(); dayIndex++) {
            ProjectDatabase.DaySetting day = visibleDays.get(dayIndex);
            int dayVisiblePeriodCount = visiblePeriodsByDay.getOrDefault(day.dayName, periods.size());
            Label dayLabel = cell(day.dayName, "schedule-day-header");
            // Each day label spans as many columns as the day has visible periods, starting at the
            // running headerCol.
            scheduleHeaderGrid.add(dayLabel, headerCol, 0, dayVisiblePeriodCount, 1);

            for (int period = 0; period < dayVisiblePeriodCount; period++) {
                // Period records are taken by position, so the same record labels period N on
                // every day; its short name is used if not blank, else the 1-based number, e.g.
                // "3" for the third period.
                ProjectDatabase.PeriodRecord record = periods.get(period);
                String headerText = record.shortName != null && !record.shortName.isBlank()
                        ? record.shortName
                        : String.valueOf(period + 1);
                Label periodLabel = cell(headerText, "schedule-period-header");
                int periodIndex = period + 1;
                // Registered under the 1-based period index, the same index used by schedule
                // entries and slot keys.
                schedulePeriodHeaders.put(ManualScheduleEditor.slotKey(day.dayName, periodIndex), periodLabel);
                configurePeriodHeaderContext(periodLabel, day.dayName, periodIndex);
                scheduleHeaderGrid.add(periodLabel, headerCol + period, 1);
            }

            headerCol += dayVisiblePeriodCount;
        }

        // Waiting settings and levels are loaded before loadRowsForMode and
        // loadCellShortNamesForMode because the captions they produce depend on them.
        scheduleWaitingSettings = ProjectDatabase.loadWaitingSettings();
        waitingTimetableClassLevels = ProjectDatabase.loadWaitingTimetableClassLevels();
        List<ProjectDatabase.EntityRecord> entities = loadRowsForMode();
        if (scheduleGridLines != null) {
            scheduleGridLines.setScheduleStructure(
                    SCHEDULE_ROW_HEADER_PERCENT,
                    visiblePeriodCounts,
                    SCHEDULE_DAY_HEADER_HEIGHT,
                    SCHEDULE_PERIOD_HEADER_HEIGHT
            );
        }
        Map<Long, String> cellShortNames = loadCellShortNamesForMode();
        List<ProjectDatabase.ScheduleEntry> entries = ProjectDatabase.loadSchedule();
        // Entries indexed by the view's row id, day and period; if two entries share such a key,
        // the later one in the list is the one shown.
        Map<String, ProjectDatabase.ScheduleEntry> bySlot = new HashMap<>();
        for (ProjectDatabase.ScheduleEntry entry : entries) {
            long rowId = scheduleViewMode.rowId(entry);
            bySlot.put(key(rowId, entry.dayName, entry.periodIndex), entry);
        }

        // Waiting assignments are only read in the teacher view, so in the class view this map
        // stays empty and the prefix and icon defaults are unused.
        Map<String, ProjectDatabase.WaitingAssignment> waitingBySlot = new HashMap<>();
        String waitingDisplayPrefix = "انتظار";
        boolean waitingIconMode = false;
        if (scheduleViewMode == ScheduleViewMode.TEACHERS) {
            waitingIconMode = scheduleWaitingSettings.useWaitingIcon;
            waitingDisplayPrefix = scheduleWaitingSettings.waitingName;
            for (ProjectDatabase.WaitingAssignment waiting : ProjectDatabase.loadWaitingAssignments()) {
                waitingBySlot.put(key(waiting.teacherId, waiting.dayName, waiting.periodIndex), waiting);
            }
        }

        // Body column of each merged double's first half mapped to its overlays; the grid-lines
        // pane receives this map after the loop.
        Map<Integer, List<Node>> doubleLessonGuideGaps = new HashMap<>();

        for (int row = 0; row < entities.size(); row++) {
            ProjectDatabase.EntityRecord entity = entities.get(row);
            // A row's grid index equals the entity's position in the loaded list, and that index
            // is stored for the drag filter to restore.
            RowConstraints dataRow = addDataRowConstraint();
            scheduleRowConstraints.put(entity.id, dataRow);
            scheduleTeacherOriginalRows.put(entity.id, row);

            Label rowLabel = cell(compactRowHeaderName(entity), "schedule-teacher-cell");
            setDataRowHeight(rowLabel);
            scheduleRowHeaders.put(entity.id, rowLabel);
            if (scheduleViewMode == ScheduleViewMode.TEACHERS) {
                configureTeacherRowContext(rowLabel, entity);
            }
            scheduleGrid.add(rowLabel, 0, row);

            // Body columns start at 1 after the row header and run continuously across visible
            // days, matching headerCol in the header grid.
            int col = 1;
            for (int dayIndex = 0; dayIndex < visibleDays.size(); dayIndex++) {
                ProjectDatabase.DaySetting day = visibleDays.get(dayIndex);
                int dayVisiblePeriodCount = visiblePeriodsByDay.getOrDefault(day.dayName, periods.size());
                for (int period = 0; period < dayVisiblePeriodCount; period++) {
                    int periodIndex = period + 1;
                    ProjectDatabase.ScheduleEntry entry = bySlot.get(key(entity.id, day.dayName, periodIndex));
                    // A waiting entry is only looked up for an empty teacher slot, so a lesson
                    // hides any waiting assignment in the same slot.
                    ProjectDatabase.WaitingAssignment waiting = scheduleViewMode == ScheduleViewMode.TEACHERS && entry == null
                            ? waitingBySlot.get(key(entity.id, day.dayName, periodIndex))
                            : null;
                    // The unit is found by the entry's teacher and slot even in the class view.
                    ManualScheduleEditor.Unit cellUnit = entry == null || releaseManualEditor == null
                            ? null
                            : releaseManualEditor.findUnitAt(entry.teacherId, entry.dayName, entry.periodIndex);
                    // A slot is part of a merged double only if the unit spans two periods and
                    // both lie within this day's visible periods. Example: a double starting at
                    // period 6 on a day showing 6 periods is not merged and appears as two single
                    // cells.
                    boolean mergedDouble = cellUnit != null
                            && cellUnit.size == 2
                            && cellUnit.startPeriod >= 1
                            && cellUnit.startPeriod + 1 <= dayVisiblePeriodCount
                            && periodIndex >= cellUnit.startPeriod
                            && periodIndex <= cellUnit.startPeriod + 1;
                    boolean doubleFirstHalf = mergedDouble && periodIndex == cellUnit.startPeriod;
                    boolean doubleSecondHalf = mergedDouble && periodIndex == cellUnit.startPeriod + 1;
                    boolean releaseBlocked = isReleaseBlocked(releaseDisplayStates, entity.id, day.dayName, periodIndex);
                    String waitingText = "";
                    if (waiting != null) {
                        String levelText = ProjectDatabase.toArabicDigitsForDisplay(String.valueOf(waiting.waitingLevel));
                        // In icon mode the hourglass and level are wrapped in Unicode
                        // left-to-right isolate marks (U+2066 to U+2069) so the number keeps its
                        // place beside the icon inside right-to-left text; otherwise the text is
                        // the configured name, a space and the level.
                        waitingText = waitingIconMode
                                ? "\u2066⏳" + levelText + "\u2069"
                                : waitingDisplayPrefix + " " + levelText;
                    }
                    String lessonText = entry == null ? "" : scheduleCellText(entry, cellShortNames);
                    // Both halves of a merged double get empty text; the overlay added at the
                    // second half carries the caption.
                    String slotText = entry == null ? waitingText : (mergedDouble ? "" : lessonText);

                    // A free slot that the availability states block shows a cross instead of
                    // staying blank.
                    if (releaseBlocked && entry == null && waiting == null) {
                        slotText = "×";
                    }

                    Label cell = cell(slotText, "schedule-empty-cell");
                    if (entry != null) {
                        cell.getStyleClass().add("schedule-lesson-cell");
                    } else if (waiting != null) {
                        cell.getStyleClass().add("schedule-waiting-cell");
                    }
                    // Blocked empty slots get the blocked style; blocked slots that still hold a
                    // lesson or waiting entry get the conflict style instead.
                    if (releaseBlocked) {
                        if (entry == null && waiting == null) cell.getStyleClass().add("schedule-release-blocked");
                        else cell.getStyleClass().add("schedule-release-conflict");
                    }

                    // The label sits in a StackPane so lock corners can be stacked over it and
                    // drag style classes attach to the holder rather than the text.
                    StackPane holder = new StackPane(cell);
                    holder.getStyleClass().add("schedule-data-holder");
                    if (doubleFirstHalf) holder.getStyleClass().add("schedule-double-first");
                    else if (doubleSecondHalf) holder.getStyleClass().add("schedule-double-second");

                    // Odd rows get the alternate stripe; a double's overlay on the same row gets
                    // the matching alternate class.
                    if (row % 2 == 1) holder.getStyleClass().add("schedule-alt-cell");
                    holder.setMinWidth(0);
                    // Holder height is pinned to the row height so wrapped text cannot grow a row
                    // past its fixed RowConstraints.
                    holder.setMinHeight(SCHEDULE_ROW_HEIGHT);
                    holder.setPrefHeight(SCHEDULE_ROW_HEIGHT);
                    holder.setMaxHeight(SCHEDULE_ROW_HEIGHT);
                    cell.setMinHeight(0);
                    cell.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                    String releaseCellKey = key(entity.id, day.dayName, periodIndex);
                    // The stored base text is the slot text before the blocked cross is applied,
                    // so a later release refresh can restore it when the block is lifted.
                    scheduleReleaseCells.put(releaseCellKey, new ScheduleReleaseCellRef(
                            entity.id, day.dayName, periodIndex, cell, entry == null ? waitingText : (mergedDouble ? "" : lessonText),
                            entry != null || waiting != null));

                    // A locked single lesson shows its corner on the holder; for a merged double
                    // the corner goes on the overlay instead.
                    if (cellUnit != null && cellUnit.locked && !mergedDouble) {
                        addLockCorner(holder);
                    }
                    configureScheduleHover(holder, entity.id, day.dayName, periodIndex);
                    if (entry != null) {
                        configureLessonContext(holder, entry);
                        // showLockCorner is false for merged halves, so lock refreshes draw a
                        // double's corner only once, on its overlay.
                        scheduleLockNodes.put(holder, new ScheduleLockNodeRef(entry.teacherId, entry.dayName, entry.periodIndex, !mergedDouble));
                    }
                    if (scheduleViewMode == ScheduleViewMode.TEACHERS) {
                        String cellKey = teacherCellKey(entity.id, day.dayName, periodIndex);
                        scheduleTeacherCells.put(cellKey, holder);
                        // Empty cells and locked lessons come out of this call with the default
                        // cursor and no drag handlers.
                        configureTeacherDragCell(holder, entity.id, day.dayName, periodIndex, cellUnit);
                    }
                    int cellCol = col;
                    scheduleGrid.add(holder, col++, row);

                    // The overlay is created when the loop reaches the second half, once both
                    // halves have columns. It spans cellCol - 1 and cellCol, the first and second
                    // halves, and is added after their holders so it lies above them.
                    if (doubleSecondHalf) {
                        int firstCol = cellCol - 1;
                        boolean mergedBlocked = isReleaseBlocked(releaseDisplayStates, entity.id, day.dayName, cellUnit.startPeriod)
                                || isReleaseBlocked(releaseDisplayStates, entity.id, day.dayName, cellUnit.startPeriod + 1);
                        StackPane mergedOverlay = createDoubleLessonOverlay(lessonText, cellUnit.locked, mergedBlocked, row % 2 == 1);
                        // createDoubleLessonOverlay puts its label first among the overlay's
                        // children, so child 0 is the label the release refresh needs.
                        Label mergedLabel = !mergedOverlay.getChildren().isEmpty() && mergedOverlay.getChildren().get(0) instanceof Label
                                ? (Label) mergedOverlay.getChildren().get(0)
                                : null;
                        if (mergedLabel != null) {
                            scheduleReleaseDoubleLessons.put(key(entity.id, day.dayName, cellUnit.startPeriod), new ScheduleReleaseDoubleRef(
                                    entity.id, day.dayName, cellUnit.startPeriod, cellUnit.startPeriod + 1, mergedLabel, lessonText));
                        }
                        // Unlike the halves, the overlay's lock reference shows the corner, so the
                        // unit's lock state is drawn once across both columns.
                        scheduleLockNodes.put(mergedOverlay, new ScheduleLockNodeRef(entry.teacherId, day.dayName, cellUnit.startPeriod, true));
                        if (scheduleViewMode == ScheduleViewMode.TEACHERS) {
                            // Overlays are created mouse-transparent; in the teacher view this one
                            // takes the hover, context menu and drag handlers at the unit's first
                            // period, while in the class view clicks fall through to the halves
                            // beneath.
                            mergedOverlay.setMouseTransparent(false);
                            configureScheduleHover(mergedOverlay, entity.id, day.dayName, cellUnit.startPeriod);
                            configureLessonContext(mergedOverlay, entry);
                            configureTeacherDragCell(mergedOverlay, entity.id, day.dayName, cellUnit.startPeriod, cellUnit);
                            scheduleDoubleLessonOverlays.put(teacherCellKey(entity.id, day.dayName, cellUnit.startPeriod), mergedOverlay);
                        }
                        scheduleGrid.add(mergedOverlay, firstCol, row, 2, 1);
                        // Recorded against the first column and handed to setBodyPeriodGuideGaps
                        // after all rows are built.
                        doubleLessonGuideGaps.computeIfAbsent(firstCol, ignored -> new ArrayList<>()).add(mergedOverlay);
                    }
                }
            }
        }

        if (scheduleGridLines != null) {
            scheduleGridLines.setBodyPeriodGuideGaps(doubleLessonGuideGaps);
        }
    }

    /**
     * Builds the label-in-StackPane overlay that covers both halves of a merged double. It starts
     * mouse-transparent and the caller enables it where it needs events; its height is pinned like
     * a normal holder.
     */
    private StackPane createDoubleLessonOverlay(String text, boolean showLockCorner, boolean releaseBlocked, boolean alternateRow) {
        Label label = cell(text, "schedule-double-lesson-label");
        label.getStyleClass().add("schedule-lesson-cell");
        if (releaseBlocked) label.getStyleClass().add("schedule-release-conflict");

        StackPane overlay = new StackPane(label);
        overlay.getStyleClass().add("schedule-double-lesson-overlay");
        if (alternateRow) overlay.getStyleClass().add("schedule-double-lesson-overlay-alt");
        overlay.setMouseTransparent(true);
        overlay.setMinWidth(0);
        overlay.setMinHeight(SCHEDULE_ROW_HEIGHT);
        overlay.setPrefHeight(SCHEDULE_ROW_HEIGHT);
        overlay.setMaxHeight(SCHEDULE_ROW_HEIGHT);
        if (showLockCorner) addLockCorner(overlay);
        return overlay;
    }

    /**
     * Adds a 10 by 10 marker in the holder's top-left corner. It is mouse-transparent so it does
     * not take presses meant for dragging or the context menu.
     */
    private void addLockCorner(StackPane holder) {
        Region corner = new Region();
        corner.getStyleClass().add("schedule-lock-corner");
        corner.setMinSize(10, 10);
        corner.setPrefSize(10, 10);
        corner.setMaxSize(10, 10);
        corner.setMouseTransparent(true);
        StackPane.setAlignment(corner, Pos.TOP_LEFT);
        holder.getChildren().add(corner);
    }

    /**
     * Removes any existing corner before adding one, so repeated lock refreshes never stack two
     * corners on one holder.
     */
    private void setLockCorner(StackPane holder, boolean locked) {
        if (holder == null) return;
        holder.getChildren().removeIf(node -> node.getStyleClass().contains("schedule-lock-corner"));
        if (locked) addLockCorner(holder);
    }

    /**
     * While a drag is active the hover handlers do nothing, since updateManualLessonDrag then
     * decides which headers are lit.
     */
    private void configureScheduleHover(StackPane holder, long rowId, String day, int period) {
        holder.setOnMouseEntered(event -> {
            if (dragUnit == null) setScheduleHeaderHover(rowId, day, period, true);
        });
        holder.setOnMouseExited(event -> {
            if (dragUnit == null) setScheduleHeaderHover(rowId, day, period, false);
        });
    }

    /**
     * Lights the row header of the given row id and the column header of the day and period;
     * either may be missing, and toggleStyleClass then skips it.
     */
    private void setScheduleHeaderHover(long rowId, String day, int period, boolean hover) {
        Label row = scheduleRowHeaders.get(rowId);
        Label column = schedulePeriodHeaders.get(ManualScheduleEditor.slotKey(day, period));
        toggleStyleClass(row, "schedule-hover-header", hover);
        toggleStyleClass(column, "schedule-hover-header", hover);
    }

    /**
     * Removes the hover class from every header; used when a drag starts and whenever the drag
     * preview is redrawn.
     */
    private void clearScheduleHeaderHover() {
        for (Label row : scheduleRowHeaders.values()) row.getStyleClass().remove("schedule-hover-header");
        for (Label column : schedulePeriodHeaders.values()) column.getStyleClass().remove("schedule-hover-header");
    }

    /**
     * Adds a style class only if absent, because the style class list accepts duplicates and a
     * single remove would then leave one behind.
     */
    private void toggleStyleClass(Node node, String styleClass, boolean enabled) {
        if (node == null) return;
        if (enabled) {
            if (!node.getStyleClass().contains(styleClass)) node.getStyleClass().add(styleClass);
        } else {
            node.getStyleClass().remove(styleClass);
        }
    }

    /**
     * Wires dragging for one holder. Old handlers are removed first so lock refreshes can rewire a
     * node in place; a missing or locked unit leaves the holder with the default cursor and no
     * drag handlers.
     */
    private void configureTeacherDragCell(StackPane holder, long teacherId, String day, int period, ManualScheduleEditor.Unit unit) {
        clearTeacherDragHandlers(holder);
        if (unit == null || unit.locked) return;

        holder.setCursor(Cursor.OPEN_HAND);
        holder.setOnMousePressed(event -> {
            // The press position is kept because drag detection fires only after the pointer has
            // moved away from it.
            if (event.isPrimaryButtonDown()) {
                holder.setCursor(Cursor.CLOSED_HAND);
                dragPressX = event.getX();
            }
        });
        holder.setOnDragDetected(event -> {
            if (scheduleViewMode != ScheduleViewMode.TEACHERS || !event.isPrimaryButtonDown()) return;
            // A merged double's overlay is set up with its first period and spans both halves; a
            // press on its second half anchors the drag at that half. In this right-to-left grid
            // local x grows leftwards, so the second half is the one past the middle. The press
            // point counts, since the drag is only detected once the pointer has moved away.
            int grabbed = holder.getStyleClass().contains("schedule-double-lesson-overlay")
                    && dragPressX >= holder.getWidth() / 2 ? period + 1 : period;
            beginManualLessonDrag(holder, teacherId, day, grabbed, event.getScreenX(), event.getScreenY());
            event.consume();
        });
        // Dragged and released events go to the node where the press started, so these handlers
        // keep running while the pointer is over other cells; screen coordinates let hit testing
        // work anywhere. The teacher check ignores events when the active drag belongs to another
        // row.
        holder.setOnMouseDragged(event -> {
            if (dragUnit == null || dragTeacherId != teacherId) return;
            updateManualLessonDrag(event.getScreenX(), event.getScreenY());
            event.consume();
        });
        holder.setOnMouseReleased(event -> {
            // The cursor is reset on every release, including a plain click that never started a
            // drag.
            holder.setCursor(Cursor.OPEN_HAND);
            if (dragUnit == null || dragTeacherId != teacherId) return;
            finishManualLessonDrag();
            event.consume();
        });
    }

    private void clearTeacherDragHandlers(StackPane holder) {
        if (holder == null) return;
        holder.setCursor(Cursor.DEFAULT);
        holder.setOnMousePressed(null);
        holder.setOnDragDetected(null);
        holder.setOnMouseDragged(null);
        holder.setOnMouseReleased(null);
    }

    /**
     * Re-reads lock state for every lesson node after a lock change without rebuilding: it redraws
     * each corner and, in the teacher view, rewires drag handlers so newly locked lessons stop
     * dragging and unlocked ones start.
     */
    private void refreshScheduleLockState() {
        ManualScheduleEditor editor = new ManualScheduleEditor();
        for (Map.Entry<StackPane, ScheduleLockNodeRef> entry : scheduleLockNodes.entrySet()) {
            StackPane node = entry.getKey();
            ScheduleLockNodeRef ref = entry.getValue();
            ManualScheduleEditor.Unit unit = editor.findUnitAt(ref.teacherId, ref.dayName, ref.periodIndex);
            boolean locked = unit != null && unit.locked;
            setLockCorner(node, locked && ref.showLockCorner);

            if (scheduleViewMode == ScheduleViewMode.TEACHERS) {
                configureTeacherDragCell(node, ref.teacherId, ref.dayName, ref.periodIndex, unit);
            }
        }
        updateTableLockButton();
    }

    /**
     * Starts a drag only if a new editor finds an unlocked unit at the grabbed slot and at least
     * one move plan exists; otherwise no drag state is set. The unit found during the last build
     * is not reused.
     */
    private void beginManualLessonDrag(StackPane holder,
                                       long teacherId,
                                       String day,
                                       int period,
                                       double screenX,
                                       double screenY) {
        ManualScheduleEditor fresh = new ManualScheduleEditor();
        ManualScheduleEditor.Unit freshUnit = fresh.findUnitAt(teacherId, day, period);
        if (freshUnit == null || freshUnit.locked) return;

        Map<String, ManualScheduleEditor.MovePlan> plans = fresh.findAllPlans(freshUnit);

        if (plans.isEmpty()) return;

        dragUnit = freshUnit;
        // Offset from the unit's start to the grabbed period, floored at 0.
        dragAnchorOffset = Math.max(0, period - freshUnit.startPeriod);
        dragTeacherId = teacherId;
        dragPlans = plans;

        // Collect every teacher and cell touched by any of the possible move plans.
        LinkedHashSet<Long> eligibleTeachers = new LinkedHashSet<>();
        // Insertion-ordered sets keep the source teacher and its cells first; they are copied into
        // immutable sets for the drag's lifetime.
        LinkedHashSet<String> relevantCells = new LinkedHashSet<>();
        eligibleTeachers.add(teacherId);
        addUnitCells(relevantCells, freshUnit);

        for (ManualScheduleEditor.MovePlan plan : dragPlans.values()) {
            eligibleTeachers.addAll(plan.getChangedTeacherIds());
            for (ManualScheduleEditor.Unit changed : plan.getChangedUnits()) {
                addUnitCells(relevantCells, changed);
            }
        }
        dragClassTeacherIds = Set.copyOf(eligibleTeachers);
        dragRelevantCellKeys = Set.copyOf(relevantCells);

        // Order matters: the mouse-over highlight is dropped, rows are filtered and styled, the
        // ghost card appears, then a first preview runs at the start point so the target under the
        // pointer is lit at once.
        clearScheduleHeaderHover();
        applyDragTeacherFilter();
        applyDragVisuals();
        showDragCardPopup(holder, screenX, screenY);
        updateManualLessonDrag(screenX, screenY);
    }

    /**
     * Adds one key per period the unit covers; a double starting at period 4 adds keys for periods
     * 4 and 5.
     */
    private void addUnitCells(Set<String> keys, ManualScheduleEditor.Unit unit) {
        if (keys == null || unit == null) return;
        for (int i = 0; i < unit.size; i++) {
            keys.add(teacherCellKey(unit.teacherId, unit.dayName, unit.startPeriod + i));
        }
    }

    /**
     * Shows a ghost copy of the grabbed cell's text in a popup owned by the cell's window. Nothing
     * is shown if the holder is not in a window or has no label child.
     */
    private void showDragCardPopup(StackPane sourceHolder, double screenX, double screenY) {
        hideDragCardPopup();
        if (sourceHolder == null || sourceHolder.getScene() == null || sourceHolder.getScene().getWindow() == null) return;

        Label sourceLabel = null;
        for (Node child : sourceHolder.getChildren()) {
            if (child instanceof Label label) {
                sourceLabel = label;
                break;
            }
        }
        if (sourceLabel == null) return;

        // Card size follows the holder, at least 28 px wide and one row tall.
        dragCardWidth = Math.max(28, Math.max(sourceHolder.getWidth(), sourceHolder.getLayoutBounds().getWidth()));
        dragCardHeight = Math.max(SCHEDULE_ROW_HEIGHT, Math.max(sourceHolder.getHeight(), sourceHolder.getLayoutBounds().getHeight()));

        Label ghostLabel = new Label(sourceLabel.getText());
        ghostLabel.setAlignment(Pos.CENTER);
        ghostLabel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        ghostLabel.setMinSize(0, 0);
        ghostLabel.setFont(sourceLabel.getFont());
        ghostLabel.setNodeOrientation(sourceLabel.getEffectiveNodeOrientation());
        ghostLabel.setStyle("-fx-text-fill: #223F52; -fx-font-weight: 900;");

        StackPane ghostCard = new StackPane(ghostLabel);
        ghostCard.setNodeOrientation(sourceLabel.getEffectiveNodeOrientation());
        ghostCard.setMouseTransparent(true);
        ghostCard.setMinSize(dragCardWidth, dragCardHeight);
        ghostCard.setPrefSize(dragCardWidth, dragCardHeight);
        ghostCard.setMaxSize(dragCardWidth, dragCardHeight);
        ghostCard.setStyle("-fx-background-color: #E7F5FF;"
                + "-fx-border-color: #087FB6;"
                + " -fx-border-width: 2;"
                + "-fx-background-radius: 2; -fx-border-radius: 2;"
                + "-fx-effect: dropshadow(gaussian, rgba(20,72,100,.38), 10, .18, 0, 3);");

        Popup popup = new Popup();
        // Auto-hide, escape-hide and auto-fix are off so the popup stays exactly where the drag
        // puts it until hideDragCardPopup is called.
        popup.setAutoHide(false);
        popup.setHideOnEscape(false);
        popup.setAutoFix(false);
        popup.getContent().add(ghostCard);
        // The card is centred on the pointer and raised 5 px; moveDragCardPopup uses the same
        // offsets.
        popup.show(sourceHolder.getScene().getWindow(), screenX - dragCardWidth / 2, screenY - dragCardHeight / 2 - 5);
        dragCardPopup = popup;
    }

    private void moveDragCardPopup(double screenX, double screenY) {
        if (dragCardPopup == null || !dragCardPopup.isShowing()) return;
        dragCardPopup.setX(screenX - dragCardWidth / 2);
        dragCardPopup.setY(screenY - dragCardHeight / 2 - 5);
    }

    /**
     * Does nothing to the popup when none is shown; the stored card size is zeroed either way.
     */
    private void hideDragCardPopup() {
        if (dragCardPopup != null) {
            dragCardPopup.hide();
            dragCardPopup = null;
        }
        dragCardWidth = 0;
        dragCardHeight = 0;
    }

    /**
     * Runs on each drag movement: moves the card, wipes the previous preview, then hit-tests the
     * pointer against the dragged teacher's cells. Over a cell with no plan only the headers are
     * lit; over a cell with a plan the target cells, their headers, a double-lesson frame and the
     * plan's side effects are shown.
     */
    private void updateManualLessonDrag(double screenX, double screenY) {
        if (dragUnit == null) return;

        moveDragCardPopup(screenX, screenY);
        clearDragHoverPreview();

        DragHit hit = findDragHit(screenX, screenY);
        if (hit == null) return;

        dragHoverDay = hit.day;
        dragHoverPeriod = hit.period;
        setScheduleHeaderHover(dragTeacherId, hit.day, hit.period, true);
        if (hit.plan == null) return;

        dragHoverCell = hit.cell;
        dragHoverPlan = hit.plan;
        // Example: a unit of size 2 grabbed at its second period (offset 1), pointer over period
        // 5: target cells are periods 4 and 5.
        int targetStart = hit.period - dragAnchorOffset;
        for (int i = 0; i < dragUnit.size; i++) {
            StackPane targetCell = scheduleTeacherCells.get(teacherCellKey(
                    dragTeacherId,
                    hit.day,
                    targetStart + i));
            toggleStyleClass(targetCell, "schedule-drag-over", true);

            Label targetHeader = schedulePeriodHeaders.get(ManualScheduleEditor.slotKey(hit.day, targetStart + i));
            toggleStyleClass(targetHeader, "schedule-hover-header", true);
        }
        if (dragUnit.size == 2) {
            showDoubleDragTargetOverlay(hit.day, targetStart);
        }
        applyMovePlanPreview(hit.plan);
    }

    /**
     * عند سحب حصة مزدوجة نرسم طبقة واحدة تغطي الخليتين المستهدفتين في صف المعلم.
     */
    private void showDoubleDragTargetOverlay(String day, int targetStart) {
        // Both target cells must exist in the teacher's row; when either is missing no frame is
        // drawn.
        removeDoubleDragTargetOverlay();
        if (scheduleGrid == null || day == null || dragTeacherId < 0) return;

        StackPane first = scheduleTeacherCells.get(teacherCellKey(dragTeacherId, day, targetStart));
        StackPane second = scheduleTeacherCells.get(teacherCellKey(dragTeacherId, day, targetStart + 1));
        if (first == null || second == null) return;

        // Column and row come from the first target cell's grid constraints, so the frame follows
        // that cell even while the row filter has moved the row.
        Integer col = GridPane.getColumnIndex(first);
        Integer row = GridPane.getRowIndex(first);
        if (col == null || row == null) return;

        Region seamMask = new Region();
        seamMask.getStyleClass().add("schedule-double-drag-target-seam-mask");
        seamMask.setMouseTransparent(true);
        seamMask.setMinWidth(3);
        seamMask.setPrefWidth(3);
        seamMask.setMaxWidth(3);
        seamMask.setMinHeight(SCHEDULE_ROW_HEIGHT);
        seamMask.setPrefHeight(SCHEDULE_ROW_HEIGHT);
        seamMask.setMaxHeight(SCHEDULE_ROW_HEIGHT);

        StackPane overlay = new StackPane(seamMask);
        overlay.getStyleClass().add("schedule-double-drag-target-overlay");
        overlay.setMouseTransparent(true);
        overlay.setMinWidth(0);
        overlay.setMinHeight(SCHEDULE_ROW_HEIGHT);
        overlay.setPrefHeight(SCHEDULE_ROW_HEIGHT);
        overlay.setMaxHeight(SCHEDULE_ROW_HEIGHT);

        scheduleGrid.add(overlay, col, row, 2, 1);
        dragDoubleTargetOverlay = overlay;
    }

    /**
     * Removes the frame from the grid and forgets it; does nothing if none is shown.
     */
    private void removeDoubleDragTargetOverlay() {
        if (dragDoubleTargetOverlay == null) return;
        if (scheduleGrid != null) {
            scheduleGrid.getChildren().remove(dragDoubleTargetOverlay);
        }
        dragDoubleTargetOverlay = null;
    }

    /**
     * Finds which visible cell of the dragged teacher's row contains the screen point. The prefix
     * includes the separator, so teacher 12 does not match keys of teacher 123. Day and period are
     * parsed back by splitting at the last '|'; a malformed key ends the search with null.
     */
    private DragHit findDragHit(double screenX, double screenY) {
        if (dragUnit == null) return null;

        String prefix = dragTeacherId + "|";
        for (Map.Entry<String, StackPane> entry : scheduleTeacherCells.entrySet()) {
            if (!entry.getKey().startsWith(prefix)) continue;

            StackPane cell = entry.getValue();
            if (!cell.isVisible()) continue;

            Bounds bounds = cell.localToScreen(cell.getBoundsInLocal());
            if (bounds == null || !bounds.contains(screenX, screenY)) continue;

            String slot = entry.getKey().substring(prefix.length());
            int split = slot.lastIndexOf('|');
            if (split <= 0 || split >= slot.length() - 1) return null;

            try {
                String hitDay = slot.substring(0, split);
                int hitPeriod = Integer.parseInt(slot.substring(split + 1));
                return new DragHit(cell, hitDay, hitPeriod, dragPlanForCell(hitDay, hitPeriod));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Example: the first moved unit gets chain-1 and the sixth and later all get chain-5; the
     * dragged unit itself is skipped without using up a level.
     */
    private void applyMovePlanPreview(ManualScheduleEditor.MovePlan plan) {
        if (plan == null || dragUnit == null) return;

        // Mark the other units moved by the plan, by chain level (up to 5).
        List<ManualScheduleEditor.Unit> preview = plan.getPreviewUnits(dragUnit);
        int level = 1;
        for (ManualScheduleEditor.Unit unit : preview) {
            if (unit.unitId == dragUnit.unitId) continue;
            String style = "schedule-drag-chain-" + Math.min(5, level++);
            setUnitStyleClass(unit, style, true);
        }

        // Highlight the direct exchange peers separately.
        for (ManualScheduleEditor.Unit direct : plan.getDirectExchangeUnits(dragUnit)) {
            setUnitStyleClass(direct, "schedule-drag-direct-peer", true);
        }
    }

    /**
     * For a double, its overlay is styled as well as both halves, since the overlay covers them.
     */
    private void setUnitStyleClass(ManualScheduleEditor.Unit unit, String styleClass, boolean enabled) {
        if (unit == null) return;
        for (int i = 0; i < unit.size; i++) {
            StackPane cell = scheduleTeacherCells.get(teacherCellKey(
                    unit.teacherId,
                    unit.dayName,
                    unit.startPeriod + i));
            toggleStyleClass(cell, styleClass, enabled);
        }
        if (unit.size == 2) {
            StackPane overlay = scheduleDoubleLessonOverlays.get(teacherCellKey(unit.teacherId, unit.dayName, unit.startPeriod));
            toggleStyleClass(overlay, styleClass, enabled);
        }
    }

    /**
     * Removes only the per-position preview marks (target, chain, peer and header hover) and
     * resets the hover fields; the drag-wide classes set by applyDragVisuals stay in place.
     */
    private void clearDragHoverPreview() {
        removeDoubleDragTargetOverlay();
        for (StackPane cell : scheduleTeacherCells.values()) {
            cell.getStyleClass().remove("schedule-drag-over");
            cell.getStyleClass().remove("schedule-drag-direct-peer");
            for (int i = 1; i <= 5; i++) cell.getStyleClass().remove("schedule-drag-chain-" + i);
        }
        for (StackPane overlay : scheduleDoubleLessonOverlays.values()) {
            overlay.getStyleClass().remove("schedule-drag-direct-peer");
            for (int i = 1; i <= 5; i++) overlay.getStyleClass().remove("schedule-drag-chain-" + i);
        }
        clearScheduleHeaderHover();
        dragHoverCell = null;
        dragHoverPlan = null;
        dragHoverDay = null;
        dragHoverPeriod = -1;
    }

    /**
     * The hovered plan is read before clearDragState resets it. On success the grid is rebuilt
     * from the database; if apply throws SQLException a warning is shown and the grid keeps its
     * pre-drag display.
     */
    private void finishManualLessonDrag() {
        ManualScheduleEditor.MovePlan selected = dragHoverPlan;
        clearDragState();
        if (selected == null) return;
        try {
            selected.apply();
            refreshFromProject();
        } catch (SQLException ex) {
            MainDashboardController.getActiveInstance().showWarningMessage("تعذر تحريك الحصة", "لم يتم حفظ الحركة: " + ex.getMessage());
        }
    }

    /**
     * Sets the drag-wide look once at drag start. In the source row, the unit's cells are the
     * source and other cells whose derived start has a plan are valid targets; cells any plan
     * touches are relevant; every other cell, in any row, is muted. Overlays and row headers get
     * the matching classes.
     */
    private void applyDragVisuals() {
        if (dragUnit == null) return;

        String sourcePrefix = dragTeacherId + "|";
        for (Map.Entry<String, StackPane> entry : scheduleTeacherCells.entrySet()) {
            StackPane cell = entry.getValue();
            clearDragCellStyles(cell);

            String key = entry.getKey();
            boolean sourceRow = key.startsWith(sourcePrefix);
            boolean sourceCell = false;
            boolean validTarget = false;

            if (sourceRow) {
                String slot = key.substring(sourcePrefix.length());
                int split = slot.lastIndexOf('|');
                if (split > 0 && split < slot.length() - 1) {
                    try {
                        String day = slot.substring(0, split);
                        int period = Integer.parseInt(slot.substring(split + 1));
                        sourceCell = dragUnit.dayName.equals(day)
                                && period >= dragUnit.startPeriod
                                && period < dragUnit.startPeriod + dragUnit.size;
                        validTarget = !sourceCell && dragPlanForCell(day, period) != null;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            boolean relevantCard = dragRelevantCellKeys.contains(key);
            toggleStyleClass(cell, "schedule-drag-anchor-row", sourceRow);
            toggleStyleClass(cell, "schedule-drag-source", sourceCell);
            toggleStyleClass(cell, "schedule-drag-valid", validTarget);
            toggleStyleClass(cell, "schedule-drag-relevant", relevantCard && !sourceCell);
            toggleStyleClass(cell, "schedule-drag-muted", !sourceCell && !validTarget && !relevantCard);
        }

        String sourceDoubleKey = dragUnit.size == 2 ? teacherCellKey(dragUnit.teacherId, dragUnit.dayName, dragUnit.startPeriod) : null;
        for (Map.Entry<String, StackPane> entry : scheduleDoubleLessonOverlays.entrySet()) {
            String key = entry.getKey();
            StackPane overlay = entry.getValue();
            boolean sourceOverlay = sourceDoubleKey != null && sourceDoubleKey.equals(key);
            boolean relevantOverlay = dragRelevantCellKeys.contains(key);
            toggleStyleClass(overlay, "schedule-drag-source", sourceOverlay);
            toggleStyleClass(overlay, "schedule-drag-relevant", relevantOverlay && !sourceOverlay);
            toggleStyleClass(overlay, "schedule-drag-muted", !sourceOverlay && !relevantOverlay);
        }

        for (Map.Entry<Long, Label> entry : scheduleRowHeaders.entrySet()) {
            toggleStyleClass(entry.getValue(), "schedule-drag-anchor-row", entry.getKey() == dragTeacherId);
        }
    }

    /**
     * Removes every drag-related class a cell can carry, including chain levels 1 to 5.
     */
    private void clearDragCellStyles(StackPane cell) {
        if (cell == null) return;
        cell.getStyleClass().remove("schedule-drag-valid");
        cell.getStyleClass().remove("schedule-drag-invalid");
        cell.getStyleClass().remove("schedule-drag-muted");
        cell.getStyleClass().remove("schedule-drag-relevant");
        cell.getStyleClass().remove("schedule-drag-over");
        cell.getStyleClass().remove("schedule-drag-source");
        cell.getStyleClass().remove("schedule-drag-anchor-row");
        cell.getStyleClass().remove("schedule-drag-direct-peer");
        for (int i = 1; i <= 5; i++) cell.getStyleClass().remove("schedule-drag-chain-" + i);
    }

    /**
     * أثناء السحب يُعرض صف المعلم صاحب الحصة وصفوف المعلمين الذين تغيرهم خطط النقل فقط،
     * مرتبة حول صف المعلم بحسب ترتيبها الأصلي.
     */
    private void applyDragTeacherFilter() {
        // Example: source at row 5, eligible teachers at rows 1 and 8. Row 1 moves to 4, the
        // source stays at 5 and row 8 moves to 6, so the eligible rows sit together. firstAboveRow
        // cannot go below 0, since at most sourceRow teachers have smaller original rows.
        if (scheduleViewMode != ScheduleViewMode.TEACHERS || dragUnit == null) return;
        Integer sourceRow = scheduleTeacherOriginalRows.get(dragTeacherId);
        if (sourceRow == null) return;

        List<Long> above = new ArrayList<>();
        List<Long> below = new ArrayList<>();
        for (Map.Entry<Long, Integer> entry : scheduleTeacherOriginalRows.entrySet()) {
            long teacherId = entry.getKey();
            if (teacherId == dragTeacherId || !dragClassTeacherIds.contains(teacherId)) continue;
            if (entry.getValue() < sourceRow) above.add(teacherId);
            else if (entry.getValue() > sourceRow) below.add(teacherId);
        }
        above.sort(Comparator.comparingInt(scheduleTeacherOriginalRows::get));
        below.sort(Comparator.comparingInt(scheduleTeacherOriginalRows::get));

        // Every row is hidden and unmanaged first; the chosen rows are then shown again at their
        // new indexes.
        for (Long teacherId : scheduleRowHeaders.keySet()) {
            setScheduleTeacherRowDisplayed(teacherId, false);
        }

        int firstAboveRow = sourceRow - above.size();
        for (int i = 0; i < above.size(); i++) {
            long teacherId = above.get(i);
            setScheduleTeacherRowGridIndex(teacherId, firstAboveRow + i);
            setScheduleTeacherRowDisplayed(teacherId, true);
        }

        setScheduleTeacherRowGridIndex(dragTeacherId, sourceRow);
        setScheduleTeacherRowDisplayed(dragTeacherId, true);

        for (int i = 0; i < below.size(); i++) {
            long teacherId = below.get(i);
            setScheduleTeacherRowGridIndex(teacherId, sourceRow + 1 + i);
            setScheduleTeacherRowDisplayed(teacherId, true);
        }
        if (scheduleGrid != null) scheduleGrid.requestLayout();
    }

    /**
     * Puts each row back at its original index and shows it; it runs in every clearDragState call,
     * whether or not a drag was active.
     */
    private void restoreDragTeacherFilter() {
        for (Map.Entry<Long, Integer> entry : scheduleTeacherOriginalRows.entrySet()) {
            setScheduleTeacherRowGridIndex(entry.getKey(), entry.getValue());
            setScheduleTeacherRowDisplayed(entry.getKey(), true);
        }
        if (scheduleGrid != null) scheduleGrid.requestLayout();
    }

    /**
     * Visibility and managed state change together, so hidden rows neither paint nor take part in
     * layout.
     */
    private void setScheduleTeacherRowDisplayed(long teacherId, boolean visible) {
        Label header = scheduleRowHeaders.get(teacherId);
        if (header != null) {
            header.setVisible(visible);
            header.setManaged(visible);
        }
        String prefix = teacherId + "|";
        for (Map.Entry<String, StackPane> entry : scheduleTeacherCells.entrySet()) {
            if (!entry.getKey().startsWith(prefix)) continue;
            StackPane cell = entry.getValue();
            cell.setVisible(visible);
            cell.setManaged(visible);
        }
        for (Map.Entry<String, StackPane> entry : scheduleDoubleLessonOverlays.entrySet()) {
            if (!entry.getKey().startsWith(prefix)) continue;
            StackPane overlay = entry.getValue();
            overlay.setVisible(visible);
            overlay.setManaged(visible);
        }
    }

    /**
     * Moves a row's header, cells and double overlays to another grid row index together.
     */
    private void setScheduleTeacherRowGridIndex(long teacherId, int rowIndex) {
        Label header = scheduleRowHeaders.get(teacherId);
        if (header != null) GridPane.setRowIndex(header, rowIndex);
        String prefix = teacherId + "|";
        for (Map.Entry<String, StackPane> entry : scheduleTeacherCells.entrySet()) {
            if (!entry.getKey().startsWith(prefix)) continue;
            GridPane.setRowIndex(entry.getValue(), rowIndex);
        }
        for (Map.Entry<String, StackPane> entry : scheduleDoubleLessonOverlays.entrySet()) {
            if (!entry.getKey().startsWith(prefix)) continue;
            GridPane.setRowIndex(entry.getValue(), rowIndex);
        }
    }

    /**
     * Looks up the plan whose unit would start at period - dragAnchorOffset. A start below 1 has
     * no plan: with offset 1, hovering period 1 gives start 0 and null.
     */
    private ManualScheduleEditor.MovePlan dragPlanForCell(String day, int period) {
        if (dragUnit == null || day == null) return null;
        int targetStart = period - dragAnchorOffset;
        if (targetStart < 1) return null;
        return dragPlans.get(ManualScheduleEditor.slotKey(day, targetStart));
    }

    /**
     * Result of a hit test: the cell under the pointer, its day and 1-based period, and the plan
     * for that target, which may be null.
     */
    private static final class DragHit {
        final StackPane cell;
        final String day;
        final int period;
        final ManualScheduleEditor.MovePlan plan;

        DragHit(StackPane cell, String day, int period, ManualScheduleEditor.MovePlan plan) {
            this.cell = cell;
            this.day = day;
            this.period = period;
            this.plan = plan;
        }
    }

    /**
     * Resets all drag state and visuals; it also runs when no drag is active, as at the start of
     * every build. The popup and preview go first, then rows are restored, remaining classes
     * removed, and finally the fields return to their idle values.
     */
    private void clearDragState() {
        hideDragCardPopup();
        clearDragHoverPreview();
        restoreDragTeacherFilter();

        for (StackPane cell : scheduleTeacherCells.values()) clearDragCellStyles(cell);
        removeDoubleDragTargetOverlay();
        for (StackPane overlay : scheduleDoubleLessonOverlays.values()) {
            overlay.getStyleClass().remove("schedule-drag-source");
            overlay.getStyleClass().remove("schedule-drag-relevant");
            overlay.getStyleClass().remove("schedule-drag-muted");
            overlay.getStyleClass().remove("schedule-drag-direct-peer");
            for (int i = 1; i <= 5; i++) overlay.getStyleClass().remove("schedule-drag-chain-" + i);
        }
        for (Label row : scheduleRowHeaders.values()) row.getStyleClass().remove("schedule-drag-anchor-row");
        clearScheduleHeaderHover();

        dragUnit = null;
        dragPlans = Map.of();
        dragClassTeacherIds = Set.of();
        dragRelevantCellKeys = Set.of();
        dragTeacherId = -1;
        dragAnchorOffset = 0;
        dragHoverCell = null;
        dragHoverPlan = null;
        dragHoverDay = null;
        dragHoverPeriod = -1;
    }

    /**
     * Same "id|day|period" format as key; findDragHit and applyDragVisuals parse it back.
     */
    private String teacherCellKey(long teacherId, String day, int period) {
        return teacherId + "|" + day + "|" + period;
    }

    /**
     * The unit is looked up when the menu opens, not when the grid was built, so the lock label
     * reflects current state. Locking acts on that one unit; editing opens the lesson's assignment
     * form.
     */
    private void configureLessonContext(StackPane holder, ProjectDatabase.ScheduleEntry entry) {
        holder.setOnContextMenuRequested(event -> {
            ManualScheduleEditor editor = new ManualScheduleEditor();
            ManualScheduleEditor.Unit unit = editor.findUnitAt(entry.teacherId, entry.dayName, entry.periodIndex);
            if (unit == null) return;

            ContextMenu menu = createScheduleContextMenu();
            MenuItem lockItem = new MenuItem(unit.locked ? "إلغاء قفل" : "قفل");
            lockItem.setOnAction(e -> setUnitsLocked(editor, List.of(unit), !unit.locked));

            MenuItem editItem = new MenuItem("تحرير");
            editItem.setOnAction(e -> editScheduledLesson(entry));

            menu.getItems().addAll(lockItem, editItem);
            menu.show(holder, event.getScreenX(), event.getScreenY());
            event.consume();
        });
    }

    /**
     * Locks or unlocks all of the teacher's units together: the item offers unlocking when
     * editor.allLocked reports them locked, and is disabled when the teacher has no units.
     */
    private void configureTeacherRowContext(Label rowLabel, ProjectDatabase.EntityRecord teacher) {
        rowLabel.setOnContextMenuRequested(event -> {
            ManualScheduleEditor editor = new ManualScheduleEditor();
            List<ManualScheduleEditor.Unit> teacherUnits = editor.unitsForTeacher(teacher.id);
            boolean allLocked = editor.allLocked(teacherUnits);

            ContextMenu menu = createScheduleContextMenu();
            MenuItem lockItem = new MenuItem(allLocked ? "إلغاء قفل" : "قفل");
            lockItem.setDisable(teacherUnits.isEmpty());
            lockItem.setOnAction(e -> setUnitsLocked(editor, teacherUnits, !allLocked));

            MenuItem editItem = new MenuItem("تحرير");
            editItem.setOnAction(e -> editTeacher(teacher));

            MenuItem lessonsItem = new MenuItem("الحصص");
            lessonsItem.setOnAction(e -> openTeacherLessonsFromDashboard(teacher));

            MenuItem releaseItem = new MenuItem("التفريغ");
            releaseItem.setOnAction(e -> openTeacherReleaseFromDashboard(teacher));

            menu.getItems().addAll(lockItem, editItem, lessonsItem, releaseItem);
            menu.show(rowLabel, event.getScreenX(), event.getScreenY());
            event.consume();
        });
    }

    /**
     * Same all-or-nothing lock toggle for the units that touch this day and period; the edit item
     * opens the school data window.
     */
    private void configurePeriodHeaderContext(Label header, String day, int period) {
        header.setOnContextMenuRequested(event -> {
            ManualScheduleEditor editor = new ManualScheduleEditor();
            List<ManualScheduleEditor.Unit> units = editor.unitsTouching(day, period);
            boolean allLocked = editor.allLocked(units);

            ContextMenu menu = createScheduleContextMenu();
            MenuItem lockItem = new MenuItem(allLocked ? "إلغاء قفل" : "قفل");
            lockItem.setDisable(units.isEmpty());
            lockItem.setOnAction(e -> setUnitsLocked(editor, units, !allLocked));

            MenuItem editItem = new MenuItem("تحرير");
            editItem.setOnAction(e -> openSchool());

            menu.getItems().addAll(lockItem, editItem);
            menu.show(header, event.getScreenX(), event.getScreenY());
            event.consume();
        });
    }

    private ContextMenu createScheduleContextMenu() {
        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("schedule-context-menu");
        return menu;
    }

    /**
     * Writes the lock flag for the units' entries, then refreshes corners and drag handlers in
     * place; on SQLException nothing is refreshed and a warning is shown.
     */
    private void setUnitsLocked(ManualScheduleEditor editor, List<ManualScheduleEditor.Unit> units, boolean locked) {
        try {
            ProjectDatabase.setScheduleEntriesLocked(editor.entriesOf(units), locked);
            refreshScheduleLockState();
        } catch (SQLException ex) {
            MainDashboardController.getActiveInstance().showWarningMessage("تعذر تغيير القفل", "لم يتم تحديث حالة القفل: " + ex.getMessage());
        }
    }

    /**
     * Reads isAllScheduleLocked and writes the opposite to the whole table, then refreshes lock
     * corners and drag handlers.
     */
    @FXML
    private void toggleTableLock() {
        try {
            boolean allLocked = ProjectDatabase.isAllScheduleLocked();
            ProjectDatabase.setAllScheduleLocked(!allLocked);
            refreshScheduleLockState();
        } catch (SQLException ex) {
            MainDashboardController.getActiveInstance().showWarningMessage("تعذر تغيير القفل", "لم يتم تحديث قفل الجدول: " + ex.getMessage());
        }
    }

    /**
     * Offers unlocking only when a schedule exists and all of it is locked; the button is disabled
     * without a schedule or while ribbon actions are suspended.
     */
    private void updateTableLockButton() {
        if (tableLockButton == null) return;
        boolean hasSchedule = ProjectDatabase.countSchedule() > 0;
        boolean allLocked = hasSchedule && ProjectDatabase.isAllScheduleLocked();
        tableLockButton.setText(allLocked ? "إلغاء قفل" : "قفل الجدول");
        tableLockButton.setDisable(!hasSchedule || manualEditingSuspended);
    }

    /**
     * Callback that prepares the TeachersController of a loaded dialog before it is shown.
     */
    @FunctionalInterface
    private interface TeacherDialogConfigurer {
        void configure(TeachersController controller);
    }

    /**
     * The screen is rebuilt only when the form's show call returns true.
     */
    private void editTeacher(ProjectDatabase.EntityRecord teacher) {
        if (teacher == null) return;
        if (EntityFormController.show(ownerWindow(), EntityFormController.EntityType.TEACHER, teacher)) {
            refreshFromProject();
        }
    }

    private void openTeacherLessonsFromDashboard(ProjectDatabase.EntityRecord teacher) {
        openTeacherDialog("LessonsView.fxml", "حصص " + Terminology.teacherSingular(), 880, 570,
                controller -> controller.configureLessons(ProjectDatabase.EntityKind.TEACHER, teacher));
    }

    private void openTeacherReleaseFromDashboard(ProjectDatabase.EntityRecord teacher) {
        openTeacherDialog("ReleaseView.fxml", "التفريغ", 760, 430,
                controller -> controller.configureRelease(ProjectDatabase.EntityKind.TEACHER, teacher));
    }

    /**
     * Loads a view from /views, lets the configurer set it up, and shows it modal to the screen's
     * window when there is one, blocking until it closes. On close the release view only refreshes
     * blocked-slot marks, and any other view triggers a full refresh. A load failure prints the
     * trace and shows a warning.
     */
    private void openTeacherDialog(String fxml, String title, double width, double height, TeacherDialogConfigurer configurer) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/" + fxml));
            Parent root = loader.load();
            TeachersController controller = loader.getController();
            if (configurer != null) configurer.configure(controller);

            Stage stage = new Stage();
            stage.setTitle(title);
            stage.getIcons().add(new Image(StartPageController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
            Window owner = ownerWindow();
            if (owner != null) {
                stage.initOwner(owner);
                stage.initModality(Modality.WINDOW_MODAL);
            }
            stage.setScene(new Scene(root, width, height));
            stage.setResizable(false);
            stage.setOnHidden(event -> {
                if ("ReleaseView.fxml".equals(fxml)) refreshScheduleReleaseDisplay(ProjectDatabase.EntityKind.TEACHER);
                else refreshFromProject();
            });
            stage.centerOnScreen();
            stage.showAndWait();
        } catch (IOException ex) {
            ex.printStackTrace();
            MainDashboardController.getActiveInstance().showWarningMessage("تعذر فتح النافذة", "لم يتمكن البرنامج من فتح النافذة المطلوبة.");
        }
    }

    /**
     * Finds the lesson's assignment by id among all assignments, opens the lesson form for it with
     * its teacher, and saves and rebuilds only if the form returns an edited record.
     */
    private void editScheduledLesson(ProjectDatabase.ScheduleEntry entry) {
        ProjectDatabase.AssignmentRecord current = null;
        for (ProjectDatabase.AssignmentRecord assignment : ProjectDatabase.loadAssignments(null)) {
            if (assignment.id == entry.assignmentId) {
                current = assignment;
                break;
            }
        }
        if (current == null) {
            MainDashboardController.getActiveInstance().showWarningMessage("تحرير الحصة", "تعذر العثور على إسناد هذه الحصة.");
            return;
        }

        ProjectDatabase.EntityRecord teacher = findEntity(ProjectDatabase.EntityKind.TEACHER, current.teacherId);
        ProjectDatabase.AssignmentRecord edited = LessonFormController.show(
                ownerWindow(),
                current,
                ProjectDatabase.EntityKind.TEACHER,
                teacher);
        if (edited == null) return;

        try {
            ProjectDatabase.saveAssignment(edited);
            refreshFromProject();
        } catch (SQLException ex) {
            MainDashboardController.getActiveInstance().showWarningMessage("تعذر حفظ الحصة", ex.getMessage());
        }
    }

    private ProjectDatabase.EntityRecord findEntity(ProjectDatabase.EntityKind kind, long id) {
        for (ProjectDatabase.EntityRecord entity : ProjectDatabase.loadEntities(kind)) {
            if (entity.id == id) return entity;
        }
        return null;
    }

    /**
     * Window of the grid when it is in a scene, else the application's primary stage.
     */
    private Window ownerWindow() {
        if (scheduleGrid != null && scheduleGrid.getScene() != null) return scheduleGrid.getScene().getWindow();
        return Main.getPrimaryStage();
    }

    /**
     * Adds the two fixed-height header rows: day names on row 0, period names on row 1.
     */
    private void configureHeaderRows() {
        RowConstraints dayHeaderRow = new RowConstraints();
        dayHeaderRow.setMinHeight(SCHEDULE_DAY_HEADER_HEIGHT);
        dayHeaderRow.setPrefHeight(SCHEDULE_DAY_HEADER_HEIGHT);
        dayHeaderRow.setMaxHeight(SCHEDULE_DAY_HEADER_HEIGHT);
        scheduleHeaderGrid.getRowConstraints().add(dayHeaderRow);

        RowConstraints periodHeaderRow = new RowConstraints();
        periodHeaderRow.setMinHeight(SCHEDULE_PERIOD_HEADER_HEIGHT);
        periodHeaderRow.setPrefHeight(SCHEDULE_PERIOD_HEADER_HEIGHT);
        periodHeaderRow.setMaxHeight(SCHEDULE_PERIOD_HEADER_HEIGHT);
        scheduleHeaderGrid.getRowConstraints().add(periodHeaderRow);
    }

    /**
     * Appends one fixed-height body row and returns it so the caller can keep it per entity.
     */
    private RowConstraints addDataRowConstraint() {
        RowConstraints row = new RowConstraints();
        row.setMinHeight(SCHEDULE_ROW_HEIGHT);
        row.setPrefHeight(SCHEDULE_ROW_HEIGHT);
        row.setMaxHeight(SCHEDULE_ROW_HEIGHT);
        scheduleGrid.getRowConstraints().add(row);
        return row;
    }

    private void setDataRowHeight(Label label) {
        label.setMinHeight(SCHEDULE_ROW_HEIGHT);
        label.setPrefHeight(SCHEDULE_ROW_HEIGHT);
        label.setMaxHeight(SCHEDULE_ROW_HEIGHT);
    }

    /**
     * Counts visible periods per day by dropping trailing periods in which every regular class
     * (not marked as a waiting timetable) has state 2. Example: 7 periods, periods 7 and 6 blocked
     * for all classes, period 5 free for one class gives 5. A blocked period before a free one
     * stays, and with no regular classes every day keeps all periods.
     */
    private Map<String, Integer> visiblePeriodsByDay(List<ProjectDatabase.DaySetting> days, int periodCount) {
        Map<String, Integer> result = new HashMap<>();
        if (days == null || days.isEmpty() || periodCount <= 0) return result;

        List<ProjectDatabase.EntityRecord> classes = ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.CLASS);
        Set<Long> waitingClassIds = ProjectDatabase.loadWaitingTimetableClassLevels().keySet();
        List<ProjectDatabase.EntityRecord> schoolClasses = new ArrayList<>();
        for (ProjectDatabase.EntityRecord classRow : classes) {
            if (!waitingClassIds.contains(classRow.id)) schoolClasses.add(classRow);
        }
        Map<Long, Map<String, Integer>> classAvailability = ProjectDatabase.loadAllEffectiveClassAvailabilityStates();

        for (ProjectDatabase.DaySetting day : days) {
            int visibleCount = periodCount;
            if (!schoolClasses.isEmpty()) {
                while (visibleCount > 0 && allClassesBlocked(classAvailability, schoolClasses, day.dayName, visibleCount)) {
                    visibleCount--;
                }
            }
            result.put(day.dayName, visibleCount);
        }
        return result;
    }

    /**
     * True only when every class has state 2 in this slot; a class without a state map counts as
     * free, and an empty list gives false.
     */
    private boolean allClassesBlocked(Map<Long, Map<String, Integer>> classAvailability,
                                      List<ProjectDatabase.EntityRecord> classes,
                                      String dayName,
                                      int periodIndex) {
        String slot = ManualScheduleEditor.slotKey(dayName, periodIndex);
        for (ProjectDatabase.EntityRecord classRow : classes) {
            Map<String, Integer> states = classAvailability.get(classRow.id);
            if (states == null || states.getOrDefault(slot, 0) != 2) return false;
        }
        return !classes.isEmpty();
    }

    /**
     * Example: 5 days of 7 visible periods give 35 columns of (100 - 5) / 35, about 2.71 percent
     * each, after the 5 percent row header. With no columns one 100 percent column is added to
     * each grid.
     */
    private void configureScheduleSizing(int timetableColumns) {
        if (scheduleGrid == null || scheduleHeaderGrid == null) return;

        scheduleGrid.getColumnConstraints().clear();
        scheduleHeaderGrid.getColumnConstraints().clear();
        timetableColumns = Math.max(0, timetableColumns);
        if (timetableColumns == 0) {
            addPercentColumnToBoth(100);
            return;
        }

        // Row header column first; the rest of the width is split evenly across the period columns.
        addPercentColumnToBoth(SCHEDULE_ROW_HEADER_PERCENT);
        double periodColumnPercent = (100.0 - SCHEDULE_ROW_HEADER_PERCENT) / timetableColumns;
        for (int i = 0; i < timetableColumns; i++) {
            addPercentColumnToBoth(periodColumnPercent);
        }
    }

    /**
     * Each grid gets its own constraint object with the same percent, keeping header columns
     * aligned with body columns.
     */
    private void addPercentColumnToBoth(double percentWidth) {
        scheduleGrid.getColumnConstraints().add(percentColumn(percentWidth));
        scheduleHeaderGrid.getColumnConstraints().add(percentColumn(percentWidth));
    }

    /**
     * Negative percentages are clamped to 0.
     */
    private ColumnConstraints percentColumn(double percentWidth) {
        ColumnConstraints column = new ColumnConstraints();
        column.setPercentWidth(Math.max(0, percentWidth));
        column.setFillWidth(true);
        return column;
    }

    /**
     * Key for row id, day and 1-based period used by the slot maps and release references.
     */
    private String key(long id, String day, int period) {
        return id + "|" + day + "|" + period;
    }


    /**
     * Row caption: trimmed short name if present, else the full name. In the class view with the
     * waiting icon on, a waiting-timetable class shows an hourglass and its level instead.
     */
    private String compactRowHeaderName(ProjectDatabase.EntityRecord entity) {
        if (entity == null) return "";
        String shortName = entity.shortName == null ? "" : entity.shortName.trim();
        String text = shortName.isEmpty() ? entity.name : shortName;
        if (scheduleViewMode == ScheduleViewMode.CLASSES
                && scheduleWaitingSettings != null
                && scheduleWaitingSettings.useWaitingIcon
                && waitingTimetableClassLevels.containsKey(entity.id)) {
            return "⏳" + ProjectDatabase.toArabicDigitsForDisplay(String.valueOf(waitingTimetableClassLevels.get(entity.id)));
        }
        return text;
    }

    /**
     * Rows are teachers or classes in the order loadEntities returns them, and that order becomes
     * the grid's row order.
     */
    private List<ProjectDatabase.EntityRecord> loadRowsForMode() {
        return switch (scheduleViewMode) {
            case CLASSES -> ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.CLASS);
            default -> ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.TEACHER);
        };
    }

    /**
     * Captions for cells: teacher rows show the lesson's class, class rows the lesson's subject.
     * Classes that are waiting timetables show the hourglass and level when the icon mode is on.
     */
    private Map<Long, String> loadCellShortNamesForMode() {
        ProjectDatabase.EntityKind kind = scheduleViewMode == ScheduleViewMode.CLASSES
                ? ProjectDatabase.EntityKind.SUBJECT
                : ProjectDatabase.EntityKind.CLASS;
        Map<Long, String> map = new HashMap<>();
        for (ProjectDatabase.EntityRecord entity : ProjectDatabase.loadEntities(kind)) {
            String shortName = entity.shortName == null ? "" : entity.shortName.trim();
            String text = shortName.isEmpty() ? entity.name : shortName;
            if (kind == ProjectDatabase.EntityKind.CLASS
                    && scheduleWaitingSettings != null
                    && scheduleWaitingSettings.useWaitingIcon
                    && waitingTimetableClassLevels.containsKey(entity.id)) {
                text = "⏳" + ProjectDatabase.toArabicDigitsForDisplay(String.valueOf(waitingTimetableClassLevels.get(entity.id)));
            }
            map.put(entity.id, text);
        }
        return map;
    }

    /**
     * Falls back to the name stored on the entry when the id has no caption, and to empty text
     * when that name is null.
     */
    private String scheduleCellText(ProjectDatabase.ScheduleEntry entry, Map<Long, String> shortNames) {
        if (entry == null) return "";
        if (scheduleViewMode == ScheduleViewMode.CLASSES) {
            return shortNames.getOrDefault(entry.subjectId, entry.subjectName == null ? "" : entry.subjectName);
        }
        return shortNames.getOrDefault(entry.classId, entry.className == null ? "" : entry.className);
    }

    /**
     * Common label factory: null text becomes empty, the label can shrink to zero width and grow
     * to fill its cell, and text wraps.
     */
    private Label cell(String text, String styleClass) {
        Label label = new Label(text == null ? "" : text);
        label.getStyleClass().add(styleClass);
        label.setMinWidth(0);
        label.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        label.setWrapText(true);
        return label;
    }

    @FXML
    private void showTeachersSchedule() {
        setScheduleViewMode(ScheduleViewMode.TEACHERS);
    }

    @FXML
    private void showClassesSchedule() {
        setScheduleViewMode(ScheduleViewMode.CLASSES);
    }

    /**
     * Switches the row kind and rebuilds the grid only; terminology and the school name are left
     * as they are.
     */
    private void setScheduleViewMode(ScheduleViewMode mode) {
        if (mode == null) return;
        scheduleViewMode = mode;
        if (viewFilterMenu != null) viewFilterMenu.setAccessibleText("عرض " + mode.menuText());
        buildSchedule();
    }

    /**
     * Updates blocked marks without a rebuild after availability changes, but only when the
     * changed kind is the one the rows show. Single cells get the cross or their base text back;
     * merged doubles keep their caption and take the conflict style when either period is blocked.
     */
    public void refreshScheduleReleaseDisplay(ProjectDatabase.EntityKind changedKind) {
        if (changedKind == null || scheduleGrid == null) return;
        if (scheduleViewMode == ScheduleViewMode.TEACHERS && changedKind != ProjectDatabase.EntityKind.TEACHER) return;
        if (scheduleViewMode == ScheduleViewMode.CLASSES && changedKind != ProjectDatabase.EntityKind.CLASS) return;

        Map<Long, Map<String, Integer>> states = loadReleaseDisplayStates();
        for (ScheduleReleaseCellRef ref : scheduleReleaseCells.values()) {
            boolean blocked = isReleaseBlocked(states, ref.rowId, ref.dayName, ref.periodIndex);
            ref.label.setText(blocked && !ref.hasValue ? "×" : ref.baseText);
            setReleaseBlockedStyle(ref.label, blocked, ref.hasValue);
        }
        for (ScheduleReleaseDoubleRef ref : scheduleReleaseDoubleLessons.values()) {
            boolean blocked = isReleaseBlocked(states, ref.rowId, ref.dayName, ref.firstPeriod)
                    || isReleaseBlocked(states, ref.rowId, ref.dayName, ref.secondPeriod);
            ref.label.setText(ref.baseText);
            setReleaseBlockedStyle(ref.label, blocked, true);
        }
    }

    /**
     * The class view uses effective class availability, the teacher view the teacher availability
     * states.
     */
    private Map<Long, Map<String, Integer>> loadReleaseDisplayStates() {
        if (scheduleViewMode == ScheduleViewMode.CLASSES) {
            return ProjectDatabase.loadAllEffectiveClassAvailabilityStates();
        }
        return ProjectDatabase.loadAllAvailabilityStates(ProjectDatabase.EntityKind.TEACHER);
    }

    /**
     * A slot counts as blocked when the row's state for "day|period" is 2; missing maps or missing
     * slots count as not blocked.
     */
    private boolean isReleaseBlocked(Map<Long, Map<String, Integer>> states, long rowId, String dayName, int periodIndex) {
        if (states == null || states.isEmpty()) return false;
        Map<String, Integer> rowStates = states.get(rowId);
        if (rowStates == null || rowStates.isEmpty()) return false;
        return rowStates.getOrDefault(dayName + "|" + periodIndex, 0) == 2;
    }

    /**
     * Clears both release classes first so a slot that changes between blocked and conflict never
     * carries both.
     */
    private void setReleaseBlockedStyle(Label label, boolean blocked, boolean hasValue) {
        if (label == null) return;
        label.getStyleClass().remove("schedule-release-blocked");
        label.getStyleClass().remove("schedule-release-conflict");
        if (!blocked) return;
        if (hasValue) label.getStyleClass().add("schedule-release-conflict");
        else label.getStyleClass().add("schedule-release-blocked");
    }

    /**
     * Slot a lock-aware node stands for, so its unit can be looked up again on refresh;
     * showLockCorner is false for the halves of a merged double.
     */
    private static final class ScheduleLockNodeRef {
        final long teacherId;
        final String dayName;
        final int periodIndex;
        final boolean showLockCorner;

        ScheduleLockNodeRef(long teacherId, String dayName, int periodIndex, boolean showLockCorner) {
            this.teacherId = teacherId;
            this.dayName = dayName;
            this.periodIndex = periodIndex;
            this.showLockCorner = showLockCorner;
        }
    }

    /**
     * Body label with the text to restore when the slot is not blocked and whether the slot has a
     * lesson or waiting entry; null text is stored as empty.
     */
    private static final class ScheduleReleaseCellRef {
        final long rowId;
        final String dayName;
        final int periodIndex;
        final Label label;
        final String baseText;
        final boolean hasValue;

        ScheduleReleaseCellRef(long rowId, String dayName, int periodIndex, Label label, String baseText, boolean hasValue) {
            this.rowId = rowId;
            this.dayName = dayName;
            this.periodIndex = periodIndex;
            this.label = label;
            this.baseText = baseText == null ? "" : baseText;
            this.hasValue = hasValue;
        }
    }

    /**
     * Merged-double overlay label with both periods, so a block on either one marks it.
     */
    private static final class ScheduleReleaseDoubleRef {
        final long rowId;
        final String dayName;
        final int firstPeriod;
        final int secondPeriod;
        final Label label;
        final String baseText;

        ScheduleReleaseDoubleRef(long rowId, String dayName, int firstPeriod, int secondPeriod, Label label, String baseText) {
            this.rowId = rowId;
            this.dayName = dayName;
            this.firstPeriod = firstPeriod;
            this.secondPeriod = secondPeriod;
            this.label = label;
            this.baseText = baseText == null ? "" : baseText;
        }
    }

    // =========================
    // أزرار القائمة العلوية
    // =========================

    @FXML
    private void openProject() {
        // Choice 1 runs the .xlsx timetable import and 2 the backup import; closing the dialog
        // returns -1 and nothing happens.
        int importType = showImportSourceDialog();
        if (importType == 1) {
            importAscTimetableExcel();
        } else if (importType == 2) {
            importAljadwalBackup();
        }
    }

    /**
     * Builds a small modal chooser and blocks until it closes. The one-element array lets the
     * button handlers record the choice from inside lambdas. Ribbon actions are disabled while it
     * shows and re-enabled when it hides, however it is closed.
     */
    private int showImportSourceDialog() {
        int[] selected = new int[]{-1};

        Stage stage = new Stage();
        stage.setTitle("استيراد");
        stage.getIcons().add(new Image(StartPageController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
        stage.initOwner(Main.getPrimaryStage());
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setResizable(false);

        Label title = new Label("اختر نوع الملف الذي تريد استيراده");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.CENTER_LEFT);
        title.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        title.setStyle("-fx-font-size: 13px; -fx-font-weight: 900; -fx-text-fill: #2E495B;");

        Button backupButton = new Button("استيراد ملف الجدول بلس");
        backupButton.setMaxWidth(Double.MAX_VALUE);
        backupButton.setPrefHeight(48);
        backupButton.setAlignment(Pos.CENTER);
        backupButton.setStyle("-fx-background-color: #4F86A6; -fx-border-color: #4F86A6; -fx-border-width: 1; "
                + "-fx-background-radius: 9; -fx-border-radius: 9; -fx-font-size: 12px; "
                + "-fx-font-weight: 800; -fx-text-fill: #FFFFFF; "
                + "-fx-effect: dropshadow(gaussian, rgba(79,134,166,.18), 8, 0.05, 0, 2);");

        Button timetableButton = new Button("استيراد ملف Excel من aSc TimeTables");
        timetableButton.setMaxWidth(Double.MAX_VALUE);
        timetableButton.setPrefHeight(48);
        timetableButton.setAlignment(Pos.CENTER);
        timetableButton.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #D7E2E9; "
                + "-fx-border-width: 1; -fx-background-radius: 9; -fx-border-radius: 9; "
                + "-fx-font-size: 12px; -fx-font-weight: 800; -fx-text-fill: #2E495B;");

        timetableButton.setOnAction(event -> {
            selected[0] = 1;
            stage.close();
        });

        backupButton.setOnAction(event -> {
            selected[0] = 2;
            stage.close();
        });

        VBox card = new VBox(16, title, backupButton, timetableButton);
        card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        card.setAlignment(Pos.TOP_RIGHT);
        card.setPadding(new Insets(24));
        card.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #E1E8EE; -fx-border-width: 1; "
                + "-fx-border-radius: 12; -fx-background-radius: 12; "
                + "-fx-effect: dropshadow(gaussian, rgba(30,50,70,.05), 12, 0.03, 0, 3);");

        BorderPane root = new BorderPane();
        root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        root.getStyleClass().add("window-root");
        root.setCenter(card);
        BorderPane.setMargin(card, new Insets(18));

        root.setPrefSize(520, 230);
        Scene scene = new Scene(root);
        scene.getStylesheets().add(getClass().getResource("/css/jadwal.css").toExternalForm());
        stage.setScene(scene);

        setRibbonActionButtonsDisabled(true);
        stage.setOnHidden(event -> setRibbonActionButtonsDisabled(false));
        stage.centerOnScreen();
        stage.showAndWait();

        return selected[0];
    }

    /**
     * Failures of this import are reported with the fixed message passed to runImportTask instead
     * of the exception text.
     */
    private void importAscTimetableExcel() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختيار ملف Excel من aSc TimeTables");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ملفات Excel (*.xlsx)", "*.xlsx"));
        setDesktopAsInitialDirectory(fileChooser);

        File importFile = fileChooser.showOpenDialog(getMainWindow());
        if (importFile == null) return;

        runImportTask(() -> AscTimetableImportService.importFile(importFile),
                "الملف غير صالح");
    }

    /**
     * Backup import errors are shown with the exception's own message.
     */
    private void importAljadwalBackup() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختيار قاعدة بيانات الجدول بلس");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ملفات الجدول (*.aljadwal)", "*.aljadwal"));
        setDesktopAsInitialDirectory(fileChooser);

        File importFile = fileChooser.showOpenDialog(getMainWindow());
        if (importFile == null) return;

        runImportTask(() -> DatabaseBackupService.importBackup(importFile));
    }

    private void runImportTask(BackupOperation operation) {
        runImportTask(operation, null);
    }

    /**
     * Runs the import on a daemon worker thread so the UI stays responsive and the thread does not
     * keep the JVM alive. Task callbacks run on the JavaFX thread: success rebuilds the screen and
     * confirms, and the finally block hides the loader and re-enables ribbon actions even if the
     * refresh throws. Failure shows the fixed message when given, otherwise the exception message
     * or a generic one.
     */
    private void runImportTask(BackupOperation operation, String userFriendlyError) {
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                operation.run();
                return null;
            }
        };

        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard != null) dashboard.showLoader();
        setRibbonActionButtonsDisabled(true);

        task.setOnSucceeded(event -> {
            try {
                refreshFromProject();
                MainDashboardController.getActiveInstance()
                        .showInfoMessage("رسالة تأكيد:", "تم استيراد البيانات بنجاح");
            } finally {
                if (dashboard != null) dashboard.hideLoader();
                setRibbonActionButtonsDisabled(false);
            }
        });

        task.setOnFailed(event -> {
            if (dashboard != null) dashboard.hideLoader();
            setRibbonActionButtonsDisabled(false);
            if (userFriendlyError != null && !userFriendlyError.isBlank()) {
                MainDashboardController.getActiveInstance()
                        .showWarningMessage("رسالة تنبيه:", userFriendlyError);
                return;
            }
            Throwable ex = task.getException();
            String message = ex == null || ex.getMessage() == null ? "تعذر استيراد البيانات." : ex.getMessage();
            MainDashboardController.getActiveInstance()
                    .showWarningMessage("رسالة تنبيه:", "تعذر استيراد البيانات:\n" + message);
        });

        Thread worker = new Thread(task, "database-import");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Choice 1 exports a backup and 2 the .xlsx file; -1 from a closed dialog does nothing.
     */
    @FXML
    private void saveProject() {
        int exportType = showExportSourceDialog();
        if (exportType == 1) {
            exportAljadwalBackup();
        } else if (exportType == 2) {
            exportMadrasatiExcel();
        }
    }

    /**
     * Same blocking chooser pattern as showImportSourceDialog, with its own button order and
     * choice numbers.
     */
    private int showExportSourceDialog() {
        int[] selected = new int[]{-1};

        Stage stage = new Stage();
        stage.setTitle("تصدير");
        stage.getIcons().add(new Image(StartPageController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
        stage.initOwner(Main.getPrimaryStage());
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setResizable(false);

        Label title = new Label("اختر نوع الملف الذي تريد تصديره");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setAlignment(Pos.CENTER_LEFT);
        title.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        title.setStyle("-fx-font-size: 13px; -fx-font-weight: 900; -fx-text-fill: #2E495B;");

        Button backupButton = new Button("تصدير ملف الجدول بلس");
        backupButton.setMaxWidth(Double.MAX_VALUE);
        backupButton.setPrefHeight(48);
        backupButton.setAlignment(Pos.CENTER);
        backupButton.setStyle("-fx-background-color: #4F86A6; -fx-border-color: #4F86A6; -fx-border-width: 1; "
                + "-fx-background-radius: 9; -fx-border-radius: 9; -fx-font-size: 12px; "
                + "-fx-font-weight: 800; -fx-text-fill: #FFFFFF; "
                + "-fx-effect: dropshadow(gaussian, rgba(79,134,166,.18), 8, 0.05, 0, 2);");

        Button madrasatiButton = new Button("تصدير ملف Excel لمنصة مدرستي");
        madrasatiButton.setMaxWidth(Double.MAX_VALUE);
        madrasatiButton.setPrefHeight(48);
        madrasatiButton.setAlignment(Pos.CENTER);
        madrasatiButton.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #D7E2E9; "
                + "-fx-border-width: 1; -fx-background-radius: 9; -fx-border-radius: 9; "
                + "-fx-font-size: 12px; -fx-font-weight: 800; -fx-text-fill: #2E495B;");

        backupButton.setOnAction(event -> {
            selected[0] = 1;
            stage.close();
        });

        madrasatiButton.setOnAction(event -> {
            selected[0] = 2;
            stage.close();
        });

        VBox card = new VBox(16, title, backupButton, madrasatiButton);
        card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        card.setAlignment(Pos.TOP_RIGHT);
        card.setPadding(new Insets(24));
        card.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #E1E8EE; -fx-border-width: 1; "
                + "-fx-border-radius: 12; -fx-background-radius: 12; "
                + "-fx-effect: dropshadow(gaussian, rgba(30,50,70,.05), 12, 0.03, 0, 3);");

        BorderPane root = new BorderPane();
        root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        root.getStyleClass().add("window-root");
        root.setCenter(card);
        BorderPane.setMargin(card, new Insets(18));

        root.setPrefSize(520, 230);
        Scene scene = new Scene(root);
        scene.getStylesheets().add(getClass().getResource("/css/jadwal.css").toExternalForm());
        stage.setScene(scene);

        setRibbonActionButtonsDisabled(true);
        stage.setOnHidden(event -> setRibbonActionButtonsDisabled(false));
        stage.centerOnScreen();
        stage.showAndWait();

        return selected[0];
    }

    private void exportAljadwalBackup() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("حفظ نسخة قاعدة البيانات");
        FileChooser.ExtensionFilter aljadwalFilter =
                new FileChooser.ExtensionFilter("ملفات الجدول (*.aljadwal)", "*.aljadwal");
        fileChooser.getExtensionFilters().add(aljadwalFilter);
        fileChooser.setSelectedExtensionFilter(aljadwalFilter);
        // LocalDate.toString gives the ISO year-month-day form, so each day's suggested file name
        // differs.
        fileChooser.setInitialFileName("database_" + LocalDate.now());
        setDesktopAsInitialDirectory(fileChooser);

        File selectedFile = fileChooser.showSaveDialog(getMainWindow());
        if (selectedFile == null) return;
        // The extension is ensured after the choice because the save dialog may return a name
        // without it.
        final File backupFile = DatabaseBackupService.ensureBackupExtension(selectedFile);

        runBackupTask(() -> DatabaseBackupService.exportBackup(backupFile),
                () -> MainDashboardController.getActiveInstance()
                        .showInfoMessage("رسالة تأكيد:", "تم تصدير قاعدة البيانات بنجاح"),
                "حدث خطأ أثناء تصدير قاعدة البيانات:");
    }

    private void exportMadrasatiExcel() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("تصدير ملف Excel لمنصة مدرستي");
        FileChooser.ExtensionFilter xlsxFilter =
                new FileChooser.ExtensionFilter("ملفات Excel (*.xlsx)", "*.xlsx");
        fileChooser.getExtensionFilters().add(xlsxFilter);
        fileChooser.setSelectedExtensionFilter(xlsxFilter);
        fileChooser.setInitialFileName("madrasati_timetable_" + LocalDate.now() + ".xlsx");
        setDesktopAsInitialDirectory(fileChooser);

        File selectedFile = fileChooser.showSaveDialog(getMainWindow());
        if (selectedFile == null) return;
        final File exportFile = MadrasatiExcelExportService.ensureXlsxExtension(selectedFile);

        runBackupTask(() -> MadrasatiExcelExportService.export(exportFile),
                () -> MainDashboardController.getActiveInstance()
                        .showInfoMessage("رسالة تأكيد:", "تم تصدير ملف Excel لمنصة مدرستي بنجاح"),
                "حدث خطأ أثناء تصدير ملف Excel لمنصة مدرستي:");
    }

    /**
     * Starts the chooser on the desktop when that directory exists; any failure only prints a
     * message and the chooser keeps its default directory.
     */
    private void setDesktopAsInitialDirectory(FileChooser fileChooser) {
        try {
            File desktop = DatabaseBackupService.getDesktopDirectory();
            if (desktop != null && desktop.isDirectory()) fileChooser.setInitialDirectory(desktop);
        } catch (Exception ex) {
            System.out.println("تعذر تحديد سطح المكتب: " + ex.getMessage());
        }
    }

    /**
     * May return null, in which case the file chooser opens without an owner.
     */
    private Window getMainWindow() {
        if (ribbonActionButtons != null && ribbonActionButtons.getScene() != null) return ribbonActionButtons.getScene().getWindow();
        if (scheduleScroll != null && scheduleScroll.getScene() != null) return scheduleScroll.getScene().getWindow();
        return null;
    }

    /**
     * Work run off the JavaFX thread; it may throw any exception, which the task passes to its
     * failure handler.
     */
    private interface BackupOperation {
        void run() throws Exception;
    }

    /**
     * Export runner: unlike runImportTask it shows no loader, does not rebuild the screen and
     * disables only the ribbon buttons, leaving the grid interactive. onSuccess runs on the JavaFX
     * thread after the buttons are re-enabled.
     */
    private void runBackupTask(BackupOperation operation, Runnable onSuccess, String errorPrefix) {
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                operation.run();
                return null;
            }
        };

        if (ribbonActionButtons != null) ribbonActionButtons.setDisable(true);

        task.setOnSucceeded(event -> {
            if (ribbonActionButtons != null) ribbonActionButtons.setDisable(false);
            onSuccess.run();
        });

        task.setOnFailed(event -> {
            if (ribbonActionButtons != null) ribbonActionButtons.setDisable(false);
            Throwable ex = task.getException();
            String message = ex == null || ex.getMessage() == null ? "خطأ غير معروف." : ex.getMessage();
            MainDashboardController.getActiveInstance()
                    .showWarningMessage("رسالة تنبيه:", errorPrefix + "\n" + message);
        });

        Thread worker = new Thread(task, "database-backup");
        worker.setDaemon(true);
        worker.start();
    }

    @FXML
    private void openPrint() {
        openWindow("PrintView.fxml", "الطباعة", false);
    }

    @FXML
    private void openSchool() {
        openWindow("SchoolView.fxml", "بيانات المدرسة", false);
    }

    @FXML
    private void openTeachers() {
        openWindow("TeachersView.fxml", Terminology.teacherPlural(), false);
    }

    // زر / تبويب "الانتظار"
    @FXML
    private void openWaiting() {
        openWindow("WaitingView.fxml", "الانتظار", false);
    }

    @FXML
    private void openClasses() {
        openWindow("ClassesView.fxml", "الفصول", false);
    }

    @FXML
    private void openSubjects() {
        openWindow("SubjectsView.fxml", "المواد", false);
    }

    @FXML
    private void openRelations() {
        openWindow("RelationsView.fxml", "العلاقات بين البيانات", false);
    }

    @FXML
    private void openValidation() {
        openWindow("ValidationView.fxml", "التحقق من البيانات", false);
    }

    @FXML
    private void openGenerate() {
        openWindow("GenerateView.fxml", "إنشاء الجدول", false);
    }

    /**
     * Opens a tool window from /views with the app stylesheet, non-modal unless asked. Only one
     * may be open: if one is showing it is brought forward and nothing else happens. Ribbon
     * actions and grid input stay disabled until that window hides.
     */
    private void openWindow(String fxml, String title, boolean modal) {
        if (activeToolWindow != null && activeToolWindow.isShowing()) {
            activeToolWindow.toFront();
            activeToolWindow.requestFocus();
            return;
        }

        Stage stage = null;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/" + fxml));
            Parent root = loader.load();

            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass()
                    .getResource("/css/jadwal.css")
                    .toExternalForm());

            stage = new Stage();
            stage.setTitle(title);
            stage.getIcons().add(new Image(StartPageController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
            stage.initOwner(Main.getPrimaryStage());
            if (modal) {
                stage.initModality(Modality.WINDOW_MODAL);
            }

            stage.setScene(scene);
            stage.setResizable(true);

            Stage openedStage = stage;
            activeToolWindow = openedStage;
            setRibbonActionButtonsDisabled(true);
            // The identity check lets only the current tool window's close re-enable the ribbon.
            openedStage.setOnHidden(event -> {
                if (activeToolWindow == openedStage) {
                    activeToolWindow = null;
                    setRibbonActionButtonsDisabled(false);
                }
            });
            openedStage.centerOnScreen();
            openedStage.show();

        } catch (IOException | RuntimeException ex) {
            // On a load or setup failure the active window reference is dropped and ribbon actions
            // are re-enabled before the warning is shown.
            if (stage != null && activeToolWindow == stage) {
                activeToolWindow = null;
            }
            setRibbonActionButtonsDisabled(false);
            ex.printStackTrace();

            MainDashboardController.getActiveInstance().showWarningMessage(
                    "تعذر فتح النافذة",
                    "لم يتمكن البرنامج من فتح: " + title
            );
        }
    }


    /**
     * Besides the ribbon buttons, both grids stop taking mouse input, so no drag, hover or context
     * menu starts while a dialog or tool window is open; the flag also keeps the lock button
     * disabled.
     */
    private void setRibbonActionButtonsDisabled(boolean disabled) {
        manualEditingSuspended = disabled;

        if (ribbonActionButtons != null) {
            ribbonActionButtons.setDisable(disabled);
        }
        if (scheduleGrid != null) {
            scheduleGrid.setMouseTransparent(disabled);
        }
        if (scheduleHeaderGrid != null) {
            scheduleHeaderGrid.setMouseTransparent(disabled);
        }
        updateTableLockButton();
    }

    // =========================
    // تحديث الشاشة الرئيسية وإظهار النافذة الرئيسية في المقدمة
    // =========================
    public void openStartPageAfterSignup() {
        // Rebuilds everything and then brings the primary stage forward.
        refreshFromProject();

        Stage primary = Main.getPrimaryStage();
        if (primary != null) {
            primary.toFront();
            primary.requestFocus();
        }
    }

    /**
     * School name comes from the school settings; when blank, the newest signup row's name is
     * used, creating the signup table first if missing. Database errors are printed and leave the
     * name empty, and an empty name shows the default system title.
     */
    private void refreshRegistrationHeader() {
        String schoolName = ProjectDatabase.loadSchoolSettings().schoolName;

        if (schoolName == null || schoolName.isBlank()) {
            schoolName = "";

            try (Connection conn = SqliteConnection.connect()) {
                if (conn == null) {
                    schoolName = "";
                } else {
                    ensureSignupTable(conn);

                    // ORDER BY id DESC LIMIT 1 picks the row with the highest id, the most
                    // recently inserted one.
                    try (Statement stmt = conn.createStatement();
                         ResultSet rs = stmt.executeQuery("SELECT schoolName FROM signup ORDER BY id DESC LIMIT 1")) {

                        if (rs.next()) {
                            schoolName = safe(rs.getString("schoolName"));
                        } else {
                            schoolName = "";
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (dashboardSchoolNameLabel != null) {
            dashboardSchoolNameLabel.setText(
                    schoolName.isEmpty() ? "نظام الجدول المدرسي" : schoolName
            );
        }
    }

    /**
     * Creates the signup table when absent so the query that follows does not fail on a new
     * database.
     */
    private void ensureSignupTable(Connection conn) throws Exception {
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS signup (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "schoolName TEXT," +
                            "schoolPhone TEXT," +
                            "schoolCity TEXT," +
                            "deviceID TEXT," +
                            "status TEXT," +
                            "is_signup INTEGER DEFAULT 0" +
                            ")"
            );
        }
    }

    /**
     * Null becomes empty text; other values are trimmed.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

}
