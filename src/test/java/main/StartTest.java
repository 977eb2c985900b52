/*
 * Starts the program on a fresh install and drives the signup form: a short phone number brings a
 * warning, and a valid one reaches the licence server, whose refusal is shown. The button comes
 * back enabled and the typed values stay in the fields. A second test opens the dashboard's custom
 * dialog from a worker thread and confirms it by pressing Enter.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import controllers.MainDashboardController;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.junit.jupiter.api.Test;
import support.Fx;

/** The program starts and, with no local account, offers the signup page. */
class StartTest {

    @Test
    void freshInstallOpensSignupAndTheLicenceServerRefusesIt() throws Exception {
        Fx.freshDatabase();
        Fx.startMain();
        assertTrue(Fx.call(() -> Main.getPrimaryStage().isShowing()));
        Fx.waitUntil("signup page", () -> lookupNow("signupButton") != null, 10000);

        TextField name = Fx.lookup("schoolName");
        TextField phone = Fx.lookup("schoolPhone");
        TextField city = Fx.lookup("schoolCity");
        Button signup = Fx.lookup("signupButton");

        // Setting all fields and firing inside one FX task means the handler sees every value at
        // once.
        Fx.run(() -> {
            name.setText("مدرسة الأمل");
            // A four-digit phone must be rejected, and the button must not stay disabled after
            // this warning.
            phone.setText("0512");
            city.setText("الرياض");
            signup.fire();
        });
        Fx.waitUntil("bad phone warning",
                () -> textsNow().stream().anyMatch(t -> t.contains("أدخلت قيمة غير صحيحة")), 5000);
        assertFalse(Fx.call(signup::isDisabled));

        Fx.run(() -> {
            // With ten digits the form passes validation and calls register, which answers with
            // the refusal message.
            phone.setText("0512345678");
            signup.fire();
        });
        Fx.waitUntil("licence refusal", () -> textsNow().stream().anyMatch(t -> t.contains("خادم التراخيص غير متاح")), 5000);
        Fx.waitUntil("button enabled again", () -> !signup.isDisabled(), 5000);
        assertEquals("0512345678", Fx.call(phone::getText));
        assertEquals("مدرسة الأمل", Fx.call(name::getText));
    }

    /** The dashboard's custom dialog: Enter in its form runs the confirm handler once, then closes it as confirmed. */
    @Test
    void enterConfirmsACustomDialogOnce() throws Exception {
        // An earlier test may have already started the dashboard; otherwise startProgram resets
        // the database and waits for the signup page.
        if (MainDashboardController.getActiveInstance() == null) Fx.startProgram();
        AtomicInteger confirms = new AtomicInteger();
        TextField field = new TextField();
        // showCustomDialog waits until the dialog closes, so it runs on a pool thread through
        // supplyAsync while the FX thread stays free to show the dialog and handle the key.
        CompletableFuture<Integer> chosen = CompletableFuture.supplyAsync(() -> MainDashboardController.getActiveInstance()
                .showCustomDialog("حفظ التعديلات", field, 300, 80, "تأكيد الحفظ", "إلغاء", () -> confirms.incrementAndGet() > 0));
        // The field only gets a scene once the dialog has placed it, so a showing window means the
        // dialog is open.
        Fx.waitUntil("custom dialog", () -> field.getScene() != null && field.getScene().getWindow().isShowing(), 10000);
        Fx.run(() -> Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
        assertEquals(1, chosen.get(10, TimeUnit.SECONDS));
        assertEquals(1, confirms.get());
    }

    /**
     * Any failure counts as not found, so waitUntil keeps polling until its own timeout.
     */
    private static Object lookupNow(String id) {
        try {
            return Fx.lookup(id);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A failed read gives an empty list, so the polled condition is false and polling continues.
     */
    private static java.util.List<String> textsNow() {
        try {
            return Fx.shownTexts();
        } catch (Exception ex) {
            return java.util.List.of();
        }
    }
}
