package pac.agent.verifier;

import static pac.org.objectweb.asm.Opcodes.*;

import java.util.Vector;

import pac.org.objectweb.asm.tree.InvokeDynamicInsnNode;

/**
 * The JVM's opcode table for 0..201: each opcode's mnemonic, the words it pops (top of stack
 * first) and the words it pushes (in push order), written as PopClass type tokens. A token may
 * carry a class as "T(X)". A long or double is popped as word1 then word2 and pushed as word2
 * then word1. Stack.doPopPush pushes a popped element again where a push has the same type as a
 * pop, which is how the dup, swap and pop forms keep their values.
 */
public class Opcodes {
	private static final String OBJ = "obj-ref(java/lang/Object)";
	private static final String L_POP = "long-word1 long-word2", L_PUSH = "long-word2 long-word1";
	private static final String D_POP = "double-word1 double-word2", D_PUSH = "double-word2 double-word1";

	/** "mnemonic|pops|pushes", indexed by opcode. */
	private static final String[] TABLE = {
		"nop||", "aconst_null||null", "iconst_m1||int",
		"iconst_0||int", "iconst_1||int", "iconst_2||int", "iconst_3||int", "iconst_4||int", "iconst_5||int",
		"lconst_0||" + L_PUSH, "lconst_1||" + L_PUSH,
		"fconst_0||float", "fconst_1||float", "fconst_2||float",
		"dconst_0||" + D_PUSH, "dconst_1||" + D_PUSH,
		"bipush||byte", "sipush||short",
		"ldc||single-word1", "ldc_w||single-word1", "ldc2_w||two-word2 two-word1",
		"iload||int", "lload||" + L_PUSH, "fload||float", "dload||" + D_PUSH, "aload||obj-ref",
		"iload_0||int", "iload_1||int", "iload_2||int", "iload_3||int",
		"lload_0||" + L_PUSH, "lload_1||" + L_PUSH, "lload_2||" + L_PUSH, "lload_3||" + L_PUSH,
		"fload_0||float", "fload_1||float", "fload_2||float", "fload_3||float",
		"dload_0||" + D_PUSH, "dload_1||" + D_PUSH, "dload_2||" + D_PUSH, "dload_3||" + D_PUSH,
		"aload_0||obj-ref", "aload_1||obj-ref", "aload_2||obj-ref", "aload_3||obj-ref",
		// The loaded value is a new element: iaload pops its index as byte (any int-like word
		// passes) so that the index is not pushed back as the int it loads.
		"iaload|byte array-ref|int", "laload|int array-ref|" + L_PUSH, "faload|int array-ref|float",
		"daload|int array-ref|" + D_PUSH, "aaload|int array-ref|obj-ref", "baload|int array-ref|byte",
		"caload|int array-ref|char", "saload|int array-ref|short",
		"istore|int|", "lstore|" + L_POP + "|", "fstore|float|", "dstore|" + D_POP + "|", "astore|obj-ref|",
		"istore_0|int|", "istore_1|int|", "istore_2|int|", "istore_3|int|",
		"lstore_0|" + L_POP + "|", "lstore_1|" + L_POP + "|", "lstore_2|" + L_POP + "|", "lstore_3|" + L_POP + "|",
		"fstore_0|float|", "fstore_1|float|", "fstore_2|float|", "fstore_3|float|",
		"dstore_0|" + D_POP + "|", "dstore_1|" + D_POP + "|", "dstore_2|" + D_POP + "|", "dstore_3|" + D_POP + "|",
		"astore_0|obj-ref|", "astore_1|obj-ref|", "astore_2|obj-ref|", "astore_3|obj-ref|",
		"iastore|int int array-ref|", "lastore|" + L_POP + " int array-ref|", "fastore|float int array-ref|",
		"dastore|" + D_POP + " int array-ref|", "aastore|obj-ref int array-ref|", "bastore|int int array-ref|",
		"castore|int int array-ref|", "sastore|int int array-ref|",
		"pop|single-word1|", "pop2|any-word1 any-word2|",
		"dup|single-word1|single-word1 single-word1",
		"dup_x1|single-word1 single-word2|single-word1 single-word2 single-word1",
		"dup_x2|single-word1 any-word1 any-word2|single-word1 any-word2 any-word1 single-word1",
		"dup2|any-word1 any-word2|any-word2 any-word1 any-word2 any-word1",
		"dup2_x1|any-word1 any-word2 single-word1|any-word2 any-word1 single-word1 any-word2 any-word1",
		"dup2_x2|any-word1 any-word2 any-word3 any-word4|any-word2 any-word1 any-word4 any-word3 any-word2 any-word1",
		"swap|single-word1 single-word2|single-word1 single-word2",
		"iadd|int int|int", "ladd|" + L_POP + " " + L_POP + "|" + L_PUSH, "fadd|float float|float",
		"dadd|" + D_POP + " " + D_POP + "|" + D_PUSH,
		"isub|int int|int", "lsub|" + L_POP + " " + L_POP + "|" + L_PUSH, "fsub|float float|float",
		"dsub|" + D_POP + " " + D_POP + "|" + D_PUSH,
		"imul|int int|int", "lmul|" + L_POP + " " + L_POP + "|" + L_PUSH, "fmul|float float|float",
		"dmul|" + D_POP + " " + D_POP + "|" + D_PUSH,
		"idiv|int int|int", "ldiv|" + L_POP + " " + L_POP + "|" + L_PUSH, "fdiv|float float|float",
		"ddiv|" + D_POP + " " + D_POP + "|" + D_PUSH,
		"irem|int int|int", "lrem|" + L_POP + " " + L_POP + "|" + L_PUSH, "frem|float float|float",
		"drem|" + D_POP + " " + D_POP + "|" + D_PUSH,
		"ineg|int|int", "lneg|" + L_POP + "|" + L_PUSH, "fneg|float|float", "dneg|" + D_POP + "|" + D_PUSH,
		"ishl|int int|int", "lshl|int " + L_POP + "|" + L_PUSH, "ishr|int int|int", "lshr|int " + L_POP + "|" + L_PUSH,
		"iushr|int int|int", "lushr|int " + L_POP + "|" + L_PUSH,
		"iand|int int|int", "land|" + L_POP + " " + L_POP + "|" + L_PUSH,
		"ior|int int|int", "lor|" + L_POP + " " + L_POP + "|" + L_PUSH,
		"ixor|int int|int", "lxor|" + L_POP + " " + L_POP + "|" + L_PUSH,
		"iinc||",
		"i2l|int|" + L_PUSH, "i2f|int|float", "i2d|int|" + D_PUSH,
		"l2i|" + L_POP + "|int", "l2f|" + L_POP + "|float", "l2d|" + L_POP + "|" + D_PUSH,
		"f2i|float|int", "f2l|float|" + L_PUSH, "f2d|float|" + D_PUSH,
		"d2i|" + D_POP + "|int", "d2l|" + D_POP + "|" + L_PUSH, "d2f|" + D_POP + "|float",
		"i2b|int|byte", "i2c|int|char", "i2s|int|short",
		"lcmp|" + L_POP + " " + L_POP + "|int", "fcmpl|float float|int", "fcmpg|float float|int",
		"dcmpl|" + D_POP + " " + D_POP + "|int", "dcmpg|" + D_POP + " " + D_POP + "|int",
		"ifeq|int|", "ifne|int|", "iflt|int|", "ifge|int|", "ifgt|int|", "ifle|int|",
		"if_icmpeq|int int|", "if_icmpne|int int|", "if_icmplt|int int|", "if_icmpge|int int|",
		"if_icmpgt|int int|", "if_icmple|int int|",
		"if_acmpeq|" + OBJ + " " + OBJ + "|", "if_acmpne|" + OBJ + " " + OBJ + "|",
		"goto||", "jsr||ret-address", "ret||", "tableswitch|int|", "lookupswitch|int|",
		"ireturn|int|", "lreturn|" + L_POP + "|", "freturn|float|", "dreturn|" + D_POP + "|",
		"areturn|obj-ref|", "return||",
		"getstatic||", "putstatic||", "getfield||", "putfield||",
		"invokevirtual||", "invokespecial||", "invokestatic||", "invokeinterface||", "invokedynamic||",
		"new||obj-ref", "newarray|int|array-ref", "anewarray|int|array-ref", "arraylength|array-ref|int",
		"athrow|obj-ref|", "checkcast|obj-ref|obj-ref", "instanceof|obj-ref|int",
		"monitorenter|obj-ref|", "monitorexit|obj-ref|", "wide||", "multianewarray||",
		"ifnull|obj-ref|", "ifnonnull|obj-ref|", "goto_w||", "jsr_w||ret-address"
	};

