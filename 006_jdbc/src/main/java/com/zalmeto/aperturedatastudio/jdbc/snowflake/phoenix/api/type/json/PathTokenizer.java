/*
 * Turns a path string such as strict $.a[0]."b c" into PathElements, one per call to next, using
 * offset as a cursor into chars. An optional "lax " or "strict " prefix sets the mode, which is
 * lax when absent; the JsonPath walkers check it to choose between returning null and throwing.
 * Each reader method leaves offset past any trailing spaces, so hasNext is just offset < length,
 * and consumedText can report how far parsing got.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.json;

import java.util.Iterator;
import java.util.NoSuchElementException;

class PathTokenizer implements Iterator {
   private boolean lax;
   private int offset;
   /**
    * Counts the elements returned so far, minus one. It starts at -1 so the first element sits at
    * depth 0, the only depth where '$' is allowed.
    */
   private int depth;
   private final char[] chars;

   PathTokenizer(String path) {
      this.lax = true;
      this.offset = 0;
      this.depth = -1;
      // The offset points at the space after the mode word, which skipSpaces consumes
      if (path.startsWith("lax ")) {
         this.offset = 3;
      } else if (path.startsWith("strict ")) {
         this.lax = false;
         this.offset = 6;
      }

      // offset already indexes into the full string, including the prefix, so chars keeps that
      // prefix.
      this.chars = path.toCharArray();
      this.skipSpaces();
   }

   boolean isLax() {
      return this.lax;
   }

   boolean isStrict() {
      return !this.lax;
   }

   @Override
   public boolean hasNext() {
      return this.offset < this.chars.length;
   }

   /**
    * Dispatches on the current character. A path must begin with '$', because '.' or '[' at depth
    * 0 is rejected and any other character counts as an unexpected symbol. Example: "$.a[1]"
    * yields ROOT, then key a, then index 1.
    */
   public PathElement nextElement() {
      if (this.offset == this.chars.length) {
         throw new NoSuchElementException();
      } else {
         ++this.depth;
         switch (this.chars[this.offset]) {
            case '$':
               if (this.depth > 0) {
                  throw new IllegalArgumentException("The '$' symbol is only valid at the start");
               } else {
                  ++this.offset;
                  this.skipSpaces();
                  return RootElement.ROOT;
               }
            case '.':
               if (this.depth == 0) {
                  throw new IllegalArgumentException("The only valid starting scope is '$'");
               }

               return new KeyElement(this.readKey());
            case '[':
               if (this.depth == 0) {
                  throw new IllegalArgumentException("The only valid starting scope is '$'");
               }

               return new IndexElement(this.readIndex());
            default:
               throw this.unexpectedSymbolError();
         }
      }
   }

   /**
    * Starts on the '.' and skips it. An unquoted key runs up to the next '.' or '[' (left in place
    * for the next call) or to the end, keeps inner spaces, and may not contain '$', ']' or '"'. A
    * quoted key runs to the closing quote, so ."a.b" gives a.b.
    */
   private String readKey() {
      ++this.offset;
      boolean quoted = false;
      if (this.offset < this.chars.length && this.chars[this.offset] == '"') {
         quoted = true;
         ++this.offset;
      }

      int keyStart = this.offset;

      while(this.offset < this.chars.length) {
         char current = this.chars[this.offset];
         String name;
         if (quoted) {
            if (current == '"') {
               name = new String(this.chars, keyStart, this.offset - keyStart);
               ++this.offset;
               this.skipSpaces();
               return name;
            }
         } else {
            if (current == '.' || current == '[') {
               name = new String(this.chars, keyStart, this.offset - keyStart);
               this.skipSpaces();
               return name;
            }

            if (current == '$' || current == ']' || current == '"') {
               throw this.unexpectedSymbolError();
            }
         }

         ++this.offset;
      }

      if (quoted) {
         throw new IllegalArgumentException("Missing closing quote");
      } else {
         return new String(this.chars, keyStart, this.chars.length - keyStart);
      }
   }

   /**
    * Builds a decimal number from the digits after '[' until ']', so [12] gives 1 and then 12, and
    * [] gives 0. On a non-digit, offset steps back so the error reports the bad character.
    */
   private int readIndex() {
      ++this.offset;
      int index = 0;
      char current = ' ';

      while(this.offset < this.chars.length) {
         current = this.chars[this.offset++];
         if (current == ']') {
            break;
         }

         if (current < '0' || current > '9') {
            --this.offset;
            throw this.unexpectedSymbolError();
         }

         index = index * 10 + current - 48;
      }

      // Reached when input ends before ']'. current then holds the last digit read, or ' ' when
      // '[' is the final character.
      if (current != ']') {
         throw new IllegalArgumentException("Missing closing bracket");
      } else {
         this.skipSpaces();
         return index;
      }
   }

   private void skipSpaces() {
      while(this.offset < this.chars.length && this.chars[this.offset] == ' ') {
         ++this.offset;
      }

   }

   private IllegalArgumentException unexpectedSymbolError() {
      return new IllegalArgumentException(String.format("Unexpected symbol '%c' at offset %d", this.chars[this.offset], this.offset));
   }

   /**
    * Returns the path up to, but not including, the character before offset, clamped to the array
    * bounds; offset 0 gives an empty string.
    */
   String consumedText() {
      return new String(this.chars, 0, Math.min(Math.max(0, this.offset - 1), this.chars.length));
   }

   @Override
   public Object next() {
      return this.nextElement();
   }
}
