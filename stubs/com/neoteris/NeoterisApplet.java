/*
 * Stand-in for the applet that the launcher loads by name and casts to this type; the real one can't be had.
 * Only what the launcher calls: init(HashMap) keeps the parameters, start() requests the gateway URL in CODEBASE
 * with a plain HttpsURLConnection, so that the launcher's trust manager, hostname check and cookie decide,
 * and prints the status and body. A failure propagates, so the launch returns -1.
 */
package com.neoteris;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public class NeoterisApplet
{
	private HashMap params;

	public void init(HashMap params)
	{
		this.params = params;
	}

	public void start() throws IOException
	{
		HttpsURLConnection connection = (HttpsURLConnection) new URL((String) params.get("CODEBASE")).openConnection();
		System.out.println("Gateway answered " + connection.getResponseCode());
		System.out.println(new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).readLine());
	}
}
