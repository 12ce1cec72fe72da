/*
 * Identity of one locality; generateLocalityId hashes "locality" plus the identifier, latitude,
 * longitude and time stamp joined as text.
 */
package com.selvevel.fieldmove.clino.model;

public class LocalityId extends HashId
{
	private static final String LOCALITY = "locality";

	public LocalityId(String hash)
	{
		super(hash);
	}

	@SuppressWarnings("SameParameterValue")
	public static LocalityId generateLocalityId(String identifier, double latitude, double longitude, long timestamp)
	{
		String hash = LOCALITY + identifier + latitude + longitude + timestamp;

		return new LocalityId(MD5(hash));
	}
}
