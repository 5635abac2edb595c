/*
 * Stand-in replacement for the tracking server (log_directclient.php and log_direct_debug.php under
 * /TrackClickInstall/), which these machines can't reach. It is not the real server.
 *
 * It listens on 127.0.0.1 as the HTTPS proxy that the client's JVM is pointed at, takes each CONNECT,
 * answers 200 and then speaks TLS on that socket with the key in the given key store, whatever host
 * the client asked for. It checks each GET's fields and sig the way the client makes them and answers
 * {"Result":1} for a well-formed log signed right, {"Result":0} otherwise. Every request is kept in
 * REQUESTS for the tests to read.
 *
 * By hand: java stubs/TrackingServer.java PORT KEYSTORE PASSWORD, then start the client's JVM with
 * -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT -Djavax.net.ssl.trustStore=KEYSTORE
 * -Djavax.net.ssl.trustStorePassword=PASSWORD. It prints one line a request.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class TrackingServer
{
	public static final String LOG = "/TrackClickInstall/log_directclient.php";
	public static final String DEBUG = "/TrackClickInstall/log_direct_debug.php";

	public static final class Request
	{
		public final String host;
		public final String endpoint;
		public final Map<String, String> params;
		public final int result;

		Request(String host, String endpoint, Map<String, String> params, int result)
		{
			this.host = host;
			this.endpoint = endpoint;
			this.params = params;
			this.result = result;
		}

		@Override
		public String toString()
		{
			return host + " " + endpoint + " " + params.get("actiontype") + " -> Result " + result;
		}
	}

	public static final List<Request> REQUESTS = new CopyOnWriteArrayList<>();

	private static ServerSocket server;
	private static boolean print;

	public static void main(String[] args) throws Exception
	{
		print = true;
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("tracking server stand-in on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}

	/** Starts once; later calls do nothing. */
	public static synchronized void start(int port, String keyStore, String password) throws Exception
	{
		if (server != null)
			return;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore))
		{
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password.toCharArray());
		final SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() ->
		{
			while (true)
			{
				try
				{
					final Socket socket = server.accept();
					new Thread(() -> serve(socket, tls)).start();
				}
				catch (IOException e)
				{
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	private static void serve(Socket socket, SSLContext tls)
	{
		try (Socket plain = socket)
		{
			// CONNECT host:port HTTP/1.1
			String authority = readHead(plain.getInputStream()).split(" ")[1];
			String host = authority.substring(0, authority.lastIndexOf(':'));
			plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			plain.getOutputStream().flush();

			SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, plain.getPort(), false);
			secure.setUseClientMode(false);
			// GET /path?query HTTP/1.1
			String target = readHead(secure.getInputStream()).split(" ")[1];
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);

			String status = "200 OK";
			String body = "";
			if (path.equals(LOG) || path.equals(DEBUG))
			{
				Map<String, String> params = new HashMap<>();
				int result = 0;
				try
				{
					for (String pair : (q < 0 ? "" : target.substring(q + 1)).split("&"))
					{
						int eq = pair.indexOf('=');
						if (eq > 0)
							params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
					result = check(path, params);
				}
				catch (IllegalArgumentException e)
				{
					// a value that is not URL-encoded right: not well formed
				}
				Request request = new Request(host, path, params, result);
				REQUESTS.add(request);
				if (print)
					System.out.println(request);
				body = "{\"Result\":" + result + "}";
			}
			else
			{
				status = "404 Not Found";
			}

			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			OutputStream out = secure.getOutputStream();
			out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(bytes);
			out.flush();
			secure.close();
		}
		catch (Exception e)
		{
			if (print)
				System.out.println("failed: " + e);
		}
	}

	/** 1 when the log has its fields and its sig is the MD5 the client makes for its kind; else 0. */
	static int check(String path, Map<String, String> p) throws Exception
	{
		String type = p.get("actiontype");
		String time = p.get("actiontime");
		String sig = p.get("sig");
		if (type == null || time == null || time.isEmpty() || sig == null || !p.containsKey("appname") || !p.containsKey("uniqueid"))
			return 0;
		String tail = time.length() > 6 ? time.substring(time.length() - 6) : time;

		String signed;
		if (path.equals(DEBUG))
			signed = p.get("appname") + p.get("uniqueid") + tail + type;
		else
		{
			if (!p.containsKey("partnerid"))
				return 0;
			String needed;
			switch (type)
			{
				case "INSTALL":
				case "ACTIVE":
					needed = "deviceinfo";
					break;
				case "SOURCE":
					needed = "sourceinfo";
					break;
				case "LOGIN":
					needed = "accountinfo";
					break;
				case "ALIVE":
					needed = "ZingID";
					break;
				default:
					return 0;
			}
			if (!p.containsKey(needed))
				return 0;
			signed = type.equals("ALIVE") ? p.get("partnerid") + p.get("appname") + tail + type
					: p.get("partnerid") + p.get("appname") + p.get("uniqueid") + tail + type;
		}
		return md5(signed).equals(sig) ? 1 : 0;
	}

	private static String md5(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b & 0xFF));
		return hex.toString();
	}

	/** Reads a request head up to its blank line and returns its first line. */
	private static String readHead(InputStream in) throws IOException
	{
		StringBuilder head = new StringBuilder();
		int c;
		while ((c = in.read()) != -1)
		{
			head.append((char) c);
			if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n"))
				break;
		}
		int end = head.indexOf("\r\n");
		return end < 0 ? head.toString() : head.substring(0, end);
	}
}
