package pac.agent.verifier;

import static pac.org.objectweb.asm.Opcodes.*;

import java.util.Vector;

/**
   Implements the stack part of the JVM's execution stack. Has methods
   for validating that popped values etc. meet the requirements c.f. the
   expectations of the current operation.
 */
public class Stack {

  /**
   * Kept parallel: index i of stack_asmLine is the line that pushed element i of stack_typeElem,
   * so both must grow and shrink together.
   */
  private Vector<TypeElem> stack_typeElem = new Vector<TypeElem>();
  private Vector<AsmLine> stack_asmLine = new Vector<AsmLine>();

  /**
     Constructor. Will create an empty stack.
   */
  Stack() {}

  /**
     Pushes a new value onto the stack, and also which asmLine pushed it
     on.
   */
  void addElement(TypeElem type_elem,
                  AsmLine who_pushed) {
    stack_typeElem.addElement(type_elem);
    stack_asmLine.addElement(who_pushed);
  }

  /**
     Constructor. Will make a stack with the given content.
   */
  Stack(Vector<TypeElem> type_elems,
        Vector<AsmLine> asmlines) {
    // The vectors are used as passed, not copied. Pushes and pops here also change the caller's
    // vectors, and they must be of equal length.
    stack_typeElem = type_elems;
    stack_asmLine = asmlines;
  }

  /**
     Returns an int telling how many starting bracket chars are
     found in the passed in string.
   */
  private int startingBracketCount(String str) {
    int count = 0;
    // Stops at the first non-'[' character. "[[int" gives 2, "" gives 0 and "[[" gives 2, the full
    // length.
    for (; count < str.length(); count++) {
      if (str.charAt(count) != '[') {
        break;
      }
    }
    return count;
  }

  /**
     Will ensure that tos is an array of elements specified by
     expected. Does type conversion in order to make int and friends
     interchangable and also array, boolean and byte specific handling.
     Will throw a MsgException if tos doesn't match expectations.
   */
  private void isArrayWithElemsOfType(String opcodeName,
                                      TypeElem tos,
                                      String expected) throws MsgException {
    // *** Only array typed elements are checked
    if (tos.getType() == PopClass.ARRAY_REF) {
      boolean match = true;

      String tosObjType = tos.getObjType();
      int count = startingBracketCount(expected);

      if (count != startingBracketCount(tosObjType)) {
        // *** Should have the same number of starting bracket characters
        match = false;
      }

      // When expected is only brackets, equal bracket counts alone decide the match.
      if (match && count < expected.length()) {
        String expected_2 = expected.substring(count);
        String tosObjType_2 = tosObjType.substring(count);
        match = expected_2.equals(tosObjType_2);
        if (!match) {
          // *** Not same simple type
          // *** Check for interchangable int sized types and single words
          // *** Check for interchangable bytes and booleans

          match = (((expected_2.equals("int")) ||
                    (expected_2.equals("float")) ||
                    (expected_2.equals("char")) ||
                    (expected_2.equals("short")) ||
                    (expected_2.equals("bool")) ||
                    (expected_2.equals("byte"))) &&
                   (tosObjType_2.equals("single-word1"))) ||

            (((tosObjType_2.equals("int")) ||
              (tosObjType_2.equals("float")) ||
              (tosObjType_2.equals("char")) ||
              (tosObjType_2.equals("short")) ||
              (tosObjType_2.equals("bool")) ||
              (tosObjType_2.equals("byte"))) &&
             (expected_2.equals("single-word1"))) ||

            ((expected.equals("byte_or_bool")) &&
             ((tosObjType_2.equals("byte")) ||
              (tosObjType_2.equals("bool"))));
        }
      }

      if (!match) {
        throw new MsgException(opcodeName + " popped an array of " +
                               tosObjType + "\n" +
                               "Expected an array of " +
                               expected);
      }
    }
  }

