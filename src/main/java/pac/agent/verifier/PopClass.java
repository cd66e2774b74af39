/*
 * PopClass records, for one instruction, the operand-stack types it pops and pushes, and holds the
 * rules the verifier uses to decide whether one stack type may stand where another is expected.
 * Types are small int codes that typesIntToStr and typesStrToInt turn to and from text names. A
 * boolean table, built lazily on first use, is indexed as expectations[expected][got]. The
 * int-like types are accepted as interchangeable before the table is consulted. When both sides
 * are object references, their class names are compared, and ParentTree is asked about the class
 * hierarchy only when AsmOutput.READ_CLASS_RELATION is set. The constructor stamps each pushed
 * element with the line that pushed it, and later calls change object types or constant values of
 * those same elements in place.
 */
package pac.agent.verifier;

import static pac.org.objectweb.asm.Opcodes.*;

import java.util.Arrays;
import java.util.HashSet;

/*
 * Class name PopClass because although pop and push together
 * contain all information, "pop" is emphasized in methods in this
 * class.
 */
public class PopClass {
  /**
   * FIRST_TYPE shares its value with NULL, so the table loops run over every real type code from 1
   * through LAST_TYPE.
   */
  public static final int FIRST_TYPE = 1;
  public static final int NULL = 1;
  public static final int ARRAY_REF = 2;
  public static final int OBJ_REF = 3;
  public static final int INT = 4;
  public static final int FLOAT = 5;

  /**
   * A long or double fills two stack slots, and each slot has its own code, so the table matches
   * word 1 and word 2 separately.
   */
  public static final int LONG_WORD_1 = 6;      // first word of long
  public static final int LONG_WORD_2 = 7;      // second word
  public static final int DOUBLE_WORD_1 = 8; 
  public static final int DOUBLE_WORD_2 = 9;

  /**
   * The SINGLE_WORD, TWO_WORD and ANY_WORD codes act as wildcards. As expected types (table rows)
   * they accept many concrete types, and the word number records which slot of the pattern they
   * stand for.
   */
  public static final int SINGLE_WORD_1 = 10;
  public static final int SINGLE_WORD_2 = 11;

  public static final int TWO_WORD_1 = 12; 
  public static final int TWO_WORD_2 = 13;

  public static final int ANY_WORD_1 = 14;
  public static final int ANY_WORD_2 = 15;
  public static final int ANY_WORD_3 = 16;
  public static final int ANY_WORD_4 = 17;

  public static final int RET_ADDR = 18; 

  public static final int BYTE = 19;

  public static final int BOOL = 20;
  public static final int CHAR = 21; 
  public static final int SHORT = 22;

  /**
   * LAST_TYPE is one past SHORT and is used as an inclusive loop bound. The table is sized VOID
   * (24), so index 23 is in range, but VOID itself cannot be used as an index.
   */
  private static final int LAST_TYPE = 23;

  // VOID is added for console output function to show no return value.
  // It is not an OPERAND or VARIABLE type in the real VM.
  private static final int VOID = 24;

  /**
   * These are the int-like codes that single_word_equality_type treats as interchangeable when
   * they differ.
   */
  private static HashSet<Integer> SINGLE_WORD_EQUALITIES = 
    new HashSet<Integer>
    (Arrays.asList
     (new Integer[] {
        INT,
            BYTE,
            BOOL,
            CHAR,
            SHORT}));
    
  /**
   * This stays null until initExpectations builds it. It is shared by every instance and every
   * caller.
   */
  private static boolean[][] expectations = null;

  private final String opcodeName;

  /**
   * The array is stored as given, and getPops hands back this same array.
   */
  private final TypeElem [] pops;

  /**
   * The pushed elements are mutated by the constructor, setPushConstVal and changePush, so callers
   * that hold these elements see those changes.
   */
  private final TypeElem [] pushes; 

  /* PopClass has opcode name, values to pop, and values to push */

