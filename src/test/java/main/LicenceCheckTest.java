/*
 * Checks that a program with a saved school account asks the licence server at start, and that a
 * refusal shows its message and closes the program after a delay. In the shown client, check
 * returns a blank status with opening and signup both refused.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import support.Fx;

/** With a local account the licence server is asked, refuses, and the program closes. */
class LicenceCheckTest {

    @Test
    void refusedCheckShowsTheMessageAndClosesTheProgram() throws Exception {
        Fx.freshDatabase();
        try (Connection conn = SqliteConnection.connect(); Statement st = conn.createStatement()) {
            // Inserting a signup row with a school phone makes start run the licence check instead
            // of showing the signup page.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS signup (id INTEGER PRIMARY KEY AUTOINCREMENT, schoolName TEXT,"
                    + " schoolPhone TEXT, schoolCity TEXT, deviceID TEXT, status TEXT, is_signup INTEGER DEFAULT 0)");
            st.executeUpdate("INSERT INTO signup(schoolName, schoolPhone, schoolCity) VALUES('مدرسة', '0512345678', 'جدة')");
        }
        // The FX thread is captured before start, because the test later joins it to see whether
        // the program shut the platform down.
        Thread fxThread = Fx.call(Thread::currentThread);
        Fx.startMain();
        long started = System.currentTimeMillis();
        Fx.waitUntil("refusal message", () -> {
            try {
                return Fx.shownTexts().stream().anyMatch(t -> t.contains("خادم التراخيص غير متاح"));
            } catch (Exception ex) {
                return false;
            }
        }, 10000);
        assertTrue(Fx.lookup("signupButton") == null);
        fxThread.join(15000);
        assertFalse(fxThread.isAlive(), "the program should close after the refusal");
        // Closing must come at least four seconds after start, so the refusal message stays
        // visible before exit.
        assertTrue(System.currentTimeMillis() - started >= 4000, "the program closes after the delay");
    }
}
