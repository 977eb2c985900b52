/*
 * Runs a small modal form for adding or editing a teacher, subject or class name with an optional
 * short name. The static entry points load the form view, call configure on the loaded controller
 * before the window opens, then block in showAndWait and read the controller's saved flag and
 * result fields afterwards. saveEntity is the only place that sets saved. It checks the name, then
 * either writes through ProjectDatabase (insert when no record was given, update by the record's
 * id otherwise) or, in draft mode, only keeps the trimmed values for editDraft to return.
 * confirmDelete stands apart and asks the active dashboard for a yes or no answer.
 */
package controllers;

import helpers.ProjectDatabase;
import helpers.Terminology;

import java.io.IOException;
import java.sql.SQLException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class EntityFormController {

    /**
     * Each constant maps to its caption texts and to the matching ProjectDatabase entity kind; the
     * default branches send TEACHER to the teacher values.
     */
    public enum EntityType {
        TEACHER,
        SUBJECT,
        CLASS;

        public String displayName() {
            return switch (this) {
                case SUBJECT -> "المادة";
                case CLASS -> "الفصل";
                default -> Terminology.teacherSingular();
            };
        }

        /**
         * Only TEACHER gets a prefixed label; subject and class reuse displayName unchanged.
         */
        public String fieldLabel() {
            return this == TEACHER ? "اسم " + Terminology.teacherSingular() : displayName();
        }

        public String promptText() {
            return "أدخل " + fieldLabel();
        }

        public ProjectDatabase.EntityKind kind() {
            return switch (this) {
                case SUBJECT -> ProjectDatabase.EntityKind.SUBJECT;
                case CLASS -> ProjectDatabase.EntityKind.CLASS;
                default -> ProjectDatabase.EntityKind.TEACHER;
            };
        }
    }

    @FXML private Label nameLabel;
    @FXML private TextField nameField;
    @FXML private TextField shortField;
    @FXML private Button formSaveButton;

    /**
     * Starts as TEACHER so labels and kind are defined even before configure runs; configure also
     * maps a null type to TEACHER.
     */
    private EntityType entityType = EntityType.TEACHER;
    /**
     * Null means a new entry: the save button caption, the insert or update choice in saveEntity
     * and the fields' initial text all depend on this.
     */
    private ProjectDatabase.EntityRecord existing;
    /**
     * Set only by a successful save; closing the window any other way leaves it false, which
     * callers read as cancelled.
     */
    private boolean saved;
    // When false, the form only collects the values instead of writing them to the database.
    private boolean persistToDatabase = true;
    /**
     * Filled only in draft mode and read by editDraft once the window has closed.
     */
    private String resultName = "";
    private String resultShortName = "";

    public void configure(EntityType type, ProjectDatabase.EntityRecord record) {
        configure(type, record, true);
    }

    /**
     * Each control is null-checked before use. For classes, stored names and short names pass
     * through toArabicDigitsForDisplay before being shown, and both fields get the digit
     * formatter.
     */
    private void configure(EntityType type, ProjectDatabase.EntityRecord record, boolean persist) {
        this.entityType = type == null ? EntityType.TEACHER : type;
        this.existing = record;
        this.persistToDatabase = persist;
        if (nameLabel != null) {
            nameLabel.setText(this.entityType.fieldLabel());
        }
        if (nameField != null) {
            nameField.setPromptText(this.entityType.promptText());
            if (this.entityType == EntityType.CLASS) {
                installArabicDigitDisplayFormatter(nameField);
            }
            if (record != null) {
                nameField.setText(this.entityType == EntityType.CLASS
                        ? ProjectDatabase.toArabicDigitsForDisplay(record.name) : record.name);
            }
        }
        if (shortField != null) {
            if (this.entityType == EntityType.CLASS) {
                installArabicDigitDisplayFormatter(shortField);
            }
            if (record != null) {
                shortField.setText(this.entityType == EntityType.CLASS
                        ? ProjectDatabase.toArabicDigitsForDisplay(record.shortName) : record.shortName);
            }
        }
        if (formSaveButton != null) {
            formSaveButton.setText(record == null ? "إضافة" : "تعديل");
        }
    }

    @FXML
    private void saveEntity(ActionEvent event) {
        // Both values are trimmed, so a name of only spaces counts as empty and is rejected, while
        // an empty short name is accepted.
        String name = nameField == null ? "" : nameField.getText().trim();
        String shortName = shortField == null ? "" : shortField.getText().trim();
        if (name.isEmpty()) {
            showWarning("الاسم مطلوب.");
            return;
        }

        // Draft mode returns here, before any database call.
        if (!persistToDatabase) {
            resultName = name;
            resultShortName = shortName;
            saved = true;
            closeWindow(event);
            return;
        }

        // On SQLException the window stays open with saved still false, so the user can correct
        // the input or cancel.
        try {
            if (existing == null) {
                ProjectDatabase.insertEntity(entityType.kind(), name, shortName);
            } else {
                ProjectDatabase.updateEntity(entityType.kind(), existing.id, name, shortName);
            }
            saved = true;
            closeWindow(event);
        } catch (SQLException ex) {
            ex.printStackTrace();
            showWarning("تعذر حفظ البيانات: " + ex.getMessage());
        }
    }

    // Converts typed or pasted digits to their display form as they are entered.
    private void installArabicDigitDisplayFormatter(TextField field) {
        // A field that already has a formatter is left alone, so calling configure again does not
        // replace the first formatter.
        if (field == null || field.getTextFormatter() != null) {
            return;
        }
        field.setTextFormatter(new TextFormatter<String>(change -> {
            String inserted = change.getText();
            // Only the inserted text of a change is rewritten; a pure deletion has empty text and
            // passes through unchanged.
            if (inserted != null && !inserted.isEmpty()) {
                change.setText(ProjectDatabase.toArabicDigitsForDisplay(inserted));
            }
            return change;
        }));
    }

    /**
     * When there is no active dashboard instance, the warning is not shown at all.
     */
    private void showWarning(String text) {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        if (controller != null) {
            controller.showWarningMessage("JadwalPlus", text);
        }
    }

    @FXML
    private void closeWindow(ActionEvent event) {
        // The window is found from the control that fired the event, so the same method closes the
        // form whether the save button or another control raised it.
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
    }

    /**
     * Returns true only after a successful database save; an IOException while loading the view is
     * printed and reported as false.
     */
    public static boolean show(Window owner, EntityType type, ProjectDatabase.EntityRecord record) {
        try {
            FXMLLoader loader = new FXMLLoader(EntityFormController.class.getResource("/views/EntityFormView.fxml"));
            Parent root = loader.load();
            EntityFormController controller = loader.getController();
            controller.configure(type, record);

            Stage stage = new Stage();
            stage.setTitle((record == null ? "إضافة " : "تعديل ") + type.displayName());
            stage.getIcons().add(new Image(EntityFormController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
            // Modality is set only when an owner is given, so a null owner gives an unowned
            // window; showAndWait still blocks the caller until it closes.
            if (owner != null) {
                stage.initOwner(owner);
                stage.initModality(Modality.WINDOW_MODAL);
            }

            Scene scene = new Scene(root, 520, 240);
            // The stylesheet is added only when the resource exists on the classpath.
            if (EntityFormController.class.getResource("/css/jadwal.css") != null) {
                scene.getStylesheets().add(EntityFormController.class.getResource("/css/jadwal.css").toExternalForm());
            }
            stage.setScene(scene);
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.showAndWait();
            return controller.saved;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the same window setup as show but in draft mode. The title always uses the edit
     * caption, nothing is written to the database, and the result is an EntityInput of the trimmed
     * name and short name, or null on cancel or load failure.
     */
    public static ProjectDatabase.EntityInput editDraft(Window owner, EntityType type, ProjectDatabase.EntityRecord record) {
        try {
            FXMLLoader loader = new FXMLLoader(EntityFormController.class.getResource("/views/EntityFormView.fxml"));
            Parent root = loader.load();
            EntityFormController controller = loader.getController();
            controller.configure(type, record, false);

            Stage stage = new Stage();
            stage.setTitle("تعديل " + type.displayName());
            stage.getIcons().add(new Image(EntityFormController.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
            if (owner != null) {
                stage.initOwner(owner);
                stage.initModality(Modality.WINDOW_MODAL);
            }

            Scene scene = new Scene(root, 520, 240);
            if (EntityFormController.class.getResource("/css/jadwal.css") != null) {
                scene.getStylesheets().add(EntityFormController.class.getResource("/css/jadwal.css").toExternalForm());
            }
            stage.setScene(scene);
            stage.setResizable(false);
            stage.centerOnScreen();
            stage.showAndWait();
            return controller.saved ? new ProjectDatabase.EntityInput(controller.resultName, controller.resultShortName) : null;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // The edit flag is ignored; this always opens an empty form for a new entry.
    public static boolean show(Window owner, EntityType type, boolean edit) {
        return show(owner, type, null);
    }

    /**
     * A null name becomes empty, and class names get display digits as in the form. Without an
     * active dashboard this returns false and shows no dialog, so callers treat that as declined.
     */
    public static boolean confirmDelete(EntityType type, String recordName) {
        MainDashboardController controller = MainDashboardController.getActiveInstance();
        String name = recordName == null ? "" : recordName.trim();
        if (type == EntityType.CLASS) {
            name = ProjectDatabase.toArabicDigitsForDisplay(name);
        }
        return controller != null
                && controller.showConfirmMessage(
                        "إزالة " + type.displayName(),
                        "هل تريد إزالة " + type.displayName() + " " + name + "؟");
    }
}
