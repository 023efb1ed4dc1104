package dk.melnovex.security.passticket;

public class DataExchangeCookie implements java.io.Serializable {
private static final long serialVersionUID = -8646631540670619949L;
  /**
   * Constructor for DataExchangeCookie.
   */
  public DataExchangeCookie() {
    super();
  }

  /**
   * Constructor for DataExchangeCookie.
   */
  public DataExchangeCookie(String sessionID, String url, boolean isLoggedOn, String userid, String username) {
    this.sessionID = sessionID;
    this.url = url;
    this.isLoggedOn = isLoggedOn;
    this.userid = userid;
    this.username = username;
  }

  /**
   * Constructor for DataExchangeCookie, parsing the '|' separated form written by toString().
   */
  public DataExchangeCookie(String cookie) {
    // keep empty fields, toString() writes "" for a null userid or username
    String[] st = cookie.split("\\|", -1);
    // Needs at least three '|'-separated fields, else ArrayIndexOutOfBoundsException. A '|' inside
    // sessionID or url shifts every later field.
    sessionID = st[0];
    url = st[1];
    // Anything but exactly "true" leaves the cookie logged off with no user fields; fields past
    // the fifth are ignored.
    if (st[2].equals("true"))
    {
      isLoggedOn = true;
      userid = st[3];
      username = st[4];
      // Empty maps back to null. Example: ("s1","/a",true,null,"Bob") is written as
      // "s1|/a|true||Bob" and parsed back with userid null.
      if (userid.length()==0)
        userid = null;
      if (username.length()==0)
        username = null;
    }
  }

  /**
   * Gets the sessionID.
   * @return Returns a String
   */
  public String getSessionID() {
    return sessionID;
  }

  /**
   * Sets the sessionID.
   * @param sessionID The sessionID to set
   */
  public void setSessionID(String sessionID) {
    this.sessionID = sessionID;
  }

  /**
   * Gets the userid.
   * @return Returns a String
   */
  public String getUserid() {
    return userid;
  }

  /**
   * Sets the userid.
   * @param userid The userid to set
   */
  public void setUserid(String userid) {
    this.userid = userid;
  }

  /**
   * Gets the username.
   * @return Returns a String
   */
  public String getUsername() {
    return username;
  }

  /**
   * Sets the username.
   * @param username The username to set
   */
  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * Gets the isLoggedOn.
   * @return Returns a boolean
   */
  public boolean getIsLoggedOn() {
    return isLoggedOn;
  }

  /**
   * Sets the isLoggedOn.
   * @param isLoggedOn The isLoggedOn to set
   */
  public void setIsLoggedOn(boolean isLoggedOn) {
    this.isLoggedOn = isLoggedOn;
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer cookie = new StringBuffer();
    // A null sessionID or url is written as the text "null", which parsing keeps as that string.
    cookie.append(sessionID);
    cookie.append('|');
    cookie.append(url);
    cookie.append('|');
    cookie.append(isLoggedOn?"true":"false");
    // User fields are written only when logged on, so a logged-off cookie has three fields.
    if (isLoggedOn)
    {
      cookie.append('|');
      cookie.append(userid==null?"":userid);
      cookie.append('|');
      cookie.append(username==null?"":username);
    }
    return cookie.toString();
  }

  /**
   * Gets the url.
   * @return Returns a String
   */
  public String getUrl() {
    return url;
  }

  /**
   * Sets the url.
   * @param url The url to set
   */
  public void setUrl(String url) {
    this.url = url;
  }

  private String sessionID;
  private String url;
  private boolean isLoggedOn;
  private String userid;
  private String username;

}
