/*
 * Base for string ids that compare only by their hash text. It also has two static helpers. MD5
 * turns a string into a 32-character lowercase hex digest for the id subclasses. identifier keeps
 * one random UUID per installation in a file under the app's files directory, reads it once and
 * caches it for the process.
 */
package com.selvevel.fieldmove.clino.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * An identity wrapper around a hash string. equals and hashCode use only the string, so ids of
 * different subclasses with equal strings compare equal.
 */
public abstract class HashId
{
    public final String hash;

    public HashId(String hash)
    {
        this.hash = hash;
    }

    @Override
    public int hashCode()
    {
        return hash.hashCode();
    }

    @Override
    public boolean equals(Object otherObject)
    {
        if(otherObject == null)
            return false;
        if(otherObject == this)
            return true;
        if(!(otherObject instanceof HashId))
            return false;

        return hash.equals(((HashId) otherObject).hash);
    }

    public static String MD5(String text)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for(byte b : array)
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));

            String result = sb.toString();

            Log.i("com_selvevel_fieldmove_clino", "MD5 Hash");
            Log.i("com_selvevel_fieldmove_clino", "  - from: " + text);
            Log.i("com_selvevel_fieldmove_clino", "  -   to: " + result);

            return result;
        }
        catch(NoSuchAlgorithmException e)
        {
            // Ignored.
        }

        // Reached only when the platform has no MD5 implementation; callers then receive null.
        return null;
    }

    /**
     * Synchronized so that concurrent first calls cannot both create the file; after the first
     * read the value comes from sID without touching disk, and any I/O failure is rethrown
     * unchecked.
     */
    public static synchronized String identifier(Context context)
    {
        if(sID == null)
        {
            File installation = new File(context.getFilesDir(), IDENTIFIER);

            try
            {
                if(!installation.exists())
                    writeIdentifierFile(installation);

                sID = readIdentifierFile(installation);
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        return sID;
    }

    private static String readIdentifierFile(File identifier) throws IOException
    {
        RandomAccessFile f = new RandomAccessFile(identifier, "r");

        // Reads the whole file in one go; the int cast suits a small file such as the 36-character
        // UUID written below.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);

        f.close();

        return new String(bytes);
    }

    private static void writeIdentifierFile(File identifier) throws IOException
    {
        FileOutputStream out = new FileOutputStream(identifier);

        out.write(UUID.randomUUID().toString().getBytes());
        out.close();
    }

    private static String sID;

    private static final String IDENTIFIER = "IDENTIFIER";
}
