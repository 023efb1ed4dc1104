package dk.melnovex.security.authorization.client;

import java.io.Serializable;

/**
 * Data about a given user. Used to build user lists about which information
 * is returned so that the user data can be displayed to some user.
 */
public class UserEntry implements Serializable {

   static final long serialVersionUID = -6743958464429858963L;

   protected String userid;
   protected String description;



   public UserEntry() {

   }

   /**
    * Get the id of the user
    * @return the id of the user as a String
    */
   public String getUserid() {
      return userid;
   }

   /**
    * Get the description of the user
    * @return the description of the user as a String
    */
   public String getDescription() {
      return description;
   }

   /**
    * Creates a new user entry with the specified id and description
    * @param id the id of the user
    * @param description the description of the user
    */
   public UserEntry(String id, String description) {
      this.userid = id;
      this.description = description;
   }

   public String toString() {
      return userid;
   }
}
