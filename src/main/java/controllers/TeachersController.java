/*
 * One controller class serves four FXML views: the teacher list, the lessons (assignment) dialog,
 * the release (availability) grid and the ApplyToView picker. Each FXMLLoader call creates a fresh
 * instance, and initialize() checks which injected fields are non-null to decide which view it is
 * wiring. The teacher list shows saved rows, which have positive ids, followed by draft rows with
 * ids of zero or less that exist only in the table until savePendingTeachers inserts them. Dialogs
 * are opened modally with showAndWait, and a dialog's instance is configured before it is shown.
 * After it closes, the opener reads that instance's fields, such as applySelectionResult, and then
 * refreshes its own view.
 */
package controllers;

import helpers.ProjectDatabase;
import helpers.Terminology;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.shape.SVGPath;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * وحدة تحكم موحدة تخدم شاشات المعلمين والمواد والفصول: النوافذ المنبثقة، الإسناد، التفريغ، وتطبيق التوزيعات.
 */
public class TeachersController {

    /**
     * Holds saved teacher records from ProjectDatabase, with draft rows (id ≤ 0) appended after
     * them by refreshTeachers; several methods treat the id sign as the only marker that separates
     * the two kinds of row.
     */
    @FXML
    private TableView<ProjectDatabase.EntityRecord> teachersTable;
    @FXML
    private Button editTeacherButton;
    @FXML
    private Button deleteTeacherButton;
    @FXML
    private Button teacherLessonsButton;
    @FXML
    private Button teacherReleaseButton;
    @FXML
    private Button teacherMoveUpButton;
    @FXML
    private Button teacherMoveDownButton;
    /**
     * Rows are assignments for activeLessonEntity, reloaded from the database by refreshLessons
     * after every successful change.
     */
    @FXML
    private TableView<ProjectDatabase.AssignmentRecord> lessonsTable;
    @FXML
    private Button lessonEditButton;
    @FXML
    private Button lessonDeleteButton;
    @FXML
    private Button lessonCopyTeachersButton;
    @FXML
    private Button lessonCopyClassesButton;
    @FXML
    private Label lessonsTeacherLabel;
    @FXML
    private Label releaseTitleLabel;
    /**
     * Release grid: row 0 holds period headers, the last column holds day headers, and every other
     * cell is one day/period slot whose state lives in its node properties.
     */
    @FXML
    private GridPane releaseGrid;
    @FXML
    private HBox releaseQuestionableLegend;
    @FXML
    private Button releaseApplyButton;

    /**
     * Left list of ApplyToView; entries are moved between this table and applySelectedTable rather
     * than copied, so an entity normally sits in only one of them.
     */
    @FXML
    private TableView<ApplyTeacher> applyAvailableTable;
    @FXML
    private TableView<ApplyTeacher> applySelectedTable;
    @FXML
    private TableColumn<ApplyTeacher, String> availableMarkColumn;
    @FXML
    private TableColumn<ApplyTeacher, String> availableNameColumn;
    @FXML
    private TableColumn<ApplyTeacher, String> availableShortColumn;
    @FXML
    private TableColumn<ApplyTeacher, String> selectedMarkColumn;
    @FXML
    private TableColumn<ApplyTeacher, String> selectedNameColumn;
    @FXML
    private TableColumn<ApplyTeacher, String> selectedShortColumn;
    @FXML
    private ComboBox<String> quickSelectCombo;
    @FXML
    private Button applyMoveUpButton;
    @FXML
    private Button applyMoveDownButton;

    /**
     * Set whenever a lessons, release or assignment-copy view is configured for a teacher; it
     * mirrors the entity being worked on in those views.
     */
    private ProjectDatabase.EntityRecord activeTeacher;
    /**
     * Entity whose assignments the lessons view lists; showAssignmentDialog may swap it for
     * another entity of the same kind after a save moves the assignment there.
     */
    private ProjectDatabase.EntityRecord activeLessonEntity;
    /**
     * Decides which assignment field identifies the active entity and how the lessons columns are
     * labelled; null input falls back to TEACHER.
     */
    private ProjectDatabase.EntityKind activeLessonKind = ProjectDatabase.EntityKind.TEACHER;
    /**
     * Entity whose availability the release grid edits; null while waitingReleaseMode is true, and
     * buildReleaseGrid refuses to draw in that case outside waiting mode.
     */
    private ProjectDatabase.EntityRecord activeReleaseEntity;
    private ProjectDatabase.EntityKind activeReleaseKind = ProjectDatabase.EntityKind.TEACHER;
    /**
     * When true, grid clicks write general waiting states through setWaitingReleaseState instead
     * of per-entity availability, and every state collapses to 0 or 2.
     */
    private boolean waitingReleaseMode = false;
    /**
     * Per-day period limit for the class being edited, filled only for CLASS outside waiting mode;
     * a day with no entry means the limit equals the full period count.
     */
    private Map<String, Integer> activeClassDailyLimits = new HashMap<>();
    /**
     * Local cache of grid states keyed by releaseStateKey, e.g. "day|3"; only non-zero states are
     * stored, so a missing key reads as 0 (available).
     */
    private Map<String, Integer> activeReleaseStates = new HashMap<>();
    /**
     * Number of periods drawn by the last buildReleaseGrid; it also equals the grid column index
     * of the day headers, which setReleaseCrossHover relies on.
     */
    private int activeReleasePeriodCount = 0;
    /**
     * Teacher id to assigned period count, replaced as a whole on each reload and read lazily by
     * the third teacher column's cell value factory.
     */
    private Map<Long, Integer> teacherAssignedPeriods = Map.of();
    private long nextDraftId = -1L;
    /**
     * The three mode flags of an ApplyToView instance: each configure method turns exactly one on
     * and the others off, and confirmApplyTo checks the relation-picker flag before the two copy
     * flags.
     */
    private boolean applyWindowForAssignmentCopy = false;
    private boolean applyWindowForReleaseCopy = false;
    private boolean applyWindowForRelationPicker = false;
    /**
     * Becomes true only when confirmApplyTo accepted a non-empty selection; callers use it to tell
     * a confirmed pick from a window closed by other means.
     */
    private boolean applySelectionConfirmed = false;
    private ProjectDatabase.EntityKind assignmentCopyTargetKind = ProjectDatabase.EntityKind.TEACHER;
    private ProjectDatabase.EntityKind releaseCopyTargetKind = ProjectDatabase.EntityKind.TEACHER;
    private ProjectDatabase.EntityKind relationPickerKind = ProjectDatabase.EntityKind.TEACHER;
    /**
     * Empty until confirmApplyTo fills it, so a window closed without confirming leaves the opener
     * with an empty list, which both copy methods treat as cancel.
     */
    private List<ProjectDatabase.EntityRecord> applySelectionResult = List.of();
    /**
     * Remembers each listed entity's position in the loaded order so items sent back to the
     * available table can be re-sorted into that order.
     */
    private final Map<Long, Integer> applyEntityOrder = new HashMap<>();

    /**
     * The same controller class is loaded by several FXML files, so only the parts whose controls
     * were injected are set up; the others stay untouched.
     */
    @FXML
    public void initialize() {
        if (teachersTable != null) {
            configureTeachersTable();
            bindTeacherActionButtons();
        }
        if (lessonsTable != null) {
            bindLessonActionButtons();
        }
        if (applyAvailableTable != null) {
            initializeApplyToWindow();
        }
    }

