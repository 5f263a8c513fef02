/*
 * Maps Java reflection types onto Thrift wire type codes and reads or writes values of those types
 * through a Protocol. classToTType is the hub: readFields and readStruct compare each incoming
 * field's wire code with the code derived from the target Java type, and writeElement switches on
 * it to choose a writer. Lists, maps, sets and structs recurse through readElement and
 * writeElement, and use the generic type arguments of List, Map and Set to type their elements, so
 * callers must pass parameterized Type objects rather than raw classes. Structs are handled
 * reflectively through fields annotated with TFieldMetadata and an optional boolean __isset_vector
 * field, and a public validate method is invoked when one exists.
 */
package com.amazon.whisperlink.thrift;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.thrift.impl.EndpointSerializer;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperplay.ServiceEndpoint;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import com.amazon.whisperplay.thrift.TFieldMetadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TSet;
import org.apache.thrift.protocol.TStruct;

/**
 * This class provides generic read/write the supported thrift types
 */
public final class MarshalHelper {
    /**
     * Log tag for every message emitted by this class.
     */
    private static final String TAG = "MarshalHelper";

    /**
     * @param type - The Class or parameterized type of the object
     * @return The ttype identifier of the class otherwise -1 is returned
     */
    public static byte classToTType(Type type) {
        // Checks run in a fixed order: scalars first, then the three Java types carried as Thrift
        // string, then generic containers by raw type, then enums, and last any other Class as a
        // struct. The order matters because an enum is also a Class, so testing it after the
        // struct catch-all would give 12 instead of 8. A raw List.class is a Class and not a
        // ParameterizedType, so it falls through to struct (12).
        if (Void.class.equals(type) || void.class.equals(type)) {
            return 1; // void
        }
        if (Boolean.class.equals(type) || boolean.class.equals(type)) {
            return 2; // bool
        }
        if (Byte.class.equals(type) || byte.class.equals(type)) {
            return 3; // byte
        }
        if (Double.class.equals(type) || double.class.equals(type)) {
            return 4; // double
        }
        if (Short.class.equals(type) || short.class.equals(type)) {
            return 6; // i16
        }
        if (Integer.class.equals(type) || int.class.equals(type)) {
            return 8; // i32
        }
        if (Long.class.equals(type) || long.class.equals(type)) {
            return 10; // i64
        }
        if (String.class.equals(type)) {
            return 11; // string
        }
        // byte[] and ServiceEndpoint share code 11 with String. readElement tells them apart by
        // the declared type, and writeElement by the runtime value.
        if (byte[].class.equals(type)) {
            return 11;
        }
        if (ServiceEndpoint.class.equals(type)) {
            return 11;
        }
        // should be covered by previous case (byte[])
        if (type instanceof GenericArrayType) {
            GenericArrayType aryType = (GenericArrayType) type;
            if (aryType.getGenericComponentType().equals(byte.class) || aryType.getGenericComponentType().equals(Byte.class)) {
                return 11;
            }
        }

        // Only an exact raw type of List, Map or Set matches. A field declared as ArrayList<T> is
        // neither a matching ParameterizedType nor a Class, so it ends at -1.
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType().equals(List.class)) {
            return 15; // list
        }
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType().equals(Map.class)) {
            return 13; // map
        }
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType().equals(Set.class)) {
            return 14; // set
        }
        if (type instanceof Class && Enum.class.isAssignableFrom((Class) type)) {
            return 8; // enums are sent as i32
        }
        if (type instanceof Class) { // NOPMD
            return 12; // struct
        }

        // Reached for type variables, wildcards, non-byte generic arrays and other parameterized
        // types. writeElement writes nothing for -1, and readFields and readStruct skip the wire
        // field instead of reading it.
        Log.info(TAG, "Unknown Type " + type + " is NOT Class instance, but is:" + type.getClass());
        if (type instanceof ParameterizedType) {
            Log.info(TAG, "Unknown Type " + type + " is a parameterized type with raw type " + ((ParameterizedType) type).getRawType());
        }

        Log.error(TAG, "classToTType: Cannot convert to TType.  Type to convert:" + type);
        return -1;
    }

    /**
     * Overload with no EndpointSerializer. A ServiceEndpoint value therefore comes back as raw
     * bytes rather than as an endpoint.
     */
    public static Object readElement(TProtocol iprot, int ttype, Type type) throws TException {
        return readElement(iprot, ttype, type, null);
    }

    /**
     * @param iprot The thrift stream from which this value is read
     * @param ttype Thrift Type of element
     * @return the IDL type the value of the element read from the stream
     */
    public static Object readElement(TProtocol iprot, int ttype, Type type, EndpointSerializer endpointSerializer) throws TException {
        // ttype comes from the wire, and type decides how the ambiguous codes 8 and 11 are decoded
        // and how containers type their elements. Nested elements inside lists, maps, sets and
        // structs are read through the overload that has no serializer.
        Object val;
        switch (ttype) {
        case 1: // void
            val = null;
            break;
        case 2: // bool
            val = iprot.readBool();
            break;
        case 3: // byte
            val = iprot.readByte();
            break;
        case 4: // double
            val = iprot.readDouble();
            break;
        case 6: // i16
            val = iprot.readI16();
            break;
        case 8: // i32
            // i32 serves both ints and enums. Any other declared type is taken as a Class with a
            // static findByValue(int) that maps the wire integer to a constant.
            if (type.equals(int.class) || type.equals(Integer.class)) {
                val = iprot.readI32();
            } else {
                try {
                    // need to easily support switching on enums
                    Method findByValue = ((Class) type).getMethod("findByValue", int.class);
                    if (findByValue != null) {
                        val = findByValue.invoke(null, new Integer(iprot.readI32()));
                    } else {
                        val = null;
                    }
                } catch (Exception e) {
                    Log.error(TAG, "Exception reading enum", e);
                    val = null;
                }
            }
            break;
        case 10: // i64
            val = iprot.readI64();
            break;
        case 11: // string
            // Code 11 is decoded by the declared type. String reads text, ServiceEndpoint reads a
            // string and hands it to the serializer, and anything else, such as byte[], reads raw
            // binary.
            if (type.equals(String.class)) {
                val = iprot.readString();
            } else if (type.equals(ServiceEndpoint.class)) {
                if (endpointSerializer != null) {
                    try {
                        val = endpointSerializer.deserialize(iprot.readString());
                    } catch (IOException e) {
                        // The IOException is turned into a TException, which the method's throws
                        // clause lets escape.
                        throw new TException("Could not deserialize service endpoint");
                    }
                } else {
                    Log.error(TAG, "Trying to deserialize endpoint without providing mechanism");
                    // The bytes are still consumed so the stream stays aligned, but the returned
                    // object is the raw binary and not a ServiceEndpoint.
                    val = TBaseHelper.byteBufferToByteArray(iprot.readBinary());
                }
            } else {
                val = TBaseHelper.byteBufferToByteArray(iprot.readBinary());
            }
            break;
        case 12: // struct
            val = readStruct(iprot, type);
            break;
        case 13: // map
            val = readMap(iprot, type);
            break;
        case 14: // set
            val = readSet(iprot, type);
            break;
        case 15: // list
            val = readList(iprot, type);
            break;
        // Unknown codes return null without reading anything from the stream.
        default:
            val = null;
            break;
        }
        return val;
    }

    /**
     * @param iprot - The Thrift Protocol
     * @param ids - The field ids to read.
     * @param types - The type of each field id.
     * @return array with the values read
     */
    public static Object[] readFields(TProtocol iprot, short[] ids, Type[] types, EndpointSerializer endpointSerializer) throws TException {
        // Reads one struct-shaped block against a list of expected fields. Each wire field's id is
        // looked up linearly in ids, and its value is stored in values at that same index. Fields
        // absent from the stream stay null; for example, ids {1,3} with only id 3 on the wire
        // gives {null, value3}.
        int i;
        Object[] values = new Object[ids.length];
        TField tfield;

        iprot.readStructBegin();
        for (;;) {
            tfield = iprot.readFieldBegin();
            // Type 0 is the stop marker that ends a struct's field list.
            if (tfield.type == 0) {
                break;
            }
            // If ids holds a duplicate, the first position wins. A field repeated on the wire
            // overwrites the earlier value in its slot.
            for (i = 0; i < ids.length; i++) {
                if (ids[i] == tfield.id) {
                    break;
                }
            }
            // For readFields, an unknown id or incorrect type causes a discard;
            // name is not checked
            if (i == ids.length) {
                TProtocolUtil.skip(iprot, tfield.type);
            } else {
                Type type = types[i];
                // An unsupported Java type yields -1 here, so its field is skipped rather than
                // decoded.
                if (tfield.type == classToTType(type)) {
                    values[i] = readElement(iprot, tfield.type, type, endpointSerializer);
                } else {
                    TProtocolUtil.skip(iprot, tfield.type);
                }
            }
            // readFieldEnd runs after both the read and the skip paths, so every field is closed
            // exactly once.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        return values;
    }

    private static List<Object> readList(TProtocol iprot, Type type) throws TException {

        /*
         * Get the contents of the User-Defined type. Hopefully the type used
         * in the list is not also parameterized with a parameterized type =)
         */
        Type[] listTypes = (type instanceof ParameterizedType) ? ((ParameterizedType) type).getActualTypeArguments() : null;
        // Element typing comes from the single generic argument. A raw or non-parameterized type
        // is rejected before anything is read from the stream.
        if (listTypes == null || listTypes.length != 1) {
            throw new TException("List expects too many types, or is not parameterized");
        }
        TList list = iprot.readListBegin();
        // A negative size is rejected. A size of 0 yields an empty list after the begin and end
        // markers.
        if (list.size < 0) {
            throw new TException("Negative list size: " + list.size);
        }
        List<Object> val = new ArrayList<Object>();
        for (int i = 0; i < list.size; i++) {
            // The wire elemType picks the reader and listTypes[0] shapes the value. No
            // EndpointSerializer is passed down.
            val.add(readElement(iprot, list.elemType, listTypes[0]));
        }
        iprot.readListEnd();
        return val;
    }

    private static Map<Object, Object> readMap(TProtocol iprot, Type type) throws TException {

        /*
         * Get the contents of the User-Defined type. Hopefully neither type
         * used in the map is also parameterized with a parameterized type =)
         */
        Type[] mapTypes = (type instanceof ParameterizedType) ? ((ParameterizedType) type).getActualTypeArguments() : null;
        // Same scheme as readList, but with two type arguments: key first, then value.
        if (mapTypes == null || mapTypes.length != 2) {
            throw new TException("Map expects too many types, or is not parameterized");
        }
        TMap map = iprot.readMapBegin();
        if (map.size < 0) {
            throw new TException("Negative map size: " + map.size);
        }
        // Because this is a HashMap, a key repeated on the wire keeps only its last value, and
        // wire order is not kept.
        Map<Object, Object> val = new HashMap<Object, Object>();
        for (int i = 0; i < map.size; i++) {
            // Java evaluates arguments left to right, so the key is read before its value,
            // matching the wire layout and writeMap's order.
            val.put(readElement(iprot, map.keyType, mapTypes[0]), readElement(iprot, map.valueType, mapTypes[1]));
        }
        iprot.readMapEnd();
        return val;
    }

    private static Set<Object> readSet(TProtocol iprot, Type type) throws TException {

        /*
         * Get the contents of the User-Defined type. Hopefully the type used
         * in the set is not also parameterized with a parameterized type =)
         */
        Type[] setTypes = (type instanceof ParameterizedType) ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (setTypes == null || setTypes.length != 1) {
            throw new TException("Set expects too many types, or is not parameterized");
        }
        TSet set = iprot.readSetBegin();
        if (set.size < 0) {
            throw new TException("Negative set size: " + set.size);
        }
        // A HashSet drops duplicate elements, so the result may hold fewer than set.size items.
        Set<Object> val = new HashSet<Object>();
        for (int i = 0; i < set.size; i++) {
            val.add(readElement(iprot, set.elemType, setTypes[0]));
        }
        iprot.readSetEnd();
        return val;
    }

    @SuppressWarnings("unchecked")
    private static Object readStruct(TProtocol iprot, Type type) throws TException {
        // DeviceCallback is not built by reflection; it reads itself with its own read method.
        if (type.equals(DeviceCallback.class)) {
            Log.debug(TAG, "legacy DeviceCallback readStruct marshaling");
            DeviceCallback val = new DeviceCallback();
            val.read(iprot);
            return val;
        }

        Object val;
        Class cls = (Class) type;
        try {
            // Needs a no-argument constructor that is accessible. Without one, the read fails with
            // a TException before any struct bytes are consumed.
            val = cls.newInstance();
        } catch (Exception e) {
            Log.error(TAG, "Exception reading struct - cannot create class:" + cls);
            throw new TException("Cannot instanciate " + cls);
        }
        // getDeclaredFields covers only this class and not its superclasses. tfields[i] parallels
        // fields[i] and is null for fields that lack TFieldMetadata.
        Field[] fields = cls.getDeclaredFields();
        TFieldMetadata[] tfields = new TFieldMetadata[fields.length];
        boolean[] isSet = null;
        Field f = null;
        for (int i = 0; i < fields.length; i++) {
            tfields[i] = fields[i].getAnnotation(TFieldMetadata.class);
            // The first field named __isset_vector is remembered. Its boolean array records which
            // fields were received, indexed by each field's isSetIndex.
            if (f == null && fields[i].getName().equals("__isset_vector")) {
                f = fields[i];
            }
        }
        if (f != null) {
            f.setAccessible(true);
            try {
                // The reference obtained is the struct's own array, so entries marked below change
                // the object directly.
                isSet = (boolean[]) f.get(val);
            } catch (Exception e) {
                Log.error(TAG, "Exception reading struct - cannot get isSet vector");
            }
        }
        iprot.readStructBegin();
        for (;;) {
            TField tfield = iprot.readFieldBegin();
            if (tfield.type == 0) {
                break;
            }
            int i;
            // Matching is by annotation id only. When two fields share an id, the first in
            // getDeclaredFields order wins.
            for (i = 0; i < tfields.length; i++) {
                if (tfields[i] != null && tfields[i].id() == tfield.id) {
                    break;
                }
            }
            // For read, both an unknown id and an incorrect type
            // cause a discard
            if (i == tfields.length) { // can't find this field
                TProtocolUtil.skip(iprot, tfield.type);
                iprot.readFieldEnd();
                continue;
            }
            // getGenericType keeps type arguments such as List<String>, which readList and readMap
            // need to type their elements.
            Type innerType = fields[i].getGenericType();
            if (tfield.type != classToTType(innerType)) {
                TProtocolUtil.skip(iprot, tfield.type);
                iprot.readFieldEnd();
                continue;
            }

            // The expected code is used for the read; the check above ensures it equals the wire
            // code.
            Object fieldVal = readElement(iprot, classToTType(innerType), innerType);
            iprot.readFieldEnd();
            try {
                // A failure to set the field is logged and that value is dropped, while the struct
                // keeps being read to its stop marker.
                fields[i].set(val, fieldVal);
                // An isSetIndex below 0 means the field has no slot in the vector.
                int idx = tfields[i].isSetIndex();
                if (idx >= 0 && isSet != null) {
                    isSet[idx] = true;
                }
            } catch (Exception e) {
                Log.error(TAG, "Exception reading struct - cannot set field:" + fields[i].getName());
            }
        }
        if (isSet != null) {
            try {
                // f is non-null here, because isSet can only have been assigned after f was found.
                f.set(val, isSet);
            } catch (Exception e) {
                Log.error(TAG, "Exception reading struct - cannot set isSet vector");
            }
        }
        iprot.readStructEnd();
        // Validation runs only after the whole struct has been consumed, so a failing validate
        // throws with the stream already past this struct.
        validateStruct(val, cls);
        return val;
    }

    private static void validateStruct(Object obj, Class<?> cls) throws TException {
        // attempt validation of the object using reflection
        // if no validate method exists, log a message and continue
        try {
            // Looks up a public no-argument validate method. Only a TException raised by validate
            // itself propagates; reflection problems and other exceptions from validate are just
            // logged.
            Method meth = cls.getMethod("validate");
            if (meth != null) {
                meth.invoke(obj);
            }
        } catch (SecurityException secEx) {
            Log.error(TAG, "Exception calling validate.  data unvalidated");
        } catch (NoSuchMethodException nsmEx) {
            Log.warning(TAG, "No validate method, data unvalidated");
        } catch (IllegalArgumentException iaEx) {
            Log.error(TAG, "Exception calling validate.  data unvalidated", iaEx);
        } catch (IllegalAccessException iaEx) {
            Log.error(TAG, "Exception calling validate.  data unvalidated", iaEx);
        } catch (InvocationTargetException e) {
            // Unwraps the exception so callers see validate's own TException rather than the
            // reflective wrapper.
            Throwable cause = e.getCause();
            if (cause instanceof TException) {
                throw (TException) cause;
            } else {
                Log.error(TAG, "Exception calling validate.  data unvalidated", e);
            }
        }
    }

    public static void writeElement(TProtocol oprot, Type type, Object value) throws TException {
        // Defaults secure to true, which makes writeStruct call validate before writing.
        writeElement(oprot, type, value, true);
    }

    public static void writeElement(TProtocol oprot, Type type, Object value, boolean secure) throws TException {
        writeElement(oprot, type, value, secure, null);
    }

    public static void writeElement(TProtocol oprot, Type type, Object value, boolean secure, EndpointSerializer endpointSerializer) throws TException {
        // The code comes from the declared type, not from the value's runtime class. The boxed
        // casts below throw ClassCastException if the two disagree, and a null value under a
        // scalar code fails on unboxing.
        switch (classToTType(type)) {
        case 1: // void
            break;
        case 2: // bool
            oprot.writeBool((Boolean) value);
            break;
        case 3: // byte
            oprot.writeByte((Byte) value);
            break;
        case 4: // double
            oprot.writeDouble((Double) value);
            break;
        case 6: // i16
            oprot.writeI16((Short) value);
            break;
        case 8: // i32
            // Non-Integer values are written through a public getValue() that returns Integer. If
            // the lookup or the call fails, nothing is written for this element.
            if (value instanceof java.lang.Integer) {
                oprot.writeI32((Integer) value);
            } else {
                try {
                    Method getValue = ((Class) type).getMethod("getValue");
                    if (getValue != null) {
                        oprot.writeI32(((Integer) getValue.invoke(value)).intValue());
                    }
                } catch (Exception e) {
                    Log.error(TAG, "Exception reading enum", e);
                }
            }
            break;
        case 10: // i64
            oprot.writeI64((Long) value);
            break;
        case 11: // string
            // Here the choice is made on the runtime value, unlike readElement, which uses the
            // declared type.
            if (value instanceof byte[]) {
                oprot.writeBinary(ByteBuffer.wrap((byte[]) value));
            } else if (value instanceof ServiceEndpoint) {
                if (endpointSerializer != null) {
                    try {
                        oprot.writeString(endpointSerializer.serialize((ServiceEndpoint) value));
                    } catch (IOException e) {
                        Log.error(TAG, "We couldn't write JSON, something went REALLY wrong");
                        throw new TException("Could not serialize service endpoint");
                    }
                } else {
                    // Without a serializer, nothing is written for this endpoint.
                    Log.error(TAG, "Trying to serialize endpoint without providing mechanism");
                }
            } else {
                oprot.writeString((String) value);
            }
            break;
        case 12: // struct
            // Only structs receive the secure flag. Container elements go through the two-argument
            // overload, so nested structs are validated and no serializer reaches them.
            writeStruct(oprot, type, value, secure);
            break;
        case 13: // map
            writeMap(oprot, type, (Map<?, ?>) value);
            break;
        case 15: // list
            writeList(oprot, type, (List<?>) value);
            break;
        case 14: // set
            writeSet(oprot, type, (Set<?>) value);

            break;
        default:
            break;
        }
    }

    public static void writeField(TProtocol oprot, short id, Type typeClass, Object value, String name) throws TException {
        writeField(oprot, id, typeClass, value, name, true, null);
    }

    public static void writeField(TProtocol oprot, short id, Type typeClass, Object value, String name, boolean secure, EndpointSerializer endpointSerializer) throws TException {
        // The descriptor name joins the name and the id; for example, "count" and 3 give "count3".
        TField field = new TField(name + id, classToTType(typeClass), id);

        Log.debug(TAG, "Writing Field. Type=" + typeClass + "  TType=" + classToTType(typeClass));
        // A null value writes no field header at all, so readers leave that field at its default
        // (null in readFields).
        if (value != null) {
            oprot.writeFieldBegin(field);
            writeElement(oprot, typeClass, value, secure, endpointSerializer);
            oprot.writeFieldEnd();
        }
    }

    private static void writeList(TProtocol oprot, Type typeClass, List<?> list) throws TException {
        // The list header's element code comes from the generic argument. An empty list still
        // writes a header carrying that code and a size of 0.
        Type[] params = (typeClass instanceof ParameterizedType) ? ((ParameterizedType) typeClass).getActualTypeArguments() : null;
        if (params == null || params.length != 1) {
            Log.debug(TAG, "List parameters not preserved");
            throw new TException("List has too many types, or is not parameterized");
        }
        oprot.writeListBegin(new TList(classToTType(params[0]), list.size()));
        for (Object val : list) {
            writeElement(oprot, params[0], val);
        }
        oprot.writeListEnd();

    }

    private static void writeMap(TProtocol oprot, Type typeClass, Map<?, ?> map) throws TException {
        Type[] params = (typeClass instanceof ParameterizedType) ? ((ParameterizedType) typeClass).getActualTypeArguments() : null;
        if (params == null || params.length != 2) {
            throw new TException("Map has too many types, or is not parameterized");
        }
        // The header takes its key and value codes from the two type arguments and its count from
        // map.size().
        oprot.writeMapBegin(new TMap(classToTType(params[0]), classToTType(params[1]), map.size()));

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Each key is written directly before its value, the order readMap expects.
            writeElement(oprot, params[0], entry.getKey());
            writeElement(oprot, params[1], entry.getValue());
        }

        oprot.writeMapEnd();
    }

    private static void writeSet(TProtocol oprot, Type typeClass, Set<?> set) throws TException {
        Type[] params = (typeClass instanceof ParameterizedType) ? ((ParameterizedType) typeClass).getActualTypeArguments() : null;
        if (params == null || params.length != 1) {
            throw new TException("Set has too many types, or is not parameterized");
        }
        oprot.writeSetBegin(new TSet(classToTType(params[0]), set.size()));
        for (Object val : set) {
            writeElement(oprot, params[0], val);
        }
        oprot.writeSetEnd();
    }

    /**
     * Writes an annotated object as a Thrift struct: a header, one field for each annotated member
     * that counts as present, and a stop marker.
     */
    private static void writeStruct(TProtocol oprot, Type typeClass, Object obj, boolean secure) throws TException {
        // A legacy DeviceCallback is written through its own write method
        if (typeClass.equals(DeviceCallback.class)) {
            Log.debug(TAG, "legacy DeviceCallback writeStruct marshaling");
            // A copy is built from obj through DeviceCallback's copy constructor, and that copy
            // writes itself.
            DeviceCallback val = new DeviceCallback((DeviceCallback) obj);
            val.write(oprot);
            return;
        }
        Class<?> cls = (Class<?>) typeClass;
        Field[] fields = cls.getDeclaredFields();
        TFieldMetadata[] tfields = new TFieldMetadata[fields.length];
        Field f = null;
        // Validation runs before any bytes are written, so a TException from validate leaves this
        // struct unwritten.
        if (secure) {
            validateStruct(obj, cls);
        }
        for (int i = 0; i < fields.length; i++) {
            tfields[i] = fields[i].getAnnotation(TFieldMetadata.class);
            if (f == null && fields[i].getName().equals("__isset_vector")) {
                f = fields[i];
            }
        }
        boolean[] isSet = null;
        if (f != null) {
            f.setAccessible(true);
            try {
                isSet = (boolean[]) f.get(obj);
            } catch (Exception e) {
                Log.error(TAG, "Exception writing struct - cannot get isSet vector");
            }
        }
        oprot.writeStructBegin(new TStruct(cls.getSimpleName()));
        for (int i = 0; i < fields.length; i++) {
            TFieldMetadata tfield = tfields[i];
            if (tfield == null) {
                continue;
            }

            int isSetIdx = tfield.isSetIndex();
            Object o = null;
            try {
                o = fields[i].get(obj);
            } catch (Exception e) {
                Log.error(TAG, "Exception writing struct - cannot get field:" + fields[i].getName());
            }
            // A field is written when it has no isset slot (-1) and is non-null, or when its isset
            // flag is true. For example, isSetIdx 2 with isSet[2] false skips the field whatever
            // it holds, and a tracked field is also skipped when the object has no isset vector.
            boolean value = (isSetIdx == -1 && o != null);
            if (value || (isSet != null && isSetIdx >= 0 && isSet[isSetIdx])) {
                // Uses writeField's default overload, which again drops a null value and passes no
                // serializer to nested values.
                writeField(oprot, tfield.id(), fields[i].getGenericType(), o, fields[i].getName());
            }
        }
        // Writes the type 0 stop marker that readStruct and readFields wait for.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
