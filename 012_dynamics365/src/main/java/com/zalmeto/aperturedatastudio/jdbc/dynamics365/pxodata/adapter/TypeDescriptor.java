/*
 * Sets a type's initial flags and lengths from the type code that BaseType provides once the super
 * constructor has run. Flags start at 1023 (bits 0 through 9 set); most codes only clear bit 0x40,
 * giving 959.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.BaseType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.TypeOptions;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.TypeRegistry;

public class TypeDescriptor extends BaseType {
   
   public static final int TYPE_CODE_0 = 0;
   public static final int TYPE_CODE_1 = 1;
   public static final int TYPE_CODE_2 = 2;
   public static final int TYPE_CODE_3 = 3;
   public static final int TYPE_CODE_4 = 4;
   public static final int TYPE_CODE_5 = 5;
   public static final int TYPE_CODE_6 = 6;
   public static final int TYPE_CODE_7 = 7;
   public static final int TYPE_CODE_8 = 8;
   public static final int TYPE_CODE_9 = 9;
   public static final int TYPE_CODE_10 = 10;
   public static final int TYPE_CODE_11 = 11;
   public static final int TYPE_CODE_12 = 12;
   public static final int TYPE_CODE_13 = 13;
   public static final int TYPE_CODE_14 = 14;
   public static final int TYPE_CODE_15 = 15;
   public static final int TYPE_CODE_16 = 16;
   
   /**
    * Ten low bits set; each case in the constructor either masks bits off this value or replaces
    * it.
    */
   int flags = 1023;
   
   int length = 0; 
   
   int fixedLength = 0;
   
   int scale = 0;

   public TypeDescriptor(TypeRegistry<?> registry, TypeOptions options) {
      super(registry, options);
      // Every code in the range 0 to 16 has a case; any other code falls to default and keeps the
      // full 1023.
      switch(getTypeCode()) {
         case TYPE_CODE_4:
            flags = flags & ~0x40;
            break;
         case TYPE_CODE_0:
            flags = flags & ~0x40;
            break;
         case TYPE_CODE_2:
            flags = flags & ~0x40;
            break;
         case TYPE_CODE_3:
            flags = flags & ~0x40;
            break;
         case TYPE_CODE_1:
            flags = flags & ~0x40;
            break;
         case TYPE_CODE_6:
         case TYPE_CODE_5:
            flags = flags & ~0x40;
            // Codes 5 and 6 share this branch: they clear 0x40 and also set length and fixedLength
            // to 19.
            length = 19;
            fixedLength = 19;
            break;
         case TYPE_CODE_7:
            flags = flags & ~0x40;
            break;
         case TYPE_CODE_8:
            // The value is replaced, not masked: 1024 - 125 = 899, or 0x383, so bits 0, 1, 7, 8
            // and 9 stay set.
            flags = 1024 - 125;
            length = 36;
            fixedLength = 36;
            break;
         case TYPE_CODE_9:
            // 1024 - 253 = 771, or 0x303, which leaves only bits 0, 1, 8 and 9; length stays 0.
            flags = 1024 - 253;
            break;
         case TYPE_CODE_10:
            flags = flags & ~0x40;
            break;
         case TYPE_CODE_11:
            flags = flags & ~0x40;
            break;
         case TYPE_CODE_12:
            flags = flags & ~0x40;
            break;
         case TYPE_CODE_13:
            flags = flags & ~0x40;
            break;
         case TYPE_CODE_14:
            flags = flags & ~0x40;
            break;
         case TYPE_CODE_15:
            flags = flags & ~0x40;
            break;
         case TYPE_CODE_16:
            flags = flags & ~0x40;
            break;
         default:
            break; 
      }
   }

}
