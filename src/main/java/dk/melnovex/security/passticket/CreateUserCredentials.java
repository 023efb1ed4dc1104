/*
 * Holds the public fields describing a new user account, including raw certificate bytes, and it
 * can be serialized as a whole.
 */
package dk.melnovex.security.passticket;

import java.io.Serializable;

public class CreateUserCredentials implements Serializable {
	public String userid;
	public String password;
	public String firstname;
	public String lastname;
	public String address1;
	public String address2;
	public String zipcode;
	public String city;
	public String country;
	public String phone;
	public String fax;
	public String email;
	public byte[] certificate;
}