  /**
     Pops the top of the stack. Will do checking against passed in
     expectedType and popped values if it can. If it doesn't match up, a
     MsgException will be thrown.
   */
  private TypeElem pop(AsmOutput asmOut,
                       int opcode,
                       TypeElem expectedType,
                       int debugLevel) throws MsgException {
    int tos_index = (stack_typeElem.size()) - 1;
    TypeElem tosElem;
    // Popping an empty stack is an error rather than returning null.
    if (tos_index < 0) {
      throw new MsgException("Unable to pop. Stack is empty.");
    }
    tosElem =
      stack_typeElem.elementAt(tos_index);
    // Both vectors lose their top so they stay aligned.
    stack_typeElem.removeElementAt(tos_index);
    stack_asmLine.removeElementAt(tos_index);

    // *** Do type checking if needed
    if (AsmOutput.DO_TYPE_CHECKING &&
        ((debugLevel & AsmOutput.NO_VERIFICATION) != AsmOutput.NO_VERIFICATION)) {

      boolean match = PopClass.expectAGotB(asmOut,
                                           opcode,
                                           expectedType,
                                           tosElem);
      // *** Check the element type of arrays used by array loads and stores
      if (match) {
        // The element type is only checked after the general type match succeeds. A mismatch here
        // throws from isArrayWithElemsOfType rather than clearing match.
        switch (opcode) {
          case IALOAD:
            isArrayWithElemsOfType("iaload", tosElem, "int");
            break;
          case LALOAD:
            isArrayWithElemsOfType("laload", tosElem, "long-word1");
            break;
          case FALOAD:
            isArrayWithElemsOfType("faload", tosElem, "float");
            break;
          case DALOAD:
            isArrayWithElemsOfType("daload", tosElem, "double-word1");
            break;
          case BALOAD:
            isArrayWithElemsOfType("baload", tosElem, "byte_or_bool");
            break;
          case CALOAD:
            isArrayWithElemsOfType("caload", tosElem, "char");
            break;
          case SALOAD:
            isArrayWithElemsOfType("saload", tosElem, "short");
            break;

          case IASTORE:
            isArrayWithElemsOfType("iastore", tosElem, "int");
            break;
          case LASTORE:
            isArrayWithElemsOfType("lastore", tosElem, "long-word1");
            break;
          case FASTORE:
            isArrayWithElemsOfType("fastore", tosElem, "float");
            break;
          case DASTORE:
            isArrayWithElemsOfType("dastore", tosElem, "double-word1");
            break;
          case BASTORE:
            isArrayWithElemsOfType("bastore", tosElem, "byte_or_bool");
            break;
          case CASTORE:
            isArrayWithElemsOfType("castore", tosElem, "char");
            break;
          case SASTORE:
            isArrayWithElemsOfType("sastore", tosElem, "short");
            break;
        }
      }

      if (!match) {
        // The stack contents appear only when SHOW_TRAVERSAL_ON_ERR is set. tosElem is passed
        // separately because it has already been removed.
        String stackContents = (((debugLevel & AsmOutput.SHOW_TRAVERSAL_ON_ERR) > 0) ?
                                ("Contents of stack\n" + stackDumpStr(tosElem, "  ")) :
                                "");
        throw new MsgException("ERROR Popping stack\n" +
                               "  Expected type of TOS: " + expectedType.toString() + "\n" +
                               "  Type of tos: " + tosElem.toString() + "\n" + stackContents);
      }

      return tosElem;
    } else { // Not type checking popped values
      return tosElem;
    }
  }