  PopClass(AsmLine aline, String opCodeName, TypeElem[] pops, TypeElem[] pushes)
  {
    this.opcodeName = opCodeName;
    this.pops = pops;
    this.pushes = pushes;
    
    // record the line that pushed each element
    for (int i=0; i<pushes.length; i++) {
      TypeElem pushElem = pushes[i];
      pushElem.setWhoPushed(aline);
    }
  }

  String getOpcodeName() {
    return opcodeName;
  }

  /**
   * The names returned here are the same strings typesStrToInt accepts, so a known code converts
   * to a name and back unchanged. An unknown code gives a bracketed text containing the number
   * instead of throwing.
   */
  public static String typesIntToStr(int type)
  {
    String retval = null;
    switch (type) {
    case NULL:
      retval = "null";
      break;
    case ARRAY_REF:
      retval = "array-ref";
      break;
    case OBJ_REF:
      retval = "obj-ref";
      break;
    case INT:
      retval = "int";
      break;
    case FLOAT:
      retval = "float";
      break;
    case LONG_WORD_1:
      retval = "long-word1";
      break;
    case LONG_WORD_2:
      retval = "long-word2";
      break;
    case DOUBLE_WORD_1:
      retval = "double-word1";
      break;
    case DOUBLE_WORD_2:
      retval = "double-word2";      
      break;
    case SINGLE_WORD_1:
      retval = "single-word1";
      break;
    case SINGLE_WORD_2:
      retval = "single-word2";
      break;
    case TWO_WORD_1:
      retval = "two-word1";      
      break;
    case TWO_WORD_2:
      retval = "two-word2";
      break;
    
    case ANY_WORD_1:
      retval = "any-word1";
      break;
    case ANY_WORD_2:
      retval = "any-word2";
      break;
    case ANY_WORD_3:
      retval = "any-word3";
      break;
    case ANY_WORD_4:
      retval = "any-word4";
      break;
    case RET_ADDR:
      retval = "ret-address";
      break;
    case BYTE:
      retval = "byte";
      break;
    case BOOL:
      retval = "bool";    
      break;
    case CHAR:
      retval = "char";
      break;
    case SHORT:
      retval = "short";
      break;
    case VOID:
      retval = "void";
      break;
    default:
      retval = "[UNKNOWN type:" + type + "]";
      break;
    }
    return retval;
  }