	private static Vector<String> opcode_strings;
	private static int[][][] types;
	private static String[][][] objTypes;

	/** Parses the table once. */
	static synchronized void initPopValues() {
		if (opcode_strings != null) {
			return;
		}
		Vector<String> names = new Vector<String>();
		types = new int[TABLE.length][2][];
		objTypes = new String[TABLE.length][2][];
		try {
			for (int op = 0; op < TABLE.length; op++) {
				String[] parts = TABLE[op].split("\\|", -1);
				names.add(parts[0]);
				for (int k = 0; k < 2; k++) {
					String[] tkns = parts[k + 1].length() == 0 ? new String[0] : parts[k + 1].split(" ");
					types[op][k] = new int[tkns.length];
					objTypes[op][k] = new String[tkns.length];
					for (int i = 0; i < tkns.length; i++) {
						int paren = tkns[i].indexOf('(');
						types[op][k][i] = PopClass.typesStrToInt(paren == -1 ? tkns[i] : tkns[i].substring(0, paren));
						objTypes[op][k][i] = paren == -1 ? null : tkns[i].substring(paren + 1, tkns[i].length() - 1);
					}
				}
			}
		} catch (MsgException ex) {
			throw new IllegalStateException(ex.getMessage());
		}
		opcode_strings = names;
	}

