/*
 * Produces random base-36 tokens from one shared SecureRandom, seeded once when the class loads.
 */
package net.dalrovia.tool;

import java.security.SecureRandom;

public class TokenGenerator
{
	private static SecureRandom m_secureRandom = new SecureRandom(SecureRandom.getSeed(8));
	
	private String generateUrlSafeTokenBase36Long()
	{
		long randomLong = m_secureRandom.nextLong();
		// Base 36 uses only digits and lowercase letters, so the token needs no URL escaping.
		return Long.toString(Math.abs(randomLong), 36);		
	}
	
	public synchronized String generateUrlSafeToken()
	{
		return generateUrlSafeTokenBase36Long();
	}
}