  /**
   * Convert type string into an int that can be saved efficiently in 
   * code during verification.
   * @param str String
   * @return type constant
   * @throws MsgException if the string names no known type
   */
  static int typesStrToInt(String str)
    throws MsgException
  {
    // Matching is exact and case-sensitive. For example, "Int" is not recognised and reaches the
    // MsgException branch. A null str throws at the first equals call.
    int tkn_int;
    if (str.equals("int"))
      tkn_int = INT;
    else if (str.equals("bool"))
      tkn_int = BOOL;
    else if (str.equals("byte"))
      tkn_int = BYTE;
    else if (str.equals("char"))
      tkn_int = CHAR;
    else if (str.equals("short"))
      tkn_int = SHORT;
    else if (str.equals("null"))
      tkn_int = NULL;
    else if (str.equals("two-word1"))
      tkn_int = TWO_WORD_1;
    else if (str.equals("two-word2"))
      tkn_int = TWO_WORD_2;
    else if (str.equals("any-word1"))
      tkn_int = ANY_WORD_1;
    else if (str.equals("any-word2"))
      tkn_int = ANY_WORD_2;
    else if (str.equals("any-word3"))
      tkn_int = ANY_WORD_3;
    else if (str.equals("any-word4"))
      tkn_int = ANY_WORD_4;
    else if (str.equals("single-word1"))
      tkn_int = SINGLE_WORD_1;
    else if (str.equals("single-word2"))
      tkn_int = SINGLE_WORD_2;
    else if (str.equals("float"))
      tkn_int = FLOAT;
    else if (str.equals("long-word1"))
      tkn_int = LONG_WORD_1;
    else if (str.equals("long-word2"))
      tkn_int = LONG_WORD_2;
    else if (str.equals("double-word1"))
      tkn_int = DOUBLE_WORD_1;
    else if (str.equals("double-word2"))
      tkn_int = DOUBLE_WORD_2;
    else if (str.equals("obj-ref"))
      tkn_int = OBJ_REF;
    else if (str.equals("array-ref"))
      tkn_int = ARRAY_REF;
    else if (str.equals("ret-address"))
      tkn_int = RET_ADDR;
    else if (str.equals("void"))
      tkn_int = VOID;
    else {
      throw new MsgException("Unknown token read: " + str);
    }
    return tkn_int;
  }
    
    
  /**
     expectations[A][B] with A going down the column on the left and B going
     across the column.
   */
  private static synchronized void initExpectations()
  {
    // Because the method is synchronized and returns early once the table exists, the table is
    // built once and later calls return immediately.
    if (expectations != null) {
      return;
    }
    // 0th row and column are unused
    expectations = new boolean[VOID][VOID];
    for (int i=FIRST_TYPE; i<=LAST_TYPE; i++) {
      for (int j=FIRST_TYPE; j<=LAST_TYPE; j++) {
        expectations[i][j] = false;
      }
    }
            // The row is the expected type and the column is the type actually found. The table is
            // not symmetric: [OBJ_REF][ARRAY_REF] is true but [ARRAY_REF][OBJ_REF] is false, so an
            // array may be used where an object is expected but not the reverse.
            expectations[NULL][NULL] = true;
            expectations[NULL][OBJ_REF] = true;
            expectations[NULL][ARRAY_REF] = true;
        expectations[ARRAY_REF][ARRAY_REF] = true;
            expectations[ARRAY_REF][SINGLE_WORD_1] = true;
            expectations[ARRAY_REF][SINGLE_WORD_2] = true;
            expectations[ARRAY_REF][NULL] = true;
        expectations[OBJ_REF][OBJ_REF] = true;
            expectations[OBJ_REF][SINGLE_WORD_1] = true;
            expectations[OBJ_REF][SINGLE_WORD_2] = true;            
            expectations[OBJ_REF][ARRAY_REF] = true;
            expectations[OBJ_REF][NULL] = true;

        // These rows cover the int-like types. For example, [INT][CHAR] is true, so a char is
        // accepted where an int is expected. Distinct int-like pairs are usually accepted earlier
        // through SINGLE_WORD_EQUALITIES before these entries are read.
        expectations[CHAR][CHAR] = true;
        expectations[CHAR][INT] = true;
            expectations[CHAR][BYTE] = true;
            expectations[CHAR][BOOL] = true;
            expectations[CHAR][SINGLE_WORD_1] = true;
        expectations[SHORT][SHORT] = true;
            expectations[SHORT][INT] = true;
            expectations[SHORT][BYTE] = true;
            expectations[SHORT][BOOL] = true;
        expectations[INT][INT] = true;
            expectations[INT][NULL] = true;
            expectations[INT][SINGLE_WORD_1] = true;
            expectations[INT][SINGLE_WORD_2] = true;
            expectations[INT][BYTE] = true;
            expectations[INT][BOOL] = true;
            expectations[INT][CHAR] = true;
        expectations[BYTE][BYTE] = true;
        expectations[BYTE][INT] = true;
            expectations[BYTE][SINGLE_WORD_1] = true;
            expectations[BYTE][SINGLE_WORD_2] = true;
        expectations[BOOL][BOOL] = true;
        expectations[BOOL][INT] = true;
            expectations[BOOL][SINGLE_WORD_1] = true;
            expectations[BOOL][SINGLE_WORD_2] = true;

        expectations[FLOAT][FLOAT] = true;
            expectations[FLOAT][SINGLE_WORD_1] = true;
            expectations[FLOAT][SINGLE_WORD_2] = true;
        // Long and double rows only accept wildcard columns in the matching slot position. For
        // example, LONG_WORD_1 accepts ANY_WORD_1 or ANY_WORD_3, while LONG_WORD_2 accepts
        // ANY_WORD_2 or ANY_WORD_4.
        expectations[LONG_WORD_1][LONG_WORD_1] = true;
            expectations[LONG_WORD_1][ANY_WORD_1] = true;
            expectations[LONG_WORD_1][ANY_WORD_3] = true;
            expectations[LONG_WORD_1][TWO_WORD_1] = true;
        expectations[LONG_WORD_2][LONG_WORD_2] = true;
            expectations[LONG_WORD_2][ANY_WORD_2] = true;
            expectations[LONG_WORD_2][ANY_WORD_4] = true;
            expectations[LONG_WORD_2][TWO_WORD_2] = true;
        expectations[DOUBLE_WORD_1][DOUBLE_WORD_1] = true;
            expectations[DOUBLE_WORD_1][TWO_WORD_1] = true;
        expectations[DOUBLE_WORD_2][DOUBLE_WORD_2] = true;
            expectations[DOUBLE_WORD_2][TWO_WORD_2] = true;

        // A single-word wildcard accepts every one-slot concrete type, including RET_ADDR. It
        // never accepts either word of a long or a double.
        expectations[SINGLE_WORD_1][SINGLE_WORD_1] = true;
            expectations[SINGLE_WORD_1][SINGLE_WORD_2] = true;
            expectations[SINGLE_WORD_1][NULL] = true;
            expectations[SINGLE_WORD_1][ARRAY_REF] = true;
            expectations[SINGLE_WORD_1][OBJ_REF] = true;
            expectations[SINGLE_WORD_1][INT] = true;
            expectations[SINGLE_WORD_1][CHAR] = true;
            expectations[SINGLE_WORD_1][SHORT] = true;
            expectations[SINGLE_WORD_1][BYTE] = true;
            expectations[SINGLE_WORD_1][BOOL] = true;
            expectations[SINGLE_WORD_1][FLOAT] = true;
            expectations[SINGLE_WORD_1][RET_ADDR] = true;
        expectations[SINGLE_WORD_2][SINGLE_WORD_2] = true;
            expectations[SINGLE_WORD_2][SINGLE_WORD_1] = true;
            expectations[SINGLE_WORD_2][NULL] = true;
            expectations[SINGLE_WORD_2][ARRAY_REF] = true;
            expectations[SINGLE_WORD_2][OBJ_REF] = true;
            expectations[SINGLE_WORD_2][INT] = true;
            expectations[SINGLE_WORD_2][CHAR] = true;
            expectations[SINGLE_WORD_2][SHORT] = true;
            expectations[SINGLE_WORD_2][BYTE] = true;
            expectations[SINGLE_WORD_2][BOOL] = true;
            expectations[SINGLE_WORD_2][FLOAT] = true;
            expectations[SINGLE_WORD_2][RET_ADDR] = true;

        // A two-word pattern accepts the matching word of a long or a double. It also accepts a
        // single word, so two separate one-slot values can fill the pair.
        expectations[TWO_WORD_1][TWO_WORD_1] = true;
            expectations[TWO_WORD_1][SINGLE_WORD_1] = true;
            expectations[TWO_WORD_1][LONG_WORD_1] = true;
            expectations[TWO_WORD_1][DOUBLE_WORD_1] = true;
        expectations[TWO_WORD_2][TWO_WORD_2] = true;
            expectations[TWO_WORD_2][SINGLE_WORD_2] = true;
            expectations[TWO_WORD_2][LONG_WORD_2] = true;
            expectations[TWO_WORD_2][DOUBLE_WORD_2] = true;

        // ANY_WORD_1 and ANY_WORD_3 accept first words of long and double, and ANY_WORD_2 and
        // ANY_WORD_4 accept second words. This keeps slot parity aligned when a pattern spans two
        // two-slot values.
        expectations[ANY_WORD_1][ANY_WORD_1] = true;
            expectations[ANY_WORD_1][NULL] = true;
            expectations[ANY_WORD_1][ARRAY_REF] = true;
            expectations[ANY_WORD_1][OBJ_REF] = true;
            expectations[ANY_WORD_1][INT] = true;
            expectations[ANY_WORD_1][CHAR] = true;
            expectations[ANY_WORD_1][SHORT] = true;
            expectations[ANY_WORD_1][BYTE] = true;
            expectations[ANY_WORD_1][BOOL] = true;
            expectations[ANY_WORD_1][FLOAT] = true;
            expectations[ANY_WORD_1][RET_ADDR] = true;
            expectations[ANY_WORD_1][LONG_WORD_1] = true;
            expectations[ANY_WORD_1][DOUBLE_WORD_1] = true;
            expectations[ANY_WORD_1][SINGLE_WORD_1] = true;
            expectations[ANY_WORD_1][SINGLE_WORD_2] = true;
        expectations[ANY_WORD_2][ANY_WORD_2] = true;
            expectations[ANY_WORD_2][NULL] = true;
            expectations[ANY_WORD_2][ARRAY_REF] = true;
            expectations[ANY_WORD_2][OBJ_REF] = true;
            expectations[ANY_WORD_2][INT] = true;
            expectations[ANY_WORD_2][CHAR] = true;
            expectations[ANY_WORD_2][SHORT] = true;
            expectations[ANY_WORD_2][BYTE] = true;
            expectations[ANY_WORD_2][BOOL] = true;
            expectations[ANY_WORD_2][FLOAT] = true;
            expectations[ANY_WORD_2][RET_ADDR] = true;

            expectations[ANY_WORD_2][SINGLE_WORD_1] = true;
            expectations[ANY_WORD_2][SINGLE_WORD_2] = true;
            expectations[ANY_WORD_2][LONG_WORD_2] = true;
            expectations[ANY_WORD_2][DOUBLE_WORD_2] = true;
        expectations[ANY_WORD_3][ANY_WORD_3] = true;
            expectations[ANY_WORD_3][NULL] = true;
            expectations[ANY_WORD_3][ARRAY_REF] = true;
            expectations[ANY_WORD_3][OBJ_REF] = true;
            expectations[ANY_WORD_3][INT] = true;
            expectations[ANY_WORD_3][CHAR] = true;
            expectations[ANY_WORD_3][SHORT] = true;
            expectations[ANY_WORD_3][BYTE] = true;
            expectations[ANY_WORD_3][BOOL] = true;
            expectations[ANY_WORD_3][FLOAT] = true;
            expectations[ANY_WORD_3][RET_ADDR] = true;
            expectations[ANY_WORD_3][LONG_WORD_1] = true;

            expectations[ANY_WORD_3][DOUBLE_WORD_1] = true;
            expectations[ANY_WORD_3][SINGLE_WORD_1] = true;
            expectations[ANY_WORD_3][SINGLE_WORD_2] = true;
        expectations[ANY_WORD_4][ANY_WORD_4] = true;
            expectations[ANY_WORD_4][NULL] = true;
            expectations[ANY_WORD_4][ARRAY_REF] = true;
            expectations[ANY_WORD_4][OBJ_REF] = true;
            expectations[ANY_WORD_4][INT] = true;
            expectations[ANY_WORD_4][CHAR] = true;
            expectations[ANY_WORD_4][SHORT] = true;
            expectations[ANY_WORD_4][BYTE] = true;
            expectations[ANY_WORD_4][BOOL] = true;
            expectations[ANY_WORD_4][FLOAT] = true;
            expectations[ANY_WORD_4][RET_ADDR] = true;
            expectations[ANY_WORD_4][SINGLE_WORD_1] = true;
            expectations[ANY_WORD_4][SINGLE_WORD_2] = true;
            expectations[ANY_WORD_4][LONG_WORD_2] = true;
            expectations[ANY_WORD_4][DOUBLE_WORD_2] = true;

        // A return address matches only itself here. Storing one into an object slot is allowed
        // only through the astore case in expectAGotBType.
        expectations[RET_ADDR][RET_ADDR] = true;
  }
     
