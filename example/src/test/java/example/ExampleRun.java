/*
 * Starts one CallExample with the user and callee properties and the app property (example-app by
 * default), then polls isDone for up to 120 seconds and fails if the call has not ended.
 */
package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Hosts one CallExample under Robolectric; -Duser, -Dcallee and the server hosts choose the run. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws InterruptedException {
        CallExample example = new CallExample(RuntimeEnvironment.getApplication(),
                System.getProperty("user"), System.getProperty("callee"));
        example.start(System.getProperty("app", "example-app"));
        long deadline = System.currentTimeMillis() + 120_000;
        while (!example.isDone() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            // Sleeping only lets background threads run; this advances Robolectric's clock by 20
            // ms and runs main-looper tasks now due, so work posted to the main thread also moves
            // on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("the call did not end in time", example.isDone());
    }
}
