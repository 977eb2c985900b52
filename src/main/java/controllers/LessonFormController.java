/*
 * Shows a modal form for creating or editing one teacher–subject–class lesson assignment and
 * returns the result to the caller. The static show method checks that teachers, subjects and
 * classes all exist and loads the FXML view, which runs initialize. It then calls configure to
 * fill the combos and pin one context entity, and blocks in showAndWait. saveLesson validates the
 * selections, builds an AssignmentRecord into the result field and closes the stage. show then
 * returns that field, which stays null if the window was closed any other way.
 */
package controllers;

import helpers.ProjectDatabase;
import helpers.Terminology;

import java.io.IOException;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class LessonFormController {

    /**
     * Each injected control is null-checked in several methods, so the form can tolerate a view
     * that omits some of them.
     */
    @FXML private Label teacherLabel;
    @FXML private ComboBox<ProjectDatabase.EntityRecord> teacherCombo;
    @FXML private ComboBox<ProjectDatabase.EntityRecord> subjectCombo;
    @FXML private ComboBox<ProjectDatabase.EntityRecord> classCombo;
    @FXML private ComboBox<Integer> weeklyCombo;
    @FXML private ComboBox<String> lessonTypeCombo;
    @FXML private Button saveButton;

    /**
     * Record being edited, or null when adding; it decides the id and notes carried into the saved
     * record.
     */
    private ProjectDatabase.AssignmentRecord current;
    /**
     * Which combo holds the fixed context entity; configure turns a null kind into TEACHER, so the
     * final else branches treat anything else as teacher.
     */
    private ProjectDatabase.EntityKind defaultEntityKind = ProjectDatabase.EntityKind.TEACHER;
    private ProjectDatabase.EntityRecord defaultEntity;
    /**
     * Set only by saveLesson; show returns it after the window closes, so cancelling yields null.
     */
    private ProjectDatabase.AssignmentRecord result;

    /**
     * Runs during loader.load(), before configure, so it only sets up static choices and cell
     * rendering, not entity data.
     */
    @FXML
    public void initialize() {
        if (teacherLabel != null) {
            teacherLabel.setText(Terminology.teacherSingular());
        }
        if (weeklyCombo != null) {
            weeklyCombo.setItems(FXCollections.observableArrayList());
            // Offers weekly counts from 1 through 20; saveLesson rejects only null or values below
            // 1.
            for (int i = 1; i <= 20; i++) {
                weeklyCombo.getItems().add(i);
            }
        }
        if (lessonTypeCombo != null) {
            // The second choice maps to allowConsecutive true in configure and saveLesson, so
            // these literals must match the ones used there exactly.
            lessonTypeCombo.setItems(FXCollections.observableArrayList("مفردة", "مزدوجة"));
        }
        // These cells are later replaced by styleSharedFilterCombo in configure; whichever factory
        // is set last wins.
        centerCombo(teacherCombo);
        centerCombo(subjectCombo);
        centerCombo(classCombo);
        centerCombo(weeklyCombo);
        centerCombo(lessonTypeCombo);
    }

    /**
     * Must run after FXML injection, which is why show calls it only after loader.load(); it
     * reloads all three entity lists itself.
     */
    private void configure(ProjectDatabase.AssignmentRecord record,
                           ProjectDatabase.EntityKind entityKind,
                           ProjectDatabase.EntityRecord entity) {
        current = record;
        defaultEntityKind = entityKind == null ? ProjectDatabase.EntityKind.TEACHER : entityKind;
        defaultEntity = entity;
        List<ProjectDatabase.EntityRecord> teachers = ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.TEACHER);
        List<ProjectDatabase.EntityRecord> subjects = ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.SUBJECT);
        List<ProjectDatabase.EntityRecord> classes = ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.CLASS);
        teacherCombo.setItems(FXCollections.observableArrayList(teachers));
        subjectCombo.setItems(FXCollections.observableArrayList(subjects));
        classCombo.setItems(FXCollections.observableArrayList(classes));
        // When editing, the record's own ids drive the selections. configureContextFields
        // afterwards reselects defaultEntity in its combo, so a non-null defaultEntity overrides
        // the record's value for that one field.
        if (record != null) {
            selectById(teacherCombo, record.teacherId);
            selectById(subjectCombo, record.subjectId);
            selectById(classCombo, record.classId);
            // Boxing is needed so select(Object) matches the Integer items instead of being
            // treated as an index.
            weeklyCombo.getSelectionModel().select(Integer.valueOf(record.weeklyUnits));
            lessonTypeCombo.getSelectionModel().select(record.allowConsecutive ? "مزدوجة" : "مفردة");
        } else {
            if (defaultEntity != null) {
                if (defaultEntityKind == ProjectDatabase.EntityKind.SUBJECT) {
                    selectById(subjectCombo, defaultEntity.id);
                } else if (defaultEntityKind == ProjectDatabase.EntityKind.CLASS) {
                    selectById(classCombo, defaultEntity.id);
                } else {
                    selectById(teacherCombo, defaultEntity.id);
                }
            }
            // New lessons default to one weekly lesson of the single type, so a fresh form can be
            // saved once the three entities are chosen.
            weeklyCombo.getSelectionModel().select(Integer.valueOf(1));
            lessonTypeCombo.getSelectionModel().select("مفردة");
        }
        // Called after the selections above so its reselection and disabling apply to the final
        // state.
        configureContextFields();
        styleSharedFilterCombo(teacherCombo);
        styleSharedFilterCombo(subjectCombo);
        styleSharedFilterCombo(classCombo);
        styleSharedFilterCombo(weeklyCombo);
        styleSharedFilterCombo(lessonTypeCombo);
        if (saveButton != null) {
            saveButton.setText(record == null ? "إضافة الحصة" : "تعديل الحصة");
        }
    }

    /**
     * Enables all three combos first so a previous lock is cleared. It then moves the combo for
     * defaultEntityKind to row 0, selects defaultEntity there if present and disables it, so the
     * user cannot change the context. Example: with kind CLASS, class takes row 0, teacher row 1
     * and subject row 2, and only the class combo is locked.
     */
    private void configureContextFields() {
        if (teacherCombo == null || subjectCombo == null || classCombo == null) {
            return;
        }
        teacherCombo.setDisable(false);
        subjectCombo.setDisable(false);
        classCombo.setDisable(false);
        if (defaultEntityKind == ProjectDatabase.EntityKind.SUBJECT) {
            moveEntityRows(subjectCombo, 0, teacherCombo, 1, classCombo, 2);
            if (defaultEntity != null) {
                selectById(subjectCombo, defaultEntity.id);
            }
            subjectCombo.setDisable(true);
        } else if (defaultEntityKind == ProjectDatabase.EntityKind.CLASS) {
            moveEntityRows(classCombo, 0, teacherCombo, 1, subjectCombo, 2);
            if (defaultEntity != null) {
                selectById(classCombo, defaultEntity.id);
            }
            classCombo.setDisable(true);
        } else {
            moveEntityRows(teacherCombo, 0, subjectCombo, 1, classCombo, 2);
            if (defaultEntity != null) {
                selectById(teacherCombo, defaultEntity.id);
            }
            teacherCombo.setDisable(true);
        }
    }

    // Reorders the grid rows (label and combo together) so the fixed context entity comes first.
    private void moveEntityRows(ComboBox<ProjectDatabase.EntityRecord> first, int firstRow,
                                ComboBox<ProjectDatabase.EntityRecord> second, int secondRow,
                                ComboBox<ProjectDatabase.EntityRecord> third, int thirdRow) {
        // Rows can only be reordered when the combos sit directly in a GridPane; any other parent
        // leaves the layout as loaded.
        if (!(teacherCombo.getParent() instanceof GridPane)) {
            return;
        }
        GridPane grid = (GridPane) teacherCombo.getParent();
        // Subject and class labels have no injected field, so they are found by their exact text.
        // If that text differs in the view, findLabel returns null and only the combo moves.
        Label subjectLabel = findLabel(grid, "المادة");
        Label classLabel = findLabel(grid, "الفصل");
        setEntityRow(grid, labelForCombo(first, subjectLabel, classLabel), first, firstRow);
        setEntityRow(grid, labelForCombo(second, subjectLabel, classLabel), second, secondRow);
        setEntityRow(grid, labelForCombo(third, subjectLabel, classLabel), third, thirdRow);
    }

    /**
     * Falls through to the class label for any combo that is neither the teacher nor the subject
     * combo.
     */
    private Label labelForCombo(ComboBox<ProjectDatabase.EntityRecord> combo,
                                Label subjectLabel, Label classLabel) {
        if (combo == teacherCombo) {
            return teacherLabel;
        }
        if (combo == subjectCombo) {
            return subjectLabel;
        }
        return classLabel;
    }

    /**
     * Returns the first Label child whose text equals the argument exactly, or null when none
     * matches.
     */
    private static Label findLabel(GridPane grid, String text) {
        for (Node node : grid.getChildren()) {
            if (node instanceof Label label && text.equals(label.getText())) {
                return label;
            }
        }
        return null;
    }

    /**
     * Only the row index changes, so the column placement from the view is kept; null label or
     * field is skipped.
     */
    private static void setEntityRow(GridPane grid, Label label, Node field, int row) {
        if (label != null) {
            GridPane.setRowIndex(label, row);
        }
        if (field != null) {
            GridPane.setRowIndex(field, row);
        }
    }

    /**
     * Checks the fields in a fixed order: teacher, subject, class, weekly count, type. It stops at
     * the first missing one with a warning and focuses that combo, leaving result unset so the
     * window stays open.
     */
    @FXML
    private void saveLesson(ActionEvent event) {
        ProjectDatabase.EntityRecord teacher = teacherCombo.getValue();
        ProjectDatabase.EntityRecord subject = subjectCombo.getValue();
        ProjectDatabase.EntityRecord clazz = classCombo.getValue();
        Integer weekly = weeklyCombo.getValue();
        String lessonType = lessonTypeCombo.getValue();
        if (teacher == null) {
            warn("اختر " + Terminology.teacherSingular() + " أولًا.");
            teacherCombo.requestFocus();
            return;
        }
        if (subject == null) {
            warn("اختر المادة.");
            subjectCombo.requestFocus();
            return;
        }
        if (clazz == null) {
            warn("اختر الفصل.");
            classCombo.requestFocus();
            return;
        }
        if (weekly == null || weekly < 1) {
            warn("حدد عدد الحصص الأسبوعية.");
            weeklyCombo.requestFocus();
            return;
        }
        if (lessonType == null || lessonType.isBlank()) {
            warn("حدد نوع الحصة: مفردة أو مزدوجة.");
            lessonTypeCombo.requestFocus();
            return;
        }
        // Any value other than the double-lesson literal counts as not consecutive.
        boolean consecutive = "مزدوجة".equals(lessonType);
        // A new lesson gets id 0L and empty notes. Editing keeps the existing id and notes. For
        // example, editing record 7 returns a record with id 7 and only the combo-backed fields
        // replaced.
        result = new ProjectDatabase.AssignmentRecord(
                current == null ? 0L : current.id,
                teacher.id,
                teacher.name,
                subject.id,
                subject.name,
                clazz.id,
                clazz.name,
                weekly,
                consecutive,
                current == null ? "" : current.notes
        );
        closeWindow(event);
    }

    /**
     * Also bound in the view, so cancelling reaches this without setting result, and show returns
     * null.
     */
    @FXML
    private void closeWindow(ActionEvent event) {
        ((Stage) ((Node) event.getSource()).getScene().getWindow()).close();
    }

    private void warn(String text) {
        showWarning(text);
    }

    /**
     * The button cell falls back to the prompt text when nothing is selected. The list cells show
     * nothing for empty rows, so stale text is not left on recycled cells.
     */
    private static <T> void centerCombo(ComboBox<T> combo) {
        if (combo == null) {
            return;
        }
        combo.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(!empty && item != null ? item.toString() : combo.getPromptText());
            }
        });
        combo.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(!empty && item != null ? item.toString() : null);
            }
        });
    }

    /**
     * Same text rules as centerCombo, plus fixed inline styling. Inline style takes precedence
     * over the stylesheet for these cells.
     */
    private static <T> void styleSharedFilterCombo(ComboBox<T> combo) {
        if (combo == null) {
            return;
        }
        combo.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(!empty && item != null ? item.toString() : combo.getPromptText());
                setStyle("-fx-background-color: transparent; -fx-text-fill: #324D5E; -fx-font-size: 12px; -fx-font-weight: 700;");
            }
        });
        combo.setCellFactory(list -> new ListCell<>() {
            {
                // Listeners registered in the instance initializer keep the background in step
                // with hover and selection changes that happen without an updateItem call.
                hoverProperty().addListener((obs, oldValue, newValue) -> refreshSharedFilterStyle());
                selectedProperty().addListener((obs, oldValue, newValue) -> refreshSharedFilterStyle());
            }

            private void refreshSharedFilterStyle() {
                // Selected beats hover, which beats the plain white default.
                String background = isSelected() ? "#D9EEF7" : (isHover() ? "#EEF6FB" : "#FFFFFF");
                setStyle("-fx-background-color: " + background + "; -fx-text-fill: #324D5E; -fx-font-size: 12px; -fx-font-weight: 700;");
            }

            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(!empty && item != null ? item.toString() : null);
                refreshSharedFilterStyle();
            }

            // Selection changes on a reused cell also trigger this, so the background is refreshed
            // here as well as in the listeners.
            @Override
            public void updateSelected(boolean selected) {
                super.updateSelected(selected);
                refreshSharedFilterStyle();
            }
        });
    }

    /**
     * Linear scan that selects the first item with a matching id. If no item matches, the current
     * selection is left unchanged, for example when the id belongs to a deleted entity.
     */
    private static void selectById(ComboBox<ProjectDatabase.EntityRecord> box, long id) {
        if (box == null) {
            return;
        }
        for (ProjectDatabase.EntityRecord row : box.getItems()) {
            if (row.id == id) {
                box.getSelectionModel().select(row);
                return;
            }
        }
    }

    /**
     * Convenience overload that treats the given entity as the teacher context.
     */
    public static ProjectDatabase.AssignmentRecord show(Window owner,
                                                        ProjectDatabase.AssignmentRecord current,
                                                        ProjectDatabase.EntityRecord defaultTeacher) {
        return show(owner, current, ProjectDatabase.EntityKind.TEACHER, defaultTeacher);
    }

    public static ProjectDatabase.AssignmentRecord show(Window owner,
                                                        ProjectDatabase.AssignmentRecord current,
                                                        ProjectDatabase.EntityKind defaultKind,
                                                        ProjectDatabase.EntityRecord defaultEntity) {
        List<ProjectDatabase.EntityRecord> teachers = ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.TEACHER);
        List<ProjectDatabase.EntityRecord> subjects = ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.SUBJECT);
        List<ProjectDatabase.EntityRecord> classes = ProjectDatabase.loadEntities(ProjectDatabase.EntityKind.CLASS);
        // The form cannot produce a valid assignment without all three lists. The message names
        // the first empty list in the order teachers, subjects, classes, and show returns null
        // without opening a window.
        if (teachers.isEmpty() || subjects.isEmpty() || classes.isEmpty()) {
            String message = teachers.isEmpty()
                    ? "أضف المعلمين أولًا."
                    : subjects.isEmpty() ? "أضف المواد أولًا." : "أضف الفصول أولًا.";
            showWarning(message);
            return null;
        }
        try {
            FXMLLoader loader = new FXMLLoader(LessonFormController.class.getResource("/views/LessonFormView.fxml"));
            Parent root = loader.load();
            LessonFormController controller = loader.getController();
            // The controller only exists after load(), so configure has to follow it here rather
            // than run in initialize.
            controller.configure(current, defaultKind, defaultEntity);
            Stage stage = new Stage();
            stage.setTitle(current == null ? "حصة جديدة" : "تعديل الحصة");
            stage.getIcons().add(new Image(LessonFormController.class.getResource("/images/AljadwalPlus_32.png").toExternalForm()));
            // Without an owner the stage is not window-modal, but showAndWait still blocks this
            // caller until it closes.
            if (owner != null) {
                stage.initOwner(owner);
                stage.initModality(Modality.WINDOW_MODAL);
            }
            Scene scene = new Scene(root, 560, 390);
            // The stylesheet is optional; a missing resource just leaves the default styling
            // instead of failing on a null URL.
            if (LessonFormController.class.getResource("/css/jadwal.css") != null) {
                scene.getStylesheets().add(LessonFormController.class.getResource("/css/jadwal.css").toExternalForm());
            }
            stage.setScene(scene);
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.showAndWait();
            // Null here means the user closed without a valid save.
            return controller.result;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the message through the active dashboard; when no dashboard instance is active, the
     * warning is not shown at all.
     */
    private static void showWarning(String message) {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        if (controller != null) {
            controller.showWarningMessage("JadwalPlus", message);
        }
    }
}