  // used by expectAGotB to check object types; for the listed opcodes
  //   any object type is accepted
  private static boolean expectedClassIsParentOfB(
    AsmOutput asmOut,
    int opcode, 
    String expected_A,
    String B)
  {
    // For these opcodes any object reference is accepted, so the method returns true before any
    // class names are compared.
    switch (opcode) {
    case ASTORE:
    case AASTORE:
    case 75:   // astore_0
    case 76:   // astore_1
    case 77:   // astore_2
    case 78:   // astore_3
    case IFNULL:
    case IFNONNULL:
    case ARETURN:
    case ATHROW:
    case CHECKCAST:
    case INSTANCEOF:
    case MONITORENTER:
    case MONITOREXIT:
      return true;

    default:
      break;
    }

    // An expected java/lang/Object accepts every class. Otherwise ParentTree decides whether B is
    // acceptable where expected_A is wanted.
    if (expected_A.equals(B) || expected_A.equals("java/lang/Object")) {
      return true;
    }
    return ParentTree.expectAGotBObj(asmOut, expected_A, B);
  }

  
  /**
   * This is true only for two different int-like codes. For example, (INT, BYTE) is true but (INT,
   * INT) is false, so identical types fall through to the table and score 0 rather than 1.
   */
  private static boolean single_word_equality_type(int A, int B)
  {
    // distinct int-like types are treated as interchangeable
    return (A != OBJ_REF && B != OBJ_REF
         && A != B 
         && SINGLE_WORD_EQUALITIES.contains(A) && SINGLE_WORD_EQUALITIES.contains(B));
  }