  /**
     Will make the specified pops based on the passed in popclass. Will
     then push the content that the AsmLine expects to get pushed,
     depending on the opcode.
   */
  void doPopPush(AsmLine asmline,
                 AsmOutput asmOut,
                 PopClass popclass,
                 int opcode,
                 LocalVars localvars,
                 int varIndex,
                 int debugLevel)
  throws MsgException {
    {
      // Pops happen in the order popclass lists them, so whatWasPopped[0] always holds the former
      // top of stack.
      TypeElem pops[] = popclass.getPops();
      TypeElem whatWasPopped[] = new TypeElem[pops.length];
      for (int i = 0; i < pops.length; i++) {
        whatWasPopped[i] = pop(asmOut,
                               opcode,
                               pops[i],
                               debugLevel);
        // *** Stores put the popped values into the local variables
        switch (opcode) {
          case ISTORE: localvars.set(asmline, varIndex, whatWasPopped[i]); break;
          case LSTORE:
            // Two-word stores wait for the second pop, then store both words at once.
            if (i == 1) {
              localvars.set(asmline, varIndex, whatWasPopped[0], whatWasPopped[1]);
            }
            break;
          case FSTORE:
            localvars.set(asmline, varIndex, whatWasPopped[0]);
            break;
          case DSTORE:
            if (i == 1) {
              localvars.set(asmline, varIndex, whatWasPopped[0], whatWasPopped[1]);
            }
            break;
          case ASTORE: localvars.set(null, varIndex, whatWasPopped[i]); break;

          case 59: localvars.set(asmline, 0, whatWasPopped[i]); break;
          case 60: localvars.set(asmline, 1, whatWasPopped[i]); break;
          case 61: localvars.set(asmline, 2, whatWasPopped[i]); break;
          case 62: localvars.set(asmline, 3, whatWasPopped[i]); break;

          case 63:
            if (i == 1) {
              localvars.set(asmline, 0, whatWasPopped[0], whatWasPopped[1]);
            }
            break;
          case 64:
            if (i == 1) {
              localvars.set(asmline, 1, whatWasPopped[0], whatWasPopped[1]);
            }
            break;
          case 65:
            if (i == 1) {
              localvars.set(asmline, 2, whatWasPopped[0], whatWasPopped[1]);
            }
            break;
          case 66:
            if (i == 1) {
              localvars.set(asmline, 3, whatWasPopped[0], whatWasPopped[1]);
            }
            break;

          case 67: localvars.set(asmline, 0, whatWasPopped[0]); break;
          case 68: localvars.set(asmline, 1, whatWasPopped[0]); break;
          case 69: localvars.set(asmline, 2, whatWasPopped[0]); break;
          case 70: localvars.set(asmline, 3, whatWasPopped[0]); break;

          case 71:
            if (i == 1) {
              localvars.set(asmline, 0, whatWasPopped[0], whatWasPopped[1]);
            }
            break;
          case 72:
            if (i == 1) {
              localvars.set(asmline, 1, whatWasPopped[0], whatWasPopped[1]);
            }
            break;
          case 73:
            if (i == 1) {
              localvars.set(asmline, 2, whatWasPopped[0], whatWasPopped[1]);
            }
            break;
          case 74:
            if (i == 1) {
              localvars.set(asmline, 3, whatWasPopped[0], whatWasPopped[1]);
            }
            break;

          case 75: localvars.set(null, 0, whatWasPopped[i]); break;
          case 76: localvars.set(null, 1, whatWasPopped[i]); break;
          case 77: localvars.set(null, 2, whatWasPopped[i]); break;
          case 78: localvars.set(null, 3, whatWasPopped[i]); break;
        }
      }

      // *** Now make the pushes
      boolean middleOfLongOrDouble = false;
      TypeElem pushes[] = popclass.getPushes();
      for (int i = 0; i < pushes.length; i++) {
        int pushWhatWasPoppedIndex = -1;
        // Finds the first popped slot whose type equals this push. The popped element itself is
        // then pushed, so the same TypeElem object moves from input to output unchanged.
        for (int popsIndex = 0; (pushWhatWasPoppedIndex == -1) && popsIndex < pops.length; popsIndex++) {
          if (pushes[i].getType() == pops[popsIndex].getType()) {
            pushWhatWasPoppedIndex = popsIndex;
          }
        }
        boolean ignoreWhatWasPopped = false;
        TypeElem elem = null;
        switch (opcode) {
          // *** Loads take the pushed values from the local variables
          case ILOAD: elem = localvars.get(opcode, varIndex, PopClass.INT); middleOfLongOrDouble = false; break;
          // The two-word loads push two elements. The first push reads varIndex + 1 as LONG_WORD_2
          // and the second varIndex as LONG_WORD_1, e.g. index 4 gives var 5, then var 4.
          case LLOAD: elem = localvars.get(opcode, varIndex + (middleOfLongOrDouble ? 0 : 1), middleOfLongOrDouble ? PopClass.LONG_WORD_1 : PopClass.LONG_WORD_2); middleOfLongOrDouble = true; break;
          case FLOAD: elem = localvars.get(opcode, varIndex, PopClass.FLOAT); middleOfLongOrDouble = false; break;
          case DLOAD: elem = localvars.get(opcode, varIndex + (middleOfLongOrDouble ? 0 : 1), middleOfLongOrDouble ? PopClass.DOUBLE_WORD_1 : PopClass.DOUBLE_WORD_2); middleOfLongOrDouble = true; break;
          case ALOAD: elem = localvars.get(opcode, varIndex, PopClass.OBJ_REF); middleOfLongOrDouble = false; break;

          case 26: elem = localvars.get(opcode, 0, PopClass.INT); middleOfLongOrDouble = false; break;
          case 27: elem = localvars.get(opcode, 1, PopClass.INT); break;
          case 28: elem = localvars.get(opcode, 2, PopClass.INT); middleOfLongOrDouble = false; break;
          case 29: elem = localvars.get(opcode, 3, PopClass.INT); middleOfLongOrDouble = false; break;

          case 30: elem = localvars.get(opcode, varIndex + (middleOfLongOrDouble ? 0 : 1), middleOfLongOrDouble ? PopClass.LONG_WORD_1 : PopClass.LONG_WORD_2); middleOfLongOrDouble = true; break;
          case 31: elem = localvars.get(opcode, varIndex + (middleOfLongOrDouble ? 0 : 1), middleOfLongOrDouble ? PopClass.LONG_WORD_1 : PopClass.LONG_WORD_2); middleOfLongOrDouble = true; break;
          case 32: elem = localvars.get(opcode, varIndex + (middleOfLongOrDouble ? 0 : 1), middleOfLongOrDouble ? PopClass.LONG_WORD_1 : PopClass.LONG_WORD_2); middleOfLongOrDouble = true; break;
          case 33: elem = localvars.get(opcode, varIndex + (middleOfLongOrDouble ? 0 : 1), middleOfLongOrDouble ? PopClass.LONG_WORD_1 : PopClass.LONG_WORD_2); middleOfLongOrDouble = true; break;

          case 34: elem = localvars.get(opcode, 0, PopClass.FLOAT); middleOfLongOrDouble = false; break;
          case 35: elem = localvars.get(opcode, 1, PopClass.FLOAT); middleOfLongOrDouble = false; break;
          case 36: elem = localvars.get(opcode, 2, PopClass.FLOAT); middleOfLongOrDouble = false; break;
          case 37: elem = localvars.get(opcode, 3, PopClass.FLOAT); middleOfLongOrDouble = false; break;

          case 38: elem = localvars.get(opcode, varIndex + (middleOfLongOrDouble ? 0 : 1), middleOfLongOrDouble ? PopClass.DOUBLE_WORD_1 : PopClass.DOUBLE_WORD_2); middleOfLongOrDouble = true; break;
          case 39: elem = localvars.get(opcode, varIndex + (middleOfLongOrDouble ? 0 : 1), middleOfLongOrDouble ? PopClass.DOUBLE_WORD_1 : PopClass.DOUBLE_WORD_2); middleOfLongOrDouble = true; break;
          case 40: elem = localvars.get(opcode, varIndex + (middleOfLongOrDouble ? 0 : 1), middleOfLongOrDouble ? PopClass.DOUBLE_WORD_1 : PopClass.DOUBLE_WORD_2); middleOfLongOrDouble = true; break;
          case 41: elem = localvars.get(opcode, varIndex + (middleOfLongOrDouble ? 0 : 1), middleOfLongOrDouble ? PopClass.DOUBLE_WORD_1 : PopClass.DOUBLE_WORD_2); middleOfLongOrDouble = true; break;

          case 42: elem = localvars.get(opcode, 0, PopClass.OBJ_REF); middleOfLongOrDouble = false; break;
          case 43: elem = localvars.get(opcode, 1, PopClass.OBJ_REF); middleOfLongOrDouble = false; break;
          case 44: elem = localvars.get(opcode, 2, PopClass.OBJ_REF); middleOfLongOrDouble = false; break;
          case 45: elem = localvars.get(opcode, 3, PopClass.OBJ_REF); middleOfLongOrDouble = false; break;

          case AALOAD: // *** aaload pushes the element type of the popped array
            // The index is on top and popped first, so the array reference is at index 1.
            elem = whatWasPopped[1];
            elem = elem.getArrayElemType();
            middleOfLongOrDouble = false;
            break;

          // *** Arithmetic operations
          case IADD: case LADD: case FADD: case DADD: case ISUB: case LSUB: case FSUB: case DSUB:
          case IMUL: case LMUL: case FMUL: case DMUL: case IDIV: case LDIV: case FDIV: case DDIV:
            // The result is the push element popclass supplies, even when a popped value has the
            // same type.
            ignoreWhatWasPopped = true;
            middleOfLongOrDouble = false;
            break;

          case IREM: case LREM: case FREM: case DREM: case INEG: case LNEG: case FNEG: case DNEG:
            ignoreWhatWasPopped = true;
            middleOfLongOrDouble = false;
            break;

          // *** Shifts and logical operations
          case ISHL: case LSHL: case ISHR: case LSHR: case IUSHR: case LUSHR:
          case IAND: case LAND: case IOR: case LOR: case IXOR: case LXOR: // Fall thorough
            ignoreWhatWasPopped = true;
            middleOfLongOrDouble = false;
            break;

          case I2B:
            // Writes into the push element held by popclass rather than into a copy, so the
            // constant stays on that element afterwards.
            pushes[0].setConstVal(whatWasPopped[0].getConstVal()); break;
          case I2C:
            pushes[0].setConstVal(whatWasPopped[0].getConstVal()); break;

          // *** Field access and method invocations
          case GETFIELD:
          case INVOKEVIRTUAL: case INVOKESPECIAL: case INVOKESTATIC: case INVOKEINTERFACE: case INVOKEDYNAMIC:
            ignoreWhatWasPopped = true;
            middleOfLongOrDouble = false;

            // StringBuilder/StringBuffer methods returning the same type push
            // the popped object ref back.
            if ((asmline != null) &&
                (opcode == INVOKEVIRTUAL) &&
                (pushes.length == 1) && (pushes[0].getType() == PopClass.OBJ_REF) &&
                ((("java/lang/StringBuilder".equals(asmline.getClassName())) &&
                  ("java/lang/StringBuilder".equals(pushes[0].getObjType()))) ||
                 (("java/lang/StringBuffer".equals(asmline.getClassName())) &&
                  ("java/lang/StringBuffer".equals(pushes[0].getObjType()))))) {
              ignoreWhatWasPopped = false;
              // The receiver lies beneath the arguments, so it is popped last. Passing it back
              // keeps builder chaining on one element.
              pushWhatWasPoppedIndex = pops.length - 1; // *** AKA The ObjectRef
            }
            break;

          case CHECKCAST:   {
            int newType;
            String newObjType;
            {
              elem = pushes[0];
              String orig_objType = elem.getObjType();
              // The push type may read "T(X)". That gives type typesStrToInt("T") and object type
              // "X". Without parentheses the whole string becomes the object type with type OBJ_REF.
              int indx = orig_objType.indexOf("(");
              if (indx == -1) {
                newType = PopClass.OBJ_REF;
                newObjType = orig_objType;
              } else {
                newType = PopClass.typesStrToInt(orig_objType.substring(0, indx));
                newObjType = orig_objType.substring(indx + 1, orig_objType.indexOf(")"));
              }
            }

            // *** Set the information on the elem
            {
              elem = new TypeElem(newType, newObjType);
              ignoreWhatWasPopped = true;
              middleOfLongOrDouble = false;
            }
            break;
          }

          default:
            middleOfLongOrDouble = false;
        }

        if (!ignoreWhatWasPopped && (elem != null)) {
          // A load or checkcast that produced elem must not also find a popped element of the same
          // type to pass through, unless the case set ignoreWhatWasPopped.
          if (pushWhatWasPoppedIndex != -1) {
            throw new MsgException("Got value from local variable but i:" + i + " is not -1");
          }
        }

        TypeElem pushme;
        if ((pushWhatWasPoppedIndex == -1) || ignoreWhatWasPopped) {
          // Falls back to the popclass push element when no case produced one.
          pushme = (elem == null) ? pushes[i] : elem;
        } else {
          pushme = whatWasPopped[pushWhatWasPoppedIndex];
        }
        addElement(pushme, asmline);
      }

      // *** Record the operands of the pushed results
      switch (opcode) {
        case IADD:  case FADD:  case ISUB: case FSUB: case IMUL: case FMUL: case IDIV: case FDIV:
        case IREM: case FREM:
        case ISHL: case ISHR: case IUSHR: case IAND: case IOR: case IXOR:
          // *** These are single word results
          if (pushes[0].lf == null) {
            pushes[0].setLf(whatWasPopped[0]);
          }
          if (pushes[0].rt == null) {
            pushes[0].setRt(whatWasPopped[1]);
          }
          break;
        case LADD:  case DADD:  case LSUB: case DSUB: case LMUL: case DMUL: case LDIV: case DDIV:
        case LREM: case DREM:
        case LAND: case LOR: case LXOR:
          // *** These are long or double type
          // *** The order in which things are poped from stack is reversed
          if (pushes[0].lf == null) {
            pushes[0].setLf(whatWasPopped[1]);
          }
          if (pushes[0].rt == null) {
            pushes[0].setRt(whatWasPopped[3]);
          }
          if (pushes[1].lf == null) {
            pushes[1].setLf(whatWasPopped[0]);
          }
          if (pushes[1].rt == null) {
            pushes[1].setRt(whatWasPopped[2]);
          }
          break;

        case INEG:
          // *** Negation has a single operand
          if (pushes[0].lf == null) {
            pushes[0].setLf(whatWasPopped[0]);
          }
          break;

        case LSHL: case LSHR: case LUSHR:
          // *** Long shifts
          if (pushes[0].lf == null) {
            pushes[0].setLf(whatWasPopped[2]);
          }
          if (pushes[1].lf == null) {
            pushes[1].setLf(whatWasPopped[1]);
          }
          break;
      }
    }
  }

