/*
 * Provides a generic record built from an ordered array of JTxRx fields, each optionally paired
 * with a display name, that writes and reads itself by handing the stream to every field in array
 * order. Subclasses pass parallel class and name arrays to the protected constructor, which
 * creates one field per class through its no-arg constructor. The public int constructor instead
 * takes a row from the two static tables at the end of the class. Typed accessors cast a slot to
 * the numeric, string or data field type that subclass getters and setters rely on. addField
 * appends a field after construction, and from then on that field takes part in transmission,
 * reception, equality and printing.
 */
package com.dallerio.rollcall.jrollfluid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Implementing JTxRx lets a record sit inside another record as a single field. Structure 2 nests
 * a JRCDevInfoStr this way, and structure 39 nests a JRCBlockHeaderStr.
 */
public class JRCBase implements JTxRx, Serializable {

    /**
     * The array order is the wire order used by txPacket and rxPacket. setField can replace a
     * slot, and addField can grow the array.
     */
    private JTxRx[] fields;
    /**
     * This array may be shorter than fields, as in structure 5, which has one field and no names.
     * toString then prints the unnamed values without a "name=" prefix.
     */
    private String[] fieldNames;

    /**
     * classes and names are parallel arrays. The length of classes alone sets how many fields the
     * record has. Each class needs an accessible no-arg constructor and must implement JTxRx,
     * because every instance is cast to that type.
     */
    protected JRCBase(Class[] classes, String[] names) {
        fields = new JTxRx[classes.length];
        try {
            for(int i = 0; i < fields.length; i++) {
                // newInstance runs the no-arg constructor. A class that is not a JTxRx makes the
                // cast throw ClassCastException, and this constructor does not catch it.
                fields[i] = (JTxRx) classes[i].newInstance();
            }
        }
        catch (InstantiationException e) {
            // The loop sits inside the try, so a failure prints the trace and construction carries
            // on with this slot and every later slot left null.
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            // Handled the same way as the InstantiationException above.
            e.printStackTrace();
        }
        // The caller's array is kept by reference. addField later replaces it with a grown copy.
        fieldNames = names;
    }

    /**
     * Builds the layout numbered structIndex from the tables below. For example, 43 gives a
     * JRCFileInfoHdrStr and a JRCStringStr named FileInfo and FileName, which the RetFileDir
     * constants index. Index 4 gives a record with no fields, whose toString is "" and whose tx
     * and rx do nothing. An index outside 0 to 71 throws ArrayIndexOutOfBoundsException.
     */
    public JRCBase(int structIndex) {
        this(NESTED_STRUCT_TYPES[structIndex], STRUCT_FIELD_NAMES[structIndex]);
    }

    /**
     * Copies both arrays one slot longer and puts the new field and name last, so the order of
     * addField calls fixes where the new data sits on the wire. The name lines up with its field
     * only when the two arrays were the same length beforehand.
     */
    protected void addField(JTxRx field, String name) {
        fields = Arrays.copyOf(fields, fields.length + 1);
        fieldNames = Arrays.copyOf(fieldNames, fieldNames.length + 1);
        fields[fields.length - 1] = field;
        fieldNames[fieldNames.length - 1] = name;
    }

    /**
     * Two records are equal only when they have the same runtime class, the same number of fields,
     * and pairwise-equal fields in the same order. Field names play no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || obj.getClass() != getClass())
            return false;
        JRCBase base = (JRCBase) obj;
        if (fields.length != base.fields.length)
            return false;
        for(int i = 0; i < fields.length; i++)
            if (!fields[i].equals(base.fields[i]))
                return false;
        return true;
    }

    /**
     * Builds "(" then one entry per field joined by ". " and closed by ")". For structure 3 with
     * TermCode and TermString this gives "(TermCode=<code>. TermString=<text>)", where each value
     * is the field's own toString. A record with no fields prints as an empty string rather than
     * "()".
     */
    public String toString(){
        if (fields.length == 0)
            return "";
        StringBuilder sb = new StringBuilder("(");
        for(int i = 0; i < fields.length; i++){
            // Fields whose index is past the end of fieldNames are printed as bare values.
            if (i < fieldNames.length)
                sb.append(fieldNames[i]).append('=');
            sb.append(fields[i]);
            if (i == fields.length - 1)
                sb.append(')');
            else
                sb.append(". ");
        }
        return sb.toString();
    }

