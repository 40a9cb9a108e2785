/*
 * Applies a @JsonAdapter annotation found on a class. When the raw type carries it, the class the
 * annotation names is built through ConstructorConstructor. That instance is a TypeAdapter used
 * directly, a TypeAdapterFactory asked to create one for the type, or a JsonSerializer and/or
 * JsonDeserializer wrapped in a TreeTypeAdapter. Any other kind throws. A non-null result is made
 * null-safe.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;

public final class JsonAdapterAnnotationTypeAdapterFactory implements TypeAdapterFactory {
   private final ConstructorConstructor constructorConstructor;

   public JsonAdapterAnnotationTypeAdapterFactory(ConstructorConstructor constructorConstructor) {
      this.constructorConstructor = constructorConstructor;
   }

   @Override
   public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      JsonAdapter annotation = type.getRawType().getAnnotation(JsonAdapter.class);
      // Returning null lets Gson move on and try its other factories for this type.
      return annotation == null?null:(TypeAdapter<T>)this.getTypeAdapter(this.constructorConstructor, gson, type, annotation);
   }

   TypeAdapter<?> getTypeAdapter(ConstructorConstructor constructorConstructor, Gson context, TypeToken<?> type, JsonAdapter annotation) {
      Object instance = constructorConstructor.get(TypeToken.get(annotation.value())).construct();
      Object adapter;
      if(instance instanceof TypeAdapter) {
         adapter = (TypeAdapter)instance;
      } else if(instance instanceof TypeAdapterFactory) {
         // The factory may return null for this type. The null then passes through unwrapped and
         // is returned.
         adapter = ((TypeAdapterFactory)instance).create(context, type);
      } else {
         boolean isSerializer = instance instanceof JsonSerializer;
         boolean isDeserializer = instance instanceof JsonDeserializer;
         if(!isSerializer && !isDeserializer) {
            throw new IllegalArgumentException("@JsonAdapter value must be TypeAdapter, TypeAdapterFactory, JsonSerializer or JsonDeserializer reference.");
         }

         // A class that implements both interfaces is used for both directions. A one-sided class
         // passes null for the other side.
         JsonSerializer serializer = isSerializer?(JsonSerializer)instance:null;
         JsonDeserializer deserializer = isDeserializer?(JsonDeserializer)instance:null;
         adapter = new TreeTypeAdapter(serializer, deserializer, context, type, (TypeAdapterFactory)null);
      }

      if(adapter != null) {
         // nullSafe makes JSON null read as Java null and null write as JSON null, without
         // reaching the custom adapter.
         adapter = ((TypeAdapter)adapter).nullSafe();
      }

      return (TypeAdapter)adapter;
   }
}
