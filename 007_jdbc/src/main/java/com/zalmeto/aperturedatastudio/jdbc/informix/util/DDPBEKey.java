package com.zalmeto.aperturedatastudio.jdbc.informix.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.security.KeyRep;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * The DDPBEKey value holds the key value of a password based key.
 */
final class DDPBEKey implements SecretKey
{

    // the key value
    private byte[] key;
    static final long serialVersionUID = -2234768909660948176L;
    private String type;

    /**
     * Creates the key from the password of the given spec.
     * @param key the spec holding the password
     * @param type the key algorithm
     * @throws InvalidKeySpecException
     */
    DDPBEKey(PBEKeySpec key, String type) throws InvalidKeySpecException
    {
        char[] cKey = key.getPassword();
        if (cKey == null)
        {
            cKey = new char[0];
        }
        // get rid of the hi byte if there is one
        this.key = new byte[cKey.length];
        //轮询密码，获取字符数字的低7位（二进制就是b01111111）数字并写入key字节数组
        for (int i=0; i<cKey.length; i++)
        {
            this.key[i] = (byte)(cKey[i] & 0x7f );
        }

        Arrays.fill(cKey, ' ');
        this.type = type;
    }

    @Override
    public byte[] getEncoded()
    {
        // Return a copy of the key, so a caller
        // can't wipe the key by wiping the return value.
        return key.clone();
    }

    @Override
    public String getAlgorithm()
    {
        return type;
    }

    @Override
    public String getFormat()
    {
        return "RAW";
    }

    @Override
    public int hashCode()
    {
        int retval = 0;
        for (int i=1; i<key.length; i++)
        {
            retval += key[i] * i;
        }
        return(retval ^ getAlgorithm().toLowerCase().hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (!(obj instanceof SecretKey))
            return false;

        SecretKey that = (SecretKey) obj;
        if (!that.getAlgorithm().equalsIgnoreCase(this.type))
            return false;

        byte[] thatKey = that.getEncoded();
        boolean ret = Arrays.equals(this.key, thatKey);
        Arrays.fill(thatKey, (byte)0x00);
        return ret;
    }

    /**
     * Read the object from a stream.  Make a copy of the
     * encoded data.
     *
     * @exception IOException if an error occurs
     * @exception ClassNotFoundException if a serialized class cannot
     *   be loaded
     */
    private void readObject(ObjectInputStream is)
        throws java.io.IOException, ClassNotFoundException {
        // read the default fields
        is.defaultReadObject();

        // make a copy of the encoded data
        this.key = this.key.clone();
    }
    
    /**
     * Serialize a KeyRep of this secret key instead.
     *
     * @exception ObjectStreamException if an error occurs
     */
    private Object writeReplace()
        throws java.io.ObjectStreamException
    {

        return new KeyRep(KeyRep.Type.SECRET, this.getAlgorithm(),
                          this.getFormat(), this.getEncoded());
    }

    @Override
    protected void finalize() throws Throwable {
            try {
                if (key != null) {
                    Arrays.fill(key, (byte) 0x00);
                    key = null;
                }
            } finally {
                super.finalize();
            }
    }
}
