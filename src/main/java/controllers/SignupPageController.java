/*
 * Handles the signup form: it checks the school name, city and phone, sends a registration request
 * to the license service on a background thread, and records the result in a local SQLite table.
 * The button handler captures the field values on the FX thread, runs a Task that opens a
 * connection, calls LicenseApiClient.register and may upsert the local signup row, then reacts to
 * the response in the Task's success or failure handler. Depending on the response, the form
 * either hands over to the dashboard's start page, shows a message, or shows a warning and exits
 * the application. Messages go through the active dashboard instance and are posted to the FX
 * thread when needed.
 */
package controllers;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.util.Duration;

import main.DeviceIdManager;
import main.LicenseApiClient;
import main.SqliteConnection;

public class SignupPageController implements Initializable {

    private static final String PROGRAM_CODE = "aljadwalPlus";
    private static final String APP_VERSION = "2.5";

    @FXML
    private TextField schoolName, schoolPhone, schoolCity;
    @FXML
    private Button signupButton;

    private MainDashboardController mainDashboardController;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void signupButton_Handeller(ActionEvent event) {
        // Every field must be non-blank, and the trimmed phone must be ten digits starting with
        // 05, e.g. 0512345678.
        if (schoolName.getText().trim().isEmpty() || schoolCity.getText().trim().isEmpty() || schoolPhone.getText().trim().isEmpty() || !schoolPhone.getText().trim().matches("^[0][5][0-9]{8}$")) {
            showWarningMessage("رسالة تنبيه:", "أدخلت قيمة غير صحيحة  في أحد الحقول !");
            return;
        }

        // Disabled while the request runs so it cannot be sent twice; every path re-enables it
        // except opening the start page and exiting.
        signupButton.setDisable(true);

        // Values are read here on the FX thread; the background task uses only these copies, not
        // the controls.
        final String currentDeviceID = DeviceIdManager.getDeviceID();
        final String currentSchoolName = schoolName.getText().trim();
        final String currentSchoolPhone = schoolPhone.getText().trim();
        final String currentSchoolCity = schoolCity.getText().trim();

        final Task<LicenseApiClient.LicenseApiResponse> signupTask = new Task<>() {
            @Override
            protected LicenseApiClient.LicenseApiResponse call() throws Exception {
                Connection conn2 = SqliteConnection.connect();
                // A null result is how the success handler learns that no database connection
                // could be opened.
                if (conn2 == null) {
                    return null;
                }

                try {
                    LicenseApiClient.LicenseApiResponse apiResponse = LicenseApiClient.register(
                            currentSchoolName,
                            currentSchoolPhone,
                            currentSchoolCity,
                            PROGRAM_CODE,
                            currentDeviceID,
                            APP_VERSION);

                    // The local row is saved only for a non-blank status when the service either
                    // allows opening or reports that the request was recorded, recognised by a
                    // fixed message prefix.
                    boolean registrationRequestSaved = apiResponse.message != null
                            && apiResponse.message.trim().startsWith("تم تسجيل الطلب بنجاح");
                    if (apiResponse.status != null && !apiResponse.status.trim().isEmpty()
                            && (apiResponse.allowOpen || registrationRequestSaved)) {
                        localSignUpUser(
                                conn2,
                                currentSchoolName,
                                currentSchoolPhone,
                                currentSchoolCity,
                                currentDeviceID,
                                apiResponse.status,
                                apiResponse.isSignup);
                    }

                    return apiResponse;
                } finally {
                    // Runs even when register or the local save throws; a thrown exception then
                    // reaches the failure handler.
                    conn2.close();
                }
            }
        };

        // Task handlers run on the FX thread, so controls can be updated directly here.
        signupTask.setOnSucceeded(workerStateEvent -> {
            LicenseApiClient.LicenseApiResponse apiResponse = signupTask.getValue();
            if (apiResponse == null) {
                showWarningMessage("رسالة تنبيه:", "تعذر اعداد اتصال بالقاعدة.");
                signupButton.setDisable(false);
                return;
            }

            if (apiResponse.status == null || apiResponse.status.trim().isEmpty()) {
                showWarningMessage(apiResponse.messageTitle, apiResponse.message);
                signupButton.setDisable(false);
                return;
            }

            schoolName.setText("");
            schoolPhone.setText("");
            schoolCity.setText("");

            // The form is finished here, so the button stays disabled; mainDashboardController
            // must have been set before this point.
            if (apiResponse.allowOpen) {
                mainDashboardController.openStartPageAfterSignup(apiResponse.messageTitle, apiResponse.message);
                return;
            }

            if (apiResponse.exitApp) {
                showWarningMessageAndExit(apiResponse.messageTitle, apiResponse.message);
                return;
            }
            // Message types other than warning or info show nothing and only re-enable the button.
            if ("warning".equalsIgnoreCase(apiResponse.messageType)) {
                showWarningMessage(apiResponse.messageTitle, apiResponse.message);
            } else if ("info".equalsIgnoreCase(apiResponse.messageType)) {
                showInfoMessage(apiResponse.messageTitle, apiResponse.message);
            }
            signupButton.setDisable(false);
        });

        signupTask.setOnFailed(workerStateEvent -> {
            Throwable exception = signupTask.getException();
            if (exception != null) {
                exception.printStackTrace();
            }
            showWarningMessage("رسالة تنبيه:", "حدث خطأ أثناء تنفيذ عملية التسجيل.");
            signupButton.setDisable(false);
        });

        Thread signupThread = new Thread(signupTask, "signup-registration");
        // Daemon, so a request still in flight does not keep the JVM running after the window
        // closes.
        signupThread.setDaemon(true);
        signupThread.start();
    }

