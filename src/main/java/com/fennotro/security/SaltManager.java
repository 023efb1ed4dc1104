package com.fennotro.security;

import dk.melnovex.log.Logger;

import java.security.SecureRandom;

public class SaltManager {

	private static final String LOGGER_NAME = "SALTMGR";

	/**
	 * Returns the random int as decimal text after Math.abs. If SHA1PRNG cannot be obtained, the
	 * error is logged and "0" is returned.
	 */
	public static String getRandom(){
		int value=0;
		try{
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			value = random.nextInt();

		}catch(Exception e){
			Logger.error(LOGGER_NAME, "ERROR10001", "No such algorithm found: ", e.getMessage());
		}

		value = Math.abs(value);
		return Integer.toString(value);
	}

	/**
	 * Salt produced by four random and salt value is trimmed based on salt length.
	 * @param saltlen
	 * @return
	 */
	public static String getExtSalt(int saltlen)
	{
		String salt = SaltManager.getRandom();
		salt = salt+SaltManager.getRandom();
		salt = salt+SaltManager.getRandom();
		salt = salt+SaltManager.getRandom();
		// Four joined parts give at least four characters. A saltlen beyond the joined length
		// throws StringIndexOutOfBoundsException.
		salt = salt.substring(0, saltlen);
		return salt;
	}

}