	static boolean opcodeIsLegal(AsmLine aline, int opcode) {
		return opcode >= 0 && opcode < TABLE.length;
	}

	static String opcodeNameFromOpcodeInt(AsmLine aline, int opcode) {
		initPopValues();
		return opcodeIsLegal(aline, opcode) ? opcode_strings.elementAt(opcode) : "[UNKNOWN opcode:" + opcode + "]";
	}

	/** The mnemonics, indexed by opcode. */
	public static Vector<String> get_opcode_strings() {
		initPopValues();
		return opcode_strings;
	}

	/** A new PopClass with new TypeElems on every call, since AsmLine edits them. */
	static PopClass getPopClassFromOpcode(AsmLine aline, int opcode) {
		initPopValues();
		String name = opcodeNameFromOpcodeInt(aline, opcode);
		if (opcode == INVOKEDYNAMIC && aline != null && aline.abstractNode instanceof InvokeDynamicInsnNode) {
			// pops top of stack first, as AsmLine does for the other invokes
			try {
				return aline.createPopClass(opcode, name,
						AsmLine.reverseDescriptor(((InvokeDynamicInsnNode) aline.abstractNode).desc));
			} catch (MsgException ex) {
				throw new IllegalStateException(ex.getMessage());
			}
		}
		if (!opcodeIsLegal(aline, opcode)) {
			return new PopClass(aline, name, new TypeElem[0], new TypeElem[0]);
		}
		return new PopClass(aline, name, newTypeElems(opcode, 0), newTypeElems(opcode, 1));
	}

	private static TypeElem[] newTypeElems(int opcode, int k) {
		TypeElem[] elems = new TypeElem[types[opcode][k].length];
		for (int i = 0; i < elems.length; i++) {
			elems[i] = new TypeElem(types[opcode][k][i], objTypes[opcode][k][i]);
		}
		return elems;
	}
}