  private static boolean single_word_equality(TypeElem A_elem, TypeElem B_elem)
  {
    return single_word_equality_type(A_elem.getType(), B_elem.getType());
  }

  /**
     @return 0 for plain matches, 1 for types that differ but are allowed,
     2 for not allowed.
  */
  static int can_be_same_012(AsmOutput asmOut, 
    TypeElem A_elem, TypeElem B_elem)
  {
    // With type checking off, every pair counts as a plain match.
    if (!AsmOutput.DO_TYPE_CHECKING) {
      return 0;
    }
    initExpectations();

    // Int-like pairs return 1 before the table is read. For example, BYTE beside SHORT gives 1
    // even though [BYTE][SHORT] is false in the table.
    if (single_word_equality(A_elem, B_elem)) {
      return 1;
    }
    int int_retval = (expectations[A_elem.getType()][B_elem.getType()]
                      ? 0 : 2);
    // Only two object references that the table allowed go on to a class-name comparison. Every
    // other pair returns the table result, 0 or 2.
    if ((int_retval == 0) 
        && (A_elem.getType() == OBJ_REF) && (B_elem.getType() == OBJ_REF)) {
      String A_objtype = A_elem.getObjType();
      String B_objtype = B_elem.getObjType();
      // If both class names are null the result is 0. If exactly one is null the result is 1.
      if (A_objtype == null || B_objtype == null) {
        // trivial match, or an object of no known class beside a named one
        return (A_objtype == B_objtype) ? 0 : 1;
      }
      // if these two are not allowed in same var from syntax standpoint
      if (!A_objtype.equals(B_objtype)
          && !A_objtype.equals("java/lang/Object")) {
        // When class relations are read, the names are related if either is an ancestor of the
        // other. For example, A=java/lang/Number and B=java/lang/Integer gives 1 through the first
        // call. Unrelated classes give 2. Without relation data, any two differing names are
        // allowed with 1.
        if (AsmOutput.READ_CLASS_RELATION)
          {
            if (ParentTree.expectAGotBObj(asmOut,
                                          A_objtype,
                                          B_objtype)) {
              return 1;
            }
            return (ParentTree.expectAGotBObj(asmOut,
                                              B_objtype,
                                              A_objtype) 
                    ? 1 : 2);
          }
        return 1;
      }
      // Equal names, or A being java/lang/Object, count as a plain match. B being java/lang/Object
      // does not, and goes through the hierarchy branch instead.
      return 0;
    }
    return int_retval;
  }

