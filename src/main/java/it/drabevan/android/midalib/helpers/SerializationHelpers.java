/*
 * Converts Serializable objects to and from Java serialization bytes, either raw or wrapped as
 * Base64 text with Android's Base64 DEFAULT flags. Each serializer writes one object into an
 * in-memory stream and returns the bytes, and each deserializer reads one object back from the
 * matching form. Any exception is printed and turned into a null return, so callers must check for
 * null and cannot tell a failure from a stored null object.
 */
package it.drabevan.android.midalib.helpers;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationHelpers {
    public static String serializeStringB64(Serializable serializableObject) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(serializableObject);
            // The flush pushes ObjectOutputStream's buffered block data into the byte array;
            // without it toByteArray could miss the tail of the object.
            objectOutputStream.flush();
            byte[] bytePayload = byteArrayOutputStream.toByteArray();
            // DEFAULT encoding adds line breaks, which deserializeStringB64 accepts because it
            // decodes with the same flags.
            return Base64.encodeToString(bytePayload, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Serializable deserializeStringB64(String value) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT));
            ObjectInputStream ois = new ObjectInputStream(bais);
            // Only the first object in the payload is read; malformed Base64 or bytes end up in
            // the catch and give null.
            return (Serializable) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public static byte[] serializeObject(Serializable serializableObject) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(serializableObject);
            objectOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects the exact bytes produced by serializeObject, with no Base64 layer.
     */
    public static Serializable deserializeObject(byte[] bytes) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (Serializable) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
