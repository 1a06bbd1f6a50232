package com.zalmeto.aperturedatastudio.jdbc.informix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
*This is a class to read an SSO wallet to
*provide the password of the PKCS12 keystore.
* 用于读取SSO钱包来提供PKCS12密钥库密码的类。
*/
public class DDOraSSOWalletKeystoreProvider extends DDPKCS12KeyStoreProvider {

    // The signature of a sso wallet file is 0xA1 0xF8 0x4E 钱包的签名
    private static final char[] HEADER = {0xA1,0xF8,0x4E};
    
    private static IvParameterSpec desIV = null;
    private static final byte[] BYTES_IV_AES = {
       (byte) 0xC0, (byte) 0x34, (byte) 0xd8, (byte) 0x31, (byte) 0x1c, (byte) 0x02, (byte) 0xce, (byte) 0xf8,
       (byte) 0x51, (byte) 0xf0, (byte) 0x14, (byte) 0x4b, (byte) 0x81, (byte) 0xed, (byte) 0x4B, (byte) 0xf2 };
    private static IvParameterSpec aesIV = null;


    static
    {
        // initialize desIV with 8 0s.
        byte[] des = new byte[8];
        for(int i=0; i<des.length; i++)
        {
            des[i]=0;
        }
        desIV = new IvParameterSpec(des);
        aesIV = new IvParameterSpec(BYTES_IV_AES);
    }

    /**
     * Override the engineLoad method for loading a SSO wallet file.
     * This method will extract the password for PKCS12 decryption.
    */
    @Override
    public synchronized void engineLoad(InputStream is, char[] password) throws IOException,
        NoSuchAlgorithmException, CertificateException
    {
        // get the actual password for the keystore.
        // 获取keystore的实际密码
        password = readSSOPassword(is);
        // Go to the standard keystore load method
        // 转到标准密钥存储加载方法
        super.engineLoad(is, password);
    }

