package dk.melnovex.security.authentication.eticket;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Holds the parsed information about the logon to a certain Logon provider<br>
 * this could be the the result of the eTicketLogon or just information about the provider<br>
 */
public class LogonResponseInformation implements Externalizable {
	/**
     * Unique id for serialization purposes.
     */
	private static final long serialVersionUID = -4887887393787342362L;
	/** Users unique id or medbrugeridentifikation */
	private String userID;
    /** Users firstname as returned by NetBank */
	private String firstname;
    /** Users lastname as returned by NetBank */
	private String lastname;
    /** Streetname from Users address */
	private String street;
    /** House number from Users address */
	private String house;
    /** Floor from Users address */
	private String floor;
    /** City from Users address */
	private String city;
    /** ZipCode from Users address */
	private String zipcode;
    /** CoAddress from Users address */
	private String coaddress;
    /** Logon url returned on logon by users Netbank */
	private String url;
    /** Email-Address returned by users Netbank */
	private String email;
    /** Message used to show to users */
	private String besked;

    /**
     * Create a empty <code>LogonResponseInformation</code> object
     */
	public LogonResponseInformation() { }
    
	/**
	 * Create a <code>LogonResponseInformation</code> object with the parameters set
	 */
	public LogonResponseInformation(String userid, String firstname, String lastname, String street, String house, String floor, String city, String zipcode, String coaddress, String url, String email) {
		// The message is not a constructor argument. It stays null unless setMessage is called.
		this.userID = userid;
        this.firstname = firstname;
		this.lastname = lastname;
		this.street = street;
		this.house = house;
		this.floor = floor;
		this.city = city;
        this.zipcode = zipcode;
		this.coaddress = coaddress;
		this.url = url;
		this.email = email;
	}

    /**
     * Return a textual representation of this class
     * @return a string contianing the information about the logon/provider
     */
	public String toString() {
		// The output contains every personal field of the user. The message is appended only when
		// non-empty.
		StringBuffer sb = new StringBuffer(512);
		sb = sb.append("LogonResponseInformation {");
		sb.append("userID="); sb.append(userID);
		sb.append(", firstname="); sb.append(firstname);
		sb.append(", lastname="); sb.append(lastname);
		sb.append(", street="); sb.append(street);
		sb.append(", house="); sb.append(house);
		sb.append(", floor="); sb.append(floor);
		sb.append(", city="); sb.append(city);
		sb.append(", zip="); sb.append(zipcode);
		sb.append(", co="); sb.append(coaddress);
		sb.append(", url="); sb.append(url);
		sb.append(", email="); sb.append(email);
        if(besked != null && besked.length() > 0) { sb.append(", message="); sb.append(besked); }
		sb.append("}");
		return sb.toString();
	}

    /**
     * Return UserId
     * @return the userID
     */
	public String getUserID() {
		return userID;
	}
    
    /**
     * Return Attached message
     * @return the attached message
     */
	public String getMessage() {
		return besked;
	}

    /**
     * Set a specific message to be attached to the ticket
     * @param message Message which should be attached to ticket
     */
    public void setMessage(String message) {
        this.besked = message;
    }
    
    /**
     * Return firstname retrieved from Logon Provider
     * @return the firstname of user
     */
	public String getFirstname() {
		return firstname;
	}

    /**
     * Return lastname retrieved from Logon Provider
     * @return the lastname of user
     */
	public String getLastname() {
		return lastname;
	}

    /**
     * Return street part of address retrieved from Logon Provider
     * @return the street of the users address
     */
	public String getStreet() {
		return street;
	}

    /**
     * Return housenumber retrieved from Logon Provider
     * @return the houseno of the users address
     */
	public String getHouse() {
		return house;
	}

    /**
     * Return floor retrieved from Logon Provider
     * @return the floor of the users address
     */
	public String getFloor() {
		return floor;
	}

