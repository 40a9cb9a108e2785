/*
 * Bridges Gson's tree model and character streams. It writes a JsonElement through the
 * JSON_ELEMENT adapter and parses one element from a JsonReader, turning low-level exceptions into
 * Gson's unchecked JsonSyntaxException or JsonIOException. It also wraps any Appendable as a
 * Writer.
 */
package com.google.gson.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;

public final class JsonStreams {
   public static Writer writerForAppendable(Appendable out) {
      // A Writer is returned as it is, and only other Appendables get wrapped.
      return out instanceof Writer?(Writer)out:new AppendableWriter(out);
   }

   public static void write(JsonElement elem, JsonWriter out) throws IOException {
      TypeAdapters.JSON_ELEMENT.write(out, elem);
   }

   public static JsonElement parse(JsonReader in) {
      boolean isEmpty = true;

      try {
         // peek is the first read. If the input ends here, isEmpty is still true, and that marks
         // the document as empty.
         in.peek();
         isEmpty = false;
         return TypeAdapters.JSON_ELEMENT.read(in);
      } catch (EOFException e) {
         // an empty document is read as JSON null
         if(!isEmpty) {
            // An EOF after the first token means a value was cut off partway, which is a syntax
            // error, not an empty document.
            throw new JsonSyntaxException(e);
         }

         return JsonNull.INSTANCE;
      } catch (MalformedJsonException e) {
         throw new JsonSyntaxException(e);
      } catch (IOException e) {
         throw new JsonIOException(e);
      } catch (NumberFormatException e) {
         // Number text that cannot be parsed counts as bad JSON, not as an I/O failure.
         throw new JsonSyntaxException(e);
      }
   }

   private static final class AppendableWriter extends Writer {
      private final Appendable appendable;
      /**
       * One reusable CharSequence view per writer is pointed at each incoming array, so a write
       * does not first copy the chars into a String.
       */
      private final JsonStreams.AppendableWriter.CharArraySequence currentWrite = new JsonStreams.AppendableWriter.CharArraySequence();

      AppendableWriter(Appendable appendable) {
         this.appendable = appendable;
      }

      public void write(char[] chars, int offset, int length) throws IOException {
         this.currentWrite.chars = chars;
         // append takes an end index, not a length. With offset 2 and length 3, chars 2 to 4 are
         // appended.
         this.appendable.append(this.currentWrite, offset, offset + length);
      }

      /**
       * Flushing and closing are left to whoever owns the Appendable.
       */
      public void flush() {
      }

      public void close() {
      }

      public void write(int i) throws IOException {
         // Per Writer.write(int), only the low 16 bits are kept as the char.
         this.appendable.append((char)i);
      }

      static class CharArraySequence implements CharSequence {
         char[] chars;

         public int length() {
            // Reports the whole array. The slice to write is chosen by the start and end given to
            // append.
            return this.chars.length;
         }

         public char charAt(int i) {
            return this.chars[i];
         }

         public CharSequence subSequence(int start, int end) {
            return new String(this.chars, start, end - start);
         }
      }
   }
}
