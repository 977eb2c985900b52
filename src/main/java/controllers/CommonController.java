/*
 * Backs several dialogs that share this controller: opening and saving a project file, and
 * managing subject and class lists in tables, so any injected field may be null and each handler
 * checks the ones it uses. Saved rows come from ProjectDatabase and have positive ids, while
 * imported draft rows live only in a table until savePending writes them. configureEntityTable is
 * the common reload path: it loads assigned-period counts, reloads saved rows, re-appends drafts
 * and restores the selection. Changes that reach the database then call refreshDashboard, and all
 * warnings go through the active MainDashboardController.
 */
package controllers;

import helpers.ProjectDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import main.SqliteConnection;

public class CommonController {

    /**
     * Injected by FXML only in the project open/save view; other views leave it null, so both
     * project handlers fall back to an empty path.
     */
    @FXML private TextField pathField;
    @FXML private Label feedbackLabel;
    @FXML private ProgressBar generationProgress;
    /**
     * Each entity view injects at most one of these two tables; handlers that serve both views
     * pick subjectsTable first and fall back to classesTable.
     */
    @FXML private TableView<ProjectDatabase.EntityRecord> subjectsTable;
    @FXML private TableView<ProjectDatabase.EntityRecord> classesTable;
    @FXML private Button editEntityButton;
    @FXML private Button deleteEntityButton;
    @FXML private Button entityLessonsButton;
    @FXML private Button entityReleaseButton;
    @FXML private Button classDailyPeriodsButton;
    /**
     * Enabled and disabled by hand in updateEntityMoveButtons rather than through a binding,
     * because the rule depends on both the selected index and the item count.
     */
    @FXML private Button entityMoveUpButton;
    @FXML private Button entityMoveDownButton;

    // Unsaved imported rows carry non-positive ids.
    private long nextDraftId = -1;

    /**
     * Runs once the FXML fields are injected. Each present table gets its columns and rows loaded
     * and its action buttons wired; a view without entity tables does nothing here.
     */
    @FXML
    public void initialize() {
        if (subjectsTable != null) {
            configureEntityTable(subjectsTable, ProjectDatabase.EntityKind.SUBJECT);
            bindEntityActionButtons(subjectsTable);
        }
        if (classesTable != null) {
            configureEntityTable(classesTable, ProjectDatabase.EntityKind.CLASS);
            bindEntityActionButtons(classesTable);
        }
    }

