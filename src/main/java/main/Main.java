/*
 * Starts the JavaFX program. The main stage is kept in a static field for other code to reach, and
 * the project schema is ensured over a connection that is closed right after. The Cairo fonts are
 * registered, then the dashboard view is loaded with the shared stylesheet and shown maximized.
 */
package main;

import java.io.InputStream;
import java.sql.Connection;

import helpers.ProjectDatabase;
import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * Starts the program: the schema is made sure of, then the dashboard opens in the main window.
 */
public class Main extends Application {

    private static Stage primaryStage;

    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    @Override
    public void start(Stage stage) throws Exception {
        primaryStage = stage;
        try (Connection conn = SqliteConnection.connect()) {
            ProjectDatabase.ensureSchema(conn);
        }
        for (String font : new String[]{"/fonts/Cairo-Regular.ttf", "/fonts/Cairo-Bold.ttf"}) {
            try (InputStream in = Main.class.getResourceAsStream(font)) {
                // A font file absent from the resources is skipped instead of stopping start-up.
                if (in != null) Font.loadFont(in, 12);
            }
        }
        Parent root = new FXMLLoader(Main.class.getResource("/views/MainDashboard.fxml")).load();
        // 1280×760 is the unmaximized size; setMaximized below fills the screen once shown.
        Scene scene = new Scene(root, 1280, 760);
        scene.getStylesheets().add(Main.class.getResource("/css/jadwal.css").toExternalForm());
        stage.setScene(scene);
        stage.getIcons().add(new Image(Main.class.getResourceAsStream("/images/AljadwalPlus_32.png")));
        stage.setTitle("الجدول المدرسي");
        stage.setMaximized(true);
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
