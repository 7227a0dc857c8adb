package net.dalrovia.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the stand-ins, not outside code: a tiny local peer through which a person acts as the
 * other side of a stand-in host (the AIM and MSN stand-ins use it). It is off unless the system
 * property named by its stand-in gives a port; then it listens on 127.0.0.1 at that port, hands
 * each line a client types to the stand-in as a command, and writes what the stand-in says to
 * every client connected (try it with nc).
 */
public class LocalPeer implements Runnable {

	/**
	 * A stand-in's commands, each a line of three words (the last one the rest of the line): runs
	 * one and returns the answer for that client, or null for a command it does not know.
	 */
	public interface Commands {
		String run(String command, String name, String text);
	}

	private static final Map<String, LocalPeer> s_opened = new HashMap<String, LocalPeer>();

	private final ServerSocket m_server;
	private final Commands m_commands;
	private final String m_help;
	private final List<PrintWriter> m_clients = new CopyOnWriteArrayList<PrintWriter>();

	private LocalPeer(ServerSocket server, Commands commands, String help) {
		m_server = server;
		m_commands = commands;
		m_help = help;
	}

	/**
	 * Opens the peer on the port the system property names, once a run; returns null when it names
	 * none or the port can't be had.
	 */
	public static synchronized LocalPeer open(String portProperty, Commands commands, String help) {
		if (s_opened.containsKey(portProperty)) {
			return s_opened.get(portProperty);
		}
		s_opened.put(portProperty, null);
		String port = System.getProperty(portProperty);
		if (port == null || port.length() == 0) return null;
		try {
			LocalPeer peer = new LocalPeer(new ServerSocket(Integer.parseInt(port), 5, InetAddress.getLoopbackAddress()), commands, help);
			Thread thread = new Thread(peer, "local peer " + portProperty);
			thread.setDaemon(true);
			thread.start();
			s_opened.put(portProperty, peer);
			return peer;
		} catch (IOException e) {
			System.err.println("Local peer " + portProperty + "=" + port + " not opened: " + e);
			return null;
		}
	}

	public void say(String line) {
		for (PrintWriter client : m_clients) {
			client.println(line);
		}
	}

	public void run() {
		while (true) {
			try {
				final Socket socket = m_server.accept();
				Thread reader = new Thread("local peer client") {
					public void run() {
						serve(socket);
					}
				};
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
			out.println(m_help);
			m_clients.add(out);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				String[] words = line.trim().split(" +", 3);
				String answer = null;
				try {
					if (words.length == 3) answer = m_commands.run(words[0], words[1], words[2]);
				} catch (RuntimeException e) {
					answer = "? " + e.getMessage();
				}
				out.println(answer != null ? answer : m_help);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			m_clients.remove(out);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