  /*
    Checks whether a value B may be used where expectedElem is expected
    by the given opcode.
  */
  static boolean expectAGotB(AsmOutput asmOut, int opcode,
    TypeElem expectedElem, TypeElem B)
  {
    // The type-code check runs only when type checking is on. Otherwise it starts as true, and the
    // class check below can still turn it false.
    boolean retval = 
      (AsmOutput.DO_TYPE_CHECKING 
       ? expectAGotBType(opcode, expectedElem.getType(), B.getType())
       : true);
    if (AsmOutput.READ_CLASS_RELATION) {
      // Class names are compared only for two object references that already passed the type-code
      // test.
      if (retval && (expectedElem.getType() == OBJ_REF)
          && (B.getType() == OBJ_REF)) {
        retval = expectedClassIsParentOfB(asmOut, opcode, 
                                          expectedElem.getObjType(),
                                          B.getObjType());
      }
    }
    return retval;
  }


  /* @param opcode - astore variants also accept a return address
     where an object reference is expected
  */
  
  static boolean expectAGotBType(int opcode, int expectedType, int B)
  {
    boolean retval = false;
    initExpectations();
    // For astore variants, an object-reference slot also accepts RET_ADDR. The table alone would
    // reject this, because [OBJ_REF][RET_ADDR] is false.
    switch (opcode) {
    case ASTORE:
    case 75:   // astore_0
    case 76:   // astore_1
    case 77:   // astore_2
    case 78:   // astore_3
        retval = (expectedType == OBJ_REF) && (B == RET_ADDR);
        break;
    default:
      // make retval from normal test
      break;
    }

    // If the astore rule did not apply, int-like equivalence is tried before the table. For
    // example, expected INT with SHORT found is true through equivalence, although [INT][SHORT] is
    // false in the table.
    if (!retval) {
      if (single_word_equality_type(expectedType, B)) {
        retval = true;
      } else {
        retval = expectations[expectedType][B];
      }
    }
    return retval;
  }

