/*
 * A static, publicly assignable String that any class can read or replace.
 */
package chois.xpresenter.registration;

/**
 * Login-token task of the registration screens. Nothing in the app starts it; the screens read the
 * token it keeps.
 */
public class GetToken {

	public static String authtokenkey = "";
}
