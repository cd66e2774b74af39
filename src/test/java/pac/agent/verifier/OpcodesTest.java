/*
 * Checks how the verifier models the operand stack. Most tests build methods with ASM or compile a
 * source at run time, run ExamineMethod on one method and read the merged stack recorded on each
 * AsmLine, which is the state on entry to that instruction. Types are shown through
 * PopClass.typesIntToStr, with a two-word value as word2 below word1. Other tests call PopClass's
 * type rules and Opcodes.opcodeIsLegal directly, or give verify_methodnode an opcode it does not
 * know. Class relations are turned off once for the whole class.
 */
package pac.agent.verifier;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pac.agent.Fixture;
import pac.agent.frontends.ExamineMethod;
import pac.org.objectweb.asm.ClassWriter;
import pac.org.objectweb.asm.MethodVisitor;
import pac.org.objectweb.asm.tree.InsnNode;
import pac.org.objectweb.asm.tree.MethodNode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pac.org.objectweb.asm.Opcodes.*;

/** The opcode table's pops and pushes, as the verifier's Stack applies them. */
public class OpcodesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void noClassRelations() {
		VerifierClassNode.turn_off_class_relations();
	}

	/** The merged stack on entry to each instruction of method m, bottom first. */
	private static Vector<AsmLine> lines(ClassWriter cw, String name, String m, String desc) throws Exception {
		// The caller has written its method but not closed the class, and toByteArray needs
		// visitEnd first.
		cw.visitEnd();
		ExamineMethod em = new ExamineMethod(cw.toByteArray(), name, m, desc);
		em.verify();
		return em.get_asmlines();
	}

	private static String types(AsmLine line) {
		StringBuilder sb = new StringBuilder();
		// Elements are read bottom first and joined by single spaces.
		for (TypeElem e : line.getMergedStackAllElems()) {
			sb.append(sb.length() == 0 ? "" : " ").append(PopClass.typesIntToStr(e.getType()));
		}
		return sb.toString();
	}

	@Test
	public void dupAndSwapFormsKeepTheirValues() throws Exception {
		ClassWriter cw = Fixture.classWriter("Dups");
		MethodVisitor mv = Fixture.method(cw, "m", "()V");
		// Each pair of rows builds a stack and applies one dup or swap, then pops back to empty,
		// so every pair starts from an empty stack.
		int[][] code = {
				{ICONST_1, FCONST_1, DUP_X1}, {POP, POP, POP},
				{LCONST_0, FCONST_1, DUP_X2}, {POP, POP2, POP},
				{LCONST_0, DUP2}, {POP2, POP2},
				{ICONST_1, LCONST_0, DUP2_X1}, {POP2, POP, POP2},
				{LCONST_0, DCONST_0, DUP2_X2}, {POP2, POP2, POP2},
				{ICONST_1, FCONST_1, SWAP}, {POP, POP}};
		for (int[] run : code) {
			for (int op : run) {
				mv.visitInsn(op);
			}
		}
		mv.visitInsn(RETURN);
		// The deepest case is DUP2_X2: a long and a double take four words, and copying the double
		// adds two more, giving 6.
		mv.visitMaxs(6, 0);
		mv.visitEnd();
		Vector<AsmLine> lines = lines(cw, "Dups", "m", "()V");
		// For example, ICONST_1, FCONST_1, DUP_X1 gives "float int float": the top float is copied
		// beneath the int.
		String[] expected = {"float int float", "float long-word2 long-word1 float", "long-word2 long-word1 long-word2 long-word1",
				"long-word2 long-word1 int long-word2 long-word1",
				"double-word2 double-word1 long-word2 long-word1 double-word2 double-word1", "float int"};
		int at = 0;
		// at moves past the building row to the first pop, whose entry state is the result of the
		// dup. For i = 0, at becomes 3 and lines[3] is checked, then at moves to 6 for the next
		// pair.
		for (int i = 0; i < code.length; i += 2) {
			at += code[i].length;
			assertEquals(lines.elementAt(at).toString(), expected[i / 2], types(lines.elementAt(at)));
			at += code[i + 1].length;
		}
		// dup pushes the very element it popped, twice
		Vector<TypeElem> afterDupX1 = lines.elementAt(3).getMergedStackAllElems();
		// Element 0 is the bottom float and element 2 the top one, so the copy is the same object.
		assertSame(afterDupX1.elementAt(0), afterDupX1.elementAt(2));
	}

	@Test
	public void anArrayLoadPushesANewElementNotItsIndex() throws Exception {
		ClassWriter cw = Fixture.classWriter("Loads");
		String[] descs = {"[I", "[B", "[C", "[S"};
		int[] loads = {IALOAD, BALOAD, CALOAD, SALOAD};
		for (int k = 0; k < loads.length; k++) {
			// The array and the index are locals 0 and 1. Instruction 2 is the array load and
			// instruction 3 is IRETURN.
			MethodVisitor mv = Fixture.method(cw, "m" + k, "(" + descs[k] + "I)I");
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ILOAD, 1);
			mv.visitInsn(loads[k]);
			mv.visitInsn(IRETURN);
			mv.visitMaxs(2, 2);
			mv.visitEnd();
		}
		cw.visitEnd();
		byte[] bytes = cw.toByteArray();
		for (int k = 0; k < loads.length; k++) {
			ExamineMethod em = new ExamineMethod(bytes, "Loads", "m" + k, "(" + descs[k] + "I)I");
			em.verify();
			Vector<AsmLine> lines = em.get_asmlines();
			// Element 0 is the top of the stack, so this is the index on entry to the load and the
			// loaded value on entry to IRETURN.
			TypeElem index = lines.elementAt(2).getMergedStackElemAt(0);
			TypeElem loaded = lines.elementAt(3).getMergedStackElemAt(0);
			assertNotSame(descs[k], index, loaded);
			// ILOAD pushes the very element held in local 1, so the index is the parameter's own
			// element.
			assertSame(index, lines.elementAt(0).getMergedLocVarElementAt(1).elementAt(0));
		}
	}

	@Test
	public void invokedynamicFromCurrentJavacVerifies() throws Exception {
		File src = tmp.newFolder("src");
		File out = tmp.newFolder("out");
		File java = Fixture.write(src, "Indy.java", "public class Indy {\n"
				+ "  static String f(String s, long n) { Runnable r = () -> {}; r.run(); return s + n; }\n}\n");
		// The system compiler has to be present at test time; 0 means the compile succeeded.
		assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), java.getPath()));
		byte[] bytes = Files.readAllBytes(new File(out, "Indy.class").toPath());
		VerifierClassNode node = VerifierClassNode.verifyNoVisitations(bytes);
		assertTrue(node.getErrorMsg(), node.success());
		assertEquals(3, node.get_good_methods_count()); // <init>, f and the lambda

		// the call site's result is a new String, not the String argument handed back
		ExamineMethod em = new ExamineMethod(bytes, "Indy", "f", "(Ljava/lang/String;J)Ljava/lang/String;");
		em.verify();
		Vector<AsmLine> lines = em.get_asmlines();
		// The last instruction returns the String, so the one before it is the call site.
		AsmLine indy = lines.elementAt(lines.size() - 2);
		assertEquals("invokedynamic", indy.getOpcodeName());
		TypeElem result = lines.lastElement().getMergedStackElemAt(0);
		assertEquals("obj-ref(java/lang/String)", result.toString().split(" ")[0]);
		// On entry to invokedynamic, elements 0 and 1 are the two words of the long n and element
		// 2 is s.
		assertNotSame(indy.getMergedStackElemAt(2), result);
	}

	@Test
	public void typeRulesTakeTheSecondWordOfALongAndAnObjectOfNoKnownClass() {
		// A second word of any two-word type must accept the second word of a long.
		assertTrue(PopClass.expectAGotBType(NOP, PopClass.TWO_WORD_2, PopClass.LONG_WORD_2));
		TypeElem unnamed = new TypeElem(PopClass.OBJ_REF, null);
		TypeElem named = new TypeElem(PopClass.OBJ_REF, "java/lang/String");
		// A reference with no class name gives 1 against a named one and 0 against another unnamed
		// one.
		assertEquals(1, PopClass.can_be_same_012(null, unnamed, named));
		assertEquals(0, PopClass.can_be_same_012(null, unnamed, new TypeElem(PopClass.OBJ_REF, null)));
	}

	@Test
	public void anOpcodeOutsideTheJvmsIsReportedAsUnknown() throws Exception {
		// 201 is still legal and 202 is the first value that is not.
		assertFalse(Opcodes.opcodeIsLegal(null, 202));
		assertTrue(Opcodes.opcodeIsLegal(null, 201));
		MethodNode mn = new MethodNode(ACC_STATIC, "m", "()V", null, null);
		mn.instructions.add(new InsnNode(202));
		mn.instructions.add(new InsnNode(RETURN));
		VerifierClassNode node = new VerifierClassNode("Unknown");
		node.verify_methodnode(mn);
		// verify_methodnode records the unknown opcode in the error message instead of throwing.
		assertTrue(node.getErrorMsg(), node.getErrorMsg().contains("Opcode: 202 is unknown."));
	}
}