    /**
     * Returns the slot without a cast. The index must be between 0 and the field count minus one.
     */
    public JTxRx getField(int i) {
        return fields[i];
    }

    /**
     * Each typed accessor casts the slot, so asking for the wrong type throws ClassCastException.
     * Subclass getters and setters for numbers all go through this one.
     */
    public JRCLongStr getNumberField(int i) {
        return (JRCLongStr) fields[i];
    }

    /**
     * Used for text slots. A JRCFixedLengthStringStr also passes this cast because it extends
     * JRCStringStr.
     */
    public JRCStringStr getStringField(int i) {
        return (JRCStringStr) fields[i];
    }

    /**
     * Used by JRCFuncStatusStr for its data blob slot.
     */
    public JRCDataStr getDataField(int i) {
        return (JRCDataStr) fields[i];
    }

    /**
     * Replaces the slot with no type check. The new object is what txPacket writes and rxPacket
     * fills from then on.
     */
    public void setField(int i, JTxRx field) {
        fields[i] = field;
    }

    /**
     * Writes each field back to back with no separators or count. The receiver must therefore
     * build the same layout, in the same order, to read it back.
     */
    public void txPacket(DataOutputStream dos) throws IOException {
        for (JTxRx field : fields) {
            field.txPacket(dos);
        }
    }

    /**
     * Reads into the existing field objects in array order, so the layout must be fully built
     * before this is called. JRCFuncStatusStr appends an extra field afterwards, based on the mode
     * it has just read.
     */
    public void rxPacket(DataInputStream dis) throws IOException {
        for (JTxRx field : fields) {
            field.rxPacket(dis);
        }
    }


    /**
     * Field indices for structure 2: two unsigned shorts followed by a nested JRCDevInfoStr.
     */
    public class Connect {
        public static final int SERVICE             = 0;
        public static final int USER_LEVEL          = 1;
        public static final int DEVICE_INFO         = 2;
    }

    /**
     * Field indices for structure 3: a numeric code followed by a fixed-length string.
     */
    public class Term {
        public static final int CODE                = 0;
        public static final int TERM_STRING         = 1;
    }

    /**
     * Field indices for structure 43: a JRCFileInfoHdrStr followed by a file name string.
     */
    public class RetFileDir {
        public static final int FILE_INFO_HDR       = 0;
        public static final int FILENAME            = 1;
    }