    /**
     * Switches the table to multi-select, then binds edit, lessons, release and daily-period
     * buttons to be enabled only when exactly one row is selected, and delete when at least one is
     * selected.
     */
    private void bindEntityActionButtons(TableView<ProjectDatabase.EntityRecord> table) {
        if (table == null) return;
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        if (editEntityButton != null) {
            editEntityButton.disableProperty().bind(Bindings.size(table.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        }
        if (deleteEntityButton != null) {
            deleteEntityButton.disableProperty().bind(Bindings.isEmpty(table.getSelectionModel().getSelectedItems()));
        }
        if (entityLessonsButton != null) {
            entityLessonsButton.disableProperty().bind(Bindings.size(table.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        }
        if (entityReleaseButton != null) {
            entityReleaseButton.disableProperty().bind(Bindings.size(table.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        }
        if (classDailyPeriodsButton != null) {
            classDailyPeriodsButton.disableProperty().bind(Bindings.size(table.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        }
        // Three listeners cover selection changes, item list changes (reloads, moves, removals)
        // and index changes, so the move buttons follow any of them; the direct call afterwards
        // sets the starting state.
        table.getSelectionModel().getSelectedItems().addListener((ListChangeListener<ProjectDatabase.EntityRecord>) change -> updateEntityMoveButtons(table));
        table.getItems().addListener((ListChangeListener<ProjectDatabase.EntityRecord>) change -> updateEntityMoveButtons(table));
        table.getSelectionModel().selectedIndexProperty().addListener((obs, oldIndex, newIndex) -> updateEntityMoveButtons(table));
        updateEntityMoveButtons(table);
    }

    /**
     * A move button is enabled only for a single selection inside the list. Example: with 5 rows
     * and index 4 selected, up stays enabled and down is disabled since 4 >= 5 - 1; with two rows
     * selected both are disabled.
     */
    private void updateEntityMoveButtons(TableView<ProjectDatabase.EntityRecord> table) {
        if (table == null) return;
        int index = table.getSelectionModel().getSelectedIndex();
        int size = table.getItems().size();
        boolean singleSelection = table.getSelectionModel().getSelectedItems().size() == 1;
        boolean hasSelection = singleSelection && index >= 0 && index < size;
        if (entityMoveUpButton != null) {
            entityMoveUpButton.setDisable(!hasSelection || index <= 0);
        }
        if (entityMoveDownButton != null) {
            entityMoveDownButton.setDisable(!hasSelection || index >= size - 1);
        }
    }

    /**
     * Rebuilds the table from the database without losing unsaved drafts or the current selection.
     * The selected row's id is read before the reload, with Long.MIN_VALUE meaning nothing was
     * selected, and drafts are collected first because setAll below discards every current item.
     */
    private void configureEntityTable(TableView<ProjectDatabase.EntityRecord> table, ProjectDatabase.EntityKind kind) {
        ProjectDatabase.EntityRecord selectedBefore = table == null ? null : table.getSelectionModel().getSelectedItem();
        long selectedId = selectedBefore == null ? Long.MIN_VALUE : selectedBefore.id;
        List<ProjectDatabase.EntityRecord> drafts = draftRows(table);
        Map<Long, Integer> assignedPeriods = ProjectDatabase.loadAssignedPeriodCounts(kind);
        List<TableColumn<ProjectDatabase.EntityRecord, ?>> cols = table.getColumns();
        // Cell factories are installed only when the table has at least three columns, taken by
        // position as name, short name and assigned-period count; the raw casts assume those
        // columns hold String cells.
        if (cols.size() >= 3) {
            @SuppressWarnings("unchecked")
            TableColumn<ProjectDatabase.EntityRecord, String> nameColumn =
                    (TableColumn<ProjectDatabase.EntityRecord, String>) (TableColumn<?, ?>) cols.get(0);
            @SuppressWarnings("unchecked")
            TableColumn<ProjectDatabase.EntityRecord, String> shortColumn =
                    (TableColumn<ProjectDatabase.EntityRecord, String>) (TableColumn<?, ?>) cols.get(1);
            @SuppressWarnings("unchecked")
            TableColumn<ProjectDatabase.EntityRecord, String> countColumn =
                    (TableColumn<ProjectDatabase.EntityRecord, String>) (TableColumn<?, ?>) cols.get(2);
            nameColumn.setCellValueFactory(f -> {
                String value = f.getValue().name;
                // Class names and short names go through toArabicDigitsForDisplay for display
                // only; the record keeps the stored text, so edits and saves see the original
                // value.
                if (kind == ProjectDatabase.EntityKind.CLASS) value = ProjectDatabase.toArabicDigitsForDisplay(value);
                return new ReadOnlyStringWrapper(value);
            });
            shortColumn.setCellValueFactory(f -> {
                String value = f.getValue().shortName;
                if (kind == ProjectDatabase.EntityKind.CLASS) value = ProjectDatabase.toArabicDigitsForDisplay(value);
                return new ReadOnlyStringWrapper(value);
            });
            countColumn.setCellValueFactory(f -> {
                ProjectDatabase.EntityRecord row = f.getValue();
                // Draft rows have no database id, so they always show 0; a saved row missing from
                // the count map also shows 0.
                int count = row.id > 0 ? assignedPeriods.getOrDefault(row.id, 0) : 0;
                return new ReadOnlyStringWrapper(String.valueOf(count));
            });
        }
        // Saved rows come first and drafts are appended after them, so drafts always sit at the
        // end of the list after a reload.
        table.getItems().setAll(ProjectDatabase.loadEntities(kind));
        table.getItems().addAll(drafts);
        if (selectedId != Long.MIN_VALUE) {
            restoreSelectionById(table, selectedId);
        }
    }

    /**
     * Scans for the first row with the given id, selects it and scrolls it into view; if no row
     * matches, for example after that row was deleted, the selection is left as the reload left
     * it.
     */
    private void restoreSelectionById(TableView<ProjectDatabase.EntityRecord> table, long id) {
        if (table == null) return;
        for (int i = 0; i < table.getItems().size(); i++) {
            ProjectDatabase.EntityRecord row = table.getItems().get(i);
            if (row != null && row.id == id) {
                table.getSelectionModel().select(i);
                table.scrollTo(i);
                return;
            }
        }
    }

    /**
     * Closes whichever stage holds the control that fired the event; the project and entity
     * handlers call it last, after their work succeeded.
     */
    @FXML private void closeWindow(ActionEvent e) {
        ((Stage) ((Node) e.getSource()).getScene().getWindow()).close();
    }

    /**
     * A cancelled dialog returns null, which leaves the path field unchanged.
     */
    @FXML private void browseOpen(ActionEvent e) {
        File f = projectChooser("فتح مشروع جدول").showOpenDialog(stageOf(e));
        if (f != null && pathField != null) pathField.setText(f.getAbsolutePath());
    }

    /**
     * The save dialog starts with a default file name; the chosen path is only written to the
     * field, and saveSelectedProject does the copy.
     */
    @FXML private void browseSave(ActionEvent e) {
        FileChooser c = projectChooser("حفظ مشروع الجدول");
        c.setInitialFileName("jadwal-project.sqlite");
        File f = c.showSaveDialog(stageOf(e));
        if (f != null && pathField != null) pathField.setText(f.getAbsolutePath());
    }

    /**
     * Opening a project replaces the working database file with a copy of the chosen file, then
     * opens a connection so ensureSchema can bring the copy up to the expected tables before the
     * dashboard reloads.
     */
    @FXML private void openSelectedProject(ActionEvent event) {
        try {
            String path = pathField == null ? "" : pathField.getText().trim();
            if (path.isEmpty()) {
                showWarning("اختر ملف المشروع أولًا.");
                return;
            }
            File source = new File(path).getAbsoluteFile();
            if (!source.isFile()) {
                showWarning("ملف المشروع غير موجود.");
                return;
            }
            File databaseFile = new File(SqliteConnection.DATABASE_FILE).getAbsoluteFile();
            // Canonical paths are compared so that choosing the working database itself, even
            // through a different path form, skips copying a file onto itself.
            if (!source.getCanonicalFile().equals(databaseFile.getCanonicalFile())) {
                Files.copy(source.toPath(), databaseFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The connection is only used for the schema check and is closed by try-with-resources
            // before the dashboard refresh; a null connection is turned into an IOException so it
            // reaches the shared warning below.
            try (Connection conn = SqliteConnection.connect()) {
                if (conn == null) throw new IOException("تعذر الاتصال بقاعدة البيانات.");
                ProjectDatabase.ensureSchema(conn);
            }
            MainDashboardController dashboard = MainDashboardController.getActiveInstance();
            if (dashboard != null) dashboard.refreshFromProject();
            closeWindow(event);
        } catch (IOException | SQLException | RuntimeException ex) {
            showWarning("تعذر فتح المشروع: " + ex.getMessage());
        }
    }

    /**
     * Saving is a file copy of the working database to the chosen path; no connection is opened,
     * so the copy reflects what is on disk at that moment.
     */
    @FXML private void saveSelectedProject(ActionEvent event) {
        try {
            String path = pathField == null ? "" : pathField.getText().trim();
            if (path.isEmpty()) {
                showWarning("حدد مكان الحفظ أولًا.");
                return;
            }
            File source = new File(SqliteConnection.DATABASE_FILE).getAbsoluteFile();
            if (!source.isFile()) {
                showWarning("قاعدة البيانات غير موجودة.");
                return;
            }
            File target = new File(path).getAbsoluteFile();
            File parent = target.getParentFile();
            // Missing parent folders are created first; mkdirs returning false turns into an
            // IOException so the same warning path reports it.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("تعذر إنشاء مجلد الحفظ.");
            }
            if (!source.getCanonicalFile().equals(target.getCanonicalFile())) {
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            closeWindow(event);
        } catch (IOException | RuntimeException ex) {
            showWarning("تعذر حفظ المشروع: " + ex.getMessage());
        }
    }

    @FXML private void openNewSubject(ActionEvent e) {
        if (EntityFormController.show(stageOf(e), EntityFormController.EntityType.SUBJECT, null)) {
            refreshSubjects();
        }
    }

    /**
     * Drafts are edited in memory through editDraft, while saved rows open the form with the
     * record and reload the table only when the form reports a change.
     */
    @FXML private void openEditSubject(ActionEvent e) {
        ProjectDatabase.EntityRecord row = subjectsTable == null ? null : subjectsTable.getSelectionModel().getSelectedItem();
        if (row == null) {
            showWarning("حدد مادة للتعديل.");
            return;
        }
        if (row.id <= 0) {
            editDraft(subjectsTable, EntityFormController.EntityType.SUBJECT, row, e);
        } else if (EntityFormController.show(stageOf(e), EntityFormController.EntityType.SUBJECT, row)) {
            refreshSubjects();
        }
    }

    @FXML private void openDeleteSubject(ActionEvent e) {
        deleteSelected(subjectsTable, ProjectDatabase.EntityKind.SUBJECT, EntityFormController.EntityType.SUBJECT, e);
    }

    @FXML private void openSubjectLessons(ActionEvent e) {
        openEntityLessons(e, subjectsTable, ProjectDatabase.EntityKind.SUBJECT, "المادة");
    }

    @FXML private void openSubjectRelease(ActionEvent e) {
        openEntityRelease(e, subjectsTable, ProjectDatabase.EntityKind.SUBJECT, "المادة");
    }

    @FXML private void openNewClass(ActionEvent e) {
        if (EntityFormController.show(stageOf(e), EntityFormController.EntityType.CLASS, null)) {
            refreshClasses();
        }
    }

    @FXML private void openEditClass(ActionEvent e) {
        ProjectDatabase.EntityRecord row = classesTable == null ? null : classesTable.getSelectionModel().getSelectedItem();
        if (row == null) {
            showWarning("حدد فصلًا للتعديل.");
            return;
        }
        if (row.id <= 0) {
            editDraft(classesTable, EntityFormController.EntityType.CLASS, row, e);
        } else if (EntityFormController.show(stageOf(e), EntityFormController.EntityType.CLASS, row)) {
            refreshClasses();
        }
    }

    @FXML private void openDeleteClass(ActionEvent e) {
        deleteSelected(classesTable, ProjectDatabase.EntityKind.CLASS, EntityFormController.EntityType.CLASS, e);
    }

    @FXML private void openClassLessons(ActionEvent e) {
        openEntityLessons(e, classesTable, ProjectDatabase.EntityKind.CLASS, "الفصل");
    }

    @FXML private void openClassRelease(ActionEvent e) {
        openEntityRelease(e, classesTable, ProjectDatabase.EntityKind.CLASS, "الفصل");
    }

    /**
     * Daily periods are stored against the class id, so a draft class with a non-positive id is
     * refused until it is saved.
     */
    @FXML private void openClassDailyPeriods(ActionEvent e) {
        ProjectDatabase.EntityRecord selected = classesTable == null ? null : classesTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showWarning("حدد فصلًا أولًا.");
            return;
        }
        if (selected.id <= 0) {
            showWarning("احفظ الفصل المستورد أولًا قبل ضبط الحصص اليومية.");
            return;
        }
        if (ClassDailyPeriodsDialog.show(stageOf(e), selected.id)) {
            refreshClasses();
        }
    }

    /**
     * Shared by subject and class lessons. The selected row must exist and be saved; the view's
     * controller is a TeachersController configured with the kind and row before the window opens.
     */
    private void openEntityLessons(ActionEvent e, TableView<ProjectDatabase.EntityRecord> table,
                                   ProjectDatabase.EntityKind kind, String singular) {
        ProjectDatabase.EntityRecord row = table == null ? null : table.getSelectionModel().getSelectedItem();
        if (row == null) {
            showWarning("حدد " + singular + " أولًا.");
            return;
        }
        if (row.id <= 0) {
            showWarning("احفظ " + singular + " المستورد أولًا قبل إسناد الحصص.");
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/LessonsView.fxml"));
            Parent root = loader.load();
            TeachersController controller = loader.getController();
            controller.configureLessons(kind, row);
            Stage stage = new Stage();
            stage.setTitle("حصص " + singular);
            // The icon is loaded from the classpath each time; a missing resource would make
            // getResourceAsStream return null, and the Image constructor rejects a null stream.
            stage.getIcons().add(new Image(CommonController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
            stage.initOwner(stageOf(e));
            // The window is modal to its owner, and showAndWait blocks until it closes, so the
            // count refresh afterwards sees lessons assigned in that window.
            stage.initModality(Modality.WINDOW_MODAL);
            Scene scene = new Scene(root, 800, 520);
            // The stylesheet is added only when the resource exists, so the window still opens
            // without it.
            if (getClass().getResource("/css/jadwal.css") != null) {
                scene.getStylesheets().add(getClass().getResource("/css/jadwal.css").toExternalForm());
            }
            stage.setScene(scene);
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.showAndWait();
            refreshEntityCounts(table, kind);
        } catch (IOException ex) {
            ex.printStackTrace();
            showWarning("تعذر فتح نافذة الحصص.");
        }
    }

    /**
     * The earlier count factory captured the old map, so a fresh map is loaded and a new factory
     * installed; table.refresh then redraws the visible cells without reloading rows or changing
     * the selection.
     */
    private void refreshEntityCounts(TableView<ProjectDatabase.EntityRecord> table, ProjectDatabase.EntityKind kind) {
        if (table == null) return;
        Map<Long, Integer> assignedPeriods = ProjectDatabase.loadAssignedPeriodCounts(kind);
        List<TableColumn<ProjectDatabase.EntityRecord, ?>> cols = table.getColumns();
        if (cols.size() >= 3) {
            @SuppressWarnings("unchecked")
            TableColumn<ProjectDatabase.EntityRecord, String> countColumn =
                    (TableColumn<ProjectDatabase.EntityRecord, String>) (TableColumn<?, ?>) cols.get(2);
            countColumn.setCellValueFactory(f -> {
                ProjectDatabase.EntityRecord row = f.getValue();
                int count = row.id > 0 ? assignedPeriods.getOrDefault(row.id, 0) : 0;
                return new ReadOnlyStringWrapper(String.valueOf(count));
            });
        }
        table.refresh();
    }

    /**
     * Mirrors openEntityLessons with the release view; after the modal window closes it asks the
     * active StartPageController, if any, to redraw release data for this kind instead of
     * refreshing table counts.
     */
    private void openEntityRelease(ActionEvent e, TableView<ProjectDatabase.EntityRecord> table,
                                   ProjectDatabase.EntityKind kind, String singular) {
        ProjectDatabase.EntityRecord row = table == null ? null : table.getSelectionModel().getSelectedItem();
        if (row == null) {
            showWarning("حدد " + singular + " أولًا.");
            return;
        }
        if (row.id <= 0) {
            showWarning("احفظ " + singular + " المستورد أولًا قبل ضبط التفريغ.");
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/ReleaseView.fxml"));
            Parent root = loader.load();
            TeachersController controller = loader.getController();
            controller.configureRelease(kind, row);
            Stage stage = new Stage();
            stage.setTitle("التفريغ");
            stage.getIcons().add(new Image(CommonController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
            stage.initOwner(stageOf(e));
            stage.initModality(Modality.WINDOW_MODAL);
            Scene scene = new Scene(root, 800, 520);
            if (getClass().getResource("/css/jadwal.css") != null) {
                scene.getStylesheets().add(getClass().getResource("/css/jadwal.css").toExternalForm());
            }
            stage.setScene(scene);
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.showAndWait();
            StartPageController dashboard = StartPageController.getActiveInstance();
            if (dashboard != null) {
                dashboard.refreshScheduleReleaseDisplay(kind);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            showWarning("تعذر فتح نافذة التفريغ.");
        }
    }

    /**
     * The edited values are cleaned with the same helpers used for imports and put into a new
     * record that keeps the draft's id and sort order; nothing is written to the database, and a
     * cancelled form returns null and changes nothing.
     */
    private void editDraft(TableView<ProjectDatabase.EntityRecord> table,
                           EntityFormController.EntityType type, ProjectDatabase.EntityRecord row, ActionEvent e) {
        ProjectDatabase.EntityInput edited = EntityFormController.editDraft(stageOf(e), type, row);
        if (edited == null) return;
        String name = BulkImportDialog.cleanName(edited.name);
        String shortName = BulkImportDialog.cleanShortName(edited.shortName);
        // If the row is no longer in the list, the edit is dropped; otherwise the replacement is
        // selected so the buttons stay bound to it.
        int index = table.getItems().indexOf(row);
        if (index >= 0) {
            table.getItems().set(index, new ProjectDatabase.EntityRecord(row.id, name, shortName, row.sortOrder));
            table.getSelectionModel().select(index);
        }
    }

    /**
     * The selection is copied because removing items below would change the live selected-items
     * list during iteration.
     */
    private void deleteSelected(TableView<ProjectDatabase.EntityRecord> table, ProjectDatabase.EntityKind kind,
                                EntityFormController.EntityType type, ActionEvent e) {
        List<ProjectDatabase.EntityRecord> selected = table == null ? List.of() : new ArrayList<>(table.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            showWarning("حدد عنصرًا أولًا.");
            return;
        }
        if (selected.size() == 1) {
            if (!EntityFormController.confirmDelete(type, selected.get(0).name)) return;
        } else {
            MainDashboardController controller = MainDashboardController.getActiveInstance();
            if (controller == null || !controller.showConfirmMessage("إزالة السجلات",
                    "هل تريد إزالة السجلات المحددة وعددها " + selected.size() + "؟")) {
                return;
            }
        }
        boolean databaseChanged = false;
        try {
            // Only saved rows are deleted in the database, one call each; drafts are dropped from
            // the table alone, which is why a draft-only deletion skips the reload and dashboard
            // refresh.
            for (ProjectDatabase.EntityRecord row : selected) {
                if (row.id > 0) {
                    ProjectDatabase.deleteEntity(kind, row.id);
                    databaseChanged = true;
                }
            }
            table.getItems().removeAll(selected);
            if (databaseChanged) {
                configureEntityTable(table, kind);
                refreshDashboard();
            }
        } catch (SQLException ex) {
            configureEntityTable(table, kind);
            showWarning("تعذر الإزالة: " + ex.getMessage());
        }
    }

    /**
     * The window closes only when savePending succeeds; a validation or insert failure leaves it
     * open with the drafts still in the table.
     */
    @FXML private void saveEntities(ActionEvent e) {
        TableView<ProjectDatabase.EntityRecord> table = subjectsTable != null ? subjectsTable : classesTable;
        ProjectDatabase.EntityKind kind = subjectsTable != null ? ProjectDatabase.EntityKind.SUBJECT : ProjectDatabase.EntityKind.CLASS;
        if (!savePending(table, kind)) return;
        refreshDashboard();
        closeWindow(e);
    }

    /**
     * The dialog gets a copy of the current rows, drafts included. A null or empty result means
     * nothing to import; otherwise the rows are inserted straight into the database and the table
     * is reloaded from it.
     */
    @FXML private void importEntities(ActionEvent e) {
        TableView<ProjectDatabase.EntityRecord> table = subjectsTable != null ? subjectsTable : classesTable;
        ProjectDatabase.EntityKind kind = subjectsTable != null ? ProjectDatabase.EntityKind.SUBJECT : ProjectDatabase.EntityKind.CLASS;
        List<ProjectDatabase.EntityInput> imported = BulkImportDialog.show(stageOf(e), kind,
                new ArrayList<>(table.getItems()));
        if (imported == null || imported.isEmpty()) return;
        try {
            ProjectDatabase.insertEntities(kind, imported);
            configureEntityTable(table, kind);
            refreshDashboard();
        } catch (SQLException ex) {
            showWarning("تعذر استيراد البيانات: " + ex.getMessage());
        }
    }

    /**
     * Adds imported rows as drafts with ids from nextDraftId and sort orders continuing after the
     * current rows, then selects the first added row. Example: with 3 rows and 2 imports on a
     * fresh controller, ids -1 and -2 get orders 3 and 4, and index 3 is selected.
     */
    private void appendDrafts(TableView<ProjectDatabase.EntityRecord> table, List<ProjectDatabase.EntityInput> imported) {
        int order = table.getItems().size();
        for (ProjectDatabase.EntityInput row : imported) {
            table.getItems().add(new ProjectDatabase.EntityRecord(nextDraftId--, row.name, row.shortName, order++));
        }
        if (!imported.isEmpty()) {
            table.getSelectionModel().select(table.getItems().size() - imported.size());
        }
    }

    /**
     * Checks every draft before inserting any. Names and short names of saved rows seed the used
     * sets, so a draft clashing with a saved row or an earlier draft fails; the first failure
     * shows a warning and returns false with nothing written.
     */
    private boolean savePending(TableView<ProjectDatabase.EntityRecord> table, ProjectDatabase.EntityKind kind) {
        if (table == null) return true;
        List<ProjectDatabase.EntityRecord> drafts = draftRows(table);
        if (drafts.isEmpty()) return true;

        Set<String> usedNicknames = new HashSet<>();
        Set<String> usedNames = new HashSet<>();
        for (ProjectDatabase.EntityRecord row : table.getItems()) {
            if (row.id <= 0) continue;
            String shortKey = BulkImportDialog.normalizedKey(row.shortName);
            // Empty keys of saved rows are skipped, so saved rows without a short name do not
            // block drafts.
            if (!shortKey.isEmpty()) usedNicknames.add(shortKey);
            String nameKey = BulkImportDialog.normalizedKey(row.name);
            if (!nameKey.isEmpty()) usedNames.add(nameKey);
        }

        List<ProjectDatabase.EntityInput> inputs = new ArrayList<>();
        for (ProjectDatabase.EntityRecord row : drafts) {
            String name = BulkImportDialog.cleanName(row.name);
            String shortName = BulkImportDialog.cleanShortName(row.shortName);
            if (name.isEmpty()) {
                showWarning("يوجد سجل مستورد بدون اسم.");
                return false;
            }
            if (!BulkImportDialog.isSingleWordNickname(shortName)) {
                showWarning("الاختصار «" + shortName + "» يجب أن يكون كلمة واحدة بدون مسافات.");
                return false;
            }
            String nameKey = BulkImportDialog.normalizedKey(name);
            // Set.add returns false when the key is already present, so one call both detects and
            // records a duplicate. Example: two drafts whose names normalize to the same key let
            // the first through and stop at the second.
            if (!usedNames.add(nameKey)) {
                showWarning((kind == ProjectDatabase.EntityKind.CLASS ? "الفصل" : "المادة")
                        + " «" + name + "» مكرر أو موجود مسبقًا.");
                return false;
            }
            String shortKey = BulkImportDialog.normalizedKey(shortName);
            if (!usedNicknames.add(shortKey)) {
                showWarning("الاختصار «" + shortName + "» مكرر أو مستخدم مسبقًا.");
                return false;
            }
            inputs.add(new ProjectDatabase.EntityInput(name, shortName));
        }

        // All validated drafts go in one insertEntities call; on success the caller reloads or
        // closes, and the drafts are then replaced by saved rows with real ids.
        try {
            ProjectDatabase.insertEntities(kind, inputs);
            return true;
        } catch (SQLException ex) {
            showWarning("تعذر حفظ البيانات المستوردة: " + ex.getMessage());
            return false;
        }
    }

    @FXML private void moveUp(ActionEvent e) { moveEntity(-1); }
    @FXML private void moveDown(ActionEvent e) { moveEntity(1); }

    /**
     * Moves the selected row one place up or down and writes the whole new order. Drafts block
     * this, since they have no database ids to reorder. Example: moving index 2 up removes it and
     * inserts it at 1, then reselects 1.
     */
    private void moveEntity(int delta) {
        TableView<ProjectDatabase.EntityRecord> table = subjectsTable != null ? subjectsTable : classesTable;
        ProjectDatabase.EntityKind kind = subjectsTable != null ? ProjectDatabase.EntityKind.SUBJECT : ProjectDatabase.EntityKind.CLASS;
        if (table == null) return;
        if (hasDrafts(table)) {
            showWarning("احفظ السجلات المستوردة أولًا قبل تغيير الترتيب.");
            return;
        }
        int i = table.getSelectionModel().getSelectedIndex(), t = i + delta;
        if (i < 0 || t < 0 || t >= table.getItems().size()) return;
        ProjectDatabase.EntityRecord row = table.getItems().remove(i);
        table.getItems().add(t, row);
        table.getSelectionModel().select(t);
        // If the reorder write fails, only a warning is shown and the table keeps the moved order.
        try { ProjectDatabase.reorderEntities(kind, table.getItems()); } catch (SQLException ex) { showWarning(ex.getMessage()); }
    }

    /**
     * Drafts are recognized only by a non-positive id; a null table yields an empty list, so
     * callers treat it as having no drafts.
     */
    private List<ProjectDatabase.EntityRecord> draftRows(TableView<ProjectDatabase.EntityRecord> table) {
        List<ProjectDatabase.EntityRecord> drafts = new ArrayList<>();
        if (table == null) return drafts;
        for (ProjectDatabase.EntityRecord row : table.getItems()) {
            if (row.id <= 0) drafts.add(row);
        }
        return drafts;
    }

    private boolean hasDrafts(TableView<ProjectDatabase.EntityRecord> table) {
        for (ProjectDatabase.EntityRecord row : table.getItems()) {
            if (row.id <= 0) return true;
        }
        return false;
    }

    private void refreshSubjects() {
        if (subjectsTable != null) configureEntityTable(subjectsTable, ProjectDatabase.EntityKind.SUBJECT);
        refreshDashboard();
    }

    private void refreshClasses() {
        if (classesTable != null) configureEntityTable(classesTable, ProjectDatabase.EntityKind.CLASS);
        refreshDashboard();
    }

    /**
     * Keeps the main dashboard in step after database changes; with no active dashboard nothing
     * happens.
     */
    private void refreshDashboard() {
        MainDashboardController c = MainDashboardController.getActiveInstance();
        if (c != null) c.refreshFromProject();
    }

    @FXML private void handleAction(ActionEvent e) { showInfo("JadwalPlus", "تم ربط البيانات الأساسية بقاعدة بيانات المشروع."); }
    @FXML private void handleValidation(ActionEvent e) { if (feedbackLabel != null) feedbackLabel.setText("استخدم نافذة التحقق المحدثة من الشريط الرئيسي."); }
    @FXML private void handleGenerate(ActionEvent e) {
        if (generationProgress != null) generationProgress.setProgress(0);
        if (feedbackLabel != null) feedbackLabel.setText("استخدم نافذة إنشاء الجدول المحدثة من الشريط الرئيسي.");
    }

    /**
     * Project files are offered first by their two extensions, with an all-files filter as the
     * second choice.
     */
    private FileChooser projectChooser(String title) {
        FileChooser c = new FileChooser();
        c.setTitle(title);
        c.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("مشروع الجدول (*.sqlite, *.jadwal)", "*.sqlite", "*.jadwal"),
                new FileChooser.ExtensionFilter("كل الملفات", "*.*"));
        return c;
    }

    /**
     * Assumes the event source is a Node whose window is a Stage; the dialogs opened from here use
     * it as their owner.
     */
    private Stage stageOf(ActionEvent e) {
        return (Stage) ((Node) e.getSource()).getScene().getWindow();
    }

    private void showInfo(String title, String message) {
        MainDashboardController c = MainDashboardController.getActiveInstance();
        if (c != null) c.showInfoMessage(title, message);
    }

    /**
     * Warnings are shown through the active dashboard; without one, the message is dropped and the
     * caller still returns as if it had been shown.
     */
    private void showWarning(String message) {
        MainDashboardController c = MainDashboardController.getActiveInstance();
        if (c != null) c.showWarningMessage("JadwalPlus", message);
    }
}
