/*
 * Keeps a bounded list of timestamped messages, each with an optional exception, guarded by
 * locking on the list. It renders them as a Timestamp/Message table, and DefaultConnection adds
 * one entry per up/down change.
 */
package dk.melnovex.managed.service.connection;

import dk.melnovex.managed.service.gui.ListValues;
import dk.melnovex.security.utils.RFC822Date;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class History {

	private String name;

	private Vector list = new Vector();

	class Message {
		String message;
		long timestamp = System.currentTimeMillis();

		Throwable t;

		Message(String message) {
			this.message = message;
		}

		Message(String message, Throwable t) {
			this(message);
			this.t = t;
		}

		/**
		 * toHtml below splits this string at the first @ back into date and text.
		 */
		String toHtml() {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.write(RFC822Date.at(timestamp) + "@");
			pw.write(message + " ");
			if (t != null) {
				pw.write(t.toString());
			}
			return sw.toString();
		}

		public String toString() {
			return toHtml();
		}
	}

	public History(String name) {
		this.name = name;
	}

	static SimpleDateFormat sdf = new SimpleDateFormat("ss:SSS");

	/**
	 * Echoes each added message to standard output only when the usi.debug system property is
	 * true.
	 */
	private static void log(String s) {
		if (Boolean.getBoolean("usi.debug") == true) {
			System.out.println(sdf.format(new Date(System.currentTimeMillis())) + " " + Thread.currentThread().getName() + " " + s);
		}
	}

	public void add(Message m) {
		synchronized (list) {
			log(m.toString());
			// Drops the oldest entry once more than 25 are held, so the list keeps at most 26
			// messages.
			if (list.size() > 25) {
				list.removeElementAt(0);
			}
			list.addElement(m);
		}
	}

	public void add(String s) {
		add(new Message(s));
	}

	public void add(String s, Throwable t) {
		add(new Message(s, t));
	}

	public String toHtml() {
		ListValues l = new ListValues(name, new String[] { "Timestamp",
				"Message" });
		Message m[] = getList();
		for (int i = 0; i < m.length; i++) {
			String message = m[i].toHtml();
			String date = message.substring(0, message.indexOf("@"));
			String text = message.substring(message.indexOf("@") + 1);
			l.addElement(new String[] { date, text });
		}
		return l.toHtml();
	}

	/**
	 * Copies under the list lock, so callers can iterate the snapshot while other threads add.
	 */
	Message[] getList() {
		Message m[];
		synchronized (list) {
			m = new Message[list.size()];
			list.copyInto(m);
		}
		return m;
	}

	public void clear() {
		synchronized (list) {
			list.removeAllElements();
		}
	}

	public static void main(String[] args) {
		History h = new History("nulli");
		h.add("hahdsdd");
		System.out.println(h.toHtml());
	}
}
