package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * The start: runs the app as a phone would, from its launcher activity, through a script.
 *   mvn -q test -Dtest=Start -Dscript=run/example.txt
 * Script lines: type ID TEXT | tap TARGET | longtap TARGET | pull ID | back | wait SECONDS | show | shot FILE.png
 * A target is an id name, ID:N for the n-th row or child, or "text" shown on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		Phone phone = new Phone(System.out);
		// Installed before launch so that System.exit during start-up throws instead of ending the
		// JVM.
		Phone.catchExit();
		try {
			System.out.println("> server " + phone.startServer());
			phone.launch();
			String script = System.getProperty("script");
			// Without a script the app is only launched; finally still stops the server.
			if (script == null || script.isEmpty()) {
				return;
			}
			BufferedReader lines = new BufferedReader(new InputStreamReader(new FileInputStream(script), "UTF-8"));
			for (String line; (line = lines.readLine()) != null;) {
				if (!phone.run(line)) {
					break;
				}
			}
			lines.close();
		} finally {
			phone.stop();
			// Put back in finally so that the exit guard never outlives this test.
			System.setSecurityManager(null);
		}
	}
}