    // Field types of each nested structure, indexed by structure number
    private static final Class[][] NESTED_STRUCT_TYPES = {
            {JRCStringStr.class},                                                   // 0
            {JRCStringStr.class},                                                   // 1
            {JRCUShortStr.class, JRCUShortStr.class, JRCDevInfoStr.class},          // 2
            {JRCUShortStr.class, JRCFixedLengthStringStr.class},                    // 3
            {},                                                                     // 4
            {JRCStatusStr.class},                                                   // 5
            {},                                                                     // 6
            {JRCIdStr.class},                                                       // 7
            {JRCUShortStr.class},                                                   // 8
            {JRCFuncStr.class},                                                     // 9
            {JRCDispStr.class},                                                     //10
            {JRCUShortStr.class},                                                   //11
            {JRCFuncStatusStr.class},                                               //12
            {},                                                                     //13
            {},                                                                     //14
            {JRCIdStr.class},                                                       //15
            {JRCFuncStatusStr.class},                                               //16
            {JRCTimeStr.class},                                                     //17
            {},                                                                     //18
            {},                                                                     //19
            {JRCDevInfoStr.class},                                                  //20
            {JRCUByteStr.class},                                                    //21
            {},                                                                     //22
            {},                                                                     //23
            {},                                                                     //24
            {JRCUShortStr.class, JRCUShortStr.class, JRCStringStr.class},           //25
            {JRCUShortStr.class, JRCUShortStr.class},                               //26
            {JRCUByteStr.class},                                                    //27
            {},                                                                     //28
            {},                                                                     //29
            {JRCFuncStyleStr.class},                                                //30
            {},                                                                     //31
            {},                                                                     //32
            {JRCDevInfoStr.class},                                                  //33
            {},                                                                     //34
            {JRCUShortStr.class, JRCUByteStr.class},                                //35
            {JRCUShortStr.class},                                                   //36
            {JRCUShortStr.class},                                                   //37
            {},                                                                     //38
            {JRCBlockHeaderStr.class},                                              //39
            {},                                                                     //40
            {},                                                                     //41
            {JRCStringStr.class},                                                   //42
            {JRCFileInfoHdrStr.class, JRCStringStr.class},                          //43
            {},                                                                     //44
            {},                                                                     //45
            {JRCStringStr.class},                                                   //46
            {},                                                                     //47
            {JRCStringStr.class, JRCStringStr.class},                               //48
            {},                                                                     //49
            {},                                                                     //50
            {JRCFileStr.class, JRCStringStr.class},                                 //51
            {JRCFileStr.class, JRCFileInfoHdrStr.class},                            //52
            {JRCFileStr.class},                                                     //53
            {},                                                                     //54
            {JRCFileStr.class},                                                     //55
            {JRCFileStr.class, JRCDataStr.class},                                   //56
            {JRCFileStr.class, JRCDataStr.class},                                   //57
            {},                                                                     //58
            {JRCFileStr.class},                                                     //59
            {},                                                                     //60
            {},                                                                     //61
            {},                                                                     //62
            {},                                                                     //63
            {JRCStringStr.class},                                                   //64
            {JRCLongStr.class},                                                     //65
            {JRCMenuSizeStr.class},                                                 //66
            {JRCLongStr.class},                                                     //67
            {JRCMenuStr.class},                                                     //68
            {JRCLongStr.class},                                                     //69
            {JRCValueStr.class},                                                    //70
            {JRCValueStr.class}                                                     //71
    };

    // Field names of each nested structure, indexed by structure number
    private static final String[][] STRUCT_FIELD_NAMES = {
            {"Description"},                // 0
            {"Description"},                // 1
            {"Service","UserLevel","AttachingClient"},  // 2
            {"TermCode","TermString"},      // 3
            {},                             // 4
            {},                             // 5
            {},                             // 6
            {},                             // 7
            {"MenuIndex"},                  // 8
            {},                             // 9
            {},                             //10
            {"Command"},                    //11
            {},                             //12
            {},                             //13
            {},                             //14
            {},                             //15
            {},                             //16
            {},                             //17
            {},                             //18
            {},                             //19
            {},                             //20
            {"Port"},                       //21
            {},                             //22
            {},                             //23
            {},                             //24
            {"WaitTime","Mode","String"},   //25
            {"Services to clear","Num sessions to free"},  //26
            {"Readyness"},                  //27
            {},                             //28
            {},                             //29
            {},                             //30
            {},                             //31
            {},                             //32
            {},                             //33
            {},                             //34
            {"Index","Pkt type"},           //35
            {"Command"},                    //36
            {"Command"},                    //37
            {},                             //38
            {},                             //39
            {},                             //40
            {},                             //41
            {"FileName"},                   //42
            {"FileInfo","FileName"},        //43
            {},                             //44
            {},                             //45
            {"Path"},                       //46
            {},                             //47
            {"OldName","NewName"},          //48
            {},                             //49
            {},                             //50
            {"FileStr","FileName"},         //51
            {"FileStr","FileInfoHdrStr"},   //52
            {},                             //53
            {},                             //54
            {"FileStr"},                    //55
            {"FileStr"},                    //56
            {"FileStr"},                    //57
            {},                             //58
            {},                             //59
            {},                             //60
            {},                             //61
            {},                             //62
            {},                             //63
            {"Path"},                       //64
            {"MenuIndex"},                  //65
            {},                             //66
            {"MenuIndex"},                  //67
            {},                             //68
            {"Command"},                    //69
            {},                             //70
            {}                              //71
    };

}
