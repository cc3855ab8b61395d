/*
 * Stand-in for the native host program, which starts a JVM with the applet jars on its class path and calls
 * invokePulseApplet; the real one can't be had. It does that call and prints the return value, no more.
 */
package host;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;

import TellaLin.TellaLin_2;

public class Host
{
	// args: session id, applet jars (path separated), log, image and whitelist folders, then key=value parameters (a later one wins)
	public static void main(String[] args) throws Exception
	{
		PrintStream console = System.out; // the launcher sends System.out to tellaLinOut.log
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 5; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		int ret = TellaLin_2.invokePulseApplet(0, args[0], "", "com.neoteris.NeoterisApplet", args[1].split(File.pathSeparator), params, folder(args[2]), folder(args[3]), folder(args[4]));
		console.println("invokePulseApplet returned " + ret);
		System.exit(0);
	}

	private static String folder(String path)
	{
		return new File(path).getAbsolutePath() + File.separator;
	}
}
