package com.pridelia.woblet;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Helpers shared by the screens and tasks that talk to the server.
 */
public class services {

	/**
	 * Each call gets its own client, so a request never waits on another one's connection. The
	 * backend URL is plain HTTP; the platform's own org.apache.http classes stand in the way of
	 * the library's TLS socket factory, so only http is registered.
	 */
	public static HttpClient getNewHttpClient() {
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.build();
		return HttpClientBuilder.create()
				.setConnectionManager(new PoolingHttpClientConnectionManager(registry))
				.build();
	}

	/**
	 * Reads the whole stream as UTF-8 text, keeping its line breaks.
	 */
	public static StringBuilder inputStreamToString(InputStream is) throws IOException {
		StringBuilder total = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		char[] buffer = new char[4096];
		int count;
		while ((count = reader.read(buffer)) != -1) {
			total.append(buffer, 0, count);
		}
		reader.close();
		return total;
	}

	/**
	 * The JSON text for the device log, with the value of each key that holds the session, the
	 * user's name, address or card shown as ***.
	 */
	public static String forLog(String json) {
		return json.replaceAll("\"(token|UUID|username|password|firstName|lastName|cardCode)\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)*\"",
				"\"$1\":\"***\"");
	}

	/**
	 * Turns the first occurrence of text in the view into a link that opens url.
	 */
	public static void addLink(TextView view, String text, String url) {
		SpannableString content = new SpannableString(view.getText());
		int start = content.toString().indexOf(text);
		if (start >= 0) {
			content.setSpan(new URLSpan(url), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		view.setText(content);
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
