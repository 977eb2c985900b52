/*
 * Lists, edits, deletes, toggles and reorders scheduling relations (constraints that tie teachers,
 * subjects and classes to day and period limits) in a JavaFX table backed by ProjectDatabase.
 * refresh reloads the three id-to-entity maps before the rows, because the target and summary text
 * look names up in those maps. showDialog builds one modal form per add or edit. RelationKind
 * decides which scope rows, value spinner, day grid and time pickers appear, and a save-button
 * filter validates the form before the result converter builds a RelationRecord. Each successful
 * write reloads the table, keeps the selection by id, and asks the active dashboard to refresh.
 */
package controllers;

import helpers.ProjectDatabase;
import helpers.Terminology;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Lives on the JavaFX application thread. The FXML fields may be null when the view omits them, so
 * most methods check relationsTable or each button before using it.
 */
public class RelationsController {
    @FXML private TableView<ProjectDatabase.RelationRecord> relationsTable;
    @FXML private TableColumn<ProjectDatabase.RelationRecord, String> statusColumn;
    @FXML private TableColumn<ProjectDatabase.RelationRecord, String> categoryColumn;
    @FXML private TableColumn<ProjectDatabase.RelationRecord, String> relationColumn;
    @FXML private TableColumn<ProjectDatabase.RelationRecord, String> targetColumn;
    @FXML private TableColumn<ProjectDatabase.RelationRecord, String> detailsColumn;
    @FXML private TableColumn<ProjectDatabase.RelationRecord, String> priorityColumn;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button toggleButton;
    @FXML private Button moveUpButton;
    @FXML private Button moveDownButton;

    /**
     * Id-to-entity lookups for teachers, subjects and classes, cleared and refilled by
     * reloadEntityMaps on every refresh. They feed the name text in the table and in the dialog
     * summaries, so ids missing from them are simply left out of that text.
     */
    private final Map<Long, ProjectDatabase.EntityRecord> teachersById = new LinkedHashMap<>();
    private final Map<Long, ProjectDatabase.EntityRecord> subjectsById = new LinkedHashMap<>();
    private final Map<Long, ProjectDatabase.EntityRecord> classesById = new LinkedHashMap<>();

    /**
     * Called by FXMLLoader after the fields are injected. The table is configured before the first
     * load so the cell factories and the selection listener are in place when rows arrive.
     */
    @FXML
    public void initialize() {
        configureTable();
        refresh();
    }