  /**
    Reads the header and the encrypted seed of the SSO wallet and
    returns the decrypted keystore password.
    读取SSO钱包的头部和加密种子，并返回解密后的密钥库密码。
  */
  @com.zalmeto.aperturedatastudio.jdbc.informix.util.annotation.GeneratedCode(reviewer = "devuser", date = "2021-09-23", reason = "327:cryptographic-algorithm")
  protected char[] readSSOPassword(InputStream is) throws IOException,
    CertificateException
  {
    byte[] decrypted;
    boolean isLocalWallet = false;	// flag to indicate local wallet. 指示本地钱包的标志
    int b;
    byte[] seed;
                               
    // Verify the signature
    // 验证签名
    for(int i = 0; i < 3; i++)
    {
        b = is.read();
        if(b != HEADER[i])
            throw new CertificateException("Inavlid wallet format");
    }
    // Set the local/auto flag based on wallet type
    // 根据钱包类型设置本地/自动标记
    int type = is.read();
    if(type == '8')
        isLocalWallet = true;
    else
        if(type != '6' && type != '7')
            throw new CertificateException("Invalid wallet format");
    // check the 4 byte version number
    // 检查4字节的版本号
    for(int i = 0; i < 4; i++)
    {
        b = is.read();
        if(i == 3)
        {
            if(b != 5 && b != 6)
                throw new CertificateException("Invalid wallet format");
        }
        else if(b != 0)
            throw new CertificateException("Invalid wallet format");
    }
    // skip three bytes
    // 跳过三个字节
    is.read();
    is.read();
    is.read();
    //获取SSO钱包使用的加密密钥长度
    int keylen = is.read();
    char[] seedChars = new char[keylen];
    for(int i = 0; i < seedChars.length; i++)
        seedChars[i] = (char) is.read();
    if(keylen == 65) {
        // a seed of length 65 is hex encoded; convert it back to bytes
        // 长度为65的种子是十六进制编码的，需要转换回字节
        String hexSeed = new String(seedChars);
        BigInteger bigInt = new BigInteger(hexSeed, 16);
        seed = bigInt.toByteArray();
    }
    else {
        // Convert from char to byte
        seed = new byte[keylen];
        for(int i = 0; i < seedChars.length; i++)
            seed[i] = (byte) seedChars[i];
    }
    // The first byte of the seed is a tag, the following bytes are the key,
    // the rest is the encrypted password.
    Cipher desDec = null, aesDec = null;
    try {
        if (keylen == 65 ) {
            // DES with CBC and an all zero IV
            desDec = Cipher.getInstance("DES/CBC/PKCS5Padding");
            byte ky[] = new byte[8];
            System.arraycopy(seed, 1, ky, 0, 8);
            java.security.Key key = new SecretKeySpec(ky, "DES");
            desDec.init(Cipher.DECRYPT_MODE, key, desIV);
        }   	  
        else if (keylen == 33) {   // for AES 128 使用AES 128 进行解密
            aesDec = Cipher.getInstance("AES/CBC/NoPadding"); // AES decryption with no padding
                                                              // 不填充的AES解密。
            byte ky[] = new byte[16];
            System.arraycopy(seed, 1, ky, 0, 16);
            java.security.Key key = new SecretKeySpec(ky, "AES");
            aesDec.init(Cipher.DECRYPT_MODE, key, aesIV);
        }
        
        decrypted = (desDec == null && aesDec == null) ? seed : (desDec == null) ? aesDec.doFinal(seed, 17, seed.length - 17) : desDec.doFinal(seed, 9, seed.length - 9) ;
        
        // transform from byte to char
        char[]decryptedChars = new char[decrypted.length];
        for (int i=0; i<decryptedChars.length; i++)
        {
            decryptedChars[i] = (char)decrypted[i];
        } //将解密的字节转换为字符
        if (isLocalWallet) {
            decryptedChars = getLocalWalletPassword(decryptedChars); //使用解密的密码来产生本地钱包密码
        }
        return decryptedChars;
    } catch (GeneralSecurityException e) {
    	throw new CertificateException(e);
    }
  }
  /**
  This method is used to generate a password for the local sso wallet.
  An HMAC-SHA1 of the decrypted password bytes is computed, keyed with the
  host name and user name, and each of the first 16 bytes of the hash is
  mapped to a character by ((hashValue + 128) % 128) % 127 + 1.
  此方法使用主机名和用户名作为密钥，对解密的密码字节计算HMAC-SHA1，
  并将哈希的前16个字节分别转换为字符，生成本地sso钱包的密码。
  */
   protected char[] getLocalWalletPassword(char[] decryptedKeys) throws IOException{
      byte[] decryptedKeys2 = new byte[decryptedKeys.length];
      for (int i=0; i<decryptedKeys2.length; i++)
      {
    	  decryptedKeys2[i] = (byte)decryptedKeys[i];
      }

     try {
            byte[] hashVal = getSha1Hash(getHostAndUserName(), decryptedKeys2);
            char passwd[] = new char[16];
            // Convert each of the first 16 hash bytes to a character
            // in the range 1 - 127.

          for(int i=0; i<16; i++) {
              passwd[i] = (char)((((hashVal[i] + 128) % 128) % 127) + 1);
          }


          return passwd;
      }
      catch (GeneralSecurityException e) {
          throw new IOException(e.getMessage()); 
      }
 
  }

  /*
  This method is used to get host name and user name for
  creating a sso wallet
   */
   protected byte[] getHostAndUserName()throws GeneralSecurityException{

      byte[] result= null;
      String hostName= null; 
      String userName = null;
      try {
          hostName = InetAddress.getLocalHost().getHostName();
          if (hostName.indexOf(".")!=-1) { // remove domain information from host name 从主机名中删除域信息
              hostName=hostName.substring(0, hostName.indexOf("."));
          }
          // obtain the user name
          // 获取用户名
          userName = System.getProperty("user.name");
          if(hostName==null || userName==null)
  		throw new GeneralSecurityException("Not enough information for wallet creation.");
          result = (hostName + userName).getBytes();
      }
      catch (UnknownHostException ue) {
          throw new GeneralSecurityException("Not enough information for wallet creation.");
      }
  
       return result;
  }
  
  /**
   * This method computes the HMAC-SHA1 of the passed bytes,
   * keyed with the host name and user name.
   * @param hostAndUserName the user name, host name information passed as byte array
   * @param bytes the byte array containing the password bytes
   * @throws GeneralSecurityException if the MAC cannot be computed
   */
   protected byte[] getSha1Hash(byte[] hostAndUserName, byte[] bytes) throws GeneralSecurityException {
       Mac mac = Mac.getInstance("HmacSHA1");
   	mac.init(new SecretKeySpec(hostAndUserName, "HmacSHA1"));
   	
       return mac.doFinal(bytes);
   }

    @Override
    public synchronized void engineStore(OutputStream os, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
    }
  
 
}
