/*
 * Holds a function code and a message string, and writes them through Java externalization as a
 * version int, then the function, then the message. getSignatureText takes the text between the
 * AddData tags of the message and decodes it from Base64 when the message mentions Base64
 * anywhere. The message-only constructor sets the instance up for signature checking.
 */
package dk.melnovex.security.passticket.credentials;

import dk.melnovex.security.utils.Base64;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CBTLiteConfirm implements Externalizable
{
	private static final long serialVersionUID = -2555844661474035758L;

	/**
	 * This is the only code toString names; the unset 0 and any other value print as unsupported.
	 */
	public static final int FUNCTION_CHECK_SIGNATURE = 1;

	public int function = 0;
	public String message;

	public CBTLiteConfirm() 
	{
	}

	public CBTLiteConfirm(String msg)
	{
		this.function = FUNCTION_CHECK_SIGNATURE;
		this.message = msg;
	}

	public CBTLiteConfirm(int function, String msg)
	{
		this.function = function;
		this.message = msg;
	}

	/**
	 * Reads the layout writeExternal writes, in the same order: version, function, message. A
	 * version below 1 leaves function at 0 and message null.
	 */
	public void readExternal(ObjectInput in)
		throws IOException
	{
		int version = in.readInt();

		if (version >= 1)
		{
			this.function = in.readInt();
			this.message = in.readUTF();
		}
	}

	public  void writeExternal(ObjectOutput out)
		throws IOException
	{
		// This version tag decides whether readExternal reads the fields, which it does only when
		// the tag is at least 1. writeUTF needs a non-null message whose encoded form fits in
		// 65535 bytes.
		out.writeInt(1);
		out.writeInt(function);
		out.writeUTF(message);
	}

	public String getSignatureText()
	{
		String tag1 = "<AddData>";
		String tag2 = "</AddData>";
		
		// Takes the text after the first opening tag up to the first closing tag. A message with
		// no closing tag makes substring throw StringIndexOutOfBoundsException.
		String signText = message.substring( message.indexOf(tag1) + tag1.length(), message.indexOf(tag2) );
		// The check is case-sensitive and looks at the whole message, not just the extracted text.
		// The sample in main contains only lowercase base64, so its AddData text comes back
		// unchanged.
		if ( message.indexOf("Base64") != -1 )
		{
			// The decoded bytes become a String in the platform default charset.
			return new String(Base64.decode( signText.getBytes() ));
		}
		else
		{
			return signText;
		}
	}
	
	public static void main(String[] args)
	{
		String m = "<?xml version='1.0'?><Message Version=\"1.0\" xmlns:ibm-cbt-message=\"http://www.ibm.com/cbt/message\"><Signature><SignedInfo><SignatureMethod Algorithm=\"http://www.ibm.com/cbt/Signature#rsa-iso9796-sha1\"></SignatureMethod><Reference URI=\"#logon\"><Transforms><Transform Algorithm=\"http://www.ibm.com/cbt/transform#Canonical\"></Transform></Transforms><DigestMethod Algorithm=\"http://www.ibm.com/cbt/digest#sha1\"></DigestMethod><DigestValue>F5h1rJrUsB4w+cnlynG8JkcN804=</DigestValue></Reference></SignedInfo><SignatureValue>AcZxxxAtkQTHskw3nBRkli5TLa7EYePDIqaTDSYnnJ9W2W/Lp1GJdLr7zwx5q9RKzDJrL994M+H5JMYkjuHDxv1DCHwm0njx7NkQtge75QIBekUsWdmYuYxWo5Rptkq0rVOy6xkbnnmhn8xFFSM1EmmUpHhGimoWwvnitkH4YIw=</SignatureValue><KeyInfo><KeyValue><CBTRSAKeyValue Encoding=\"base64\" Format=\"bigendian\"><Modulus>Jq2STKzyoWccvoqR3C29rdEuU/6s/xsC6FbnoXpTqT0C05gc5QRuiW1kYPG02F1axygijlHG9NHx2wXz+dLnmKWeuJ1QrpVYjlV8L28bU01MxGexQvwCXRmWdoTVuuFxu7GORJBLGV4XS0nfGuY6/55+siROnFwJ5gRSTKThA4A=</Modulus><Exponent>Aw==</Exponent></CBTRSAKeyValue></KeyValue></KeyInfo><Object Id=\"logon\"><Logon><UserId>1234616</UserId></Logon><Nonce Type=\"time\">11:05:45</Nonce><AddData>Hello exampleco!</AddData></Object></Signature></Message>";

		CBTLiteConfirm confirm = new CBTLiteConfirm(m);
		System.out.println(confirm.getSignatureText());
	}

	public String toString()
	{
		StringBuffer b = new StringBuffer();

		b.append("CBTLiteCredentials: ");
		switch (function)
		{
			case FUNCTION_CHECK_SIGNATURE:
				b.append("function=CHECK_SIGNATURE, ");
				break;
			default:
				b.append("function=UNSUPPORTED, ");
				break;
		}
		b.append("message:");
		b.append(message);
		return b.toString();
	}
}
