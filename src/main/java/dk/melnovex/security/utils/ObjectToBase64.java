/*
 * Converts objects to and from Java serialization bytes in two formats. toBase64 and toObject
 * Base64-encode the whole serialized array. writeObject and readObject send a four-byte length
 * followed by the raw serialized bytes on a stream. Each pair reads only the format its partner
 * writes, so the formats are not interchangeable. main round-trips a ConfigCommand through Base64
 * and prints both forms.
 */
package dk.melnovex.security.utils;

import dk.melnovex.security.confstat.cmds.client.ConfigCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class ObjectToBase64 {
	class Test implements Serializable {
		String name;
		byte[] habasut;
	}
	
	public static byte[] toBase64(Object obj) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	ObjectOutputStream oos = new ObjectOutputStream(baos);
    	oos.writeObject(obj);
    	oos.flush();
    	// The object stream is flushed before the buffer is read, so all of its bytes, including
    	// the stream header, reach Base64.encode.
    	return Base64.encode(baos.toByteArray());
	}
	public static Object toObject(byte[] base64EncodedObject) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(
                		base64EncodedObject)));
		return ois.readObject();
		
		
	}

	public static void writeObject(OutputStream os, Object object) throws IOException{
		
		// A null object writes nothing, not even a length, so a matching readObject would read
		// whatever follows on the stream.
		if (object == null) return;
		DataOutputStream dos = new DataOutputStream(os);
		
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	ObjectOutputStream oos = new ObjectOutputStream(baos);
    	oos.writeObject(object);
    	oos.flush();
    	
    	// Length-prefixed raw serialized data, without Base64
    	dos.writeInt(baos.size());
    	baos.writeTo(dos);
    	// Flushing pushes the length and the data through to os; os itself is left open.
    	dos.flush();
		
	}
	public static Object readObject(InputStream is) throws IOException, ClassNotFoundException {
    	DataInputStream dis = new DataInputStream(is);

    	// Length-prefixed raw serialized data, without Base64
    	int len = dis.readInt();
    	// readFully blocks until exactly len bytes arrive and throws EOFException if the stream
    	// ends first; a negative len throws NegativeArraySizeException.
    	byte[] ba = new byte[len];
    	dis.readFully(ba);
    	
		ObjectInputStream ois = new ObjectInputStream(
				new ByteArrayInputStream(ba));
		return ois.readObject();
    	
		
	}
	
	
	public static void main(String[] args) {
		try {
		
	       	ConfigCommand test=new dk.melnovex.security.confstat.cmds.client.ConfigCommand("jdfafdhjafkjadsfkjafda");
	
	       	byte[] ba=toBase64(test);
	       	System.out.println(new String(ba, 0, ba.length));
        	Object obj=toObject(ba);
        	System.out.println(obj);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