  /**
     Returns 0 if stacks are the same. Returns 1 if the size is wrong.
     Returns 2 if the same depth but one or more elements are wrong.
   */
  int stack_match(Vector<TypeElem> other_stack, int debug_level) {
    // A size mismatch returns 1 without comparing elements. Otherwise elements are compared from
    // the bottom, stopping at the first one that fails both equals forms.
    int retval = (stack_typeElem.size()) ==
      other_stack.size() ? 0 : 1;
    for (int i = 0; (retval == 0) && (i < stack_typeElem.size()); i++) {
      TypeElem elem       = stack_typeElem.elementAt(i);
      TypeElem other_elem = other_stack.elementAt(i);

      if (!elem.equals(other_elem)) {
        if (!elem.equals(other_elem, debug_level)) {
          retval = 2;
        }
      }
    }
    return retval;
  }

  /**
     Returns a clone of the typeElements in this stack.
   */
  Vector<TypeElem> get_typeElem_clone() {
    // Vector.clone is shallow, so the TypeElem objects are shared with this stack.
    Vector<TypeElem> clone = (Vector)stack_typeElem.clone();
    return clone;
  }

  /**
     Returns a clone of the asmlines in this stack.
   */
  Vector<AsmLine> get_asmline_clone() {
    Vector<AsmLine> clone = (Vector)stack_asmLine.clone();
    return clone;
  }

  /* Returns the entire stack as a string. */
  private String stackDumpStr(TypeElem tos,
                              String indent) {
    StringBuffer msg = new StringBuffer();
    // tos comes first so a just-popped element shows above what remains. The rest is listed from
    // top to bottom.
    if (tos != null) {
      msg.append(indent);
      msg.append(tos.toString());
      msg.append("\n");
    }
    for (int i = (stack_typeElem.size()) - 1; i >= 0; i--) {
      TypeElem elem = stack_typeElem.elementAt(i);
      msg.append(indent);
      msg.append(elem.toString());
      msg.append("\n");
    }
    return msg.toString();
  }

  /* Returns stack content as a Vector of Strings */
  Vector<String> toVector(String indent) {
    Vector<String> vec = new Vector<String>();

    vec.add(indent + "Stack:");
    // Lists from the top of the stack down.
    for (int i = (stack_typeElem.size()) - 1; i >= 0; i--) {
      TypeElem elem = stack_typeElem.elementAt(i);
      vec.add(indent + "  " + elem.toString());
    }
    return vec;
  }
}
