/*
 * Supplies a fixed user name and password to javax.mail whenever a mail session asks for
 * authentication.
 */
package com.zendara.beacon.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class PassAuthenticator extends Authenticator { 

	@Override 
	public PasswordAuthentication getPasswordAuthentication(){ 
		String username = "YOUR_MAIL_USERNAME"; 
		String pwd = "YOUR_MAIL_PASSWORD"; 
		return new PasswordAuthentication(username , pwd); 
	} 
}