  /**
   * This mutates pushes[index] in place, so index must be within the pushes array.
   */
  void setPushConstVal(int index, String constVal) {
    TypeElem elem = pushes[index];
    elem.setConstVal(constVal);
  }

  /**
   * Prints one line: the indent, the label, then each element's toString followed by a space. An
   * empty array prints only the label.
   */
  void printPops(AsmOutput asmOut, String indent)
  {
    asmOut.print(indent + "pop:  ");
    for (int i=0; i<pops.length; i++) {
      asmOut.print(pops[i].toString() + " ");
    }
    asmOut.println();
  }

  void printPushes(AsmOutput asmOut, String indent)
  {
    // The "push: " label is padded to the same width as "pop:  ", so the two lines align when
    // printed one after the other.
    asmOut.print(indent + "push: ");
    for (int i=0; i<pushes.length; i++) {
      asmOut.print(pushes[i].toString() + " ");
    }
    asmOut.println();
  }

  /* these methods change the object type of a pop or push element */
  void changePop(int changePopIndex, String newObjectType)
  {
    // The element is changed in place, so anyone else holding this TypeElem sees the new object
    // type.
    TypeElem elem = pops[changePopIndex];
    elem.setObjType(newObjectType);
  }

  void changePush(int changePushIndex, String newObjectType)
  {
    // Because the constructor stamped this element with its pushing line, a later consumer of the
    // element sees the new object type along with the line that pushed it.
    TypeElem elem = pushes[changePushIndex];
    elem.setObjType(newObjectType);
  }

 /**
  * Returns the internal array itself, not a copy, so writes to it change this PopClass.
  */
 public TypeElem[] getPops() {
   return pops;
 }

 /**
  * Returns the same array that the constructor stamped and that setPushConstVal and changePush
  * modify.
  */
 public TypeElem[] getPushes() {
   return pushes;
 }
   
}
