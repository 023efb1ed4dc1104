/*
 * Writes and reads strings, Hashtables, long arrays, byte arrays and string arrays on
 * ObjectOutput/ObjectInput in a fixed binary layout. Each array or table write starts with a
 * version int, then a length in which -1 stands for null. Single strings have no version, only a
 * byte length or -1. Reads must be called in the same order as the matching writes.
 */
package dk.melnovex.security.utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Vector;

public class Serializer {
	
	public static void writeString(ObjectOutput out, String s) throws java.io.IOException {
		if (s != null) {
			// The prefix is the UTF-8 byte count, not the character count; "é" takes 2 bytes, so
			// its prefix is 2.
			byte[] bs = s.getBytes("UTF8");
			out.writeInt(bs.length);
			out.write(bs);
		} else {
			out.writeInt(-1);
		}
	}
	
	public static String readString(ObjectInput in) throws java.io.IOException {
		int bsLen = in.readInt();
		// -1 means null; an empty string writes length 0 and reads back as "", not null.
		if (bsLen != -1) {
			byte[] bs = new byte[bsLen];
			in.readFully(bs);
			
			return new String(bs, "UTF8");
		} else {
			return null;
		}
	}

	public static void writeHashtable(ObjectOutput out, Hashtable table) throws java.io.IOException {
		out.writeInt(1); // Version
		if (table != null) {
			// Keys are copied into a Vector and written in the table's iteration order, each key
			// followed by its value; both go through writeObject, so they must be serializable.
			Vector keys=new Vector(table.keySet());
			out.writeInt(keys.size());
			for (int i = 0; i < keys.size(); i++) {
				Object key = keys.elementAt(i);
				out.writeObject(key);
				Object value = table.get(key);
				out.writeObject(value);
			}
		} else {
			out.writeInt(-1); // Null presentation;
		}
	}

	public static Hashtable readHashtable(ObjectInput in) throws java.io.IOException, ClassNotFoundException {
		int ver = in.readInt();
		Hashtable table = null;
		// A version below 1 reads nothing more and returns null, leaving the stream just after the
		// version int.
		if (ver >= 1) {
			int len = in.readInt();
			if (len != -1) {
				// len is only the initial capacity; pairs are put in stream order, so a repeated
				// key keeps its last value.
				table = new Hashtable(len);
				for (int i = 0; i < len; i++) {
					Object key = in.readObject();
					Object value = in.readObject();
					table.put(key, value);
				}
			}
		}
		return table;
	}

	public static void writeLongs(ObjectOutput out, long[] longs) throws java.io.IOException {
		out.writeInt(1); // Version
		if (longs != null) {
			out.writeInt(longs.length);
			for (int i = 0; i < longs.length; i++) {
				out.writeLong(longs[i]);
			}
		} else {
			out.writeInt(-1); // Null presentation;
		}
	}

	public static long[] readLongs(ObjectInput in) throws java.io.IOException {
		int ver = in.readInt();
		long[] longs = null;
		if (ver >= 1) {
			int len = in.readInt();
			if (len != -1) {
				// For a write of {7, 9}, the stream holds 1, 2, 7, 9, and this loop reads 7 and
				// then 9.
				longs = new long[len];
				for (int i = 0; i < len; i++) {
					longs[i] = in.readLong();
				}
			}
		}
		return longs;
	}

	public static void writeBytes(ObjectOutput out, byte[] bytes) throws java.io.IOException {
		out.writeInt(1); // Version
		if (bytes != null) {
			out.writeInt(bytes.length);
			out.write(bytes);
		} else {
			out.writeInt(-1); // Null presentation;
		}
	}

	public static byte[] readBytes(ObjectInput in) throws java.io.IOException {
		int ver = in.readInt();
		byte[] bytes = null;
		if (ver >= 1) {
			int len = in.readInt();
			if (len != -1) {
				bytes = new byte[len];
				// readFully fills all len bytes or throws EOFException.
				in.readFully(bytes, 0, len);
			}
		}
		return bytes;
	}
	
	public static void writeStrings(ObjectOutput out, String[] strings) throws java.io.IOException {
		out.writeInt(1); // Version
		if (strings != null) {
			out.writeInt(strings.length);
			for (int i = 0; i < strings.length; i++) {
				writeString(out, strings[i]);
			}
		} else {
			out.writeInt(-1); // Null presentation;
		}
	}

	public static String[] readStrings(ObjectInput in) throws java.io.IOException {
		int ver = in.readInt();
		String[] strings = null;
		if (ver >= 1) {
			int len = in.readInt();
			if (len != -1) {
				strings = new String[len];
				for (int i = 0; i < len; i++) {
					// Each element uses readString's own length prefix, so null elements inside
					// the array survive the round trip.
					strings[i] = readString(in);
				}
			}
		}
		return strings;
	}
	
}
