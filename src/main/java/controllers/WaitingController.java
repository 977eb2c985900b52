/*
 * Backs a JavaFX window where the user sets how many waiting levels each period needs, how many
 * weekly periods need cover, and how many of those each teacher takes on each level. initialize
 * loads days, periods, saved settings and per-teacher targets from ProjectDatabase into WaitingRow
 * objects, then wires spinners, text fields and a check box whose listeners rebuild the level
 * columns, summary labels and column widths. Cell edits are clamped against what the other
 * teachers already hold on the same level, and the distribute button stays disabled until every
 * level sums to exactly weeklyPeriods. autoDistributeCounts fills the counts greedily from free
 * schedule slots, and saveSettings persists them. distributeWaiting and removeWaiting run their
 * database work on a daemon thread while setBusy locks the controls.
 */
package controllers;

import helpers.ProjectDatabase;
import helpers.Terminology;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class WaitingController {

    /**
     * Upper bound for the level spinner and for the clamp in applyLevel; typed level text is also
     * clamped into 1..MAX_LEVEL.
     */
    private static final int MAX_LEVEL = 99;
    /**
     * Put before column and summary labels when the icon check box is selected.
     */
    private static final String WAITING_ICON = "⏳";

    /**
     * Injected from the FXML view; many uses null-check these fields, but levelSpinner,
     * levelDescriptionLabel in applyLevel, waitingTable and the two fixed columns are used without
     * checks, so the view must define them.
     */
    @FXML private Spinner<Integer> levelSpinner;
    @FXML private Label levelDescriptionLabel;
    @FXML private Label studyDaysLabel;
    @FXML private Spinner<Integer> weeklyPeriodsSpinner;
    @FXML private Label totalWaitingLabel;
    @FXML private Label grandTotalLabel;
    @FXML private TextField waitingNameField;
    @FXML private TextField waitingClassNameField;
    @FXML private CheckBox waitingIconCheckBox;

    /**
     * Holds one summary label per active level, cleared and rebuilt by updateTotalsUI on every
     * refresh.
     */
    @FXML private FlowPane levelSummaryPane;
    @FXML private TableView<WaitingRow> waitingTable;
    @FXML private TableColumn<WaitingRow, String> teacherColumn;
    @FXML private TableColumn<WaitingRow, Number> rowTotalColumn;
    @FXML private Button saveSettingsButton;
    @FXML private Button distributeButton;
    @FXML private Button removeWaitingButton;
    @FXML private ProgressIndicator waitingProgressIndicator;
    @FXML private Button autoDistributeButton;
    @FXML private Button waitingReleaseButton;

    /**
     * One row per teacher, in the order loadEntities returned them; that order decides which
     * teachers keep their counts when normalizeLoadedTargets trims an over-full level.
     */
    private final List<WaitingRow> rows = new ArrayList<>();
    /**
     * The level columns now in the table, where index i holds level i + 1, so width and label
     * refreshes reach them without scanning the table's column list.
     */
    private final List<TableColumn<WaitingRow, Number>> waitingColumns = new ArrayList<>();
    /**
     * Wraps an observable copy of rows with a predicate that accepts every row; both lists hold
     * the same WaitingRow objects, so edits through either are shared.
     */
    private FilteredList<WaitingRow> filteredRows;

    /**
     * Number of levels shown, summed and saved; applyLevel keeps it in 1..MAX_LEVEL.
     */
    private int activeLevel = 1;
    private int studyDays;
    private int periodsPerDay;
    /**
     * Required assignments per level; each level's counts across all teachers must add up to
     * exactly this before distribution is allowed.
     */
    private int weeklyPeriods;
    private String waitingName = "انتظار";
    private String waitingClassName = "ظ";
    /**
     * True while a background create or remove task runs; it blocks a second start and keeps the
     * distribute button disabled.
     */
    private boolean operationBusy;

    @FXML
    public void initialize() {
        // Active days times active periods gives the upper bound for weekly periods, e.g. 5 days
        // and 7 periods give 35.
        studyDays = ProjectDatabase.loadDays(true).size();
        periodsPerDay = ProjectDatabase.loadPeriods(true).size();
        int maximumWeeklyPeriods = Math.max(0, studyDays * periodsPerDay);
        ProjectDatabase.WaitingSettings savedSettings = ProjectDatabase.loadWaitingSettings();
        int defaultWeeklyPeriods = ProjectDatabase.countWaitingEnabledSlots();
        // A positive saved value is capped at that bound, so a saved 40 with a bound of 35 gives
        // 35; zero or less falls back to the number of slots enabled in the release table.
        weeklyPeriods = savedSettings.weeklyPeriods > 0
                ? Math.min(savedSettings.weeklyPeriods, maximumWeeklyPeriods)
                : defaultWeeklyPeriods;
        waitingName = normalizeWaitingName(savedSettings.waitingName);
        waitingClassName = normalizeWaitingClassName(savedSettings.waitingClassName);
        // The fields are filled before their listeners are attached further down, so this first
        // text does not trigger label refreshes.
        if (waitingNameField != null) waitingNameField.setText(waitingName);
        if (waitingClassNameField != null) waitingClassNameField.setText(waitingClassName);
        if (waitingIconCheckBox != null) waitingIconCheckBox.setSelected(savedSettings.useWaitingIcon);

        // Rows must exist first, because configureBaseTable binds filteredRows and the later
        // refreshes sum row counts.
        configureRowsFromProject();
        configureBaseTable();
        configureSummaryArea();
        configureResponsiveTable();
        configureWaitingNameField();
        configureWaitingClassNameField();
        configureWaitingIconCheckBox();
        configureLevelSelector();
        // The weekly selector may clamp weeklyPeriods again, after normalizeLoadedTargets already
        // trimmed the counts against the earlier value.
        configureWeeklyPeriodsSelector();
        updateCards();

        // Setting the spinner fires its listener only when the value differs from the factory's
        // starting 1, so applyLevel is also called directly to cover a saved count of 1 or less.
        int savedLevel = Math.max(1, savedSettings.levelCount);
        levelSpinner.getValueFactory().setValue(savedLevel);
        applyLevel(savedLevel);
    }

    private void configureRowsFromProject() {
        // Teaching load excludes existing waiting assignments; it is each row's base for the total
        // column and the first sort key in auto-distribution.
        Map<Long, Integer> teachingLoad = ProjectDatabase.loadTeacherAssignedPeriodCountsExcludingWaiting();
        Map<Long, Map<Integer, Integer>> savedTargets = new LinkedHashMap<>();
        // Groups saved targets by teacher and then level; negative counts become 0, and a later
        // entry for the same teacher and level replaces the earlier one.
        for (ProjectDatabase.WaitingTeacherTarget target : ProjectDatabase.loadWaitingTeacherTargets()) {
            savedTargets.computeIfAbsent(target.teacherId, k -> new LinkedHashMap<>())
                    .put(target.waitingLevel, Math.max(0, target.weeklyCount));
        }
        for (ProjectDatabase.EntityRecord teacher : ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.TEACHER)) {
            WaitingRow row = new WaitingRow(
                    teacher.id,
                    teacher.name,
                    teachingLoad.getOrDefault(teacher.id, 0)
            );
            // Teachers without saved targets get an empty map, so their rows start with no level
            // entries until ensureLevelCount grows them.
            Map<Integer, Integer> teacherTargets = savedTargets.getOrDefault(teacher.id, Map.of());
            int maxSavedLevel = teacherTargets.keySet().stream()
                    .mapToInt(Integer::intValue)
                    .max()
                    .orElse(0);
            // Growing to the highest saved level first keeps the list dense before values are
            // written by level.
            row.ensureLevelCount(maxSavedLevel);
            for (Map.Entry<Integer, Integer> entry : teacherTargets.entrySet()) {
                row.setWait(entry.getKey(), entry.getValue());
            }
            rows.add(row);
        }
        // Trimming runs before filteredRows is built, so each level's loaded sum is at most
        // weeklyPeriods as it stands at this point.
        normalizeLoadedTargets();
        filteredRows = new FilteredList<>(FXCollections.observableArrayList(rows), row -> true);
    }

    private void normalizeLoadedTargets() {
        // Highest level held by any row; shorter rows are grown to it as a side effect of getWait
        // calling ensureLevelCount.
        int maxLevel = 0;
        for (WaitingRow row : rows) maxLevel = Math.max(maxLevel, row.waits.size());
        // For each level, teachers are served in row order until the level holds weeklyPeriods
        // assignments, and later teachers are cut. Example: weeklyPeriods 5 and saved counts 3, 3,
        // 2 become 3, 2, 0.
        for (int level = 1; level <= maxLevel; level++) {
            int remaining = Math.max(0, weeklyPeriods);
            for (WaitingRow row : rows) {
                int current = row.getWait(level);
                int accepted = Math.min(current, remaining);
                if (accepted != current) row.setWait(level, accepted);
                remaining -= accepted;
                if (remaining <= 0) remaining = 0;
            }
        }
    }

    private void configureBaseTable() {
        String teacherCaption = resolveTeacherCaption();
        teacherColumn.setText(teacherCaption);
        // Cells are bound to the row's properties, so changes to a count or the active level
        // redraw the total column without a manual refresh.
        teacherColumn.setCellValueFactory(data -> data.getValue().teacherNameProperty());
        rowTotalColumn.setCellValueFactory(data -> data.getValue().totalProperty());
        // Cells show the total as a bold centered label and clear their graphic for empty rows,
        // because cells are reused while scrolling.
        rowTotalColumn.setCellFactory(column -> new TableCell<>() {
            private final Label value = new Label();

            {
                value.setStyle("-fx-font-weight:bold; -fx-text-fill:#34465a;");
                setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                value.setText(String.valueOf(item.intValue()));
                setGraphic(value);
            }
        });
        waitingTable.setItems(filteredRows);
    }

    private void configureSummaryArea() {
        if (levelSummaryPane != null) {
            // Summary labels are laid out right to left.
            levelSummaryPane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        }
        if (grandTotalLabel != null) {
            // The grand total label is hidden and taken out of layout; updateTotalsUI repeats this
            // on every refresh.
            grandTotalLabel.setManaged(false);
            grandTotalLabel.setVisible(false);
        }
    }

    private void configureResponsiveTable() {
        // With the unconstrained policy, widths come only from adjustColumnWidths, and many levels
        // can overflow into horizontal scrolling.
        waitingTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        waitingTable.widthProperty().addListener((obs, oldWidth, newWidth) -> adjustColumnWidths());
        // Deferred because the table has no width until laid out; adjustColumnWidths returns early
        // on a zero width.
        Platform.runLater(this::adjustColumnWidths);
    }

    private void adjustColumnWidths() {
        double tableWidth = waitingTable.getWidth();
        if (tableWidth <= 0 || activeLevel <= 0) return;

        // Splits the width minus 18 into the total column (12%), the teacher column (30% for up to
        // three levels, 23% above) and equal level columns, with floors of 96, 170 and 82. For
        // width 1000 and two levels: available 982, total 117.84, teacher 294.6, each level
        // 284.78.
        double available = Math.max(520, tableWidth - 18);
        double totalWidth = Math.max(96, available * 0.12);
        double teacherWidth = Math.max(170, available * (activeLevel <= 3 ? 0.30 : 0.23));
        // Reserves at least 82 per level, so with many levels the columns overflow the table
        // instead of shrinking below that minimum.
        double remaining = Math.max(82.0 * activeLevel, available - totalWidth - teacherWidth);
        double waitingWidth = Math.max(82, remaining / activeLevel);

        // Setting max equal to pref pins each column at its computed width.
        rowTotalColumn.setMinWidth(96);
        rowTotalColumn.setPrefWidth(totalWidth);
        rowTotalColumn.setMaxWidth(totalWidth);
        teacherColumn.setMinWidth(170);
        teacherColumn.setPrefWidth(teacherWidth);
        teacherColumn.setMaxWidth(teacherWidth);
        for (TableColumn<WaitingRow, Number> column : waitingColumns) {
            column.setMinWidth(82);
            column.setPrefWidth(waitingWidth);
            column.setMaxWidth(waitingWidth);
        }
    }

    private void configureLevelSelector() {
        // Starts at 1; initialize sets the saved level count only after this factory is in place.
        SpinnerValueFactory.IntegerSpinnerValueFactory factory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, MAX_LEVEL, 1);
        levelSpinner.setValueFactory(factory);
        levelSpinner.setEditable(true);
        // Null or sub-one values are ignored here; the upper clamp to MAX_LEVEL happens in
        // applyLevel.
        levelSpinner.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null || newValue < 1) return;
            applyLevel(newValue);
        });
        // Typed text reaches the value only on Enter or focus loss, through commitLevelEditor.
        levelSpinner.getEditor().setOnAction(event -> commitLevelEditor());
        levelSpinner.getEditor().focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) commitLevelEditor();
        });
    }

    private void configureWeeklyPeriodsSelector() {
        if (weeklyPeriodsSpinner == null) return;
        int maximum = Math.max(0, studyDays * periodsPerDay);
        // With no active days or periods both bounds are 0, so the spinner is fixed at 0 and
        // totalsIssues reports the problem.
        int minimum = maximum > 0 ? 1 : 0;
        // A weeklyPeriods of 0 with a bound of 35 starts at 1; a value of 40 starts at 35.
        int initial = Math.max(minimum, Math.min(maximum, weeklyPeriods));
        // The count follows what the spinner shows, so a clamped start is not left at its old value.
        weeklyPeriods = initial;
        SpinnerValueFactory.IntegerSpinnerValueFactory factory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(minimum, maximum, initial);
        weeklyPeriodsSpinner.setValueFactory(factory);
        weeklyPeriodsSpinner.setEditable(true);
        // Changing the count rebuilds the level columns, so each new spinner cell is created with
        // the new upper bound; stored counts are left as they are, even if a level now sums above
        // the new value.
        weeklyPeriodsSpinner.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null) return;
            weeklyPeriods = Math.max(minimum, Math.min(maximum, newValue));
            updateCards();
            rebuildWaitingColumns();
            updateTotalsUI();
            waitingTable.refresh();
            Platform.runLater(this::adjustColumnWidths);
        });
        weeklyPeriodsSpinner.getEditor().setOnAction(event -> commitWeeklyPeriodsEditor());
        weeklyPeriodsSpinner.getEditor().focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) commitWeeklyPeriodsEditor();
        });
    }

    /**
     * Parses the editor text, clamps it into the factory's range and sets it, which fires the
     * value listener only if it changed; empty or unparsable text restores the current
     * weeklyPeriods.
     */
    private void commitWeeklyPeriodsEditor() {
        if (weeklyPeriodsSpinner == null || weeklyPeriodsSpinner.getValueFactory() == null) return;
        @SuppressWarnings("unchecked")
        SpinnerValueFactory.IntegerSpinnerValueFactory factory =
                (SpinnerValueFactory.IntegerSpinnerValueFactory) weeklyPeriodsSpinner.getValueFactory();
        int minimum = factory.getMin();
        int maximum = factory.getMax();
        try {
            String raw = weeklyPeriodsSpinner.getEditor().getText();
            int requested = Integer.parseInt(raw == null ? "" : raw.trim());
            requested = Math.max(minimum, Math.min(maximum, requested));
            factory.setValue(requested);
            // Rewriting the text shows the clamped value, e.g. typing 50 with a maximum of 35
            // leaves 35 in the editor.
            weeklyPeriodsSpinner.getEditor().setText(String.valueOf(requested));
        } catch (NumberFormatException ex) {
            weeklyPeriodsSpinner.getEditor().setText(String.valueOf(weeklyPeriods));
        }
    }

    /**
     * Same pattern as commitWeeklyPeriodsEditor with the fixed range 1..MAX_LEVEL; unparsable text
     * restores activeLevel.
     */
    private void commitLevelEditor() {
        String text = levelSpinner.getEditor().getText();
        try {
            int requested = Integer.parseInt(text == null ? "" : text.trim());
            requested = Math.max(1, Math.min(MAX_LEVEL, requested));
            levelSpinner.getValueFactory().setValue(requested);
            levelSpinner.getEditor().setText(String.valueOf(requested));
        } catch (NumberFormatException ex) {
            levelSpinner.getEditor().setText(String.valueOf(activeLevel));
        }
    }

    /**
     * Each keystroke updates waitingName and relabels columns and summaries; blank text maps to
     * the default name, so labels never go empty while typing.
     */
    private void configureWaitingNameField() {
        if (waitingNameField == null) return;
        waitingNameField.setPromptText("انتظار");
        waitingNameField.textProperty().addListener((obs, oldValue, newValue) -> {
            waitingName = normalizeWaitingName(newValue);
            refreshWaitingNameLabels();
        });
        // Enter or focus loss also writes the trimmed or default value back into the field.
        waitingNameField.setOnAction(event -> commitWaitingName());
        waitingNameField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) commitWaitingName();
        });
    }

    private void configureWaitingClassNameField() {
        if (waitingClassNameField == null) return;
        waitingClassNameField.setPromptText("ظ");
        // Same live update as the name field, for the class prefix used in level labels.
        waitingClassNameField.textProperty().addListener((obs, oldValue, newValue) -> {
            waitingClassName = normalizeWaitingClassName(newValue);
            refreshWaitingNameLabels();
        });
        waitingClassNameField.setOnAction(event -> commitWaitingClassName());
        waitingClassNameField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused) commitWaitingClassName();
        });
    }

    /**
     * Needs no explicit refresh: if the text is rewritten, the text listener relabels; if not, the
     * labels already match the last change.
     */
    private void commitWaitingClassName() {
        if (waitingClassNameField == null) return;
        String normalized = normalizeWaitingClassName(waitingClassNameField.getText());
        waitingClassName = normalized;
        if (!normalized.equals(waitingClassNameField.getText())) {
            waitingClassNameField.setText(normalized);
        }
    }

    /**
     * Trims the value and replaces null or blank with the default class prefix.
     */
    private String normalizeWaitingClassName(String value) {
        String text = value == null ? "" : value.trim();
        return text.isEmpty() ? "ظ" : text;
    }

    /**
     * Reads the field text when the field exists, so callers see what is typed even before a
     * commit; otherwise the cached value is used.
     */
    private String currentWaitingClassName() {
        return normalizeWaitingClassName(waitingClassNameField == null ? waitingClassName : waitingClassNameField.getText());
    }

    private void configureWaitingIconCheckBox() {
        if (waitingIconCheckBox == null) return;
        // Toggling the icon relabels columns and summaries immediately.
        waitingIconCheckBox.selectedProperty().addListener((obs, oldValue, newValue) -> refreshWaitingNameLabels());
    }

    private boolean useWaitingIcon() {
        return waitingIconCheckBox != null && waitingIconCheckBox.isSelected();
    }

    private String currentWaitingDisplayPrefix() {
        return useWaitingIcon() ? WAITING_ICON : currentWaitingName();
    }

    /**
     * Joins the class prefix with the level number passed through toArabicDigitsForDisplay; with
     * the icon selected, the icon and a space come first.
     */
    private String displayLevelLabel(int level) {
        String number = ProjectDatabase.toArabicDigitsForDisplay(String.valueOf(level));
        String classLabel = currentWaitingClassName() + number;
        return useWaitingIcon() ? (WAITING_ICON + " " + classLabel) : classLabel;
    }

    /**
     * Normalizes and writes back like commitWaitingClassName, then refreshes labels itself,
     * because the description also embeds the name.
     */
    private void commitWaitingName() {
        if (waitingNameField == null) return;
        String normalized = normalizeWaitingName(waitingNameField.getText());
        waitingName = normalized;
        if (!normalized.equals(waitingNameField.getText())) {
            waitingNameField.setText(normalized);
        }
        refreshWaitingNameLabels();
    }

    private String normalizeWaitingName(String value) {
        String text = value == null ? "" : value.trim();
        return text.isEmpty() ? "انتظار" : text;
    }

    /**
     * Same field-first reading as currentWaitingClassName, for the name.
     */
    private String currentWaitingName() {
        return normalizeWaitingName(waitingNameField == null ? waitingName : waitingNameField.getText());
    }

    /**
     * Column i gets level i + 1; the description and summaries are rebuilt too, since both embed
     * the name or prefix.
     */
    private void refreshWaitingNameLabels() {
        for (int i = 0; i < waitingColumns.size(); i++) {
            waitingColumns.get(i).setText(displayLevelLabel(i + 1));
        }
        if (levelDescriptionLabel != null) {
            levelDescriptionLabel.setText(buildLevelDescription(activeLevel));
        }
        updateTotalsUI();
    }

    /**
     * The total shown is weeklyPeriods times activeLevel, e.g. 30 periods and 2 levels give 60.
     */
    private void updateCards() {
        if (studyDaysLabel != null) studyDaysLabel.setText(String.valueOf(studyDays));
        if (totalWaitingLabel != null) {
            totalWaitingLabel.setText(String.valueOf(weeklyPeriods * activeLevel));
        }
    }

    /**
     * Rows only grow and never shrink, so counts on levels above a reduced level survive and
     * return when the level is raised; setActiveLevel limits each row total to the visible levels.
     */
    private void applyLevel(int level) {
        activeLevel = Math.max(1, Math.min(MAX_LEVEL, level));
        for (WaitingRow row : rows) {
            row.ensureLevelCount(activeLevel);
            row.setActiveLevel(activeLevel);
        }
        rebuildWaitingColumns();
        levelDescriptionLabel.setText(buildLevelDescription(activeLevel));
        updateCards();
        updateTotalsUI();
        // Widths wait for layout because the rebuilt columns have not been sized yet.
        Platform.runLater(this::adjustColumnWidths);
        // Forces cells to re-read rows whose level lists may have just grown.
        waitingTable.refresh();
    }

    /**
     * Level 1 uses the singular teacher caption; higher levels embed the number and the plural
     * form.
     */
    private String buildLevelDescription(int level) {
        String name = currentWaitingName();
        if (level == 1) {
            return "سيتم تعيين " + resolveTeacherCaption() + " " + name + " واحد لكل حصة.";
        }
        return "سيتم تعيين " + level + " " + resolveTeacherPluralAcc() + " " + name + " لكل حصة.";
    }

    /**
     * Drops every column and adds one per level followed by the teacher and total columns, so the
     * order is always levels, teacher, total.
     */
    private void rebuildWaitingColumns() {
        waitingTable.getColumns().clear();
        waitingColumns.clear();
        for (int slot = 1; slot <= activeLevel; slot++) {
            // Copied into a final local so each column's lambdas keep their own level number.
            final int slotNumber = slot;
            TableColumn<WaitingRow, Number> column = new TableColumn<>(displayLevelLabel(slotNumber));
            column.setMinWidth(82);
            column.setCellValueFactory(data -> data.getValue().waitProperty(slotNumber));
            column.setCellFactory(c -> spinnerCell(slotNumber));
            waitingColumns.add(column);
            waitingTable.getColumns().add(column);
        }
        waitingTable.getColumns().add(teacherColumn);
        waitingTable.getColumns().add(rowTotalColumn);
    }

    /**
     * Each cell owns one spinner whose maximum is fixed at the weeklyPeriods value when the cell
     * is created.
     */
    private TableCell<WaitingRow, Number> spinnerCell(int slot) {
        return new TableCell<>() {
            private final Spinner<Integer> spinner = new Spinner<>(0, Math.max(0, weeklyPeriods), 0);
            // True while the cell changes the spinner itself, so the value listener does not write
            // those values back into the row.
            private boolean syncing;

            {
                spinner.setEditable(true);
                spinner.getStyleClass().add("waiting-count-spinner");
                setAlignment(Pos.CENTER);
                spinner.valueProperty().addListener((obs, oldValue, newValue) -> {
                    // Ignored while syncing, or before the cell is attached to a row.
                    if (syncing || newValue == null) return;
                    WaitingRow row = getTableRow() == null ? null : getTableRow().getItem();
                    if (row == null) return;
                    // Cuts the value to what the other teachers leave free on this level; a
                    // changed value is pushed back into the spinner under syncing so the listener
                    // does not run again.
                    int accepted = clampWaitingValue(row, slot, newValue);
                    if (accepted != newValue) {
                        syncing = true;
                        spinner.getValueFactory().setValue(accepted);
                        spinner.getEditor().setText(String.valueOf(accepted));
                        syncing = false;
                    }
                    // Writing the count fires the row's property listener, which updates the total
                    // column.
                    row.setWait(slot, accepted);
                    updateTotalsUI();
                });
                spinner.getEditor().setOnAction(event -> commitSpinnerEditor(spinner, slot));
                spinner.getEditor().focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                    if (!isFocused) commitSpinnerEditor(spinner, slot);
                });
            }

            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                // Loading the row's count into a reused spinner must not count as a user edit,
                // hence syncing; the shown value is kept within 0..weeklyPeriods.
                syncing = true;
                @SuppressWarnings("unchecked")
                SpinnerValueFactory.IntegerSpinnerValueFactory factory =
                        (SpinnerValueFactory.IntegerSpinnerValueFactory) spinner.getValueFactory();
                factory.setValue(Math.max(0, Math.min(weeklyPeriods, item.intValue())));
                syncing = false;
                setGraphic(spinner);
            }

            // Parses the editor text, clamps it against the other teachers and writes it to both
            // spinner and row; unparsable text restores the row's stored count.
            private void commitSpinnerEditor(Spinner<Integer> control, int level) {
                WaitingRow row = getTableRow() == null ? null : getTableRow().getItem();
                if (row == null) return;
                try {
                    int value = Integer.parseInt(control.getEditor().getText().trim());
                    value = clampWaitingValue(row, level, value);
                    syncing = true;
                    control.getValueFactory().setValue(value);
                    syncing = false;
                    row.setWait(level, value);
                    control.getEditor().setText(String.valueOf(value));
                    updateTotalsUI();
                } catch (NumberFormatException ex) {
                    control.getEditor().setText(String.valueOf(row.getWait(level)));
                }
            }
        };
    }

    /**
     * The cap for one teacher on one level is weeklyPeriods minus what every other teacher holds
     * there, never below zero. Example: weeklyPeriods 10, others holding 7, a request of 5 gives
     * 3; a request of -2 gives 0.
     */
    private int clampWaitingValue(WaitingRow targetRow, int level, int requested) {
        int requestedSafe = Math.max(0, requested);
        int assignedToOthers = 0;
        for (WaitingRow row : rows) {
            if (row != targetRow) assignedToOthers += row.getWait(level);
        }
        int availableForThisTeacher = Math.max(0, weeklyPeriods - assignedToOthers);
        return Math.min(requestedSafe, availableForThisTeacher);
    }

    /**
     * Builds one label per level and styles it complete only when the sum equals weeklyPeriods
     * exactly; too few and too many both count as incomplete.
     */
    private void updateTotalsUI() {
        if (levelSummaryPane == null) return;
        levelSummaryPane.getChildren().clear();
        // Starts true only when there is something to distribute; any level missing weeklyPeriods
        // turns it false.
        boolean complete = weeklyPeriods > 0 && !rows.isEmpty();
        for (int slot = 1; slot <= activeLevel; slot++) {
            int assigned = 0;
            for (WaitingRow row : rows) assigned += row.getWait(slot);
            if (assigned != weeklyPeriods) complete = false;
            Label summary = new Label(displayLevelLabel(slot) + "   " + assigned + " / " + weeklyPeriods);
            summary.getStyleClass().add("waiting-summary-compact");
            summary.getStyleClass().add(assigned == weeklyPeriods
                    ? "waiting-summary-complete"
                    : "waiting-summary-incomplete");
            levelSummaryPane.getChildren().add(summary);
        }
        if (grandTotalLabel != null) {
            grandTotalLabel.setManaged(false);
            grandTotalLabel.setVisible(false);
        }
        if (distributeButton != null) {
            // Equivalent to the check setBusy makes through totalsIssues.
            distributeButton.setDisable(operationBusy || !complete);
        }
    }

    /**
     * Re-queried on every call, so it reflects changes made in the release window.
     */
    private int selectedWaitingReleaseSlots() {
        return ProjectDatabase.countWaitingEnabledSlots();
    }

    /**
     * saveSettings, autoDistributeCounts and distributeWaiting call this first; a mismatch shows a
     * warning and stops them.
     */
    private boolean validateWeeklyReleaseMatch() {
        int selected = selectedWaitingReleaseSlots();
        if (weeklyPeriods != selected) {
            showWarning("عدد الحصص الأسبوعية لا يطابق عدد الخانات المحددة في جدول التفريغ.");
            return false;
        }
        return true;
    }

    /**
     * Opens the release view in a window-modal stage, owned by this window when one exists, and
     * blocks in showAndWait until it closes; afterwards a mismatch with the new slot count is
     * reported, while weeklyPeriods itself is left unchanged.
     */
    @FXML
    private void openWaitingRelease() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/ReleaseView.fxml"));
            Parent root = loader.load();
            // configureWaitingRelease is called on the loaded controller before the stage is
            // shown.
            TeachersController controller = loader.getController();
            controller.configureWaitingRelease();
            Stage stage = new Stage();
            stage.setTitle("جدول التفريغ الأسبوعي");
            stage.getIcons().add(new Image(
                    WaitingController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
            if (waitingReleaseButton != null && waitingReleaseButton.getScene() != null
                    && waitingReleaseButton.getScene().getWindow() != null) {
                stage.initOwner(waitingReleaseButton.getScene().getWindow());
            }
            stage.initModality(Modality.WINDOW_MODAL);
            Scene scene = new Scene(root, 700, 425);
            stage.setScene(scene);
            stage.setResizable(false);
            stage.showAndWait();
            updateCards();
            updateTotalsUI();
            if (weeklyPeriods != selectedWaitingReleaseSlots()) {
                showWarning("عدد الحصص الأسبوعية لا يطابق عدد الخانات المحددة في جدول التفريغ.");
            }
        } catch (IOException ex) {
            showWarning("تعذر فتح جدول التفريغ الأسبوعي.");
        }
    }

    /**
     * Commits pending editor text first so typed but unconfirmed values are used.
     */
    @FXML
    private void autoDistributeCounts() {
        commitLevelEditor();
        commitWeeklyPeriodsEditor();
        if (!validateWeeklyReleaseMatch()) return;
        if (weeklyPeriods <= 0 || rows.isEmpty()) {
            showWarning("لا توجد أيام أو حصص أو " + resolveTeacherPluralAcc() + " كافية للتوزيع.");
            return;
        }
        // Capacity is the number of free slots per teacher and limits that teacher's assignments
        // summed over all levels.
        Map<Long, Integer> capacities = basicWaitingCapacities();
        // planned holds per-teacher counts with 0-based level indices and totalPlanned their sums;
        // the rows are not touched until every slot has a teacher.
        Map<Long, int[]> planned = new HashMap<>();
        Map<Long, Integer> totalPlanned = new HashMap<>();
        for (WaitingRow row : rows) {
            planned.put(row.getTeacherId(), new int[activeLevel]);
            totalPlanned.put(row.getTeacherId(), 0);
        }

        // Greedy pick per slot among teachers with free capacity:
        // lowest teaching load plus waiting already planned,
        // then lowest waiting count on the same level,
        // then teacher name in alphabetical order.
        for (int level = 0; level < activeLevel; level++) {
            // Each of weeklyPeriods assignments on this level goes to the best teacher. Example
            // with one level, 3 periods and loads A 10, B 12: A, then A again, then at a tie of 12
            // B wins on fewer counts at this level, giving A 2 and B 1.
            for (int i = 0; i < weeklyPeriods; i++) {
                WaitingRow best = null;
                int bestCombinedLoad = Integer.MAX_VALUE;
                int bestLevelCount = Integer.MAX_VALUE;
                for (WaitingRow row : rows) {
                    long teacherId = row.getTeacherId();
                    int assignedTotal = totalPlanned.getOrDefault(teacherId, 0);
                    // Teachers who have reached their capacity are skipped.
                    if (assignedTotal >= capacities.getOrDefault(teacherId, 0)) continue;
                    int[] counts = planned.get(teacherId);
                    int combinedLoad = row.getTeachingLoad() + assignedTotal;
                    int levelCount = counts[level];
                    // The final tie-break uses String.compareTo, which orders by character codes,
                    // not locale collation.
                    if (best == null
                            || combinedLoad < bestCombinedLoad
                            || (combinedLoad == bestCombinedLoad && levelCount < bestLevelCount)
                            || (combinedLoad == bestCombinedLoad && levelCount == bestLevelCount
                                && row.getTeacherName().compareTo(best.getTeacherName()) < 0)) {
                        best = row;
                        bestCombinedLoad = combinedLoad;
                        bestLevelCount = levelCount;
                    }
                }
                // No teacher has spare capacity: the warning is shown and the partial plan is
                // dropped, leaving the rows' earlier counts unchanged.
                if (best == null) {
                    showWarning("تعذر إكمال التوزيع التلقائي للأعداد بسبب قلة الخانات الفارغة بعد الجدول والتفريغ.");
                    return;
                }
                long teacherId = best.getTeacherId();
                planned.get(teacherId)[level]++;
                totalPlanned.put(teacherId, totalPlanned.get(teacherId) + 1);
            }
        }
        // Overwrites every row's counts for all active levels with the completed plan.
        for (WaitingRow row : rows) {
            row.ensureLevelCount(activeLevel);
            int[] counts = planned.get(row.getTeacherId());
            for (int level = 1; level <= activeLevel; level++) row.setWait(level, counts[level - 1]);
        }
        waitingTable.refresh();
        updateTotalsUI();
    }

    /**
     * For each teacher, counts active day and period slots whose release state is not 2, which are
     * not already in that teacher's schedule, and whose availability state is not 2. Example: 5
     * days × 7 periods, 20 scheduled, 3 with availability state 2 and no release state 2 gives 12.
     */
    private Map<Long, Integer> basicWaitingCapacities() {
        Map<Long, Integer> capacities = new HashMap<>();
        Map<String, Boolean> busy = new HashMap<>();
        Map<String, Integer> waitingReleaseStates = ProjectDatabase.loadWaitingReleaseStates();
        List<ProjectDatabase.DaySetting> activeDays = ProjectDatabase.loadDays(true);
        for (ProjectDatabase.ScheduleEntry entry : ProjectDatabase.loadSchedule()) {
            // Keys join teacher id, day name and period index with "|" so the loop below can build
            // the same string for lookups.
            busy.put(entry.teacherId + "|" + entry.dayName + "|" + entry.periodIndex, Boolean.TRUE);
        }
        for (WaitingRow row : rows) {
            // Loaded once per teacher and keyed by day name and period, without the teacher id.
            Map<String, Integer> availability = ProjectDatabase.loadAvailabilityStates(ProjectDatabase.EntityKind.TEACHER, row.getTeacherId());
            int count = 0;
            for (ProjectDatabase.DaySetting day : activeDays) {
                for (int p = 1; p <= periodsPerDay; p++) {
                    if (waitingReleaseStates.getOrDefault(day.dayName + "|" + p, 0) == 2) continue;
                    String key = row.getTeacherId() + "|" + day.dayName + "|" + p;
                    if (busy.containsKey(key) || availability.getOrDefault(day.dayName + "|" + p, 0) == 2) continue;
                    count++;
                }
            }
            capacities.put(row.getTeacherId(), count);
        }
        return capacities;
    }

    /**
     * Persists level count, name, class prefix, icon flag, weekly periods and the per-level
     * targets; unlike distributeWaiting it does not require each level to sum to weeklyPeriods.
     */
    @FXML
    private void saveSettings() {
        commitLevelEditor();
        commitWeeklyPeriodsEditor();
        if (!validateWeeklyReleaseMatch()) return;
        try {
            // Normalizes the typed class prefix into the field before it is read for saving.
            commitWaitingClassName();
            ProjectDatabase.saveWaitingConfiguration(activeLevel, currentWaitingName(), currentWaitingClassName(), useWaitingIcon(), weeklyPeriods, buildTargets());
            MainDashboardController dashboard = MainDashboardController.getActiveInstance();
            if (dashboard != null) dashboard.refreshFromProject();
            showInformation("تم حفظ إعدادات الانتظار.");
        } catch (SQLException ex) {
            showWarning("تعذر حفظ إعدادات الانتظار.");
        }
    }

    /**
     * Checks and snapshots every setting on the FX thread, then saves the configuration and builds
     * the waiting timetable on a daemon thread.
     */
    @FXML
    private void distributeWaiting() {
        if (operationBusy) return;
        commitLevelEditor();
        commitWeeklyPeriodsEditor();
        commitWaitingName();
        commitWaitingClassName();
        // Level sums are checked after the release match, and failures open the reasons dialog
        // instead of a one-line warning.
        if (!validateWeeklyReleaseMatch()) return;
        List<String> issues = totalsIssues();
        if (!issues.isEmpty()) {
            showDistributionFailureDialog(issues);
            return;
        }
        // Copied into final locals so the background task reads fixed values and no controller
        // fields.
        final int level = activeLevel;
        final String materialName = currentWaitingName();
        final String className = currentWaitingClassName();
        final boolean useIcon = useWaitingIcon();
        final int periods = weeklyPeriods;
        final List<ProjectDatabase.WaitingTeacherTarget> targets = new ArrayList<>(buildTargets());
        // Set before the thread starts so a second click cannot start another task.
        setBusy(true);
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                ProjectDatabase.saveWaitingConfiguration(level, materialName, className, useIcon, periods, targets);
                ProjectDatabase.createOrUpdateWaitingTimetable(level, materialName, className, targets);
                return null;
            }
        };
        // Task callbacks run on the FX thread; finally clears the busy state even if the refresh
        // or message throws.
        task.setOnSucceeded(event -> {
            try {
                MainDashboardController dashboard = MainDashboardController.getActiveInstance();
                if (dashboard != null) dashboard.refreshFromProject();
                showInformation("تم إنشاء مادة الانتظار والفصول والإسنادات. التوزيع يتم من زر الجدول.");
            } finally {
                setBusy(false);
                updateTotalsUI();
            }
        });
        task.setOnFailed(event -> {
            try {
                Throwable ex = task.getException();
                String message = ex == null ? null : ex.getMessage();
                // Shows the exception's message when it has a non-blank one, otherwise a generic
                // text.
                showWarning(message == null || message.isBlank() ? "تعذر إنشاء بيانات الانتظار." : message);
            } finally {
                setBusy(false);
                updateTotalsUI();
            }
        });
        // A daemon thread does not keep the JVM alive if the window closes while the task runs.
        Thread worker = new Thread(task, "waiting-create");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Asks for confirmation, then deletes the created waiting data on a daemon thread with the
     * same busy locking and finally-based unlock as distributeWaiting.
     */
    @FXML
    private void removeWaiting() {
        if (operationBusy) return;
        // Confirmation comes from the dashboard; with no active dashboard the removal proceeds
        // without asking.
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard != null && !dashboard.showConfirmMessage("إزالة الانتظار",
                "سيتم حذف مادة الانتظار والفصول والإسنادات التي أنشأتها نافذة الانتظار. هل تريد المتابعة؟")) {
            return;
        }
        setBusy(true);
        Task<Boolean> task = new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                return ProjectDatabase.removeWaitingTimetable();
            }
        };
        task.setOnSucceeded(event -> {
            try {
                MainDashboardController activeDashboard = MainDashboardController.getActiveInstance();
                if (activeDashboard != null) activeDashboard.refreshFromProject();
                // The task's value tells whether anything existed to remove and picks between the
                // two messages.
                boolean removed = Boolean.TRUE.equals(task.getValue());
                showInformation(removed ? "تمت إزالة الانتظار." : "لا توجد بيانات انتظار منشأة لإزالتها.");
            } finally {
                setBusy(false);
                updateTotalsUI();
            }
        });
        task.setOnFailed(event -> {
            try {
                showWarning("تعذر إزالة بيانات الانتظار.");
            } finally {
                setBusy(false);
                updateTotalsUI();
            }
        });
        Thread worker = new Thread(task, "waiting-remove");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Lists the setup problems that block creating the waiting timetable:
     * no enabled waiting slots, no teachers, or level counts that do not
     * add up to weeklyPeriods.
     */
    private List<String> distributionSetupIssues() {
        List<String> issues = new ArrayList<>();
        if (weeklyPeriods <= 0) issues.add("التفريغ — لا توجد خانات انتظار مفعلة");
        if (rows.isEmpty()) issues.add("الإسناد — لا يوجد " + Terminology.teacherPlural() + " مضافون");
        for (int level = 1; level <= activeLevel; level++) {
            int sum = 0;
            for (WaitingRow row : rows) sum += row.getWait(level);
            if (sum != weeklyPeriods) issues.add("الإسناد — " + displayLevelLabel(level) + ": المحدد " + sum + " والمطلوب " + weeklyPeriods);
        }
        // A LinkedHashSet drops repeated messages while keeping their first-seen order.
        return new ArrayList<>(new LinkedHashSet<>(issues));
    }

    /**
     * Re-posts itself to the FX thread with a copied list when called from another thread, because
     * the stage must be built and shown there.
     */
    private void showDistributionFailureDialog(List<String> reasons) {
        if (!Platform.isFxApplicationThread()) {
            List<String> safeReasons = reasons == null ? List.of() : new ArrayList<>(reasons);
            Platform.runLater(() -> showDistributionFailureDialog(safeReasons));
            return;
        }

        // Null and blank reasons are dropped and the rest trimmed and de-duplicated, so an
        // all-blank list falls back to the generic message.
        List<String> cleanReasons = new ArrayList<>();
        if (reasons != null) {
            for (String reason : reasons) {
                if (reason == null) continue;
                String clean = reason.trim();
                if (!clean.isEmpty()) cleanReasons.add(clean);
            }
        }
        cleanReasons = new ArrayList<>(new LinkedHashSet<>(cleanReasons));

        // A transparent stage with a transparent scene fill leaves only the styled card visible.
        Stage stage = new Stage(StageStyle.TRANSPARENT);
        Window owner = null;
        // The owner window comes from the distribute button or else the table; without a window
        // the dialog blocks the whole application.
        Node ownerNode = distributeButton != null ? distributeButton : waitingTable;
        if (ownerNode != null && ownerNode.getScene() != null) owner = ownerNode.getScene().getWindow();
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        } else {
            stage.initModality(Modality.APPLICATION_MODAL);
        }

        Label titleLabel = new Label("تعذر إنشاء الانتظار");
        titleLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        titleLabel.setAlignment(Pos.CENTER_LEFT);
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.getStyleClass().add("jadwal-confirm-title");

        VBox reasonBox = new VBox(8);
        reasonBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        reasonBox.setAlignment(Pos.TOP_RIGHT);
        reasonBox.setFillWidth(true);

        if (cleanReasons.isEmpty()) {
            Label generic = new Label("تعذر إكمال عملية إنشاء الانتظار.");
            generic.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            generic.setAlignment(Pos.CENTER_LEFT);
            generic.setWrapText(true);
            generic.setMaxWidth(Double.MAX_VALUE);
            generic.getStyleClass().add("jadwal-confirm-text");
            reasonBox.getChildren().add(generic);
        } else {
            Label intro = new Label("الأسباب:");
            intro.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            intro.setAlignment(Pos.CENTER_LEFT);
            intro.setMaxWidth(Double.MAX_VALUE);
            intro.getStyleClass().add("jadwal-confirm-text");
            reasonBox.getChildren().add(intro);

            for (String reason : cleanReasons) {
                Label item = new Label("• " + reason);
                item.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                item.setAlignment(Pos.CENTER_LEFT);
                item.setWrapText(true);
                item.setMaxWidth(Double.MAX_VALUE);
                item.getStyleClass().add("jadwal-confirm-text");
                reasonBox.getChildren().add(item);
            }
        }

        // Long lists scroll vertically beyond 300 pixels; horizontal scrolling is off and the
        // labels wrap instead.
        ScrollPane scroll = new ScrollPane(reasonBox);
        scroll.setFitToWidth(true);
        scroll.setPannable(false);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setMaxHeight(300);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-padding: 0;");

        VBox contentBox = new VBox(14, titleLabel, scroll);
        contentBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        contentBox.setAlignment(Pos.CENTER_RIGHT);
        contentBox.setPadding(new Insets(26, 26, 18, 26));
        // The content is fixed at 520 wide inside a 560-wide card.
        contentBox.setPrefWidth(520);
        contentBox.setMinWidth(520);
        contentBox.setMaxWidth(520);

        Button closeButton = new Button("إغلاق");
        closeButton.getStyleClass().add("jadwal-confirm-button-primary");
        closeButton.setDefaultButton(true);
        // Both default and cancel, so Enter and Escape trigger it; the scene's key handler closes
        // on the same keys.
        closeButton.setCancelButton(true);
        closeButton.setOnAction(event -> stage.close());

        HBox buttonBox = new HBox(closeButton);
        buttonBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        buttonBox.setAlignment(Pos.CENTER_LEFT);
        buttonBox.setPadding(new Insets(0, 26, 22, 26));

        VBox card = new VBox(contentBox, buttonBox);
        card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.setPrefWidth(560);
        card.setMinWidth(560);
        card.setMaxWidth(560);
        card.getStyleClass().add("jadwal-confirm-card");

        StackPane overlay = new StackPane(card);
        overlay.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        overlay.setAlignment(Pos.CENTER);
        overlay.setPadding(new Insets(20));
        overlay.setStyle("-fx-background-color: transparent;");

        Scene scene = new Scene(overlay);
        // The stylesheet is added only when the resource is found; without it the card's style
        // classes get no styling.
        URL css = getClass().getResource("/css/jadwal.css");
        if (css != null) scene.getStylesheets().add(css.toExternalForm());
        scene.setFill(Color.TRANSPARENT);
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE || event.getCode() == KeyCode.ENTER) stage.close();
        });

        stage.setScene(scene);
        stage.setResizable(false);
        // A missing or unreadable icon is ignored so the dialog still opens.
        try {
            stage.getIcons().add(new Image(WaitingController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
        } catch (Exception ignored) {}

        // Sized after showing so wrapped labels have their final height; focus goes to the close
        // button.
        stage.setOnShown(event -> {
            stage.sizeToScene();
            closeButton.requestFocus();
        });
        stage.showAndWait();
    }

    /**
     * Locks or unlocks every input; the progress indicator is both managed and visible only while
     * busy, so it takes no space when hidden.
     */
    private void setBusy(boolean busy) {
        operationBusy = busy;
        if (waitingProgressIndicator != null) {
            waitingProgressIndicator.setManaged(busy);
            waitingProgressIndicator.setVisible(busy);
        }
        if (distributeButton != null) {
            // Leaving busy does not simply enable the button: it stays disabled while totalsIssues
            // reports any problem.
            distributeButton.setDisable(busy || !totalsIssues().isEmpty());
        }
        if (removeWaitingButton != null) removeWaitingButton.setDisable(busy);
        if (saveSettingsButton != null) saveSettingsButton.setDisable(busy);
        if (autoDistributeButton != null) autoDistributeButton.setDisable(busy);
        if (levelSpinner != null) levelSpinner.setDisable(busy);
        if (weeklyPeriodsSpinner != null) weeklyPeriodsSpinner.setDisable(busy);
        if (waitingReleaseButton != null) waitingReleaseButton.setDisable(busy);
        if (waitingNameField != null) waitingNameField.setDisable(busy);
        if (waitingClassNameField != null) waitingClassNameField.setDisable(busy);
        if (waitingIconCheckBox != null) waitingIconCheckBox.setDisable(busy);
        if (waitingTable != null) waitingTable.setDisable(busy);
    }

    /**
     * One target per teacher per active level, zeros included, so 3 teachers and 2 levels give 6;
     * counts kept on levels above activeLevel are not included.
     */
    private List<ProjectDatabase.WaitingTeacherTarget> buildTargets() {
        List<ProjectDatabase.WaitingTeacherTarget> out = new ArrayList<>();
        for (WaitingRow row : rows) {
            for (int level = 1; level <= activeLevel; level++) {
                out.add(new ProjectDatabase.WaitingTeacherTarget(row.getTeacherId(), level, row.getWait(level)));
            }
        }
        return out;
    }

    /**
     * Empty exactly when updateTotalsUI marks the setup complete; its messages feed the failure
     * dialog.
     */
    private List<String> totalsIssues() {
        List<String> issues = new ArrayList<>();
        if (weeklyPeriods <= 0) issues.add("لا توجد أيام أو حصص دراسية مفعلة.");
        if (rows.isEmpty()) issues.add("لا يوجد " + Terminology.teacherPlural() + " مضافون.");
        for (int level = 1; level <= activeLevel; level++) {
            int sum = 0;
            for (WaitingRow row : rows) sum += row.getWait(level);
            if (sum != weeklyPeriods) {
                issues.add(displayLevelLabel(level) + ": المحدد " + sum + " والمطلوب " + weeklyPeriods + ".");
            }
        }
        return issues;
    }

    /**
     * Falls back to a fixed caption if Terminology throws; resolveTeacherPluralAcc does the same
     * for the plural form.
     */
    private String resolveTeacherCaption() {
        try { return Terminology.teacherSingular(); } catch (Exception ex) { return "المعلم"; }
    }

    private String resolveTeacherPluralAcc() {
        try { return Terminology.teacherPluralAcc(); } catch (Exception ex) { return "معلمين"; }
    }

    /**
     * Messages go through the active dashboard; with none, nothing is shown, and a null message
     * becomes empty text.
     */
    private void showInformation(String message) {
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard != null) dashboard.showInfoMessage("رسالة تأكيد:", message == null ? "" : message);
    }

    private void showWarning(String message) {
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard != null) dashboard.showWarningMessage("رسالة تنبيه:", message == null ? "" : message);
    }

    /**
     * Closes the stage that hosts the table; nothing happens if the table is not yet in a window.
     */
    @FXML
    private void closeWindow() {
        Node node = waitingTable;
        if (node != null && node.getScene() != null && node.getScene().getWindow() instanceof Stage stage) stage.close();
    }

    /**
     * Row model for one teacher: a fixed teaching load, a growing list of per-level counts and a
     * total equal to the load plus the counts up to activeLevel, recomputed by listeners whenever
     * a count or the level changes.
     */
    public static final class WaitingRow {
        private final long teacherId;
        private final StringProperty teacherName;
        private final IntegerProperty teachingLoad;
        /**
         * Index is level - 1; entries are appended by ensureLevelCount and never removed.
         */
        private final List<IntegerProperty> waits = new ArrayList<>();
        private final IntegerProperty activeLevel = new SimpleIntegerProperty(1);
        private final IntegerProperty total = new SimpleIntegerProperty();

        WaitingRow(long teacherId, String teacherName, int teachingLoad) {
            this.teacherId = teacherId;
            // A null name becomes empty, so the name comparison in autoDistributeCounts never
            // meets null.
            this.teacherName = new SimpleStringProperty(teacherName == null ? "" : teacherName);
            this.teachingLoad = new SimpleIntegerProperty(Math.max(0, teachingLoad));
            // The total follows activeLevel changes; the explicit call sets it to the load before
            // any levels exist.
            activeLevel.addListener((obs, oldValue, newValue) -> updateTotal());
            updateTotal();
        }

        /**
         * Appends zero counts until there are at least level entries, each wired to recompute the
         * total.
         */
        void ensureLevelCount(int level) {
            while (waits.size() < level) {
                IntegerProperty property = new SimpleIntegerProperty(0);
                property.addListener((obs, oldValue, newValue) -> updateTotal());
                waits.add(property);
            }
            updateTotal();
        }

        void setActiveLevel(int level) {
            activeLevel.set(Math.max(1, level));
            // The level listener fires only on an actual change, so updateTotal is called again to
            // cover an unchanged level.
            updateTotal();
        }

        /**
         * Grows as needed, so setWait(3, 4) on an empty row gives counts 0, 0, 4; negative values
         * are stored as 0, and slot must be at least 1.
         */
        void setWait(int slot, int value) {
            ensureLevelCount(slot);
            waits.get(slot - 1).set(Math.max(0, value));
        }

        /**
         * Reading also grows the list, so an unseen level returns 0 and stays in the row
         * afterwards.
         */
        int getWait(int slot) {
            ensureLevelCount(slot);
            return waits.get(slot - 1).get();
        }

        /**
         * Sums only entries that exist, e.g. levelCount 5 with two entries sums two; a negative
         * levelCount sums nothing.
         */
        int totalWaiting(int levelCount) {
            int value = 0;
            int count = Math.min(Math.max(0, levelCount), waits.size());
            for (int i = 0; i < count; i++) value += waits.get(i).get();
            return value;
        }

        private void updateTotal() {
            total.set(teachingLoad.get() + totalWaiting(activeLevel.get()));
        }

        long getTeacherId() { return teacherId; }
        String getTeacherName() { return teacherName.get(); }
        int getTeachingLoad() { return teachingLoad.get(); }
        StringProperty teacherNameProperty() { return teacherName; }
        /**
         * Used by the cell value factories; the returned property is the same one the total
         * listens to, so edits through it update the total.
         */
        IntegerProperty waitProperty(int slot) {
            ensureLevelCount(slot);
            return waits.get(slot - 1);
        }
        IntegerProperty totalProperty() { return total; }
    }
}
