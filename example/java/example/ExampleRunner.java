/*
 * Part of the example host: starts the server stand-in and runs ExampleRun under Robolectric.
 * Arguments: <game id> [login] [recharge], or: h5 <app id> <resource name>.
 */
package example;

import gameserver.GameServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class ExampleRunner
{
	public static void main(String[] args) throws Exception
	{
		// Called before the run so the server is up when the player sends its first request.
		GameServer.shared();
		// Robolectric loads ExampleRun again in its own class loader: hand the arguments over as a property.
		System.setProperty("example.args", String.join(" ", args));
		// Runs ExampleRun in this JVM; failures come back in the result rather than as exceptions.
		Result result = JUnitCore.runClasses(ExampleRun.class);
		// Prints only each failure's message, not its stack trace.
		for (Failure failure : result.getFailures())
		{
			System.out.println("failed: " + failure.getMessage());
		}
		// Robolectric leaves a non-daemon thread running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