    /**
     * Wires value and cell factories, row sizing, the resize refresh, selection-driven button
     * state and double-click editing. It returns at once when no table was injected.
     */
    private void configureTable() {
        if (relationsTable == null) return;

        // The status text depends only on the record's enabled flag, so it is derived fresh on
        // every cell update rather than read from a stored column.
        statusColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().enabled ? "تفعيل" : "تعطيل"));
        // Cells are reused across rows, so each update resets text, graphic, alignment and style
        // before applying the enabled or disabled colour. A stale colour would otherwise stay on a
        // recycled cell.
        statusColumn.setCellFactory(column -> new TableCell<>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                setGraphic(null);
                setAlignment(Pos.CENTER);
                // Empty cells and cells whose row has no item get only the centring style. This
                // clears a bold colour left from an earlier row.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setStyle("-fx-alignment: CENTER;");
                    return;
                }

                // Colour is read from the row's record rather than from the string item, so it
                // follows the enabled flag even if the displayed text changes.
                ProjectDatabase.RelationRecord rowData = getTableRow().getItem();
                if (rowData.enabled) {
                    setStyle("-fx-alignment: CENTER; -fx-font-weight: bold; -fx-text-fill: #1E8E3E;");
                } else {
                    setStyle("-fx-alignment: CENTER; -fx-font-weight: bold; -fx-text-fill: #C62828;");
                }
            }
        });

        // These four columns turn the stored relation type and ids into readable text through
        // RelationKind and the entity maps. Priority is shown as it is stored.
        categoryColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(categoryText(d.getValue())));
        relationColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(typeText(d.getValue())));
        targetColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(targetText(d.getValue())));
        detailsColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(detailsText(d.getValue())));
        priorityColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().priority));

        // Each text column gets its own wrapping cell, bound to that column's width, so long
        // Arabic text wraps inside the column instead of being cut off.
        categoryColumn.setCellFactory(column -> wrappedRelationCell(column));
        relationColumn.setCellFactory(column -> wrappedRelationCell(column));
        targetColumn.setCellFactory(column -> wrappedRelationCell(column));
        detailsColumn.setCellFactory(column -> wrappedRelationCell(column));
        priorityColumn.setCellFactory(column -> wrappedRelationCell(column));

        // USE_COMPUTED_SIZE turns off fixed cell height, so rows can grow to fit the wrapped
        // text. The rows below keep a 30px minimum and take the computed height otherwise.
        relationsTable.setFixedCellSize(Region.USE_COMPUTED_SIZE);
        // Each row keeps a 30px floor while its preferred and maximum heights are computed, so a
        // row grows to the tallest wrapped cell in it.
        relationsTable.setRowFactory(tv -> {
            TableRow<ProjectDatabase.RelationRecord> tableRow = new TableRow<>();
            tableRow.setMinHeight(30);
            tableRow.setPrefHeight(Region.USE_COMPUTED_SIZE);
            tableRow.setMaxHeight(Region.USE_COMPUTED_SIZE);
            return tableRow;
        });

        // Changing a column's width changes the wrapping width of its Text nodes. Calling refresh
        // makes the table lay the rows out again, so their heights follow the new line count.
        categoryColumn.widthProperty().addListener((obs, oldValue, newValue) -> relationsTable.refresh());
        relationColumn.widthProperty().addListener((obs, oldValue, newValue) -> relationsTable.refresh());
        targetColumn.widthProperty().addListener((obs, oldValue, newValue) -> relationsTable.refresh());
        detailsColumn.widthProperty().addListener((obs, oldValue, newValue) -> relationsTable.refresh());
        priorityColumn.widthProperty().addListener((obs, oldValue, newValue) -> relationsTable.refresh());

        // Each selection change, including a change to none, enables or disables the edit, delete,
        // toggle and move buttons.
        relationsTable.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, value) -> updateActionState(value));
        // A double click with a selected row opens the edit dialog. A double click on empty space
        // does nothing, because nothing is selected.
        relationsTable.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && relationsTable.getSelectionModel().getSelectedItem() != null) {
                showDialog(relationsTable.getSelectionModel().getSelectedItem());
            }
        });

        // Starts with every action disabled until the user picks a row.
        updateActionState(null);
    }

    /**
     * Builds a cell that draws its value as a wrapping Text inside a right-to-left StackPane and
     * shows only that graphic.
     */
    private TableCell<ProjectDatabase.RelationRecord, String> wrappedRelationCell(
            TableColumn<ProjectDatabase.RelationRecord, String> column) {
        // The Text and holder are made once per cell and reused by every updateItem call, so only
        // the string changes when the cell moves to another row.
        return new TableCell<>() {
            private final Text valueText = new Text();
            private final StackPane holder = new StackPane(valueText);

            {
                // The wrapping width follows the column width minus 18px. With a 200px column the
                // text wraps at 182px, and it rewraps whenever the column is resized.
                valueText.wrappingWidthProperty().bind(column.widthProperty().subtract(18));
                valueText.setTextAlignment(TextAlignment.CENTER);
                valueText.setStyle("-fx-font-family: 'Cairo'; -fx-font-size: 11.5px; -fx-fill: #16324F;");
                holder.setAlignment(Pos.CENTER);
                holder.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                holder.setMinWidth(0);
                holder.setMaxWidth(Double.MAX_VALUE);
                holder.setStyle("-fx-padding: 6 3 6 3;");
                setAlignment(Pos.CENTER);
                // With GRAPHIC_ONLY the cell's own text is never drawn, so the value appears only
                // through the holder graphic.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            // Empty or null values clear the Text and remove the graphic. That keeps a recycled
            // cell from showing the previous row's value.
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    valueText.setText("");
                    setGraphic(null);
                } else {
                    valueText.setText(value);
                    setText(null);
                    setGraphic(holder);
                }
            }
        };
    }

    /**
     * Reloads the entity maps and all relation rows, then puts the selection back on the same
     * relation id. Positions can change after a save, delete or reorder, so matching by index
     * would pick the wrong row.
     */
    private void refresh() {
        // -1 marks "nothing to restore". Only ids above zero are looked up again after the reload.
        long selectedId = -1;
        if (relationsTable != null) {
            ProjectDatabase.RelationRecord selected = relationsTable.getSelectionModel().getSelectedItem();
            if (selected != null) selectedId = selected.id;
        }
        // The maps are reloaded before setAll, because the new rows' cell factories call
        // targetText, which reads these maps while the rows are being drawn.
        reloadEntityMaps();
        if (relationsTable != null) {
            // setAll replaces every row, which clears the current selection. That is why the id
            // was captured first.
            relationsTable.getItems().setAll(ProjectDatabase.loadUserRelations());
            // The search is linear and stops at the first row with that id. When the relation no
            // longer exists, for example after a delete, nothing is selected.
            if (selectedId > 0) {
                for (int i = 0; i < relationsTable.getItems().size(); i++) {
                    ProjectDatabase.RelationRecord row = relationsTable.getItems().get(i);
                    if (row != null && row.id == selectedId) {
                        relationsTable.getSelectionModel().select(i);
                        relationsTable.getFocusModel().focus(i);
                        break;
                    }
                }
            }
        }
        // Called even when the table is missing, so the buttons still end up disabled.
        updateActionState(relationsTable == null ? null : relationsTable.getSelectionModel().getSelectedItem());
    }

    /**
     * Clears and refills the three maps in load order. Because they are LinkedHashMaps, iteration
     * follows the database order, although callers only use them for lookups.
     */
    private void reloadEntityMaps() {
        teachersById.clear();
        subjectsById.clear();
        classesById.clear();
        ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.TEACHER).forEach(x -> teachersById.put(x.id, x));
        ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.SUBJECT).forEach(x -> subjectsById.put(x.id, x));
        ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.CLASS).forEach(x -> classesById.put(x.id, x));
    }

    /**
     * A null selection disables edit, delete and toggle and shows a neutral toggle label.
     * Otherwise the toggle label and style show the action the click will take: disable for an
     * enabled relation, enable for a disabled one.
     */
    private void updateActionState(ProjectDatabase.RelationRecord selected) {
        boolean none = selected == null;
        if (editButton != null) editButton.setDisable(none);
        if (deleteButton != null) deleteButton.setDisable(none);
        if (toggleButton != null) {
            toggleButton.setDisable(none);
            // The label names the opposite of the current state. An enabled record shows the
            // disable wording and a disabled one shows the enable wording.
            toggleButton.setText(none ? "تفعيل / تعطيل" : (selected.enabled ? "تعطيل" : "تفعيل"));
            if (none) {
                toggleButton.setStyle(buttonStyle("neutral"));
            } else {
                toggleButton.setStyle(buttonStyle(selected.enabled ? "disable" : "enable"));
            }
        }
        // The move buttons depend on the selected index and the row count, not just on whether a
        // row is selected, so they have their own method.
        updateMoveButtons();
    }

    /**
     * Up is blocked on the first row and down on the last. With 4 rows and index 3 selected, up is
     * enabled and down is disabled because 3 >= 4 - 1.
     */
    private void updateMoveButtons() {
        if (relationsTable == null) return;
        int index = relationsTable.getSelectionModel().getSelectedIndex();
        int size = relationsTable.getItems().size();
        boolean noSelection = index < 0;
        if (moveUpButton != null) moveUpButton.setDisable(noSelection || index <= 0);
        if (moveDownButton != null) moveDownButton.setDisable(noSelection || index >= size - 1);
    }

    /**
     * Maps a mode word to an inline button style. Any string other than enable or disable,
     * including neutral, falls through to the default style.
     */
    private String buttonStyle(String mode) {
        return switch (mode) {
            case "enable" -> "-fx-background-color: #EAF5EE; -fx-border-color: #BCDCC7; -fx-border-width: 1; -fx-background-radius: 9; -fx-border-radius: 9; -fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #2F7D4A;";
            case "disable" -> "-fx-background-color: #FFFFFF; -fx-border-color: #EBC7CB; -fx-border-width: 1; -fx-background-radius: 9; -fx-border-radius: 9; -fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #B7444E;";
            default -> "-fx-background-color: #DCECF5; -fx-border-color: #C4DCE9; -fx-border-width: 1; -fx-background-radius: 9; -fx-border-radius: 9; -fx-font-size: 11px; -fx-font-weight: 800; -fx-text-fill: #385E75;";
        };
    }

    /**
     * A null record means a new relation. showDialog then starts on MIN_DAYS with every scope set
     * to all.
     */
    @FXML private void addRelation(ActionEvent event) { showDialog(null); }
    /**
     * The button is normally disabled with no selection, so the warning covers other ways of
     * reaching this handler.
     */
    @FXML private void editRelation(ActionEvent event) {
        ProjectDatabase.RelationRecord selected = selectedRelation();
        if (selected == null) { warn("حدد علاقة للتعديل."); return; }
        showDialog(selected);
    }

    /**
     * Deletes only after confirmation. confirm returns false when no dashboard instance exists, so
     * in that case the delete silently does not happen.
     */
    @FXML private void deleteRelation(ActionEvent event) {
        ProjectDatabase.RelationRecord selected = selectedRelation();
        if (selected == null) { warn("حدد علاقة للإزالة."); return; }
        if (!confirm("حذف العلاقة", "هل تريد إزالة العلاقة المحددة؟")) return;
        // The table and the dashboard are refreshed only after the database call succeeds. On an
        // SQLException the rows stay as they were and the error message is shown.
        try {
            ProjectDatabase.deleteRelation(selected.id);
            refresh();
            refreshDashboard();
        } catch (SQLException ex) {
            warn("تعذر حذف العلاقة: " + ex.getMessage());
        }
    }

    /**
     * Writes the flipped enabled flag and then reloads. The record's flag is not changed in place,
     * so the table shows the state the database returned.
     */
    @FXML private void toggleRelation(ActionEvent event) {
        ProjectDatabase.RelationRecord selected = selectedRelation();
        if (selected == null) { warn("حدد علاقة أولًا."); return; }
        try {
            // The selection survives the reload because refresh restores it by id. The toggle
            // label then flips to match the new state.
            ProjectDatabase.setRelationEnabled(selected.id, !selected.enabled);
            refresh();
            refreshDashboard();
        } catch (SQLException ex) {
            warn("تعذر تغيير حالة العلاقة: " + ex.getMessage());
        }
    }

    /**
     * Up moves the row to the previous index and down to the next. Both share moveRelation.
     */
    @FXML private void moveUp(ActionEvent event) { moveRelation(-1); }
    @FXML private void moveDown(ActionEvent event) { moveRelation(1); }

    /**
     * Moves the selected row one place in the table, then saves the whole list order. On an SQL
     * error the table is reloaded from the database so it matches the stored order again.
     */
    private void moveRelation(int delta) {
        if (relationsTable == null) return;
        int index = relationsTable.getSelectionModel().getSelectedIndex();
        int targetIndex = index + delta;
        // Rejects no selection and moves past either end. With 3 rows, index 0 and delta -1 gives
        // -1 and returns without changes.
        if (index < 0 || targetIndex < 0 || targetIndex >= relationsTable.getItems().size()) return;
        // Remove-then-add at the target index swaps neighbours. Index 2 with delta -1 removes the
        // row at 2 and reinserts it at 1, so the row that was at 1 moves to 2.
        ProjectDatabase.RelationRecord moved = relationsTable.getItems().remove(index);
        relationsTable.getItems().add(targetIndex, moved);
        relationsTable.getSelectionModel().select(targetIndex);
        try {
            // A copy of the full current row list is passed, so the new order is saved for every
            // relation and not only for the two that swapped.
            ProjectDatabase.reorderRelations(new ArrayList<>(relationsTable.getItems()));
        } catch (SQLException ex) {
            // After the warning, refresh replaces the rows with the stored order, undoing the
            // in-memory move.
            warn("تعذر تغيير ترتيب العلاقات: " + ex.getMessage());
            refresh();
        }
    }

    /**
     * Closes whatever Stage holds the button that fired the event. It assumes the source is a Node
     * inside a Stage.
     */
    @FXML private void closeWindow(ActionEvent event) {
        ((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
    }

    /**
     * Returns null when there is no table or no selection. The action handlers treat null as "warn
     * and stop".
     */
    private ProjectDatabase.RelationRecord selectedRelation() {
        return relationsTable == null ? null : relationsTable.getSelectionModel().getSelectedItem();
    }

    /**
     * Opens the add/edit form. It stops before building anything if no days or periods exist or
     * the stored relation type has no RelationKind. It keeps three mutable scopes and the
     * selected-day set as the dialog's local state, and saves only when the result converter
     * returns a record.
     */
    private void showDialog(ProjectDatabase.RelationRecord current) {
        // The day list fills the day grid and day picker, and the period count sets the period
        // picker and spinner ranges. Either being empty would leave the form unusable.
        List<ProjectDatabase.DaySetting> days = ProjectDatabase.loadDays(true);
        int periods = ProjectDatabase.loadPeriods(true).size();
        if (days.isEmpty() || periods == 0) {
            warn("حدد أيام الدراسة والحصص من صفحة المدرسة أولًا.");
            return;
        }
        // New relations start on MIN_DAYS. Edited ones map their stored code, alias codes
        // included, through fromCode.
        RelationKind initialKind = current == null ? RelationKind.MIN_DAYS : RelationKind.fromCode(current.relationType);

        // A stored code that no RelationKind accepts cannot be shown in this form, so the user is
        // warned and nothing opens.
        if (initialKind == null) {
            warn("نوع هذه العلاقة غير مدعوم في المحرر الحالي.");
            return;
        }

        // Each scope is a copy built from the record's all flag and id set. The pickers change
        // these copies, never the record, so cancelling leaves the record untouched.
        ScopeSelection teachers = current == null ? ScopeSelection.all() : new ScopeSelection(current.allTeachers, current.teacherIds);
        ScopeSelection subjects = current == null ? ScopeSelection.all() : new ScopeSelection(current.allSubjects, current.subjectIds);
        ScopeSelection classes = current == null ? ScopeSelection.all() : new ScopeSelection(current.allClasses, current.classIds);

        // The dialog is owned by the table's window when one exists, making it modal to that
        // window. Its pane has a fixed 890x585 size.
        Dialog<ProjectDatabase.RelationRecord> dialog = new Dialog<>();
        dialog.setTitle(current == null ? "علاقة جديدة" : "تعديل العلاقة");
        // The icon is added in onShowing because the dialog's Stage exists only once its scene is
        // attached to a window.
        dialog.setOnShowing(event -> {
            Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
            dialogStage.getIcons().add(new Image(RelationsController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
        });
        dialog.setResizable(false);
        // initOwner must come before the dialog is shown, and it needs a scene, so a table that is
        // not yet in a scene leaves the dialog unowned.
        if (relationsTable != null && relationsTable.getScene() != null) dialog.initOwner(relationsTable.getScene().getWindow());
        DialogPane pane = dialog.getDialogPane();
        pane.setHeaderText(null);
        pane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        pane.getStyleClass().add("relation-dialog");
        // Pref, min and max are all fixed to 890x585. That size matches the entity-picker scene
        // built in showEntityPicker.
        pane.setPrefSize(890, 585);
        pane.setMinSize(890, 585);
        pane.setMaxSize(890, 585);
        String css = stylesheet();
        if (css != null) pane.getStylesheets().add(css);
        // The save button's text depends on whether the dialog adds or edits. Its OK_DONE data
        // places it as the default action in the button bar.
        ButtonType cancelType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType saveType = new ButtonType(current == null ? "إضافة" : "حفظ", ButtonBar.ButtonData.OK_DONE);
        pane.getButtonTypes().addAll(cancelType, saveType);

        // Only editor-visible kinds are offered, in declaration order. Each category's kinds sit
        // together in that order, which the first-in-category badge logic below relies on.
        ObservableList<RelationKind> availableKinds = FXCollections.observableArrayList(RelationKind.editorValues());
        ComboBox<RelationKind> typeBox = new ComboBox<>(availableKinds);
        typeBox.setMaxWidth(Double.MAX_VALUE);
        typeBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        typeBox.setVisibleRowCount(8);
        // The factory also fixes the popup list's cell size to 46px, so each entry is one
        // badge-and-title row of constant height.
        typeBox.setCellFactory(list -> {
            // rowHeight sets the list's fixed cell size and the cell's and row's min, pref and max
            // heights, so the popup does not size entries by their content.
            final double rowHeight = 46;
            list.setFixedCellSize(rowHeight);
            return new ListCell<>() {
                private final HBox itemRow = new HBox(10);
                private final Label categoryBadge = new Label();
                private final Label titleLabel = new Label();
                {
                    setPadding(Insets.EMPTY);
                    setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
                    setAlignment(Pos.CENTER_LEFT);
                    setMinHeight(rowHeight);
                    setPrefHeight(rowHeight);
                    setMaxHeight(rowHeight);
                    setStyle("-fx-background-color: transparent; -fx-background-insets: 0;");

                    itemRow.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
                    itemRow.setAlignment(Pos.CENTER_RIGHT);
                    itemRow.setMinWidth(0);
                    itemRow.setMaxWidth(Double.MAX_VALUE);
                    // The row tracks the combo width minus 34px. With a 400px combo each entry row
                    // is 366px wide.
                    itemRow.prefWidthProperty().bind(typeBox.widthProperty().subtract(34));
                    itemRow.setMinHeight(rowHeight);
                    itemRow.setPrefHeight(rowHeight);
                    itemRow.setMaxHeight(rowHeight);
                    itemRow.setPadding(new Insets(5, 12, 5, 10));

                    titleLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                    titleLabel.setAlignment(Pos.CENTER_LEFT);
                    titleLabel.setMaxWidth(Double.MAX_VALUE);
                    titleLabel.setStyle("-fx-text-fill: #263B4D;");
                    HBox.setHgrow(titleLabel, Priority.ALWAYS);

                    categoryBadge.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                    categoryBadge.setAlignment(Pos.CENTER);
                    categoryBadge.setMinWidth(64);
                    categoryBadge.setPrefWidth(64);
                    categoryBadge.setMaxWidth(64);
                    categoryBadge.setMinHeight(26);
                    categoryBadge.setPrefHeight(26);
                    categoryBadge.setMaxHeight(26);
                    categoryBadge.setStyle("-fx-background-color: #F5F9FC;" +
                            "-fx-background-radius: 6;" +
                            "-fx-border-color: #D5E3EC;" +
                            "-fx-border-radius: 6;" +
                            "-fx-border-width: 1;" +
                            "-fx-font-weight: bold;" +
                            "-fx-text-fill: #1988C7;" +
                            "-fx-font-size: 10.5px;");

                    itemRow.getChildren().addAll(titleLabel, categoryBadge);
                    // Hover and selection changes restyle the row without waiting for updateItem,
                    // since JavaFX does not call updateItem on hover.
                    hoverProperty().addListener((obs, oldValue, hovering) -> refreshVisualState());
                    selectedProperty().addListener((obs, oldValue, selected) -> refreshVisualState());
                }

                // The cell background stays transparent. Only the inner row gets the hover
                // highlight, and only when the cell holds an item.
                private void refreshVisualState() {
                    setStyle("-fx-background-color: transparent; -fx-background-insets: 0;");
                    if (!isEmpty() && getItem() != null && isHover()) {
                        itemRow.setStyle("-fx-background-color: #EAF5FB;" +
                                "-fx-background-radius: 6;" +
                                "-fx-border-color: #D0E8F5;" +
                                "-fx-border-radius: 6;" +
                                "-fx-border-width: 1;");
                    } else {
                        itemRow.setStyle("-fx-background-color: transparent;-fx-border-color: transparent;-fx-border-radius: 6;-fx-border-width: 1;");
                    }
                }

                // Empty cells hide the badge through opacity rather than removing it, so the row's
                // layout width stays the same.
                @Override protected void updateItem(RelationKind item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(null);
                    setGraphic(null);
                    if (empty || item == null) {
                        titleLabel.setText("");
                        categoryBadge.setText("");
                        categoryBadge.setOpacity(0.0);
                        refreshVisualState();
                        return;
                    }

                    // getIndex is the item's position in availableKinds. The badge shows only on
                    // the first entry of each category run; for example, the second entry of the
                    // days category gets an empty, invisible badge.
                    int index = getIndex();
                    // Index 0, or an index outside the list, counts as first. Otherwise the badge
                    // appears only when the previous kind's category differs.
                    boolean firstInCategory = index <= 0 || index >= availableKinds.size()
                            || !availableKinds.get(index - 1).category.equals(item.category);
                    titleLabel.setText(item.title);
                    categoryBadge.setText(firstInCategory ? item.category : "");
                    categoryBadge.setOpacity(firstInCategory ? 1.0 : 0.0);
                    setGraphic(itemRow);
                    refreshVisualState();
                }
            };
        });
        // The closed combo shows only the kind's title, because the category already shows in the
        // separate label beside it. A new Label is built on each update.
        typeBox.setButtonCell(new ListCell<>() {
            @Override protected void updateItem(RelationKind item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                setGraphic(null);
                setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                setAlignment(Pos.CENTER_RIGHT);
                setStyle("-fx-background-color: transparent;");
                if (empty || item == null) return;

                Label title = new Label(item.title);
                title.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                title.setAlignment(Pos.CENTER_LEFT);
                title.setMaxWidth(Double.MAX_VALUE);
                title.setStyle("-fx-text-fill: #33475B;");
                setGraphic(title);
            }
        });
        // Starts with the initial kind's category. The value listener below keeps it in step with
        // each new selection.
        Label typeCategoryTab = new Label(initialKind.category);
        typeCategoryTab.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        typeCategoryTab.setAlignment(Pos.CENTER);
        typeCategoryTab.setMinHeight(36);
        typeCategoryTab.setPrefHeight(36);
        typeCategoryTab.setMinWidth(72);
        typeCategoryTab.setStyle(
                "-fx-background-color: #EAF5FB;" +
                        "-fx-background-radius: 8;" +
                        "-fx-border-color: #D3E7F3;" +
                        "-fx-border-radius: 8;" +
                        "-fx-padding: 0 12 0 12;" +
                        "-fx-font-weight: bold;" +
                        "-fx-text-fill: #238BC5;" +
                        "-fx-font-size: 11px;");

        HBox typePickerRow = new HBox(8, typeCategoryTab, typeBox);
        typePickerRow.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        typePickerRow.setAlignment(Pos.CENTER_LEFT);
        typePickerRow.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(typeBox, Priority.ALWAYS);
        // The initial kind is selected before the listeners are attached, so this first selection
        // does not run the balanced-week default or the grid refresh.
        typeBox.getSelectionModel().select(initialKind);
        // A null new value leaves the label unchanged instead of clearing it.
        typeBox.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue != null) typeCategoryTab.setText(newValue.category);
        });

        // Each summary label shows scopeSummary for its scope. The three change buttons open the
        // entity picker for that entity kind.
        Label teachersSummary = relationSummaryLabel();
        Label subjectsSummary = relationSummaryLabel();
        Label classesSummary = relationSummaryLabel();
        Button teachersButton = relationChangeButton("تغيير " + Terminology.teacherPlural());
        Button subjectsButton = relationChangeButton("تغيير المواد");
        Button classesButton = relationChangeButton("تغيير الفصول");

        // Rewrites all three summaries from the current scope objects. It runs after any picker
        // changes a scope and after the balanced-week default replaces the subjects.
        Runnable refreshScopeLabels = () -> {
            teachersSummary.setText(scopeSummary(teachers, ProjectDatabase.EntityKind.TEACHER));
            subjectsSummary.setText(scopeSummary(subjects, ProjectDatabase.EntityKind.SUBJECT));
            classesSummary.setText(scopeSummary(classes, ProjectDatabase.EntityKind.CLASS));
        };
        refreshScopeLabels.run();

        // A null picker result means cancel, an empty pick or a load failure, and leaves the scope
        // unchanged. Otherwise copyFrom updates the shared teachers object the result converter
        // reads later.
        teachersButton.setOnAction(e -> {
            ScopeSelection result = showEntityPicker(ProjectDatabase.EntityKind.TEACHER, teachers, teachersButton.getScene() == null ? null : teachersButton.getScene().getWindow());
            if (result != null) {
                teachers.copyFrom(result);
                refreshScopeLabels.run();
            }
        });

        subjectsButton.setOnAction(e -> {
            ScopeSelection result = showEntityPicker(ProjectDatabase.EntityKind.SUBJECT, subjects, subjectsButton.getScene() == null ? null : subjectsButton.getScene().getWindow());
            if (result != null) {
                subjects.copyFrom(result);
                refreshScopeLabels.run();
            }
        });

        classesButton.setOnAction(e -> {
            ScopeSelection result = showEntityPicker(ProjectDatabase.EntityKind.CLASS, classes, classesButton.getScene() == null ? null : classesButton.getScene().getWindow());
            if (result != null) {
                classes.copyFrom(result);
                refreshScopeLabels.run();
            }
        });

        // The grid has three columns: a fixed 78px label, a growing value and a fixed 132px
        // button. Rows are rebuilt on each type change.
        GridPane scopeGrid = new GridPane();
        scopeGrid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        scopeGrid.setHgap(12);
        scopeGrid.setVgap(10);
        ColumnConstraints labelCol = new ColumnConstraints(78);
        ColumnConstraints valueCol = new ColumnConstraints();
        valueCol.setHgrow(Priority.ALWAYS);
        ColumnConstraints buttonCol = new ColumnConstraints(132);
        scopeGrid.getColumnConstraints().addAll(labelCol, valueCol, buttonCol);
        // Clears and rebuilds the grid rows. The type picker is always row 0, followed only by the
        // scope rows the current kind uses, so hidden rows leave no gaps.
        Runnable refreshScopeGrid = () -> {
            RelationKind kind = typeBox.getValue();
            scopeGrid.getChildren().clear();
            int scopeRow = 0;
            scopeGrid.add(formLabel("نوع العلاقة"), 0, scopeRow);
            scopeGrid.add(typePickerRow, 1, scopeRow++, 2, 1);
            // A null kind shows all three scopes. For ACTIVITY_SEVENTH_SAME_CLASS the subjects row
            // is omitted, since usesSubjectScope is false for teacher-class kinds.
            boolean showTeachers = kind == null || kind.usesTeacherScope();
            boolean showSubjects = kind == null || kind.usesSubjectScope();
            boolean showClasses = kind == null || kind.usesClassScope();
            if (showTeachers) {
                scopeGrid.add(formLabel(Terminology.teacherPlural()), 0, scopeRow);
                scopeGrid.add(teachersSummary, 1, scopeRow);
                scopeGrid.add(teachersButton, 2, scopeRow++);
            }
            if (showSubjects) {
                scopeGrid.add(formLabel("المواد"), 0, scopeRow);
                scopeGrid.add(subjectsSummary, 1, scopeRow);
                scopeGrid.add(subjectsButton, 2, scopeRow++);
            }
            if (showClasses) {
                scopeGrid.add(formLabel("الفصول"), 0, scopeRow);
                scopeGrid.add(classesSummary, 1, scopeRow);
                scopeGrid.add(classesButton, 2, scopeRow++);
            }
            scopeGrid.requestLayout();
        };
        refreshScopeGrid.run();

        // One spinner is shared by every kind. refreshParameters replaces its value factory on
        // each type change to set new bounds and a default.
        Spinner<Integer> valueSpinner = new Spinner<>();
        valueSpinner.setEditable(true);
        valueSpinner.getStyleClass().add("waiting-level-spinner");
        valueSpinner.setPrefWidth(170);
        valueSpinner.setMaxWidth(170);
        valueSpinner.setPrefHeight(36);
        Label valueLabel = formLabel("القيمة");

        // The day and period pickers are used only by kinds with usesTime. Periods are listed 1 to
        // the loaded count, and the first of each is preselected so a new pinned relation has a
        // value.
        ComboBox<String> dayBox = new ComboBox<>();
        for (ProjectDatabase.DaySetting d : days) dayBox.getItems().add(d.dayName);
        dayBox.setMaxWidth(Double.MAX_VALUE);
        ComboBox<Integer> periodBox = new ComboBox<>();
        for (int i = 1; i <= periods; i++) periodBox.getItems().add(i);
        periodBox.setMaxWidth(Double.MAX_VALUE);
        dayBox.getSelectionModel().selectFirst();
        periodBox.getSelectionModel().selectFirst();

        HBox timeBox = new HBox(8, dayBox, periodBox);
        timeBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        HBox.setHgrow(dayBox, Priority.ALWAYS);
        HBox.setHgrow(periodBox, Priority.ALWAYS);

        // The selected-day set is shared between the day grid and the save logic. An edited record
        // with slot entries starts with only the days it includes; otherwise every active day
        // starts selected.
        LinkedHashSet<String> selectedDays = new LinkedHashSet<>();
        // An empty includedSlots map is read as "all days", matching how relationDaysToMap stores
        // a full selection as an empty map.
        if (current != null && !current.includedSlots.isEmpty()) {
            for (ProjectDatabase.DaySetting day : days) {
                if (current.includesDay(day.dayName)) selectedDays.add(day.dayName);
            }
        } else {
            for (ProjectDatabase.DaySetting day : days) selectedDays.add(day.dayName);
        }
        // The grid is built once and reused when the type changes, so day toggles survive
        // switching between kinds that use the grid.
        GridPane dayGrid = buildRelationDayGrid(days, selectedDays);
        dayGrid.setMinWidth(0);
        dayGrid.setMaxWidth(Double.MAX_VALUE);
        VBox settingsArea = new VBox(10);
        settingsArea.setAlignment(Pos.TOP_RIGHT);
        settingsArea.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        settingsArea.setPrefHeight(220);
        settingsArea.setMinHeight(220);
        settingsArea.setMaxHeight(220);
        settingsArea.getStyleClass().add("relation-settings-area");

        // Priority has two fixed options. An edited record's stored priority is selected; a value
        // not in the list leaves the box without a valid choice.
        ComboBox<String> priorityBox = new ComboBox<>(FXCollections.observableArrayList("صارم", "مرن"));
        priorityBox.setMaxWidth(Double.MAX_VALUE);
        priorityBox.setPrefHeight(38);
        // New relations default to the first option.
        priorityBox.getSelectionModel().select(current == null ? "صارم" : current.priority);
        styleSharedFilterCombo(priorityBox);
        GridPane priorityGrid = new GridPane();
        priorityGrid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        priorityGrid.setHgap(12);
        priorityGrid.getColumnConstraints().addAll(new ColumnConstraints(78), new ColumnConstraints());
        priorityGrid.getColumnConstraints().get(1).setHgrow(Priority.ALWAYS);
        priorityGrid.add(formLabel("الأهمية"), 0, 0);
        priorityGrid.add(priorityBox, 1, 0);
        GridPane.setHgrow(priorityBox, Priority.ALWAYS);

        VBox formCard = new VBox(12, scopeGrid, settingsArea, priorityGrid);
        formCard.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        formCard.getStyleClass().add("relation-form-grid");
        formCard.setFillWidth(true);

        VBox content = new VBox(formCard);
        content.setPadding(new Insets(16, 16, 10, 16));
        content.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        VBox.setVgrow(formCard, Priority.ALWAYS);
        pane.setContent(content);

        // Rebuilds the settings area for the selected kind: an optional value spinner with bounds
        // from its ValueKind, then the day grid, then the time row. Only components the kind uses
        // are added.
        Runnable refreshParameters = () -> {
            RelationKind kind = typeBox.getValue();
            if (kind == null) return;
            settingsArea.getChildren().clear();
            if (kind.valueKind != ValueKind.NONE) {
                // Minimum by value kind: 0 for gaps, zero-days and MAX_LAST_WEEKLY, 2 for BLOCK,
                // otherwise 1. So MIN_LAST_WEEKLY starts at 1 while MAX_LAST_WEEKLY can be 0.
                int min = kind.valueKind == ValueKind.GAPS || kind.valueKind == ValueKind.ZERO_DAYS || kind == RelationKind.MAX_LAST_WEEKLY ? 0
                        : kind.valueKind == ValueKind.BLOCK ? 2 : 1;
                // Worked maxima for 5 days and 7 periods: DAYS 5, ZERO_DAYS 4, PERIODS and BLOCK
                // 7, MAX_GAPS_DAILY 6, MAX_GAPS_WEEKLY 5 x 6 = 30, LAST_WEEK 5 x 7 = 35. The
                // Math.max guards keep max at or above min even with one period.
                int max = switch (kind.valueKind) {
                    case DAYS -> Math.max(1, days.size());
                    case ZERO_DAYS -> Math.max(0, days.size() - 1);
                    case PERIODS -> Math.max(min, periods);
                    case BLOCK -> Math.max(min, periods);
                    case GAPS -> kind == RelationKind.MAX_GAPS_DAILY
                            ? Math.max(0, periods - 1)
                            : Math.max(0, days.size() * Math.max(0, periods - 1));
                    case LAST_WEEK -> Math.max(min, days.size() * Math.max(1, periods));
                    default -> Math.max(min, periods);
                };
                // Per-kind defaults are capped at max. With 2 days, MIN_DAYS's default of 3
                // becomes 2. Kinds not listed fall back to the minimum.
                int def = switch (kind) {
                    case MIN_DAYS -> Math.min(max, 3);
                    case MAX_DAYS -> Math.min(max, 5);
                    case MAX_CONSECUTIVE_DAYS -> Math.min(max, 5);
                    case MAX_EMPTY_DAYS_BETWEEN -> Math.min(max, 1);
                    case MIN_DAILY -> Math.min(max, 1);
                    case MAX_DAILY -> Math.min(max, 5);
                    case MAX_GAPS_DAILY -> Math.min(max, 1);
                    case MAX_GAPS_WEEKLY -> Math.min(max, 3);
                    case MIN_LAST_WEEKLY -> Math.min(max, 1);
                    case MAX_LAST_WEEKLY -> Math.min(max, 2);
                    case TEACHER_GOLDEN_DAY -> Math.min(max, 3);
                    case MAX_CONSECUTIVE -> Math.min(max, 3);
                    case MAX_SUBJECTS_DAILY -> Math.min(max, 5);
                    case SAME_PERIOD_DAILY -> Math.min(max, 1);
                    case MAX_SAME_PERIOD_WEEK -> Math.min(max, 2);
                    case REQUIRE_CONSECUTIVE -> Math.min(max, 2);
                    default -> min;
                };
                // Editing keeps the stored value only when the selected kind is the record's own
                // kind, aliases included. Switching to another kind uses that kind's default.
                int wanted = current != null && kind.matchesCode(current.relationType) ? current.value1 : def;
                // Clamping keeps a stored value inside the current bounds. A stored MIN_DAYS of 6
                // with 5 active days shows as 5, since IntegerSpinnerValueFactory needs the start
                // value inside its range.
                wanted = Math.max(min, Math.min(max, wanted));
                valueSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, wanted));
                valueLabel.setText(kind.valueLabel);
                GridPane valueRow = relationSettingRow(valueLabel, valueSpinner);
                settingsArea.getChildren().add(valueRow);
            }
            // The day grid comes after the value row. Kinds without it, such as PIN_SLOT, show
            // only their time row.
            if (kind.usesDayGrid()) settingsArea.getChildren().add(dayGrid);
            if (kind.usesTime) {
                GridPane timeRow = relationSettingRow(formLabel("الموعد"), timeBox);
                settingsArea.getChildren().add(timeRow);
            }
        };
        // The flag sits in a one-element array so the lambda can change it. It makes the
        // mathematics default apply at most once per dialog.
        final boolean[] balancedWeekDefaultApplied = {false};
        typeBox.valueProperty().addListener((obs, oldValue, newValue) -> {
            // Only for a new relation, the first time BALANCED_WEEK is chosen, and only while
            // subjects are still all: the subject scope is narrowed to the matching subject when
            // one is found. Later switches never override the user's picks.
            if (current == null && newValue == RelationKind.BALANCED_WEEK && !balancedWeekDefaultApplied[0]) {
                ScopeSelection defaultMath = subjects.all ? defaultMathematicsSubjectSelection() : null;
                if (defaultMath != null) {
                    subjects.copyFrom(defaultMath);
                    refreshScopeLabels.run();
                }
                balancedWeekDefaultApplied[0] = true;
            }
            refreshScopeGrid.run();
            refreshParameters.run();
        });
        refreshParameters.run();
        // Restores the stored day and period after refreshParameters, because these pickers start
        // on their first entries. A stored day name not in the list leaves the selection
        // unchanged.
        if (current != null && initialKind.usesTime) {
            dayBox.getSelectionModel().select(current.dayName);
            periodBox.getSelectionModel().select(Integer.valueOf(current.periodIndex));
        }

        // lookupButton returns the Button JavaFX made for each ButtonType, which is only available
        // after the button types are added to the pane.
        Button saveButton = (Button) pane.lookupButton(saveType);
        Button cancelButton = (Button) pane.lookupButton(cancelType);
        saveButton.getStyleClass().addAll("primary-button", "school-soft-primary");
        cancelButton.getStyleClass().add("ghost-button");

        // An ACTION filter runs before the dialog handles the click. Consuming the event keeps the
        // dialog open after a warning, so the result converter runs only once every check passes.
        saveButton.addEventFilter(ActionEvent.ACTION, e -> {
            RelationKind kind = typeBox.getValue();
            if (kind == null) {
                warn("اختر نوع العلاقة.");
                e.consume();
                return;
            }
            // Scopes the kind does not use are replaced by all. That way a narrowed but hidden
            // scope cannot make the assignment check fail.
            ScopeSelection effectiveTeachers = kind.usesTeacherScope() ? teachers : ScopeSelection.all();
            ScopeSelection effectiveSubjects = kind.usesSubjectScope() ? subjects : ScopeSelection.all();
            ScopeSelection effectiveClasses = kind.usesClassScope() ? classes : ScopeSelection.all();
            // The save is refused when no existing assignment matches the chosen scopes. The
            // warning text depends on which scope shape the kind uses.
            if (!scopeHasAssignments(kind, effectiveTeachers, effectiveSubjects, effectiveClasses)) {
                String scopeWarning = kind.isTeacherOnlyScope()
                        ? "المعلمون المحددون لا يطابقون أي إسناد حالي."
                        : kind.isSubjectOnlyScope()
                        ? "المواد المحددة لا تطابق أي إسناد حالي."
                        : kind.isSubjectClassScope()
                        ? "اختيارات المواد والفصول لا تطابق أي إسناد حالي."
                        : kind.isTeacherClassScope()
                        ? "المعلمون والفصول المحددون لا يطابقون أي حصة نشاط حالية."
                        : "الاختيارات الحالية لا تطابق أي إسناد بين المعلمين والمواد والفصول.";
                warn(scopeWarning);
                e.consume();
                return;
            }
            // Pinned kinds need both a day and a period. Either picker can be empty if its list
            // was empty or a stored value did not match.
            if (kind.usesTime && (dayBox.getValue() == null || periodBox.getValue() == null)) {
                warn("حدد اليوم والحصة.");
                e.consume();
                return;
            }
            // Kinds using the day grid need at least one day. MIN_DAYS also cannot exceed the
            // number of selected days: 4 with 3 days selected is refused, while 3 with 3 passes.
            if (kind.usesDayGrid()) {
                if (selectedDays.isEmpty()) {
                    warn("اختر يومًا واحدًا على الأقل لتطبيق العلاقة.");
                    e.consume();
                    return;
                }
                // Only the MIN_DAYS case checks the value against the day count. Every other kind
                // passes this step.
                int includedDays = selectedDays.size();
                int value = valueSpinner.getValue() == null ? 0 : valueSpinner.getValue();
                // A null spinner value counts as 0, which never exceeds the day count.
                boolean invalid = switch (kind) {
                    case MIN_DAYS -> value > includedDays;
                    default -> false;
                };
                if (invalid) {
                    warn("الحد الأدنى لا يمكن أن يكون أكبر من عدد الأيام المحددة في العلاقة.");
                    e.consume();
                    return;
                }
            }
        });

        // Only the save button yields a record; cancel or closing the window yields null, and
        // nothing is written. The kind is non-null here because the filter consumed any click
        // without one.
        dialog.setResultConverter(button -> {
            if (button != saveType) return null;
            RelationKind kind = typeBox.getValue();
            // Kinds without a value store 0, as does a null spinner value.
            int value = kind.valueKind == ValueKind.NONE || valueSpinner.getValue() == null ? 0 : valueSpinner.getValue();
            // Kinds without the day grid store an empty slot map. Grid kinds store the map from
            // relationDaysToMap, which is also empty when every active day is selected.
            Map<String, Set<Integer>> includedSlots = kind.usesDayGrid()
                    ? relationDaysToMap(selectedDays, days)
                    : Map.of();
            boolean useTeachers = kind.usesTeacherScope();
            boolean useSubjects = kind.usesSubjectScope();
            boolean useClasses = kind.usesClassScope();
            // A new relation gets id 0, which saveRelation receives together with the other
            // fields. Edits keep the existing id, notes and enabled state, and new ones start
            // enabled. An unused scope is saved as all with empty ids, and time fields are filled
            // only for usesTime kinds.
            return new ProjectDatabase.RelationRecord(current == null ? 0 : current.id, kind.code, "SCOPE",
                    0, kind.usesTime ? dayBox.getValue() : "", kind.usesTime ? periodBox.getValue() : 0, null,
                    priorityBox.getValue(), current == null ? "" : current.notes,
                    current == null || current.enabled, value, 0,
                    !useTeachers || teachers.all,
                    !useSubjects || subjects.all,
                    !useClasses || classes.all,
                    useTeachers ? teachers.ids : Set.of(),
                    useSubjects ? subjects.ids : Set.of(),
                    useClasses ? classes.ids : Set.of(),
                    includedSlots);
        });

        // showAndWait blocks until the dialog closes. The table and dashboard are refreshed only
        // after saveRelation succeeds.
        Optional<ProjectDatabase.RelationRecord> result = dialog.showAndWait();
        if (result.isPresent()) {
            try {
                ProjectDatabase.saveRelation(result.get());
                refresh();
                refreshDashboard();
            } catch (SQLException ex) {
                warn("تعذر حفظ العلاقة: " + ex.getMessage());
            }
        }
    }

    /**
     * Summary labels share one style class and a 38px height that matches the change buttons in
     * the same grid row.
     */
    private Label relationSummaryLabel() {
        Label label = new Label();
        label.getStyleClass().add("relation-scope-summary");
        label.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        label.setAlignment(Pos.CENTER_LEFT);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMinHeight(38);
        label.setPrefHeight(38);
        return label;
    }

    /**
     * Fixed 130px width so all three change buttons line up in the 132px column.
     */
    private Button relationChangeButton(String text) {
        Button button = new Button(text);
        button.getStyleClass().addAll("ghost-button", "relation-change-button");
        button.setPrefWidth(130);
        button.setMinWidth(130);
        button.setPrefHeight(38);
        return button;
    }

    /**
     * Applies a centred look to a combo's closed display and its popup cells. An empty or null
     * value shows the prompt text, not a blank.
     */
    private static <T> void styleSharedFilterCombo(ComboBox<T> combo) {
        if (combo == null) return;
        // The button cell shows the prompt for empty values. The popup cells below show nothing
        // for them.
        combo.setButtonCell(new ListCell<>() {
            @Override protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(empty || item == null ? combo.getPromptText() : item.toString());
                setStyle("-fx-background-color: transparent; -fx-text-fill: #324D5E; -fx-font-size: 12px; -fx-font-weight: 700;");
            }
        });
        // Popup cells restyle on hover, on selection and in updateItem. JavaFX calls none of these
        // for the others, so each has its own trigger.
        combo.setCellFactory(list -> new ListCell<>() {
            {
                hoverProperty().addListener((obs, oldValue, newValue) -> refreshSharedFilterStyle());
                selectedProperty().addListener((obs, oldValue, newValue) -> refreshSharedFilterStyle());
            }

            private void refreshSharedFilterStyle() {
                // Selection wins over hover: a selected, hovered cell gets the selected colour.
                String background = isSelected() ? "#D9EEF7" : isHover() ? "#EEF6FB" : "#FFFFFF";
                setStyle("-fx-background-color: " + background + "; -fx-text-fill: #324D5E; -fx-font-size: 12px; -fx-font-weight: 700;");
            }

            @Override protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(empty || item == null ? null : item.toString());
                refreshSharedFilterStyle();
            }

            // updateSelected is overridden as well, because the selection can be set by the list
            // without a change to the selected property's listener path.
            @Override public void updateSelected(boolean selected) {
                super.updateSelected(selected);
                refreshSharedFilterStyle();
            }
        });
    }

    /**
     * Builds a label-value row with the same fixed 78px label column as the scope and priority
     * grids, so all labels line up down the form.
     */
    private GridPane relationSettingRow(Label label, Node value) {
        GridPane row = new GridPane();
        row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        row.setHgap(12);

        ColumnConstraints labelCol = new ColumnConstraints(78);
        ColumnConstraints valueCol = new ColumnConstraints();
        valueCol.setHgrow(Priority.ALWAYS);
        row.getColumnConstraints().addAll(labelCol, valueCol);

        row.add(label, 0, 0);
        row.add(value, 1, 0);
        GridPane.setHgrow(value, Priority.ALWAYS);
        return row;
    }

    /**
     * One column per active day, with a clickable header on row 0 and a toggle cell on row 1.
     * Clicking either flips that day in the shared selectedDays set.
     */
    private GridPane buildRelationDayGrid(List<ProjectDatabase.DaySetting> days, Set<String> selectedDays) {
        GridPane grid = new GridPane();
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        grid.setHgap(0);
        grid.setVgap(0);
        grid.getStyleClass().add("relation-slot-grid");
        grid.setMaxWidth(Double.MAX_VALUE);

        // At least one column, so 100.0 / cols never divides by zero. With 5 days each column
        // takes 20% of the width.
        int cols = Math.max(1, days.size());

        for (int i = 0; i < cols; i++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(100.0 / cols);
            cc.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().add(cc);
        }

        // The loop uses days.size() and not cols, so an empty day list adds no headers or cells,
        // only the single width constraint.
        for (int col = 0; col < days.size(); col++) {
            final ProjectDatabase.DaySetting day = days.get(col);

            Label dayHeader = relationSlotHeader(day.dayName);
            dayHeader.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            dayHeader.setCursor(Cursor.HAND);
            grid.add(dayHeader, col, 0);

            Label cell = new Label();
            cell.setMinHeight(50);
            cell.setPrefHeight(50);
            cell.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            cell.setAlignment(Pos.CENTER);
            cell.setCursor(Cursor.HAND);

            // Redraws the check mark and style class from the set. The set, not the label, is the
            // source of truth.
            Runnable refreshCell = () -> applyRelationSlotCellState(cell, selectedDays.contains(day.dayName));

            // Hovering a cell highlights its header too. The contains check stops the class being
            // added twice.
            cell.setOnMouseEntered(e -> {
                if (!dayHeader.getStyleClass().contains("relation-slot-hover")) {
                    dayHeader.getStyleClass().add("relation-slot-hover");
                }
            });
            cell.setOnMouseExited(e -> {
                dayHeader.getStyleClass().remove("relation-slot-hover");
            });

            // A toggle removes the day or adds it at the end of the set. Re-added days therefore
            // move to the end of the insertion order that relationDaysToMap follows.
            cell.setOnMouseClicked(e -> {
                if (selectedDays.contains(day.dayName)) selectedDays.remove(day.dayName);
                else selectedDays.add(day.dayName);
                refreshCell.run();
            });

            // The header toggles the same day, so clicking either part of a column gives the same
            // result.
            dayHeader.setOnMouseClicked(e -> {
                if (selectedDays.contains(day.dayName)) selectedDays.remove(day.dayName);
                else selectedDays.add(day.dayName);
                refreshCell.run();
            });

            refreshCell.run();
            grid.add(cell, col, 1);
        }

        return grid;
    }

    private Label relationSlotHeader(String text) {
        Label label = new Label(text);
        label.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);
        label.getStyleClass().add("relation-slot-header");
        return label;
    }

    /**
     * setAll removes every earlier class, including a stale selected, before selected is added
     * back for chosen days.
     */
    private void applyRelationSlotCellState(Label cell, boolean selected) {
        cell.setText(selected ? "✓" : "");
        cell.getStyleClass().setAll("relation-slot-cell");
        if (selected) cell.getStyleClass().add("selected");
    }

    // Selecting every active day is stored as an empty map (no day restriction).
    private static Map<String, Set<Integer>> relationDaysToMap(Set<String> selectedDays, List<ProjectDatabase.DaySetting> activeDays) {
        // A full selection requires the same size and every active day present. Both checks are
        // needed because the set may contain names no longer among the active days.
        if (!activeDays.isEmpty() && selectedDays.size() == activeDays.size()) {
            boolean all = true;
            for (ProjectDatabase.DaySetting day : activeDays) {
                if (!selectedDays.contains(day.dayName)) {
                    all = false;
                    break;
                }
            }
            if (all) return Map.of();
        }
        // Otherwise each selected day maps to a set holding 1, in selection order. Choosing Sunday
        // and Tuesday out of five days gives two entries.
        Map<String, Set<Integer>> out = new LinkedHashMap<>();
        for (String day : selectedDays) out.put(day, Set.of(1));
        return out;
    }

    /**
     * Prefers a subject whose trimmed name equals the exact target name, and otherwise the first
     * subject whose name contains the shorter word. It returns null when neither is found, leaving
     * the subject scope as it was.
     */
    private ScopeSelection defaultMathematicsSubjectSelection() {
        List<ProjectDatabase.EntityRecord> subjects = ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.SUBJECT);
        ProjectDatabase.EntityRecord fallback = null;
        // An exact match returns at once, even if a containing name appeared earlier in the list.
        for (ProjectDatabase.EntityRecord subject : subjects) {
            String name = subject.name == null ? "" : subject.name.trim();
            if ("الرياضيات".equals(name)) {
                return new ScopeSelection(false, Set.of(subject.id));
            }
            if (fallback == null && name.contains("رياضيات")) {
                fallback = subject;
            }
        }
        return fallback == null ? null : new ScopeSelection(false, Set.of(fallback.id));
    }

    /**
     * Opens the shared picker view modally, preselected from the current scope, and turns the
     * confirmed choice into a new ScopeSelection. It returns null for cancel, an empty pick, no
     * entities, or a load failure.
     */
    private ScopeSelection showEntityPicker(ProjectDatabase.EntityKind kind, ScopeSelection current, Window owner) {
        List<ProjectDatabase.EntityRecord> allEntities = new ArrayList<>(ProjectDatabase.loadEntities(kind));
        // Entities are sorted by sortOrder before the count comparison. Only the list size is used
        // here later, so the sort does not affect the result.
        allEntities.sort(Comparator.comparingInt(x -> x.sortOrder));
        if (allEntities.isEmpty()) {
            warn("لا توجد عناصر متاحة للاختيار.");
            return null;
        }
        try {
            // The picker view's controller is a TeachersController set up for relation picking. It
            // is configured from the current scope before the stage is shown.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/ApplyToView.fxml"));
            Parent root = loader.load();
            TeachersController controller = loader.getController();
            controller.configureRelationPicker(kind, current.all, current.ids);
            Stage stage = new Stage();
            stage.setTitle("الاختيار");
            stage.getIcons().add(new Image(RelationsController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
            stage.initModality(Modality.WINDOW_MODAL);
            // Falls back to the table's window when the button had no scene, so the picker still
            // centres over and is modal to the main window when possible.
            Window pickerOwner = owner;
            if (pickerOwner == null && relationsTable != null && relationsTable.getScene() != null) pickerOwner = relationsTable.getScene().getWindow();
            if (pickerOwner != null) stage.initOwner(pickerOwner);
            Scene pickerScene = new Scene(root, 890, 585);
            String pickerCss = stylesheet();
            if (pickerCss != null) pickerScene.getStylesheets().add(pickerCss);
            stage.setScene(pickerScene);
            stage.setResizable(false);
            Window finalOwner = pickerOwner;
            if (finalOwner != null) {
                // Centring runs in onShown because the stage's width and height are known only
                // after it is shown. With an 890px owner at x=100 and an 890px picker, x stays
                // 100.
                stage.setOnShown(ev -> {
                    stage.setX(finalOwner.getX() + (finalOwner.getWidth() - stage.getWidth()) / 2.0);
                    stage.setY(finalOwner.getY() + (finalOwner.getHeight() - stage.getHeight()) / 2.0);
                });
            }
            stage.showAndWait();
            // Closing without confirming returns null, so the caller keeps its previous scope.
            if (!controller.isApplySelectionConfirmed()) return null;
            List<ProjectDatabase.EntityRecord> picked = controller.getApplySelectionResult();
            // Picking as many entities as exist is stored as all, not as an explicit id list.
            // Entities added later are then included automatically.
            if (picked.size() == allEntities.size()) return ScopeSelection.all();
            // An empty pick returns null and is treated like cancel, so a scope can never be saved
            // with no ids.
            if (picked.isEmpty()) return null;
            LinkedHashSet<Long> ids = new LinkedHashSet<>();
            for (ProjectDatabase.EntityRecord item : picked) ids.add(item.id);
            return new ScopeSelection(false, ids);
        } catch (IOException ex) {
            ex.printStackTrace();
            warn("تعذر فتح نافذة الاختيار.");
            return null;
        }
    }

    /**
     * Returns true at the first assignment whose teacher, subject and class ids each fall inside
     * their scope. An all scope matches any id. ACTIVITY_SEVENTH_SAME_CLASS additionally needs the
     * assignment's subject to be an activity subject.
     */
    private boolean scopeHasAssignments(RelationKind kind, ScopeSelection teachers, ScopeSelection subjects, ScopeSelection classes) {
        for (ProjectDatabase.AssignmentRecord a : ProjectDatabase.loadAssignments(null)) {
            if ((teachers.all || teachers.ids.contains(a.teacherId))
                    && (subjects.all || subjects.ids.contains(a.subjectId))
                    && (classes.all || classes.ids.contains(a.classId))
                    && (kind != RelationKind.ACTIVITY_SEVENTH_SAME_CLASS || isActivitySubjectName(a.subjectName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null never matches. Spaces are removed from the name before it is compared with the two
     * accepted spellings, so spacing inside the name does not matter.
     */
    private static boolean isActivitySubjectName(String value) {
        if (value == null) return false;
        String normalized = value.trim().replaceAll("\\s+", "");
        return "نشاط".equals(normalized) || "النشاط".equals(normalized);
    }

    /**
     * Used for the dialog summaries. Up to two names are joined, more are shown as a count in
     * Arabic digits plus the plural noun, and ids with no loaded entity are skipped.
     */
    private String scopeSummary(ScopeSelection scope, ProjectDatabase.EntityKind kind) {
        if (scope.all) return allText(kind);
        Map<Long, ProjectDatabase.EntityRecord> map = entityMap(kind);
        // Ids missing from the map are dropped, so a deleted entity shrinks the list. If all are
        // missing, the no-selection text is shown.
        List<String> names = scope.ids.stream().map(map::get).filter(x -> x != null).map(x -> x.name).toList();
        if (names.isEmpty()) return "لا يوجد اختيار";
        if (names.size() <= 2) return String.join("، ", names);
        // With 5 found names the result is the digit 5 in Arabic numerals followed by the plural
        // word for the kind.
        return ProjectDatabase.toArabicDigitsForDisplay(String.valueOf(names.size())) + " " + pluralText(kind);
    }

    /**
     * Table text for a relation's scope. It shows only the parts the kind uses, and all three for
     * a code that matches no kind.
     */
    private String targetText(ProjectDatabase.RelationRecord r) {
        RelationKind kind = RelationKind.fromCode(r.relationType);
        String teachersPart = relationScopePart(r.allTeachers, r.teacherIds, ProjectDatabase.EntityKind.TEACHER);
        String subjectsPart = relationScopePart(r.allSubjects, r.subjectIds, ProjectDatabase.EntityKind.SUBJECT);
        String classesPart = relationScopePart(r.allClasses, r.classIds, ProjectDatabase.EntityKind.CLASS);
        // An unknown code cannot say which scopes matter, so all three parts are joined with
        // bullets.
        if (kind == null) return teachersPart + " • " + subjectsPart + " • " + classesPart;
        if (kind.isTeacherOnlyScope()) return teachersPart;
        if (kind.isSubjectClassScope()) return subjectsPart + " • " + classesPart;
        if (kind.isTeacherClassScope()) return teachersPart + " • " + classesPart;
        if (kind.isSubjectOnlyScope()) return subjectsPart;
        return teachersPart + " • " + subjectsPart + " • " + classesPart;
    }

    /**
     * Same rules as scopeSummary for the table, except that an all-missing selection shows its own
     * distinct text.
     */
    private String relationScopePart(boolean all, Set<Long> ids, ProjectDatabase.EntityKind kind) {
        if (all) return allText(kind);
        Map<Long, ProjectDatabase.EntityRecord> map = entityMap(kind);
        List<String> names = ids.stream().map(map::get).filter(x -> x != null).map(x -> x.name).toList();
        // Reached when every stored id points to an entity no longer in the maps.
        if (names.isEmpty()) return "اختيار غير موجود";
        if (names.size() == 1) return names.get(0);
        if (names.size() == 2) return String.join("، ", names);
        return ProjectDatabase.toArabicDigitsForDisplay(String.valueOf(names.size())) + " " + pluralText(kind);
    }

    /**
     * The switch covers every EntityKind with no default, so adding an entity kind requires a new
     * case here, in allText and in pluralText before the code compiles.
     */
    private Map<Long, ProjectDatabase.EntityRecord> entityMap(ProjectDatabase.EntityKind kind) {
        return switch (kind) {
            case TEACHER -> teachersById;
            case SUBJECT -> subjectsById;
            case CLASS -> classesById;
        };
    }

    /**
     * The teacher wording comes from Terminology, so it follows that configurable term; subjects
     * and classes use fixed words.
     */
    private String allText(ProjectDatabase.EntityKind kind) {
        return switch (kind) {
            case TEACHER -> "كل " + Terminology.teacherPluralAcc();
            case SUBJECT -> "كل المواد";
            case CLASS -> "كل الفصول";
        };
    }

    /**
     * Plural noun placed after a count in scopeSummary and relationScopePart.
     */
    private String pluralText(ProjectDatabase.EntityKind kind) {
        return switch (kind) {
            case TEACHER -> Terminology.teacherPluralAcc();
            case SUBJECT -> "مواد";
            case CLASS -> "فصول";
        };
    }

    /**
     * An unknown code is shown raw so the row still identifies it.
     */
    private String typeText(ProjectDatabase.RelationRecord r) {
        RelationKind kind = RelationKind.fromCode(r.relationType);
        return kind == null ? r.relationType : kind.title;
    }

    /**
     * Unknown codes fall into a fixed catch-all category.
     */
    private String categoryText(ProjectDatabase.RelationRecord r) {
        RelationKind kind = RelationKind.fromCode(r.relationType);
        return kind == null ? "أخرى" : kind.category;
    }

    /**
     * Builds the human-readable details text from value1, or from the day and period for PIN_SLOT.
     * An unknown code shows a dash.
     */
    private String detailsText(ProjectDatabase.RelationRecord r) {
        RelationKind kind = RelationKind.fromCode(r.relationType);
        if (kind == null) {
            return "—";
        }
        // value1 is converted to Arabic digits once and used by every value-bearing case. Kinds
        // without a value ignore it.
        String n = ProjectDatabase.toArabicDigitsForDisplay(String.valueOf(r.value1));
        // The switch lists every RelationKind with no default, so a new kind fails to compile
        // until it gets details text here.
        return switch (kind) {
            case MIN_DAYS -> n + " أيام على الأقل";
            case MAX_DAYS -> n + " أيام كحد أقصى";
            case MAX_CONSECUTIVE_DAYS -> n + " أيام متتالية كحد أقصى";
            case MAX_EMPTY_DAYS_BETWEEN -> n + " أيام فارغة كحد أقصى بين الحصص";
            case MIN_DAILY -> n + " حصة على الأقل في اليوم";
            case MAX_DAILY -> n + " حصة كحد أقصى في اليوم";
            case MAX_GAPS_DAILY -> n + " فراغات كحد أقصى في اليوم";
            case MAX_GAPS_WEEKLY -> n + " فراغات كحد أقصى في الأسبوع";
            case MIN_LAST_WEEKLY -> n + " حصة أخيرة على الأقل خلال الأسبوع";
            case MAX_LAST_WEEKLY -> n + " حصة أخيرة كحد أقصى خلال الأسبوع";
            case TEACHER_GOLDEN_DAY -> "يوم ذهبي واحد على الأقل، آخر حصة فيه " + n + " أو قبلها";
            case BALANCED_WEEK -> "توزيع الحصص للمعلم للمادة والفصل على أيام الأسبوع";
            case MAX_CONSECUTIVE -> n + " حصص متتالية كحد أقصى";
            case SELECTED_CONSECUTIVE -> "الحصص المختارة متتالية";
            case NO_CONSECUTIVE -> "المواد المختارة لا توضع متتالية في اليوم نفسه";
            case MAX_SUBJECTS_DAILY -> n + " مواد كحد أقصى في اليوم";
            case SAME_PERIOD_DAILY -> "الحصة " + n + " في الأيام المحددة";
            case FIRST_OR_LAST -> "الحصة الأولى أو الأخيرة في الأيام المحددة";
            case ACTIVITY_SEVENTH_SAME_CLASS -> "إذا وُجدت حصة نشاط للمعلم مع الفصل في يوم محدد، فيلزم أن تكون له الحصة الأخيرة الفعلية لذلك الفصل في اليوم نفسه";
            case MAX_SAME_PERIOD_WEEK -> n + " مرات كحد أقصى لنفس رقم الحصة";
            case NO_SAME_DAY -> "لا تتكرر حصص الإسناد في اليوم نفسه";
            case SAME_DAY -> "حصص كل إسناد في يوم واحد";
            case REQUIRE_CONSECUTIVE -> "تتابع من " + n + " حصص على الأقل";
            case NO_GAPS_BETWEEN -> "دون فراغ بين حصص الإسناد في اليوم";
            case PIN_SLOT -> r.dayName + "، الحصة " + ProjectDatabase.toArabicDigitsForDisplay(String.valueOf(r.periodIndex));
        };
    }

    private Label formLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("field-label");
        return label;
    }

    private static void setVisibleManaged(Node node, boolean value) {
        node.setVisible(value);
        node.setManaged(value);
    }

    /**
     * Looks the stylesheet up and returns its external URL, or null when it is not on the
     * classpath. Callers then skip adding it.
     */
    private String stylesheet() {
        return getClass().getResource("/css/jadwal.css") == null ? null : getClass().getResource("/css/jadwal.css").toExternalForm();
    }

    /**
     * Does nothing when no dashboard instance is active; the table itself has already been
     * refreshed.
     */
    private void refreshDashboard() {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        if (controller != null) controller.refreshFromProject();
    }

    /**
     * Warnings are shown through the active dashboard. With none active, the message is dropped
     * silently.
     */
    private void warn(String message) {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        if (controller != null) controller.showWarningMessage("العلاقات", message);
    }

    /**
     * No dashboard means no prompt, and the result is false, so confirmed actions do not run.
     */
    private boolean confirm(String title, String message) {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        return controller != null && controller.showConfirmMessage(title, message);
    }

    /**
     * A mutable scope: all means every entity of the kind, otherwise ids lists the chosen ones. It
     * is mutable so the dialog's final locals can be updated from the picker lambdas.
     */
    private static final class ScopeSelection {
        boolean all;
        final LinkedHashSet<Long> ids = new LinkedHashSet<>();
        /**
         * The ids are copied into this object's own ordered set, and null is treated as no ids.
         */
        ScopeSelection(boolean all, Set<Long> ids) {
            this.all = all;
            if (ids != null) this.ids.addAll(ids);
        }
        /**
         * Builds a fresh all scope each time, so callers never share one mutable instance.
         */
        static ScopeSelection all() { return new ScopeSelection(true, Set.of()); }
        /**
         * Copies both fields into this object's own set. The other object's set is never shared,
         * so later edits to either do not affect the other.
         */
        void copyFrom(ScopeSelection other) {
            this.all = other.all;
            this.ids.clear();
            this.ids.addAll(other.ids);
        }
    }

    /**
     * Chooses the spinner's bounds in refreshParameters. NONE hides the value row altogether.
     */
    private enum ValueKind { NONE, DAYS, ZERO_DAYS, PERIODS, GAPS, BLOCK, LAST_WEEK }

    /**
     * Every relation type the form knows: stored code, category, title, value kind and label,
     * whether it uses a day and period, and whether it is offered in the type picker. Declaration
     * order drives both the picker order and fromCode's first-match lookup.
     */
    private enum RelationKind {
        MIN_DAYS("MIN_DAYS", "الأيام", "الحد الأدنى للأيام في توزيع حصص المعلم للمادة والفصل", ValueKind.DAYS, "الحد الأدنى", false, true),
        MAX_DAYS("MAX_DAYS", "الأيام", "الحد الأقصى للأيام في توزيع حصص المعلم للمادة والفصل", ValueKind.DAYS, "الحد الأقصى", false, true),
        MAX_CONSECUTIVE_DAYS("MAX_CONSECUTIVE_DAYS", "الأيام", "الحد الأقصى للأيام المتتالية لحصص المعلم للمادة والفصل", ValueKind.DAYS, "الحد الأقصى", false, true),
        MAX_EMPTY_DAYS_BETWEEN("MAX_EMPTY_DAYS_BETWEEN", "الأيام", "الحد الأقصى للأيام الفارغة بين أيام حصص المعلم للمادة والفصل", ValueKind.ZERO_DAYS, "الحد الأقصى", false, true),
        MIN_DAILY("MIN_DAILY", "المعلم", "الحد الأدنى لحصص المعلم في اليوم", ValueKind.PERIODS, "الحد الأدنى", false, true),
        MAX_DAILY("MAX_DAILY", "المعلم", "الحد الأقصى لحصص المعلم في اليوم", ValueKind.PERIODS, "الحد الأقصى", false, true),
        MAX_GAPS_DAILY("MAX_GAPS_DAILY", "المعلم", "الحد الأقصى للحصص الفارغة للمعلم في اليوم", ValueKind.GAPS, "الحد الأقصى", false, true),
        MAX_GAPS_WEEKLY("MAX_GAPS_WEEKLY", "المعلم", "الحد الأقصى للحصص الفارغة للمعلم في الأسبوع", ValueKind.GAPS, "الحد الأقصى", false, true),
        MIN_LAST_WEEKLY("MIN_LAST_WEEKLY", "المعلم", "الحد الأدنى للحصص الأخيرة للمعلم في الأسبوع", ValueKind.LAST_WEEK, "الحد الأدنى", false, true),
        MAX_LAST_WEEKLY("MAX_LAST_WEEKLY", "المعلم", "الحد الأقصى للحصص الأخيرة للمعلم في الأسبوع", ValueKind.LAST_WEEK, "الحد الأقصى", false, true),
        TEACHER_GOLDEN_DAY("TEACHER_GOLDEN_DAY", "المعلم", "تطبيق خاصية اليوم الذهبي للمعلم", ValueKind.PERIODS, "آخر حصة", false, true),
        BALANCED_WEEK("BALANCED_WEEK", "الحصص", "توزيع الحصص للمعلم للمادة والفصل على أيام الأسبوع", ValueKind.NONE, "", false, true),
        MAX_CONSECUTIVE("MAX_CONSECUTIVE", "الحصص", "الحد الأقصى للحصص المتتالية للمعلم للمادة والفصل", ValueKind.PERIODS, "الحد الأقصى", false, true),
        SELECTED_CONSECUTIVE("SELECTED_CONSECUTIVE", "المواد", "تتابع حصص المواد المختارة للفصل دون فراغ في اليوم", ValueKind.NONE, "", false, true),
        NO_CONSECUTIVE("NO_CONSECUTIVE", "المواد", "منع تتابع حصص المواد المختارة للفصل في اليوم", ValueKind.NONE, "", false, true),
        MAX_SUBJECTS_DAILY("MAX_SUBJECTS_DAILY", "المواد", "الحد الأقصى لعدد المواد للفصل في اليوم", ValueKind.PERIODS, "الحد الأقصى", false, true),
        SAME_PERIOD_DAILY("SAME_PERIOD_DAILY", "التوقيت", "توقيت المادة للفصل في نفس رقم الحصة يوميا", ValueKind.PERIODS, "رقم الحصة", false, true),
        FIRST_OR_LAST("FIRST_OR_LAST", "التوقيت", "توقيت المادة في الحصة الاولى او الاخيرة يوميا", ValueKind.NONE, "", false, true),
        ACTIVITY_SEVENTH_SAME_CLASS("ACTIVITY_SEVENTH_SAME_CLASS", "التوقيت", "إلزام المعلم بالحصة الأخيرة في يوم حصة النشاط لنفس الفصل", ValueKind.NONE, "", false, true),
        MAX_SAME_PERIOD_WEEK("MAX_SAME_PERIOD_WEEK", "التوقيت", "الحد الأقصى لتكرار نفس رقم الحصة للمعلم للمادة والفصل خلال الأسبوع", ValueKind.DAYS, "الحد الأقصى", false, true),
        NO_SAME_DAY("NO_SAME_DAY", "توزيع الحصص", "لا تكون حصص الإسناد في نفس اليوم", ValueKind.NONE, "", false, false),
        SAME_DAY("SAME_DAY", "توزيع الحصص", "تكون حصص الإسناد في يوم واحد", ValueKind.NONE, "", false, false),
        REQUIRE_CONSECUTIVE("REQUIRE_CONSECUTIVE", "التتابع", "حصص الإسناد تكون متتالية", ValueKind.BLOCK, "الحد الأدنى لطول التتابع", false, false),
        NO_GAPS_BETWEEN("NO_GAPS_BETWEEN", "التتابع", "لا يوجد فراغ بين حصص الإسناد", ValueKind.NONE, "", false, false),
        PIN_SLOT("PIN_SLOT", "التثبيت", "تثبيت الحصة في موعد محدد", ValueKind.NONE, "", true, false);

        /**
         * code is what is written to RelationRecord.relationType. category and title are only
         * shown to the user.
         */
        final String code;
        final String category;
        final String title;
        final String valueLabel;
        final ValueKind valueKind;
        final boolean usesTime;
        /**
         * Kinds with editorVisible false can still be read and shown in the table, but they are
         * not listed in the type picker.
         */
        final boolean editorVisible;

        /**
         * Parameter order puts valueKind before valueLabel, matching every constant above.
         */
        RelationKind(String code, String category, String title, ValueKind valueKind, String valueLabel, boolean usesTime, boolean editorVisible) {
            this.code = code;
            this.category = category;
            this.title = title;
            this.valueKind = valueKind;
            this.valueLabel = valueLabel;
            this.usesTime = usesTime;
            this.editorVisible = editorVisible;
        }

        /**
         * The day grid is used by every editor-visible kind, and by none of the hidden ones from
         * NO_SAME_DAY to PIN_SLOT.
         */
        boolean usesDayGrid() {
            return switch (this) {
                case MIN_DAYS, MAX_DAYS, MAX_CONSECUTIVE_DAYS, MAX_EMPTY_DAYS_BETWEEN, MIN_DAILY, MAX_DAILY,
                     MAX_GAPS_DAILY, MAX_GAPS_WEEKLY, MIN_LAST_WEEKLY, MAX_LAST_WEEKLY, TEACHER_GOLDEN_DAY,
                     BALANCED_WEEK, MAX_CONSECUTIVE, SELECTED_CONSECUTIVE, NO_CONSECUTIVE, MAX_SUBJECTS_DAILY, SAME_PERIOD_DAILY,
                     FIRST_OR_LAST, ACTIVITY_SEVENTH_SAME_CLASS, MAX_SAME_PERIOD_WEEK -> true;
                default -> false;
            };
        }

        /**
         * Teacher-only kinds hide the subject and class rows and save those scopes as all.
         */
        boolean isTeacherOnlyScope() {
            return switch (this) {
                case MIN_DAILY, MAX_DAILY, MAX_GAPS_DAILY, MAX_GAPS_WEEKLY, MIN_LAST_WEEKLY, MAX_LAST_WEEKLY, TEACHER_GOLDEN_DAY -> true;
                default -> false;
            };
        }

        boolean isSubjectClassScope() {
            return switch (this) {
                case SELECTED_CONSECUTIVE, NO_CONSECUTIVE, MAX_SUBJECTS_DAILY, SAME_PERIOD_DAILY, FIRST_OR_LAST -> true;
                default -> false;
            };
        }

        boolean isTeacherClassScope() {
            return this == ACTIVITY_SEVENTH_SAME_CLASS;
        }

        /**
         * It returns false for every kind, so the subject-only branches in targetText, the save
         * warning and the uses methods never change a result.
         */
        boolean isSubjectOnlyScope() {
            return false;
        }

        /**
         * Each uses method is the negation of the scope shapes that exclude it.
         * ACTIVITY_SEVENTH_SAME_CLASS therefore uses teachers and classes but not subjects.
         */
        boolean usesTeacherScope() {
            return !isSubjectClassScope() && !isSubjectOnlyScope();
        }

        boolean usesSubjectScope() {
            return !isTeacherOnlyScope() && !isTeacherClassScope();
        }

        boolean usesClassScope() {
            return !isTeacherOnlyScope() && !isSubjectOnlyScope();
        }

        /**
         * A kind accepts its own code and, for some kinds, alternate codes. This lets records
         * stored under those codes open in the editor and show their titles.
         */
        boolean matchesCode(String value) {
            if (code.equals(value)) return true;
            return switch (this) {
                case MIN_DAYS -> "ASSIGNMENT_MIN_DAYS".equals(value);
                case MAX_DAILY -> "ASSIGNMENT_MAX_DAILY".equals(value) || "TEACHER_MAX_DAILY".equals(value);
                case MAX_GAPS_DAILY -> "TEACHER_MAX_GAPS_DAILY".equals(value);
                case MAX_GAPS_WEEKLY -> "TEACHER_MAX_GAPS_WEEKLY".equals(value);
                case MAX_CONSECUTIVE -> "TEACHER_MAX_CONSECUTIVE".equals(value);
                case SELECTED_CONSECUTIVE -> "REQUIRE_CONSECUTIVE".equals(value);
                case NO_CONSECUTIVE -> "ASSIGNMENT_NO_CONSECUTIVE".equals(value);
                case PIN_SLOT -> "PIN_ASSIGNMENT".equals(value);
                default -> false;
            };
        }

        /**
         * Returns a new list of the picker kinds in declaration order, which keeps each category's
         * entries together.
         */
        static List<RelationKind> editorValues() {
            List<RelationKind> out = new ArrayList<>();
            for (RelationKind kind : RelationKind.values()) if (kind.editorVisible) out.add(kind);
            return out;
        }

        /**
         * Returns the first kind in declaration order that accepts the code, or null. Because
         * SELECTED_CONSECUTIVE is declared before REQUIRE_CONSECUTIVE and lists its code as an
         * alias, a stored REQUIRE_CONSECUTIVE resolves to SELECTED_CONSECUTIVE; reordering the
         * constants changes such lookups.
         */
        static RelationKind fromCode(String code) {
            for (RelationKind kind : values()) {
                if (kind.matchesCode(code)) return kind;
            }
            return null;
        }

        /**
         * Category and title joined with a dash, used wherever a kind is turned into plain text.
         */
        @Override public String toString() {
            return category + " — " + title;
        }
    }
}