    /**
     * Return city from users address retrieved from Logon Provider
     * @return the city of the users address
     */
	public String getCity() {
		return city;
	}

    /**
     * Return zipcode from users address retrieved from Logon Provider
     * @return the zip of the users zipcode
     */
	public String getZipCode() {
		return zipcode;
	}

    /**
     * Return coaddress from users address retrieved from Logon Provider
     * @return the co of the users address
     */
	public String getCoAddress() {
		return coaddress;
	}

    /**
     * Return email-address retrieved from Logon Provider
     * @return the email of the user
     */
	public String getEmail() {
		return email;
	}

    /**
     * Return url of login made at Logon Provider
     * @return the url used for login
     */
	public String getUrl() {
		return url;
	}

    /**
     * Writes this object to the stream
     * @param out Stream to write object as bytes
     * @throws IOException When io goes wrong..
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Stream layout after version 1 is userID, firstname, lastname, street, house, floor,
        // city, zipcode, coaddress, email, url, message. Email comes before url here, unlike the
        // constructor order, and readExternal must keep the same sequence.
        out.writeInt(1); // Version of object in stream

        // Each field goes as a null flag (true means null), followed by the UTF value only when
        // present. writeUTF rejects strings over 65535 encoded bytes.
        out.writeBoolean(userID == null);
        if (userID != null) {
            out.writeUTF(userID);
        }

        out.writeBoolean(firstname == null);
        if (firstname != null) {
            out.writeUTF(firstname);
        }

        out.writeBoolean(lastname == null);
        if (lastname != null) {
            out.writeUTF(lastname);
        }

        out.writeBoolean(street == null);
        if (street != null) {
            out.writeUTF(street);
        }

        out.writeBoolean(house == null);
        if (house != null) {
            out.writeUTF(house);
        }

        out.writeBoolean(floor == null);
        if (floor != null) {
            out.writeUTF(floor);
        }

        out.writeBoolean(city == null);
        if (city != null) {
            out.writeUTF(city);
        }

        out.writeBoolean(zipcode == null);
        if (zipcode != null) {
            out.writeUTF(zipcode);
        }

        out.writeBoolean(coaddress == null);
        if (coaddress != null) {
            out.writeUTF(coaddress);
        }

        out.writeBoolean(email == null);
        if (email != null) {
            out.writeUTF(email);
        }

        out.writeBoolean(url == null);
        if (url != null) {
            out.writeUTF(url);
        }
        
        // Unlike LogonRequestInformation, the message here is written with writeUTF, so it is
        // subject to the same 65535-byte limit.
        out.writeBoolean(besked == null);
        if(besked != null) {
            out.writeUTF(besked);
        }
    }

    /**
     * Reads this object from the stream
     * @param in Stream to read object from
     * @throws IOException When io goes wrong ..
     * @throws ClassNotFoundException Can never happend...
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // A version below 1 leaves every field null.
        int ver = in.readInt();

        if (ver >= 1) {
            if (!in.readBoolean()) {
                userID = in.readUTF();
            }

            if (!in.readBoolean()) {
                firstname = in.readUTF();
            }

            if (!in.readBoolean()) {
                lastname = in.readUTF();
            }

            if (!in.readBoolean()) {
                street = in.readUTF();
            }

            if (!in.readBoolean()) {
                house = in.readUTF();
            }

            if (!in.readBoolean()) {
                floor = in.readUTF();
            }

            if (!in.readBoolean()) {
                city = in.readUTF();
            }

            if (!in.readBoolean()) {
                zipcode = in.readUTF();
            }

            if (!in.readBoolean()) {
                coaddress = in.readUTF();
            }

            // Email is read before url to match the write order, not the order in which the fields
            // are declared.
            if (!in.readBoolean()) {
                email = in.readUTF();
            }

            if (!in.readBoolean()) {
                url = in.readUTF();
            }

            if (!in.readBoolean()) {
                besked = in.readUTF();
            }
        }
    }
}