    public void setMainDashboardController(MainDashboardController mainDashboardController) {
        this.mainDashboardController = mainDashboardController;
    }

    /**
     * Upsert keyed by phone: an existing row with this phone has its other fields replaced,
     * otherwise a new row is inserted. Errors are printed and swallowed, so the signup flow goes
     * on even if the local save fails.
     */
    private void localSignUpUser(Connection conn2, String schoolName, String schoolPhone, String schoolCity, String deviceID, String status, int is_signup) {
        try {
            String checkSql = "SELECT id FROM signup WHERE schoolPhone = ?;";
            PreparedStatement checkStmt = conn2.prepareStatement(checkSql);
            checkStmt.setString(1, schoolPhone);
            ResultSet rs = checkStmt.executeQuery();

            if (rs.next()) {
                String updateSql = "UPDATE signup SET schoolName = ?, schoolCity = ?, deviceID = ?, status = ?, is_signup = ? WHERE schoolPhone = ?;";
                PreparedStatement updateStmt = conn2.prepareStatement(updateSql);
                updateStmt.setString(1, schoolName);
                updateStmt.setString(2, schoolCity);
                updateStmt.setString(3, deviceID);
                updateStmt.setString(4, status);
                updateStmt.setInt(5, is_signup);
                updateStmt.setString(6, schoolPhone);
                updateStmt.executeUpdate();
                updateStmt.close();
            } else {
                String insertSql = "INSERT INTO signup (schoolName, schoolPhone, schoolCity, deviceID, status, is_signup) VALUES (?, ?, ?, ?, ?, ?);";
                PreparedStatement insertStmt = conn2.prepareStatement(insertSql);
                insertStmt.setString(1, schoolName);
                insertStmt.setString(2, schoolPhone);
                insertStmt.setString(3, schoolCity);
                insertStmt.setString(4, deviceID);
                insertStmt.setString(5, status);
                insertStmt.setInt(6, is_signup);
                insertStmt.executeUpdate();
                insertStmt.close();
            }

            rs.close();
            checkStmt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the warning, then ends both the FX runtime and the JVM after five seconds so the
     * message can be read.
     */
    private void showWarningMessageAndExit(String title, String message) {
        Platform.runLater(() -> {
            getDashboard().showWarningMessage(title, message);
            PauseTransition delay = new PauseTransition(Duration.seconds(5));
            delay.setOnFinished(event -> {
                Platform.exit();
                System.exit(0);
            });
            delay.play();
        });
    }

    /**
     * Uses the statically registered active dashboard rather than the injected controller, and
     * throws if none is active.
     */
    private MainDashboardController getDashboard() {
        MainDashboardController dashboard = MainDashboardController.getActiveInstance();
        if (dashboard == null) {
            throw new IllegalStateException("MainDashboardController is not active.");
        }
        return dashboard;
    }

    private void showMessageBox(String title, String message) {
        MainDashboardController dashboard = getDashboard();
        Platform.runLater(() -> {
            if (isWarningTitle(title)) {
                dashboard.showWarningMessage(title, message);
            } else {
                dashboard.showInfoMessage(title, message);
            }
        });
    }

    private boolean showConfirmMessage(String title, String message) {
        return getDashboard().showConfirmMessage(title, message);
    }

    private boolean isWarningTitle(String title) {
        if (title == null) {
            return false;
        }
        return title.contains("تنبيه") || title.contains("تحذير") || title.contains("خطأ");
    }

    /**
     * Calls directly when already on the FX thread, otherwise posts the call to it, so this can be
     * used from the task thread or from handlers.
     */
    private void showInfoMessage(String title, String message) {
        if (Platform.isFxApplicationThread()) {
            getDashboard().showInfoMessage(title, message);
        } else {
            Platform.runLater(() -> getDashboard().showInfoMessage(title, message));
        }
    }

    private void showWarningMessage(String title, String message) {
        if (Platform.isFxApplicationThread()) {
            getDashboard().showWarningMessage(title, message);
        } else {
            Platform.runLater(() -> getDashboard().showWarningMessage(title, message));
        }
    }
}
