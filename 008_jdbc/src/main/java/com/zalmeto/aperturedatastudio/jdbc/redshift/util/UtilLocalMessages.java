package com.zalmeto.aperturedatastudio.jdbc.redshift.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p><code>
 *  Any localized messages related to the driver resides here.
 * <br><br>
 *  Messages are keyed by a field of type integer.
 * </code></p>
 */

public class UtilLocalMessages {
	
    private static String footprint = "$Revision$";
    
	//reserved base code & limit
	protected final static int MSG_CODE_BASE 	= 1000;
	protected final static int MSG_CODE_LIMIT	= 5999;
	
	//error message codes
	public final static int MSG_CODE_1000 = MSG_CODE_BASE;
	public final static int MSG_CODE_1001 = MSG_CODE_BASE + 1;
	public final static int MSG_CODE_1002 = MSG_CODE_BASE + 2;
	public final static int MSG_CODE_1003 = MSG_CODE_BASE + 3;
	public final static int MSG_CODE_1004 = MSG_CODE_BASE + 4;
	public final static int MSG_CODE_1005 = MSG_CODE_BASE + 5;
	public final static int MSG_CODE_1006 = MSG_CODE_BASE + 6;
	public final static int MSG_CODE_1007 = MSG_CODE_BASE + 7;
	public final static int MSG_CODE_1008 = MSG_CODE_BASE + 8;
	public final static int MSG_CODE_1009 = MSG_CODE_BASE + 9;
	public final static int MSG_CODE_1010 = MSG_CODE_BASE + 10;
	public final static int MSG_CODE_1011 = MSG_CODE_BASE + 11;
	public final static int MSG_CODE_1012 = MSG_CODE_BASE + 12;
	public final static int MSG_CODE_1013 = MSG_CODE_BASE + 13;
	public final static int MSG_CODE_1014 = MSG_CODE_BASE + 14;
	public final static int MSG_CODE_1015 = MSG_CODE_BASE + 15;
	public final static int MSG_CODE_1016 = MSG_CODE_BASE + 16;
	public final static int MSG_CODE_1017 = MSG_CODE_BASE + 17;
	public final static int MSG_CODE_1018 = MSG_CODE_BASE + 18;
	public final static int MSG_CODE_1019 = MSG_CODE_BASE + 19;
	public final static int MSG_CODE_1020 = MSG_CODE_BASE + 20;
	public final static int MSG_CODE_1021 = MSG_CODE_BASE + 21;
	public final static int MSG_CODE_1022 = MSG_CODE_BASE + 22;
	public final static int MSG_CODE_1023 = MSG_CODE_BASE + 23;
	public final static int MSG_CODE_1024 = MSG_CODE_BASE + 24;
	public final static int MSG_CODE_1025 = MSG_CODE_BASE + 25;
	public final static int MSG_CODE_1026 = MSG_CODE_BASE + 26;
	public final static int MSG_CODE_1027 = MSG_CODE_BASE + 27;
	public final static int MSG_CODE_1028 = MSG_CODE_BASE + 28;
	public final static int MSG_CODE_1029 = MSG_CODE_BASE + 29;
	public final static int MSG_CODE_1030 = MSG_CODE_BASE + 30;
	public final static int MSG_CODE_1031 = MSG_CODE_BASE + 31;
	public final static int MSG_CODE_1032 = MSG_CODE_BASE + 32;
	public final static int MSG_CODE_1033 = MSG_CODE_BASE + 33;
	public final static int MSG_CODE_1034 = MSG_CODE_BASE + 34;
	public final static int MSG_CODE_1035 = MSG_CODE_BASE + 35;
	public final static int MSG_CODE_1036 = MSG_CODE_BASE + 36;
	public final static int MSG_CODE_1037 = MSG_CODE_BASE + 37;
	public final static int MSG_CODE_1038 = MSG_CODE_BASE + 38;
	public final static int MSG_CODE_1039 = MSG_CODE_BASE + 39;
	public final static int MSG_CODE_1040 = MSG_CODE_BASE + 40;
	public final static int MSG_CODE_1041 = MSG_CODE_BASE + 41;
	public final static int MSG_CODE_1042 = MSG_CODE_BASE + 42;
	public final static int MSG_CODE_1043 = MSG_CODE_BASE + 43;
	public final static int MSG_CODE_1044 = MSG_CODE_BASE + 44;
	public final static int MSG_CODE_1045 = MSG_CODE_BASE + 45;
	public final static int MSG_CODE_1046 = MSG_CODE_BASE + 46;
	public final static int MSG_CODE_1047 = MSG_CODE_BASE + 47;
	public final static int MSG_CODE_1048 = MSG_CODE_BASE + 48;
	public final static int MSG_CODE_1049 = MSG_CODE_BASE + 49;
	public final static int MSG_CODE_1050 = MSG_CODE_BASE + 50;
	public final static int MSG_CODE_1051 = MSG_CODE_BASE + 51;
	public final static int MSG_CODE_1052 = MSG_CODE_BASE + 52;
	public final static int MSG_CODE_1053 = MSG_CODE_BASE + 53;
	public final static int MSG_CODE_1054 = MSG_CODE_BASE + 54;
	public final static int MSG_CODE_1055 = MSG_CODE_BASE + 55;
	public final static int MSG_CODE_1056 = MSG_CODE_BASE + 56;
	public final static int MSG_CODE_1057 = MSG_CODE_BASE + 57;
	public final static int MSG_CODE_1058 = MSG_CODE_BASE + 58;
	public final static int MSG_CODE_1059 = MSG_CODE_BASE + 59;
	public final static int MSG_CODE_1060 = MSG_CODE_BASE + 60;
	public final static int MSG_CODE_1061 = MSG_CODE_BASE + 61;
	public final static int MSG_CODE_1062 = MSG_CODE_BASE + 62;
	public final static int MSG_CODE_1063 = MSG_CODE_BASE + 63;
	public final static int MSG_CODE_1064 = MSG_CODE_BASE + 64;
	public final static int MSG_CODE_1065 = MSG_CODE_BASE + 65;
	public final static int MSG_CODE_1066 = MSG_CODE_BASE + 66;
	public final static int MSG_CODE_1067 = MSG_CODE_BASE + 67;
	public final static int MSG_CODE_1068 = MSG_CODE_BASE + 68;
	public final static int MSG_CODE_1069 = MSG_CODE_BASE + 69;
	public final static int MSG_CODE_1070 = MSG_CODE_BASE + 70;
	public final static int MSG_CODE_1071 = MSG_CODE_BASE + 71;
	public final static int MSG_CODE_1072 = MSG_CODE_BASE + 72;
	public final static int MSG_CODE_1073 = MSG_CODE_BASE + 73;
	public final static int MSG_CODE_1074 = MSG_CODE_BASE + 74;
	public final static int MSG_CODE_1075 = MSG_CODE_BASE + 75;
	public final static int MSG_CODE_1076 = MSG_CODE_BASE + 76;
	public final static int MSG_CODE_1077 = MSG_CODE_BASE + 77;
	public final static int MSG_CODE_1078 = MSG_CODE_BASE + 78;
	public final static int MSG_CODE_1079 = MSG_CODE_BASE + 79;
	public final static int MSG_CODE_1080 = MSG_CODE_BASE + 80;
	public final static int MSG_CODE_1081 = MSG_CODE_BASE + 81;
	public final static int MSG_CODE_1082 = MSG_CODE_BASE + 82;
	public final static int MSG_CODE_1083 = MSG_CODE_BASE + 83;
	public final static int MSG_CODE_1084 = MSG_CODE_BASE + 84;
	public final static int MSG_CODE_1085 = MSG_CODE_BASE + 85;
	public final static int MSG_CODE_1086 = MSG_CODE_BASE + 86;
	public final static int MSG_CODE_1087 = MSG_CODE_BASE + 87;
	public final static int MSG_CODE_1088 = MSG_CODE_BASE + 88;
	public final static int MSG_CODE_1089 = MSG_CODE_BASE + 89;
	public final static int MSG_CODE_1090 = MSG_CODE_BASE + 90;
	public final static int MSG_CODE_1091 = MSG_CODE_BASE + 91;
	public final static int MSG_CODE_1092 = MSG_CODE_BASE + 92;
	public final static int MSG_CODE_1093 = MSG_CODE_BASE + 93;
	public final static int MSG_CODE_1094 = MSG_CODE_BASE + 94;
	public final static int MSG_CODE_1095 = MSG_CODE_BASE + 95;
	public final static int MSG_CODE_1096 = MSG_CODE_BASE + 96;
	public final static int MSG_CODE_1097 = MSG_CODE_BASE + 97;
	public final static int MSG_CODE_1098 = MSG_CODE_BASE + 98;
	
	
	//Message bundle to be used
	protected ResourceBundle messageBundle;
	
	
	/*
	 *  Sets the message bundle to be used
	 */
	
	public void setMessageBundle(ResourceBundle aBundle) {
		this.messageBundle = aBundle;
	}

	
	
	/*
	 *	Returns the message stored under the specified message code
	 *	in the current bundle; the arguments are not used.
	 *
	 * 	@param messageCode @see int keys above
	 *	@param argumentVector - substitution parameters
	 * 	@return the message
	 * 	@throws MissingResourceException on no message
	 */

	public String getMessage(int messageCode, String[] argumentVector)
		throws MissingResourceException
	{
		return messageBundle.getString(Integer.toString(messageCode));
	}

}
