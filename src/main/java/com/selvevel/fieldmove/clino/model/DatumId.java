/*
 * Identity of one measurement; generateDatumId hashes "data" plus the identifier, latitude,
 * longitude and time stamp joined as text.
 */
package com.selvevel.fieldmove.clino.model;

public class DatumId extends HashId
{
	private static final String DATA = "data";

	public DatumId(String hash)
	{
		super(hash);
	}

	@SuppressWarnings("SameParameterValue")
	public static DatumId generateDatumId(String identifier, double latitude, double longitude, long timestamp)
	{
		String hash = DATA + identifier + latitude + longitude + timestamp;

		return new DatumId(MD5(hash));
	}
}