    /**
     * يربط أزرار نافذة الحصص بعدد العناصر المحددة: التعديل والنسخ لحصة واحدة فقط، والإزالة لحصة أو أكثر.
     */
    private void bindLessonActionButtons() {
        if (lessonsTable == null) {
            return;
        }
        // Multiple selection lets removal act on many assignments at once, while the bindings
        // below keep edit and copy enabled only when exactly one row is selected.
        lessonsTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        if (lessonCopyTeachersButton != null) {
            // The label is built from Terminology here and again in configureLessons; lessonAction
            // dispatches on button text, so this label must keep containing the copy word.
            lessonCopyTeachersButton.setText("نسخ إلى " + Terminology.teacherPlural());
            lessonCopyTeachersButton.disableProperty()
                    .bind(Bindings.size(lessonsTable.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        }
        if (lessonCopyClassesButton != null) {
            lessonCopyClassesButton.disableProperty()
                    .bind(Bindings.size(lessonsTable.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        }
        if (lessonEditButton != null) {
            lessonEditButton.disableProperty()
                    .bind(Bindings.size(lessonsTable.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        }
        if (lessonDeleteButton != null) {
            lessonDeleteButton.disableProperty()
                    .bind(Bindings.isEmpty(lessonsTable.getSelectionModel().getSelectedItems()));
        }
    }

    /* ====================================================================
     * شاشة المعلمين
     * ==================================================================== */
    private void bindTeacherActionButtons() {
        if (teachersTable == null) {
            return;
        }

        // Edit, lessons and release act on a single teacher, so they are bound to a selection size
        // of exactly one, while removal accepts any non-empty selection.
        teachersTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        if (editTeacherButton != null) {
            editTeacherButton.disableProperty()
                    .bind(Bindings.size(teachersTable.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        }
        if (deleteTeacherButton != null) {
            deleteTeacherButton.disableProperty()
                    .bind(Bindings.isEmpty(teachersTable.getSelectionModel().getSelectedItems()));
        }
        if (teacherLessonsButton != null) {
            teacherLessonsButton.disableProperty()
                    .bind(Bindings.size(teachersTable.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        }
        if (teacherReleaseButton != null) {
            teacherReleaseButton.disableProperty()
                    .bind(Bindings.size(teachersTable.getSelectionModel().getSelectedItems()).isNotEqualTo(1));
        }

        // أسهم إعادة الترتيب تستجيب لكل من التحديد وإعادة التحميل؛ لذلك يُحسب خيارها الصحيح من الفهرس الفعلي وليس من علم `disable` فقط.
        teachersTable.getSelectionModel().getSelectedItems().addListener((ListChangeListener.Change<? extends ProjectDatabase.EntityRecord> change) -> updateTeacherMoveButtons());
        teachersTable.getItems().addListener((ListChangeListener.Change<? extends ProjectDatabase.EntityRecord> change) -> updateTeacherMoveButtons());
        // Index changes are tracked separately because moving a teacher keeps the same selected
        // item but changes its row, which a list listener alone may not report.
        teachersTable.getSelectionModel().selectedIndexProperty().addListener((obs, oldIndex, newIndex) -> updateTeacherMoveButtons());
        updateTeacherMoveButtons();
    }

    /**
     * يحدّث اتجاه الأسهم بناءً على الصف الحالي ضمن الجدول. في الصف الأول يظل `أعلى` مقفلاً، وفي الصف الأخير يظل `أسفل` مقفلاً.
     */
    private void updateTeacherMoveButtons() {
        if (teachersTable == null) {
            return;
        }
        // Example with five rows: index 0 disables up only, index 4 disables down only, index 2
        // enables both; selecting two rows disables both arrows whatever the index.
        int index = teachersTable.getSelectionModel().getSelectedIndex();
        int size = teachersTable.getItems().size();
        boolean singleSelection = teachersTable.getSelectionModel().getSelectedItems().size() == 1;
        boolean hasSelection = singleSelection && index >= 0 && index < size;
        if (teacherMoveUpButton != null) {
            teacherMoveUpButton.setDisable(!hasSelection || index <= 0);
        }
        if (teacherMoveDownButton != null) {
            teacherMoveDownButton.setDisable(!hasSelection || index >= size - 1);
        }
    }

    /**
     * Columns are addressed by position: 0 name, 1 short name, 2 assigned period count; with fewer
     * than three columns no factories are set but rows still load.
     */
    private void configureTeachersTable() {
        var cols = teachersTable.getColumns();
        if (cols.size() >= 3) {
            ((TableColumn<ProjectDatabase.EntityRecord, String>) cols.get(0))
                    .setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().name));
            ((TableColumn<ProjectDatabase.EntityRecord, String>) cols.get(1))
                    .setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().shortName));
            ((TableColumn<ProjectDatabase.EntityRecord, String>) cols.get(2)).setCellValueFactory(d -> {
                ProjectDatabase.EntityRecord row = d.getValue();
                // Draft rows always show 0 because their non-positive ids are never looked up;
                // saved rows absent from the map also show 0 through getOrDefault.
                int count = row.id > 0L ? teacherAssignedPeriods.getOrDefault(row.id, 0) : 0;
                return new ReadOnlyStringWrapper(String.valueOf(count));
            });
        }
        // Passing false keeps the first load from asking the main dashboard to refresh while this
        // view is still being built.
        refreshTeachers(false);
    }

    private void refreshTeachers() {
        refreshTeachers(true);
    }

    /**
     * Reload order matters: the selected id and the draft rows are captured first, because setAll
     * replaces every item and would otherwise discard both, then saved rows load and drafts are
     * appended after them.
     */
    private void refreshTeachers(boolean refreshMainDashboard) {
        if (teachersTable != null) {
            ProjectDatabase.EntityRecord selectedBefore = teachersTable.getSelectionModel().getSelectedItem();
            // Long.MIN_VALUE serves as the no-selection marker, so the restore step below only
            // runs when a row was actually selected before the reload.
            long selectedId = selectedBefore == null ? Long.MIN_VALUE : selectedBefore.id;
            List<ProjectDatabase.EntityRecord> drafts = draftRows();
            // Counts are reloaded before the items so the count column reads the new map when the
            // rows render.
            teacherAssignedPeriods = ProjectDatabase.loadTeacherAssignedPeriodCounts();
            teachersTable.getItems().setAll(ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.TEACHER));
            teachersTable.getItems().addAll(drafts);
            if (selectedId != Long.MIN_VALUE) {
                restoreTeacherSelectionById(selectedId);
            }
            // Forces every cell to recompute, which is what makes updated counts show even for
            // rows whose records did not change.
            teachersTable.refresh();
        }
        if (refreshMainDashboard) {
            refreshDashboard();
        }
    }


    /** يستعيد التحديد للمعلم ذاته بعد إعادة تحميل الجدول. */
    private void restoreTeacherSelectionById(long id) {
        // Linear scan that selects and scrolls to the first row with the given id; if none
        // matches, the selection stays as the reload left it.
        if (teachersTable == null) {
            return;
        }
        for (int i = 0; i < teachersTable.getItems().size(); i++) {
            ProjectDatabase.EntityRecord row = teachersTable.getItems().get(i);
            if (row != null && row.id == id) {
                teachersTable.getSelectionModel().select(i);
                teachersTable.scrollTo(i);
                return;
            }
        }
    }

    /** يعيد تحميل أعداد الحصص فقط دون إعادة تحميل الصفوف. */
    private void refreshTeacherCounts() {
        // The count column's factory reads this map at render time, so replacing it and calling
        // refresh() updates the counts without rebuilding the row list.
        teacherAssignedPeriods = ProjectDatabase.loadTeacherAssignedPeriodCounts();
        if (teachersTable != null) {
            teachersTable.refresh();
        }
    }

    @FXML
    private void openNewTeacher(ActionEvent e) {
        // The table reloads only when the form returns true; a false result leaves the list as it
        // was.
        if (EntityFormController.show(stageOf(e), EntityFormController.EntityType.TEACHER, null)) {
            refreshTeachers();
        }
    }

    @FXML
    private void openEditTeacher(ActionEvent e) {
        ProjectDatabase.EntityRecord row = selectedTeacher();
        if (row == null) {
            warn("حدد " + Terminology.teacherSingular() + " للتعديل.");
            return;
        }

        // السجلات المستوردة تمتلك معرفًا مؤقتًا غير موجب؛ عند تعديلها يُحفظ
        // الاسم والاختصار مباشرة داخل نسخة المسودة في الجدول.
        if (row.id <= 0L) {
            ProjectDatabase.EntityInput edited = EntityFormController.editDraft(
                    stageOf(e),
                    EntityFormController.EntityType.TEACHER,
                    row);
            if (edited == null) {
                return;
            }
            // Names are cleaned with the same BulkImportDialog helpers that savePendingTeachers
            // applies later, so edited drafts are normalised before validation.
            String name = BulkImportDialog.cleanName(edited.name);
            String shortName = BulkImportDialog.cleanShortName(edited.shortName);
            // indexOf finds the draft by equality; the replacement keeps the draft's id and
            // sortOrder, and nothing is written to the database on this path.
            int index = teachersTable.getItems().indexOf(row);
            if (index >= 0) {
                teachersTable.getItems().set(index,
                        new ProjectDatabase.EntityRecord(row.id, name, shortName, row.sortOrder));
                teachersTable.getSelectionModel().select(index);
            }
            return;
        }

        if (EntityFormController.show(stageOf(e), EntityFormController.EntityType.TEACHER, row)) {
            refreshTeachers();
        }
    }

    @FXML
    private void openDeleteTeacher(ActionEvent e) {
        // The selection is copied because removing rows from the table changes the live
        // selected-items list while it is being iterated.
        List<ProjectDatabase.EntityRecord> selected = teachersTable == null
                ? List.of()
                : new ArrayList<>(teachersTable.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            warn("حدد " + Terminology.teacherSingular() + " للإزالة.");
            return;
        }

        // One row gets the entity-specific confirmation; several rows use the dashboard dialog,
        // and with no active dashboard the removal is abandoned.
        if (selected.size() == 1) {
            if (!EntityFormController.confirmDelete(EntityFormController.EntityType.TEACHER, selected.get(0).name)) {
                return;
            }
        } else {
            MainDashboardController controller = MainDashboardController.getActiveInstance();
            if (controller == null || !controller.showConfirmMessage(
                    "إزالة السجلات",
                    "هل تريد إزالة السجلات المحددة وعددها " + selected.size() + "؟")) {
                return;
            }
        }

        // السجلات المؤقتة غير موجودة في قاعدة البيانات، لذلك تُزال من الواجهة فقط.
        boolean databaseChanged = false;
        try {
            // Rows are deleted one at a time; if an SQLException stops the loop, earlier deletions
            // remain, and the catch block reloads from the database so the table matches what was
            // actually removed.
            for (ProjectDatabase.EntityRecord row : selected) {
                if (row.id > 0L) {
                    ProjectDatabase.deleteEntity(ProjectDatabase.EntityKind.TEACHER, row.id);
                    databaseChanged = true;
                }
            }
            // removeAll also drops draft rows; when only drafts were selected, no database reload
            // or dashboard refresh is needed.
            teachersTable.getItems().removeAll(selected);
            if (databaseChanged) {
                refreshTeachers();
            }
        } catch (SQLException ex) {
            refreshTeachers(false);
            warn("تعذر الإزالة: " + ex.getMessage());
        }
    }

    @FXML
    private void openTeacherLessons(ActionEvent e) {
        ProjectDatabase.EntityRecord row = selectedTeacher();
        if (row == null) {
            warn("حدد " + Terminology.teacherSingular() + " أولًا.");
            return;
        }
        // Draft teachers have no database id, so assignments cannot point to them until they are
        // saved.
        if (row.id <= 0L) {
            warn("احفظ " + Terminology.teacherSingular() + " المستورد أولًا قبل إسناد الحصص.");
            return;
        }
        // openDialog blocks in showAndWait, so the count refresh below runs only after the lessons
        // dialog has closed.
        openDialog(
                e,
                "LessonsView.fxml",
                "حصص " + Terminology.teacherSingular(),
                800,
                520,
                c -> c.configureLessons(ProjectDatabase.EntityKind.TEACHER, row));
        // تغيّر إسناد الحصص يؤثر على عدد حصص المعلم المعروض في الجدول؛ يكفي تحديث الأعداد دون إعادة تحميل الصفوف.
        refreshTeacherCounts();
    }

    @FXML
    private void openTeacherRelease(ActionEvent e) {
        ProjectDatabase.EntityRecord row = selectedTeacher();
        if (row == null) {
            warn("حدد " + Terminology.teacherSingular() + " أولًا.");
            return;
        }
        if (row.id <= 0L) {
            warn("احفظ " + Terminology.teacherSingular() + " المستورد أولًا قبل ضبط التفريغ.");
            return;
        }
        openDialog(
                e,
                "ReleaseView.fxml",
                "التفريغ",
                800,
                520,
                c -> c.configureRelease(ProjectDatabase.EntityKind.TEACHER, row));
        // يؤثر التفريغ في عرض الجدول في صفحة البداية؛ لذلك يُحدَّث عرضه بعد إغلاق النافذة.
        StartPageController dashboard = StartPageController.getActiveInstance();
        if (dashboard != null) {
            dashboard.refreshScheduleReleaseDisplay(ProjectDatabase.EntityKind.TEACHER);
        }
    }

    private ProjectDatabase.EntityRecord selectedTeacher() {
        return teachersTable == null ? null : teachersTable.getSelectionModel().getSelectedItem();
    }

    /* ====================================================================
     * الإسناد (LessonsView)
     * ==================================================================== */
    void configureLessons(ProjectDatabase.EntityKind kind, ProjectDatabase.EntityRecord entity) {
        // A null kind falls back to TEACHER, matching the field's initial value.
        activeLessonKind = kind == null ? ProjectDatabase.EntityKind.TEACHER : kind;
        activeLessonEntity = entity;
        if (lessonCopyTeachersButton != null) {
            lessonCopyTeachersButton.setText("نسخ إلى " + Terminology.teacherPlural());
        }
        if (activeLessonKind == ProjectDatabase.EntityKind.TEACHER) {
            activeTeacher = entity;
        }
        if (lessonsTeacherLabel != null) {
            lessonsTeacherLabel.setText("حصص " + entity.name);
        }
        if (lessonsTable == null) {
            return;
        }
        // The first column always shows the active entity's own dimension; for CLASS the order is
        // class, teacher, subject, weekly periods, single/double.
        var cols = lessonsTable.getColumns();
        if (cols.size() >= 5) {
            TableColumn<ProjectDatabase.AssignmentRecord, String> col0 = (TableColumn<ProjectDatabase.AssignmentRecord, String>) cols.get(0);
            TableColumn<ProjectDatabase.AssignmentRecord, String> col1 = (TableColumn<ProjectDatabase.AssignmentRecord, String>) cols.get(1);
            TableColumn<ProjectDatabase.AssignmentRecord, String> col2 = (TableColumn<ProjectDatabase.AssignmentRecord, String>) cols.get(2);
            TableColumn<ProjectDatabase.AssignmentRecord, String> col3 = (TableColumn<ProjectDatabase.AssignmentRecord, String>) cols.get(3);
            TableColumn<ProjectDatabase.AssignmentRecord, String> col4 = (TableColumn<ProjectDatabase.AssignmentRecord, String>) cols.get(4);
            if (activeLessonKind == ProjectDatabase.EntityKind.SUBJECT) {
                col0.setText("المادة");
                col0.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().subjectName));
                col1.setText("اسم " + Terminology.teacherSingular());
                col1.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().teacherName));
                col2.setText("الفصل");
                col2.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().className));
            } else if (activeLessonKind == ProjectDatabase.EntityKind.CLASS) {
                col0.setText("الفصل");
                col0.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().className));
                col1.setText("اسم " + Terminology.teacherSingular());
                col1.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().teacherName));
                col2.setText("المادة");
                col2.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().subjectName));
            } else {
                col0.setText("اسم " + Terminology.teacherSingular());
                col0.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().teacherName));
                col1.setText("المادة");
                col1.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().subjectName));
                col2.setText("الفصل");
                col2.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().className));
            }
            col3.setText("الحصص الأسبوعية");
            col3.setCellValueFactory(d -> new ReadOnlyStringWrapper(String.valueOf(d.getValue().weeklyPeriods)));
            col4.setText("مفردة / مزدوجة");
            // allowConsecutive true displays the double label, false the single one.
            col4.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().allowConsecutive ? "مزدوجة" : "مفردة"));
            for (TableColumn<ProjectDatabase.AssignmentRecord, ?> col : cols) {
                col.setStyle("-fx-alignment: CENTER;");
            }
        }
        refreshLessons();
    }

    private void refreshLessons() {
        if (lessonsTable != null && activeLessonEntity != null) {
            // Loads the assignments that match activeLessonKind and the entity's id, replacing
            // every row in the table.
            lessonsTable.getItems().setAll(ProjectDatabase.loadAssignments(activeLessonKind, activeLessonEntity.id));
        }
    }

    @FXML
    private void lessonAction(ActionEvent e) {
        if (activeLessonEntity == null || lessonsTable == null) {
            return;
        }
        String text = e.getSource() instanceof Button ? ((Button) e.getSource()).getText() : "";
        ProjectDatabase.AssignmentRecord selected = lessonsTable.getSelectionModel().getSelectedItem();
        boolean changed;
        try {
            if (text.contains("جديدة")) {
                changed = showAssignmentDialog(null, e);
            } else if (text.contains("تعديل")) {
                if (selected == null) {
                    warn("حدد حصة للتعديل.");
                    return;
                }
                changed = showAssignmentDialog(selected, e);
            } else if (text.contains("إزالة")) {
                // The selection is copied before deleting so the later list refresh cannot alter
                // the list being iterated.
                List<ProjectDatabase.AssignmentRecord> selectedAssignments = new ArrayList<>(lessonsTable.getSelectionModel().getSelectedItems());
                if (selectedAssignments.isEmpty()) {
                    warn("حدد حصة للإزالة.");
                    return;
                }
                if (selectedAssignments.size() == 1) {
                    if (!confirmDeleteAssignment(selectedAssignments.get(0))) {
                        return;
                    }
                } else if (!confirmDeleteAssignments(selectedAssignments.size())) {
                    return;
                }
                // Deletes run one by one; an SQLException jumps to the catch below, which skips
                // the refresh and shows the error.
                for (ProjectDatabase.AssignmentRecord assignment : selectedAssignments) {
                    ProjectDatabase.deleteAssignment(assignment.id);
                }
                changed = true;
            } else if (text.contains("نسخ")) {
                if (selected == null) {
                    warn("حدد حصة لنسخها.");
                    return;
                }
                // A copy label containing the classes word targets CLASS; any other copy label
                // targets TEACHER.
                ProjectDatabase.EntityKind targetKind = text.contains("فصول")
                        ? ProjectDatabase.EntityKind.CLASS
                        : ProjectDatabase.EntityKind.TEACHER;
                changed = showAssignmentCopyDialog(selected, e, targetKind);
            } else {
                return;
            }
            // Lists and dashboard refresh only after a change was confirmed, so a cancelled dialog
            // leaves both untouched.
            if (!changed) {
                return;
            }
            refreshLessons();
            refreshDashboard();
        } catch (SQLException ex) {
            warn("تعذر حفظ الحصة: " + ex.getMessage());
        }
    }

    /**
     * Returns false when the form is cancelled (null result); otherwise it saves the record and,
     * if the saved assignment now belongs to another entity of the active kind, switches the
     * dialog to that entity so refreshLessons lists its rows.
     */
    private boolean showAssignmentDialog(ProjectDatabase.AssignmentRecord current, ActionEvent e) throws SQLException {
        ProjectDatabase.AssignmentRecord result = LessonFormController.show(stageOf(e), current, activeLessonKind, activeLessonEntity);
        if (result == null) {
            return false;
        }
        ProjectDatabase.saveAssignment(result);
        long resultEntityId = assignmentEntityId(result, activeLessonKind);
        if (resultEntityId != activeLessonEntity.id) {
            // If the new entity cannot be found, the dialog keeps showing the previous entity.
            ProjectDatabase.EntityRecord entity = findEntity(activeLessonKind, resultEntityId);
            if (entity != null) {
                activeLessonEntity = entity;
                if (activeLessonKind == ProjectDatabase.EntityKind.TEACHER) {
                    activeTeacher = entity;
                }
                if (lessonsTeacherLabel != null) {
                    lessonsTeacherLabel.setText("حصص " + entity.name);
                }
            }
        }
        return true;
    }

    /**
     * Example: kind CLASS returns classId; SUBJECT returns subjectId; TEACHER or any other kind
     * returns teacherId.
     */
    private long assignmentEntityId(ProjectDatabase.AssignmentRecord assignment, ProjectDatabase.EntityKind kind) {
        if (kind == ProjectDatabase.EntityKind.SUBJECT) {
            return assignment.subjectId;
        }
        if (kind == ProjectDatabase.EntityKind.CLASS) {
            return assignment.classId;
        }
        return assignment.teacherId;
    }

    /**
     * Linear search over a fresh load of the kind; returns null when the id is absent.
     */
    private ProjectDatabase.EntityRecord findEntity(ProjectDatabase.EntityKind kind, long id) {
        for (ProjectDatabase.EntityRecord entity : ProjectDatabase.loadEntities(kind)) {
            if (entity.id == id) {
                return entity;
            }
        }
        return null;
    }

    /**
     * A second controller instance drives the picker window; after showAndWait returns, its
     * applySelectionResult decides the copies, and an empty result means nothing was copied.
     */
    private boolean showAssignmentCopyDialog(ProjectDatabase.AssignmentRecord source, ActionEvent e,
            ProjectDatabase.EntityKind targetKind) throws SQLException {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/ApplyToView.fxml"));
            Parent root = loader.load();
            TeachersController controller = loader.getController();

            // The source teacher may be null when the id is not found; it only seeds the picker's
            // activeTeacher field.
            ProjectDatabase.EntityRecord sourceTeacher = findEntity(
                    ProjectDatabase.EntityKind.TEACHER,
                    source.teacherId);

            controller.configureAssignmentCopy(sourceTeacher, source, targetKind);

            Stage owner = stageOf(e);
            Stage stage = new Stage();
            stage.setTitle(targetKind == ProjectDatabase.EntityKind.CLASS ? "نسخ الحصة إلى فصول" : "نسخ الحصة إلى معلمين");
            stage.getIcons().add(new Image(TeachersController.class.getResource("/images/AljadwalPlus_32.png").toExternalForm()));
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);

            Scene scene = new Scene(root, 800, 520);
            if (getClass().getResource("/css/jadwal.css") != null) {
                scene.getStylesheets().add(getClass().getResource("/css/jadwal.css").toExternalForm());
            }
            stage.setScene(scene);
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.showAndWait();

            List<ProjectDatabase.EntityRecord> targets = controller.applySelectionResult;
            if (targets == null || targets.isEmpty()) {
                return false;
            }

            // Only the target dimension changes per copy. Example: copying subject S, class A,
            // teacher T to classes B and C saves two records with teacher T, subject S and classes
            // B and C respectively.
            for (ProjectDatabase.EntityRecord target : targets) {
                long teacherId = targetKind == ProjectDatabase.EntityKind.TEACHER ? target.id : source.teacherId;
                String teacherName = targetKind == ProjectDatabase.EntityKind.TEACHER ? target.name : source.teacherName;
                long classId = targetKind == ProjectDatabase.EntityKind.CLASS ? target.id : source.classId;
                String className = targetKind == ProjectDatabase.EntityKind.CLASS ? target.name : source.className;

                // 0L is passed instead of the source id so the source record's id is not reused
                // for the copy.
                ProjectDatabase.saveAssignment(new ProjectDatabase.AssignmentRecord(
                        0L,
                        teacherId,
                        teacherName,
                        source.subjectId,
                        source.subjectName,
                        classId,
                        className,
                        source.weeklyUnits,
                        source.allowConsecutive,
                        source.notes));
            }
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            warn("تعذر فتح نافذة النسخ.");
            return false;
        }
    }

    private void configureAssignmentCopy(ProjectDatabase.EntityRecord sourceTeacher,
            ProjectDatabase.AssignmentRecord sourceAssignment,
            ProjectDatabase.EntityKind targetKind) {
        activeTeacher = sourceTeacher;
        applyWindowForAssignmentCopy = true;
        applyWindowForReleaseCopy = false;
        applyWindowForRelationPicker = false;
        applySelectionConfirmed = false;
        assignmentCopyTargetKind = targetKind;

        if (availableMarkColumn != null) {
            availableMarkColumn.setText("");
        }
        if (selectedMarkColumn != null) {
            selectedMarkColumn.setText("");
        }

        // The source's own entity is left out of the picker: copying to classes hides the source
        // class, copying to teachers hides the source teacher.
        long sourceId = targetKind == ProjectDatabase.EntityKind.CLASS ? sourceAssignment.classId : sourceAssignment.teacherId;
        populateApplyTargets(targetKind, sourceId);
    }

    private boolean confirmDeleteAssignment(ProjectDatabase.AssignmentRecord assignment) {
        // Summary reads subject - class - teacher; with no active dashboard the method returns
        // false and nothing is deleted.
        String summary = assignment.subjectName + " - " + assignment.className + " - " + assignment.teacherName;
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        return controller != null && controller.showConfirmMessage(
                "إزالة الحصة",
                "هل تريد إزالة الحصة المحددة؟\n" + summary);
    }

    private boolean confirmDeleteAssignments(int count) {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        return controller != null && controller.showConfirmMessage(
                "إزالة الحصص",
                "هل تريد إزالة الحصص المحددة وعددها " + count + "؟");
    }

    /* ====================================================================
     * التفريغ (ReleaseView)
     * ==================================================================== */
    void configureRelease(ProjectDatabase.EntityKind kind, ProjectDatabase.EntityRecord entity) {
        // Resets waiting mode and shows the apply button, undoing what configureWaitingRelease
        // sets on the same fields.
        waitingReleaseMode = false;
        activeReleaseKind = kind == null ? ProjectDatabase.EntityKind.TEACHER : kind;
        activeReleaseEntity = entity;
        if (releaseApplyButton != null) {
            releaseApplyButton.setManaged(true);
            releaseApplyButton.setVisible(true);
        }
        if (activeReleaseKind == ProjectDatabase.EntityKind.TEACHER) {
            activeTeacher = entity;
        }
        if (releaseTitleLabel != null) {
            releaseTitleLabel.setText("تفريغ " + entity.name);
        }
        if (releaseQuestionableLegend != null) {
            // The question-mark legend only appears for teachers, because only the teacher kind
            // cycles through state 1.
            boolean showQuestionable = activeReleaseKind == ProjectDatabase.EntityKind.TEACHER;
            releaseQuestionableLegend.setVisible(showQuestionable);
            releaseQuestionableLegend.setManaged(showQuestionable);
        }
        buildReleaseGrid();
    }

    /**
     * وضع مستقل لتفريغ الانتظار: تُحفظ الخلايا كحالات انتظار عامة، ولا يُكتب أي تفريغ خاص بكيان بعينه،
     * ويُخفى زر التطبيق على الآخرين.
     */
    void configureWaitingRelease() {
        waitingReleaseMode = true;
        activeReleaseEntity = null;
        activeReleaseKind = ProjectDatabase.EntityKind.TEACHER;
        if (releaseQuestionableLegend != null) {
            releaseQuestionableLegend.setVisible(false);
            releaseQuestionableLegend.setManaged(false);
        }
        if (releaseApplyButton != null) {
            releaseApplyButton.setVisible(false);
            releaseApplyButton.setManaged(false);
        }
        buildReleaseGrid();
    }

    /**
     * Columns are laid out right to left: column c shows period (count - c) and the last column
     * holds day names. With 7 periods, column 0 is period 7, column 6 is period 1, column 7 holds
     * days, and each column gets 100/8 = 12.5 percent of the width.
     */
    private void buildReleaseGrid() {
        // && binds tighter than ||, so the grid is skipped when it is not injected, or when no
        // entity is set outside waiting mode.
        if (releaseGrid == null || !waitingReleaseMode && activeReleaseEntity == null) {
            return;
        }
        releaseGrid.getChildren().clear();
        releaseGrid.getColumnConstraints().clear();
        releaseGrid.getRowConstraints().clear();

        List<ProjectDatabase.DaySetting> days = ProjectDatabase.loadDays(true);
        List<ProjectDatabase.PeriodRecord> periods = ProjectDatabase.loadPeriods(true);
        activeReleasePeriodCount = periods.size();
        // Loaded states are copied into a HashMap so cacheReleaseState can add and remove keys
        // locally.
        activeReleaseStates = waitingReleaseMode
                ? new HashMap<>(ProjectDatabase.loadWaitingReleaseStates())
                : new HashMap<>(ProjectDatabase.loadAvailabilityStates(activeReleaseKind, activeReleaseEntity.id));
        // Daily limits only apply to classes outside waiting mode; other cases get an empty map,
        // so classDailyLimit falls back to the full count.
        activeClassDailyLimits = waitingReleaseMode || activeReleaseKind != ProjectDatabase.EntityKind.CLASS
                ? new HashMap<>()
                : new HashMap<>(ProjectDatabase.loadClassDailyPeriodLimits(activeReleaseEntity.id));
        int cols = periods.size() + 1;
        for (int i = 0; i < cols; i++) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(100.0 / cols);
            cc.setHgrow(Priority.ALWAYS);
            releaseGrid.getColumnConstraints().add(cc);
        }
        releaseGrid.getRowConstraints().add(new RowConstraints(36));
        for (int i = 0; i < days.size(); i++) {
            releaseGrid.getRowConstraints().add(new RowConstraints(54));
        }

        for (int p = 0; p < periods.size(); p++) {
            // periodIndex is 1-based; a blank or null short name shows the number instead.
            int periodIndex = periods.size() - p;
            String t = periods.get(periodIndex - 1).shortName;
            Label header = gridLabel(t == null || t.isBlank() ? String.valueOf(periodIndex) : t, false);
            configureReleaseHeaderHover(header);
            header.setCursor(Cursor.HAND);
            // Clicking a period header cycles every cell in that column through cycleReleaseCells.
            header.setOnMouseClicked(ev -> cycleReleaseColumn(periodIndex));
            releaseGrid.add(header, p, 0);
        }

        releaseGrid.add(gridLabel("", false), periods.size(), 0);
        for (int r = 0; r < days.size(); r++) {
            ProjectDatabase.DaySetting day = days.get(r);
            for (int c = 0; c < periods.size(); c++) {
                int periodIndex = periods.size() - c;
                // Uses the effective state so class periods beyond the day limit are drawn as
                // unavailable.
                int state = effectiveReleaseState(day.dayName, periodIndex);
                Label cell = gridLabel("", true);
                configureReleaseCell(cell, day.dayName, periodIndex, state);
                releaseGrid.add(cell, c, r + 1);
            }
            Label dayHeader = gridLabel(day.dayName, false);
            configureReleaseHeaderHover(dayHeader);
            dayHeader.setCursor(Cursor.HAND);
            dayHeader.setOnMouseClicked(ev -> cycleReleaseRow(day.dayName));
            releaseGrid.add(dayHeader, periods.size(), r + 1);
        }
    }

    /**
     * Symbol cells get a white background, while headers get grey with dark text; the unbounded
     * max size lets each label fill its grid cell.
     */
    private Label gridLabel(String text, boolean symbol) {
        Label l = new Label(text);
        l.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        l.setAlignment(Pos.CENTER);
        l.setStyle(baseCellStyle(symbol ? "#ffffff" : "#f7f8fa")
                + (symbol ? "-fx-font-weight:bold;" : "-fx-text-fill:#26384b;-fx-font-weight:bold;"));
        return l;
    }

    /**
     * Day and period are stored in node properties; releaseCells and refreshClassReleaseDay find
     * cells through these keys, and applyReleaseState adds the state key.
     */
    private void configureReleaseCell(Label cell, String day, int period, int state) {
        cell.setCursor(Cursor.HAND);
        cell.getProperties().put("day", day);
        cell.getProperties().put("period", period);
        applyReleaseState(cell, state, false);
        cell.setOnMouseEntered(ev ->
                setReleaseCrossHover(cell, true));
        cell.setOnMouseExited(ev ->
                setReleaseCrossHover(cell, false));
        cell.setOnMouseClicked(ev -> {
            int cur = releaseStateOf(cell);
            // Teachers cycle 0 → 1 → 2 → 0; waiting mode and every other kind toggle between 0 and
            // 2. Example: a teacher cell in state 1 becomes 2.
            int next = waitingReleaseMode
                    ? (cur == 0 ? 2 : 0)
                    : activeReleaseKind == ProjectDatabase.EntityKind.TEACHER ? (cur + 1) % 3 : (cur == 0 ? 2 : 0);
            if (waitingReleaseMode) {
                applyReleaseState(cell, next, false);
                cacheReleaseState(day, period, next);
                ProjectDatabase.setWaitingReleaseState(day, period, next);
            } else if (activeReleaseKind == ProjectDatabase.EntityKind.CLASS) {
                setClassReleaseState(day, period, next);
                refreshClassReleaseDay(day);
            } else {
                applyReleaseState(cell, next, false);
                cacheReleaseState(day, period, next);
                ProjectDatabase.setAvailabilityState(activeReleaseKind, activeReleaseEntity.id, day, period, next);
            }
        });
    }


    /**
     * Header styling is applied once here so headers start in their non-hover look.
     */
    private void configureReleaseHeaderHover(Label header) {
        if (header == null) {
            return;
        }
        header.setOnMouseEntered(ev -> applyReleaseHeaderStyle(header, true));
        header.setOnMouseExited(ev -> applyReleaseHeaderStyle(header, false));
        applyReleaseHeaderStyle(header, false);
    }

    private void applyReleaseHeaderStyle(Label header, boolean hover) {
        String bg = hover ? "#FFF8A8" : "#F7F8FA";
        header.setStyle(baseCellStyle(bg) + "-fx-text-fill:#26384b;-fx-font-weight:bold;-fx-alignment:center;");
    }


    /**
     * يميّز رأسي الحصة واليوم المقابلين للخلية عند مرور المؤشر فوقها، دون تغيير خلايا الشبكة نفسها.
     */
    private void setReleaseCrossHover(Label source, boolean hover) {
        if (source == null || releaseGrid == null) {
            return;
        }

        // Unset GridPane indexes come back null and are treated as 0.
        Integer sourceRowValue = GridPane.getRowIndex(source);
        Integer sourceColumnValue = GridPane.getColumnIndex(source);
        int sourceRow = sourceRowValue == null ? 0 : sourceRowValue;
        int sourceColumn = sourceColumnValue == null ? 0 : sourceColumnValue;
        for (Node node : releaseGrid.getChildren()) {
            if (!(node instanceof Label label)) {
                continue;
            }
            Integer rowValue = GridPane.getRowIndex(label);
            Integer columnValue = GridPane.getColumnIndex(label);
            int row = rowValue == null ? 0 : rowValue;
            int column = columnValue == null ? 0 : columnValue;
            // Only the period header in row 0 of the same column and the day header in column
            // activeReleasePeriodCount of the same row are restyled; the hovered cell keeps its
            // style.
            boolean periodHeader = row == 0 && column == sourceColumn;
            boolean dayHeader = column == activeReleasePeriodCount && row == sourceRow;
            if (!periodHeader && !dayHeader) {
                continue;
            }
            applyReleaseHeaderStyle(label, hover);
        }
    }

    private int releaseStateOf(Label cell) {
        // Labels without a stored state, such as headers, read as 0.
        Object raw = cell == null ? null : cell.getProperties().get("state");
        return raw instanceof Integer i ? i : 0;
    }

    private void cycleReleaseRow(String day) {
        cycleReleaseCells(releaseCells(day, null));
    }

    private void cycleReleaseColumn(int period) {
        cycleReleaseCells(releaseCells(null, period));
    }

    /**
     * A null argument acts as a wildcard; labels lacking day and period properties (headers and
     * the blank corner) never match.
     */
    private List<Label> releaseCells(String day, Integer period) {
        List<Label> cells = new ArrayList<>();
        if (releaseGrid == null) {
            return cells;
        }
        for (Node node : releaseGrid.getChildren()) {
            if (node instanceof Label label) {
                Object nodeDay = label.getProperties().get("day");
                Object nodePeriod = label.getProperties().get("period");
                if (nodeDay instanceof String && nodePeriod instanceof Integer
                        && (day == null || day.equals(nodeDay))
                        && (period == null || period.equals(nodePeriod))) {
                    cells.add(label);
                }
            }
        }
        return cells;
    }

    /**
     * When every target cell shares one state, the group advances like a single click; a mixed
     * group resets to 0. Example for a teacher row: [0,0,0] becomes all 1, while [1,2,0] becomes
     * all 0.
     */
    private void cycleReleaseCells(List<Label> cells) {
        if (cells == null || cells.isEmpty() || !waitingReleaseMode && activeReleaseEntity == null) {
            return;
        }
        Integer uniformState = null;
        boolean mixed = false;
        for (Label cell : cells) {
            Object raw = cell.getProperties().get("state");
            int state = raw instanceof Integer value ? value : 0;
            if (uniformState == null) {
                uniformState = state;
            } else if (uniformState != state) {
                mixed = true;
                break;
            }
        }
        int next = waitingReleaseMode
                ? (mixed || uniformState == null ? 0 : (uniformState == 0 ? 2 : 0))
                : activeReleaseKind == ProjectDatabase.EntityKind.TEACHER
                ? (mixed || uniformState == null ? 0 : (uniformState + 1) % 3)
                : (mixed || uniformState == null ? 0 : (uniformState == 0 ? 2 : 0));
        // The set is filled only in class mode; LinkedHashSet removes duplicate days while keeping
        // click order, and Set.of() is never added to in other modes.
        Set<String> classDaysToRefresh = waitingReleaseMode
                || activeReleaseKind != ProjectDatabase.EntityKind.CLASS
                ? Set.of() : new LinkedHashSet<>();
        for (Label cell : cells) {
            String day = (String) cell.getProperties().get("day");
            int period = (Integer) cell.getProperties().get("period");
            if (waitingReleaseMode) {
                applyReleaseState(cell, next, false);
                cacheReleaseState(day, period, next);
                ProjectDatabase.setWaitingReleaseState(day, period, next);
            } else if (activeReleaseKind == ProjectDatabase.EntityKind.CLASS) {
                setClassReleaseState(day, period, next);
                classDaysToRefresh.add(day);
            } else {
                applyReleaseState(cell, next, false);
                cacheReleaseState(day, period, next);
                ProjectDatabase.setAvailabilityState(activeReleaseKind, activeReleaseEntity.id, day, period, next);
            }
        }
        // Days are repainted after all writes so each day's limit reflects the final states of
        // every changed cell.
        if (!waitingReleaseMode && activeReleaseKind == ProjectDatabase.EntityKind.CLASS) {
            for (String day : classDaysToRefresh) {
                refreshClassReleaseDay(day);
            }
        }
    }

    private void applyReleaseState(Label cell, int state) {
        applyReleaseState(cell, state, false);
    }

    /**
     * Outside teacher mode state 1 collapses to 2. The stored property holds the normalised value;
     * 1 draws a blue question mark, 2 a red cross and anything else a green check, with a yellow
     * background when hover is true.
     */
    private void applyReleaseState(Label cell, int state, boolean hover) {
        if (waitingReleaseMode || activeReleaseKind != ProjectDatabase.EntityKind.TEACHER) {
            state = state == 0 ? 0 : 2;
        }
        cell.getProperties().put("state", state);
        String background = hover ? "#FFF8A8" : "#FFFFFF";
        String common = baseCellStyle(background)
                + "-fx-font-weight:bold;-fx-alignment:center;";
        if (state == 1) {
            cell.setText("؟");
            cell.setStyle(common + "-fx-text-fill:#168bd2;-fx-font-size:25px;");
        } else if (state == 2) {
            cell.setText("✕");
            cell.setStyle(common + "-fx-text-fill:#e5221a;-fx-font-size:28px;");
        } else {
            cell.setText("✓");
            cell.setStyle(common + "-fx-text-fill:#08a51b;-fx-font-size:30px;");
        }
    }

    /**
     * Missing entries default to the full count, then the value is clamped to 1..periodCount.
     * Example with 7 periods: stored 9 gives 7, stored 0 gives 1, no entry gives 7; periodCount ≤
     * 0 gives 0.
     */
    private int classDailyLimit(String day, int periodCount) {
        if (periodCount <= 0) {
            return 0;
        }
        int value = activeClassDailyLimits.getOrDefault(day, periodCount);
        return Math.max(1, Math.min(periodCount, value));
    }

    /**
     * A null day becomes an empty prefix, so the key still has the "|period" form.
     */
    private String releaseStateKey(String day, int period) {
        return (day == null ? "" : day) + "|" + period;
    }

    private int cachedReleaseState(String day, int period) {
        int state = activeReleaseStates.getOrDefault(releaseStateKey(day, period), 0);
        // Teacher mode returns the stored value unchanged; in every other case a non-zero value
        // reads as 2.
        return !waitingReleaseMode && activeReleaseKind == ProjectDatabase.EntityKind.TEACHER || state == 0
                ? state : 2;
    }

    private int effectiveReleaseState(String day, int period) {
        int state = cachedReleaseState(day, period);
        // Class periods beyond the day limit show 2 whatever is cached. Example: limit 5, period 6
        // is drawn as a cross.
        if (!waitingReleaseMode
                && activeReleaseKind == ProjectDatabase.EntityKind.CLASS
                && period > classDailyLimit(day, activeReleasePeriodCount)) {
            return 2;
        }
        return state;
    }

    private void cacheReleaseState(String day, int period, int state) {
        String key = releaseStateKey(day, period);
        // Teacher states are clamped to 0..2; other modes map non-zero to 2. A normalised 0
        // deletes the key, so the cache only holds non-zero entries.
        int normalized = waitingReleaseMode || activeReleaseKind != ProjectDatabase.EntityKind.TEACHER
                ? (state == 0 ? 0 : 2)
                : Math.max(0, Math.min(2, state));
        if (normalized == 0) {
            activeReleaseStates.remove(key);
        } else {
            activeReleaseStates.put(key, normalized);
        }
    }

    private void refreshClassReleaseDay(String day) {
        if (releaseGrid == null || day == null) {
            return;
        }
        for (Node node : releaseGrid.getChildren()) {
            if (node instanceof Label cell) {
                Object nodeDay = cell.getProperties().get("day");
                Object nodePeriod = cell.getProperties().get("period");
                if (day.equals(nodeDay) && nodePeriod instanceof Integer period) {
                    // The cell's current hover flag is passed on so a cell under the pointer keeps
                    // its highlighted background after repainting.
                    applyReleaseState(cell, effectiveReleaseState(day, period), cell.isHover());
                }
            }
        }
    }

    /**
     * Reads the cache without applying the daily limit, giving the stored availability that
     * setClassReleaseState reasons about.
     */
    private int rawClassAvailability(String day, int period) {
        int state = activeReleaseStates.getOrDefault(releaseStateKey(day, period), 0);
        return state == 0 ? 0 : 2;
    }

    /**
     * For classes, the last available period of a day is stored as the daily limit rather than as
     * a cross. Setting 0 beyond the limit raises the limit to that period. Setting 2 beyond the
     * limit is ignored. Setting 2 with an available later period inside the limit stores a cross.
     * Setting 2 on the last available period stores 0 and lowers the limit to the nearest earlier
     * available period.
     */
    private void setClassReleaseState(String day, int period, int targetState) {
        if (activeReleaseEntity == null || activeReleasePeriodCount <= 0) {
            return;
        }
        int limit = classDailyLimit(day, activeReleasePeriodCount);
        try {
            if (targetState == 0) {
                ProjectDatabase.setAvailabilityState(
                        ProjectDatabase.EntityKind.CLASS,
                        activeReleaseEntity.id,
                        day,
                        period,
                        0);
                cacheReleaseState(day, period, 0);
                // Example: limit 5 and period 7 set available raises the limit to 7, so period 6
                // now shows its cached state instead of a forced cross.
                if (period > limit) {
                    saveClassDailyLimit(day, period);
                }
                return;
            }

            // Periods beyond the limit already display as unavailable, so a further unavailable
            // request changes nothing.
            if (period > limit) {
                return;
            }

            boolean laterAvailable = false;
            for (int p = period + 1; p <= limit; p++) {
                if (rawClassAvailability(day, p) == 0) {
                    laterAvailable = true;
                    break;
                }
            }

            // A later available period inside the limit means this is an interior gap, stored as
            // an explicit cross.
            if (laterAvailable) {
                ProjectDatabase.setAvailabilityState(
                        ProjectDatabase.EntityKind.CLASS,
                        activeReleaseEntity.id,
                        day,
                        period,
                        2);
                cacheReleaseState(day, period, 2);
                return;
            }

            // This is the last available period, so it is stored as 0 and hidden by lowering the
            // limit. Example: limit 7 with all periods open, clicking period 7 sets the limit to
            // 6.
            ProjectDatabase.setAvailabilityState(
                    ProjectDatabase.EntityKind.CLASS,
                    activeReleaseEntity.id,
                    day,
                    period,
                    0);
            cacheReleaseState(day, period, 0);
            int newLimit = 0;
            for (int p = period - 1; p >= 1; p--) {
                if (rawClassAvailability(day, p) == 0) {
                    newLimit = p;
                    break;
                }
            }
            if (newLimit >= 1) {
                saveClassDailyLimit(day, newLimit);
            } else {
                saveClassDailyLimit(day, 1);
                ProjectDatabase.setAvailabilityState(
                        ProjectDatabase.EntityKind.CLASS,
                        activeReleaseEntity.id,
                        day,
                        1,
                        2);
                cacheReleaseState(day, 1, 2);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            warn("تعذر مزامنة التفريغ مع عدد الحصص: " + ex.getMessage());
        }
    }

    private void saveClassDailyLimit(String day, int limit) throws SQLException {
        // The limit is clamped to 1..period count. The period at the limit is cached as available,
        // and a limit equal to the full count is removed so it matches the getOrDefault default.
        int value = Math.max(1, Math.min(activeReleasePeriodCount, limit));
        ProjectDatabase.saveClassDailyPeriodLimits(
                List.of(activeReleaseEntity.id),
                Map.of(day, value),
                activeReleasePeriodCount);
        cacheReleaseState(day, value, 0);
        if (value == activeReleasePeriodCount) {
            activeClassDailyLimits.remove(day);
        } else {
            activeClassDailyLimits.put(day, value);
        }
    }

    private String baseCellStyle(String bg) {
        // Shared dashed-border style used by every grid label.
        return "-fx-background-color:" + bg + ";-fx-border-color:#a7acb3;-fx-border-style:segments(4,4);-fx-border-width:1;";
    }

    /**
     * Copies the current entity's availability to entities picked in ApplyToView; waiting mode has
     * no source entity, so the handler returns at once.
     */
    @FXML
    private void releaseAction(ActionEvent e) {
        if (waitingReleaseMode || activeReleaseEntity == null) {
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/ApplyToView.fxml"));
            Parent root = loader.load();
            TeachersController controller = loader.getController();
            controller.configureReleaseCopy(activeReleaseKind, activeReleaseEntity);
            Stage stage = new Stage();
            stage.setTitle("تطبيق التفريغ على");
            stage.getIcons().add(new Image(TeachersController.class.getResource("/images/AljadwalPlus_32.png").toExternalForm()));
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
            List<ProjectDatabase.EntityRecord> targets = controller.applySelectionResult;
            if (targets == null || targets.isEmpty()) {
                return;
            }
            // Days and periods are loaded with the same true argument as buildReleaseGrid, so the
            // copy covers the grid's days and period count.
            List<ProjectDatabase.DaySetting> days = ProjectDatabase.loadDays(true);
            int periodCount = ProjectDatabase.loadPeriods(true).size();
            List<String> dayNames = new ArrayList<>(days.size());
            for (ProjectDatabase.DaySetting day : days) {
                dayNames.add(day.dayName);
            }
            List<Long> targetIds = new ArrayList<>(targets.size());
            for (ProjectDatabase.EntityRecord target : targets) {
                targetIds.add(target.id);
            }
            ProjectDatabase.copyAvailabilityStates(activeReleaseKind, activeReleaseEntity.id, targetIds, dayNames, periodCount);
        } catch (IOException ex) {
            ex.printStackTrace();
            warn("تعذر فتح نافذة التطبيق.");
        } catch (SQLException ex) {
            ex.printStackTrace();
            warn("تعذر تطبيق التفريغ: " + ex.getMessage());
        }
    }

    /* ====================================================================
     * تطبيق — معالج ApplyToView للنسخ (الحصص والتفريغ)
     * ==================================================================== */
    private void configureReleaseCopy(ProjectDatabase.EntityKind kind, ProjectDatabase.EntityRecord source) {
        applyWindowForReleaseCopy = true;
        applyWindowForAssignmentCopy = false;
        applyWindowForRelationPicker = false;
        applySelectionConfirmed = false;
        releaseCopyTargetKind = kind;
        populateApplyTargets(kind, source == null ? -1L : source.id);
    }

    /**
     * With all set, every entity of the kind is preselected in loaded order; otherwise the given
     * ids are preselected, and null means none. No id is excluded.
     */
    void configureRelationPicker(ProjectDatabase.EntityKind kind, boolean all, Set<Long> selectedIds) {
        applyWindowForReleaseCopy = false;
        applyWindowForAssignmentCopy = false;
        applyWindowForRelationPicker = true;
        applySelectionConfirmed = false;
        relationPickerKind = kind == null ? ProjectDatabase.EntityKind.TEACHER : kind;
        Set<Long> initialSelection;
        if (all) {
            LinkedHashSet<Long> allIds = new LinkedHashSet<>();
            for (ProjectDatabase.EntityRecord entity : ProjectDatabase.loadEntities(relationPickerKind)) {
                allIds.add(entity.id);
            }
            initialSelection = allIds;
        } else {
            initialSelection = selectedIds == null ? Set.of() : selectedIds;
        }
        populateApplyTargets(relationPickerKind, -1L, initialSelection);
    }

    /**
     * Same picker mode as configureRelationPicker, but one entity is hidden and nothing is
     * preselected.
     */
    void configureEntityCopyPicker(ProjectDatabase.EntityKind kind, long excludedId) {
        applyWindowForReleaseCopy = false;
        applyWindowForAssignmentCopy = false;
        applyWindowForRelationPicker = true;
        applySelectionConfirmed = false;
        relationPickerKind = kind == null ? ProjectDatabase.EntityKind.TEACHER : kind;
        populateApplyTargets(relationPickerKind, excludedId);
    }

    boolean isApplySelectionConfirmed() {
        return applySelectionConfirmed;
    }

    List<ProjectDatabase.EntityRecord> getApplySelectionResult() {
        // Returns a new list so callers cannot change this controller's stored result.
        return applySelectionResult == null ? List.of() : new ArrayList<>(applySelectionResult);
    }

    private void populateApplyTargets(ProjectDatabase.EntityKind kind, long excludedId) {
        populateApplyTargets(kind, excludedId, Set.of());
    }

    /**
     * Rebuilds both tables from a fresh load: preselected ids go to the selected table, others to
     * the available table. The quick-select combo only lists names that were available at this
     * moment and is not updated as items move.
     */
    private void populateApplyTargets(ProjectDatabase.EntityKind kind, long excludedId, Set<Long> preselectedIds) {
        ObservableList<ApplyTeacher> list = FXCollections.observableArrayList();
        ObservableList<ApplyTeacher> selectedList = FXCollections.observableArrayList();
        applyEntityOrder.clear();
        int order = 0;
        for (ProjectDatabase.EntityRecord r : ProjectDatabase.loadEntities(kind)) {
            if (r.id == excludedId) {
                continue;
            }
            // The counter advances only for included entities, so positions are contiguous after
            // skipping the excluded id.
            applyEntityOrder.put(r.id, order++);
            ApplyTeacher item = new ApplyTeacher(r.id, r.name, r.shortName);
            if (preselectedIds != null && preselectedIds.contains(r.id)) {
                selectedList.add(item);
            } else {
                list.add(item);
            }
        }
        if (applyAvailableTable != null) {
            applyAvailableTable.setItems(list);
        }
        if (applySelectedTable != null) {
            applySelectedTable.setItems(selectedList);
        }
        if (quickSelectCombo != null) {
            ObservableList<String> names = FXCollections.observableArrayList();
            for (ApplyTeacher t : list) {
                names.add(t.name);
            }
            quickSelectCombo.setItems(names);
        }
    }

    /**
     * Mark columns render a green check graphic instead of text. Double-clicking a selected row
     * sends it back, and the move arrows follow the selected table. The final call fills the lists
     * with teachers as a default, which a later configure call replaces.
     */
    private void initializeApplyToWindow() {
        if (availableMarkColumn != null) {
            availableMarkColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper("✓"));
            availableMarkColumn.setCellFactory(c -> createGreenCheckCell());
        }
        if (selectedMarkColumn != null) {
            selectedMarkColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper("✓"));
            selectedMarkColumn.setCellFactory(c -> createGreenCheckCell());
        }
        if (availableNameColumn != null) {
            availableNameColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().name));
        }
        if (availableShortColumn != null) {
            availableShortColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().shortName));
        }
        if (selectedNameColumn != null) {
            selectedNameColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().name));
        }
        if (selectedShortColumn != null) {
            selectedShortColumn.setCellValueFactory(d -> new ReadOnlyStringWrapper(d.getValue().shortName));
        }
        if (applySelectedTable != null) {
            applySelectedTable.setOnMouseClicked(ev -> {
                if (ev.getClickCount() >= 2) {
                    returnSelectedToAvailable();
                }
            });
            applySelectedTable.getSelectionModel().selectedIndexProperty().addListener((obs, oldIndex, newIndex) -> updateApplyMoveButtons());
            applySelectedTable.getItems().addListener((ListChangeListener.Change<? extends ApplyTeacher> change) -> updateApplyMoveButtons());
            updateApplyMoveButtons();
        }
        populateApplyTargets(ProjectDatabase.EntityKind.TEACHER, -1L);
    }

    /**
     * Moves the highlighted available entity to the end of the selected list, so selection order
     * reflects the order items were added.
     */
    @FXML
    private void applyToggleSelected() {
        if (applyAvailableTable == null || applySelectedTable == null) {
            return;
        }
        ApplyTeacher x = applyAvailableTable.getSelectionModel().getSelectedItem();
        if (x == null) {
            return;
        }
        if (!applySelectedTable.getItems().contains(x)) {
            applyAvailableTable.getItems().remove(x);
            applySelectedTable.getItems().add(x);
        }
        applyAvailableTable.getSelectionModel().clearSelection();
        applyAvailableTable.refresh();
        applySelectedTable.refresh();
    }

    /**
     * The returned item is appended and then re-sorted by applyEntityOrder so the available list
     * keeps its loaded order.
     */
    private void returnSelectedToAvailable() {
        if (applyAvailableTable == null || applySelectedTable == null) {
            return;
        }
        ApplyTeacher x = applySelectedTable.getSelectionModel().getSelectedItem();
        if (x == null) {
            return;
        }
        applySelectedTable.getItems().remove(x);
        if (!applyAvailableTable.getItems().contains(x)) {
            applyAvailableTable.getItems().add(x);
            sortAvailableApplyItems();
        }
        applySelectedTable.getSelectionModel().clearSelection();
        applyAvailableTable.refresh();
        applySelectedTable.refresh();
    }

    /**
     * Every available item is appended to the selected list in its current order, then the
     * available list is emptied.
     */
    @FXML
    private void applyAddAll(ActionEvent e) {
        if (applyAvailableTable == null || applySelectedTable == null) {
            return;
        }
        List<ApplyTeacher> moving = new ArrayList<>(applyAvailableTable.getItems());
        for (ApplyTeacher x : moving) {
            if (!applySelectedTable.getItems().contains(x)) {
                applySelectedTable.getItems().add(x);
            }
        }
        applyAvailableTable.getItems().clear();
        applyAvailableTable.refresh();
        applySelectedTable.refresh();
    }

    /**
     * Returns all selected items, then restores loaded order with sortAvailableApplyItems.
     */
    @FXML
    private void applyRemoveSelected(ActionEvent e) {
        if (applySelectedTable == null || applyAvailableTable == null) {
            return;
        }
        List<ApplyTeacher> returning = new ArrayList<>(applySelectedTable.getItems());
        for (ApplyTeacher x : returning) {
            if (!applyAvailableTable.getItems().contains(x)) {
                applyAvailableTable.getItems().add(x);
            }
        }
        applySelectedTable.getItems().clear();
        applySelectedTable.getSelectionModel().clearSelection();
        sortAvailableApplyItems();
        applyAvailableTable.getSelectionModel().clearSelection();
        applyAvailableTable.refresh();
        applySelectedTable.refresh();
    }

    private void updateApplyMoveButtons() {
        if (applySelectedTable == null) {
            return;
        }
        int index = applySelectedTable.getSelectionModel().getSelectedIndex();
        int size = applySelectedTable.getItems().size();
        // Same rules as the teacher arrows, but without a single-selection check: up is disabled
        // on the first row, down on the last.
        boolean hasSelection = index >= 0 && index < size;
        if (applyMoveUpButton != null) {
            applyMoveUpButton.setDisable(!hasSelection || index <= 0);
        }
        if (applyMoveDownButton != null) {
            applyMoveDownButton.setDisable(!hasSelection || index >= size - 1);
        }
    }

    @FXML
    private void applyMoveUp(ActionEvent e) {
        moveApply(-1);
    }

    @FXML
    private void applyMoveDown(ActionEvent e) {
        moveApply(1);
    }

    /**
     * Reorders the selected list, whose order becomes applySelectionResult's order. Example: i = 2
     * and d = -1 move the item to row 1 and keep it selected; moves past either end are ignored.
     */
    private void moveApply(int d) {
        if (applySelectedTable == null) {
            return;
        }
        int i = applySelectedTable.getSelectionModel().getSelectedIndex();
        int t = i + d;
        if (i < 0 || t < 0 || t >= applySelectedTable.getItems().size()) {
            return;
        }
        ApplyTeacher x = applySelectedTable.getItems().remove(i);
        applySelectedTable.getItems().add(t, x);
        applySelectedTable.getSelectionModel().select(t);
    }

    /**
     * Moves only the first available entity whose name equals the combo value; a name that is no
     * longer available leaves both tables unchanged.
     */
    @FXML
    private void applyQuickAdd(ActionEvent e) {
        if (quickSelectCombo == null) {
            return;
        }
        String n = quickSelectCombo.getValue();
        if (n == null) {
            return;
        }
        for (ApplyTeacher x : new ArrayList<>(applyAvailableTable.getItems())) {
            if (n.equals(x.name) && !applySelectedTable.getItems().contains(x)) {
                applySelectedTable.getItems().add(x);
                applyAvailableTable.getItems().remove(x);
                break;
            }
        }
        applyAvailableTable.refresh();
        applySelectedTable.refresh();
    }

    private void sortAvailableApplyItems() {
        if (applyAvailableTable == null) {
            return;
        }
        // Ids missing from applyEntityOrder sort after all known ones.
        applyAvailableTable.getItems().sort((a, b) -> Integer.compare(
                applyEntityOrder.getOrDefault(a.id, Integer.MAX_VALUE),
                applyEntityOrder.getOrDefault(b.id, Integer.MAX_VALUE)));
    }

    /**
     * In a known mode, an empty selection shows a warning and keeps the window open; otherwise the
     * selected rows become records with sortOrder 0 in list order. The window closes in all other
     * cases, including when no mode flag is set, which leaves the result empty.
     */
    @FXML
    private void confirmApplyTo(ActionEvent e) {
        if (applyWindowForRelationPicker) {
            if (applySelectedTable == null || applySelectedTable.getItems().isEmpty()) {
                String target = relationPickerKind == ProjectDatabase.EntityKind.CLASS
                        ? "فصلًا"
                        : relationPickerKind == ProjectDatabase.EntityKind.SUBJECT
                                ? "مادة"
                                : "معلمًا";
                warn("اختر " + target + " واحدًا على الأقل.");
                return;
            }
            applySelectionResult = new ArrayList<>();
            for (ApplyTeacher t : applySelectedTable.getItems()) {
                applySelectionResult.add(new ProjectDatabase.EntityRecord(t.id, t.name, t.shortName, 0));
            }
            applySelectionConfirmed = true;
        } else if (applyWindowForAssignmentCopy || applyWindowForReleaseCopy) {
            ProjectDatabase.EntityKind targetKind = applyWindowForAssignmentCopy
                    ? assignmentCopyTargetKind
                    : releaseCopyTargetKind;
            if (applySelectedTable == null || applySelectedTable.getItems().isEmpty()) {
                if (applyWindowForAssignmentCopy) {
                    warn(targetKind == ProjectDatabase.EntityKind.CLASS
                            ? "اختر فصلًا واحدًا على الأقل للنسخ إليه."
                            : "اختر معلمًا واحدًا على الأقل للنسخ إليه.");
                } else {
                    String target = targetKind == ProjectDatabase.EntityKind.CLASS
                            ? "فصلًا"
                            : targetKind == ProjectDatabase.EntityKind.SUBJECT
                                    ? "مادة"
                                    : "معلمًا";
                    warn("اختر " + target + " واحدًا على الأقل للتطبيق عليه.");
                }
                return;
            }
            applySelectionResult = new ArrayList<>();
            for (ApplyTeacher t : applySelectedTable.getItems()) {
                applySelectionResult.add(new ProjectDatabase.EntityRecord(t.id, t.name, t.shortName, 0));
            }
            applySelectionConfirmed = true;
        }
        closeWindow(e);
    }

    /**
     * Each cell builds its own SVGPath because a JavaFX node can have only one parent; empty rows
     * show no graphic.
     */
    private TableCell<ApplyTeacher, String> createGreenCheckCell() {
        return new TableCell<>() {
            private final SVGPath check = buildSelectionCheck();

            {
                setAlignment(Pos.CENTER);
                setStyle("-fx-alignment:CENTER;-fx-padding:0;");
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                setGraphic(empty || item == null ? null : check);
            }
        };
    }

    /**
     * يبني علامة صح خضراء من مسار SVG لكل خلية، مع تثبيت الاتجاه من اليسار إلى اليمين كي لا تنقلب العلامة في الواجهة العربية.
     */
    private SVGPath buildSelectionCheck() {
        SVGPath path = new SVGPath();
        path.setContent("M9 16.17 L4.83 12 L3.41 13.41 L9 19 L21 7 L19.59 5.59 Z");
        path.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        path.setStyle("-fx-fill:#0AA126;-fx-stroke:#087F1E;-fx-stroke-width:0.45;");
        path.setScaleX(0.95);
        path.setScaleY(0.95);
        return path;
    }

    @FXML
    private void moveUp(ActionEvent e) {
        moveTeacher(-1);
    }

    @FXML
    private void moveDown(ActionEvent e) {
        moveTeacher(1);
    }

    /**
     * Reordering is refused while draft rows exist, because the whole item list, drafts included,
     * would be passed to reorderEntities. On an SQLException only a warning appears and the rows
     * keep their moved positions.
     */
    private void moveTeacher(int d) {
        if (teachersTable == null) {
            return;
        }
        if (hasDrafts()) {
            warn("احفظ السجلات المستوردة أولًا قبل تغيير الترتيب.");
            return;
        }
        int i = teachersTable.getSelectionModel().getSelectedIndex();
        int t = i + d;
        if (i < 0 || t < 0 || t >= teachersTable.getItems().size()) {
            return;
        }
        ProjectDatabase.EntityRecord x = teachersTable.getItems().remove(i);
        teachersTable.getItems().add(t, x);
        teachersTable.getSelectionModel().select(t);
        try {
            ProjectDatabase.reorderEntities(ProjectDatabase.EntityKind.TEACHER, teachersTable.getItems());
        } catch (SQLException ex) {
            warn(ex.getMessage());
        }
    }

    /**
     * A failed save keeps the window open; on success the dashboard refreshes before the window
     * closes.
     */
    @FXML
    private void saveTeachers(ActionEvent e) {
        if (!savePendingTeachers()) {
            return;
        }
        refreshDashboard();
        closeWindow(e);
    }

    /**
     * The current rows, drafts included, are handed to the import dialog; imported entries are
     * inserted into the database directly and the table is reloaded.
     */
    @FXML
    private void importTeachers(ActionEvent e) {
        List<ProjectDatabase.EntityInput> imported = BulkImportDialog.show(
                stageOf(e),
                ProjectDatabase.EntityKind.TEACHER,
                new ArrayList<>(teachersTable.getItems()));
        if (imported == null || imported.isEmpty()) {
            return;
        }
        try {
            ProjectDatabase.insertEntities(ProjectDatabase.EntityKind.TEACHER, imported);
            refreshTeachers();
        } catch (SQLException ex) {
            warn("تعذر استيراد البيانات: " + ex.getMessage());
        }
    }

    /**
     * Checks every draft before inserting anything: a non-empty name, a single-word short name,
     * and a normalised short name not used by saved rows or earlier drafts. Example: two drafts
     * sharing one short name fail on the second, and nothing is inserted.
     */
    private boolean savePendingTeachers() {
        List<ProjectDatabase.EntityRecord> drafts = draftRows();
        if (drafts.isEmpty()) {
            return true;
        }

        Set<String> usedNicknames = new HashSet<>();
        // Saved rows' keys seed the set, and empty keys are skipped, so saved rows without a short
        // name do not block drafts.
        for (ProjectDatabase.EntityRecord row : teachersTable.getItems()) {
            if (row.id <= 0L) {
                continue;
            }
            String key = BulkImportDialog.normalizedKey(row.shortName);
            if (!key.isEmpty()) {
                usedNicknames.add(key);
            }
        }

        List<ProjectDatabase.EntityInput> inputs = new ArrayList<>();
        for (ProjectDatabase.EntityRecord row : drafts) {
            String name = BulkImportDialog.cleanName(row.name);
            String shortName = BulkImportDialog.cleanShortName(row.shortName);
            if (name.isEmpty()) {
                warn("يوجد " + Terminology.teacherSingular() + " مستورد بدون اسم.");
                return false;
            }
            if (!BulkImportDialog.isSingleWordNickname(shortName)) {
                warn("الاختصار «" + shortName + "» يجب أن يكون كلمة واحدة بدون مسافات.");
                return false;
            }
            String key = BulkImportDialog.normalizedKey(shortName);
            if (!usedNicknames.add(key)) {
                warn("الاختصار «" + shortName + "» مكرر أو مستخدم مسبقًا.");
                return false;
            }
            inputs.add(new ProjectDatabase.EntityInput(name, shortName));
        }

        try {
            ProjectDatabase.insertEntities(
                    ProjectDatabase.EntityKind.TEACHER,
                    inputs);
            return true;

        } catch (SQLException ex) {
            warn("تعذر حفظ البيانات المستوردة: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Returns the rows with id ≤ 0 in table order; the list is empty when the table is not
     * injected.
     */
    private List<ProjectDatabase.EntityRecord> draftRows() {
        List<ProjectDatabase.EntityRecord> out = new ArrayList<>();
        if (teachersTable != null) {
            for (ProjectDatabase.EntityRecord row : teachersTable.getItems()) {
                if (row.id <= 0L) {
                    out.add(row);
                }
            }
        }
        return out;
    }

    private boolean hasDrafts() {
        if (teachersTable == null) {
            return false;
        }
        for (ProjectDatabase.EntityRecord row : teachersTable.getItems()) {
            if (row.id <= 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes whichever window holds the node that fired the event.
     */
    @FXML
    private void closeWindow(ActionEvent e) {
        ((Stage) ((Node) e.getSource()).getScene().getWindow()).close();
    }

    private Stage stageOf(ActionEvent e) {
        return (Stage) ((Node) e.getSource()).getScene().getWindow();
    }

    /**
     * Each call loads a new controller instance and passes it to cfg before the window is shown;
     * the window is modal to its owner, and the call blocks until it closes. Load failures are
     * printed and reported.
     */
    private void openDialog(ActionEvent e, String fxml, String title, double w, double h, DialogConfigurer cfg) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/" + fxml));
            Parent root = loader.load();
            TeachersController controller = loader.getController();
            if (cfg != null) {
                cfg.configure(controller);
            }
            Stage owner = stageOf(e);
            Stage stage = new Stage();
            stage.setTitle(title);
            stage.getIcons().add(new Image(TeachersController.class.getResource("/images/AljadwalPlus_32.png").toExternalForm()));
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
            Scene scene = new Scene(root, w, h);
            if (getClass().getResource("/css/jadwal.css") != null) {
                scene.getStylesheets().add(getClass().getResource("/css/jadwal.css").toExternalForm());
            }
            stage.setScene(scene);
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.showAndWait();
        } catch (IOException ex) {
            ex.printStackTrace();
            warn("تعذر فتح النافذة.");
        }
    }

    /**
     * No-op when no dashboard instance is active.
     */
    private void refreshDashboard() {
        MainDashboardController c = MainDashboardController.getActiveInstance();
        if (c != null) {
            c.refreshFromProject();
        }
    }

    /**
     * Warnings are shown through the active dashboard; with none active, the message is dropped.
     */
    private void warn(String message) {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        if (controller != null) {
            controller.showWarningMessage("JadwalPlus", message);
        }
    }

    /**
     * Row value for the ApplyToView tables; equals is not overridden, so the contains and remove
     * calls on the tables match by identity.
     */
    public static final class ApplyTeacher {

        final long id;
        final String name;
        final String shortName;

        ApplyTeacher(long id, String n, String s) {
            this.id = id;
            this.name = n;
            this.shortName = s;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getShortName() {
            return shortName;
        }
    }

    /**
     * Callback that receives the freshly loaded controller so openDialog can configure it before
     * showing the window.
     */
    @FunctionalInterface
    private interface DialogConfigurer {

        void configure(TeachersController controller);
    }
}
